/*
 * Runs JavaScript through Rhino. The constructor builds one shell Global scope and binds each map
 * entry into it as a global variable. execute evaluates a script in that same scope and then calls
 * the named top-level function with no arguments. The scope is kept across calls, so names defined
 * by earlier scripts stay visible.
 */
package bof.olap.script;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.tools.shell.Global;
import org.mozilla.javascript.tools.shell.ShellContextFactory;

public class ScriptExecutor {
	private final Global global = new Global();
	private ContextFactory contextFactory = new ShellContextFactory() {
		@Override
		protected boolean hasFeature(Context cx, int featureIndex) {
			// Enhanced Java access is switched on for every context this factory creates; all
			// other features keep the shell's defaults.
			if (featureIndex == Context.FEATURE_ENHANCED_JAVA_ACCESS)
				return true;
			return super.hasFeature(cx, featureIndex);
		}
	};
	/**
	 * Rhino binds the context to the thread that entered it: the constructor and each execute
	 * enter it and exit it again before they return.
	 */
	private Context cx = contextFactory.enterContext();

	public ScriptExecutor(Map<String, Object> paramMap) {
		try {
			// The scope must be initialised while the context entered in the field initializer is
			// current, and that context is exited in finally.
			global.init(contextFactory);
			initGlobalParam(paramMap);
		} finally {
			Context.exit();
		}
	}

	private void initGlobalParam(Map<String, Object> paramMap) {
		Set<String> keySet = paramMap.keySet();
		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String key = it.next();
			// Each value is wrapped for JavaScript with the global scope as its scope and stored
			// under its map key.
			Object jsObject = Context.javaToJS(paramMap.get(key), global);
			ScriptableObject.putProperty(global, key, jsObject);
		}
	}

	private void compileScript(String script) {
		cx.evaluateString(global, script, "script", 1, null);
	}

	public void execute(String script, String executeFunctionName) {
		cx = contextFactory.enterContext();
		try {
			compileScript(script);
			// If the name is not bound to a function, the cast throws a ClassCastException; the
			// context is still exited.
			Function executeFunction = (Function) global.get(executeFunctionName, global);
			executeFunction.call(Context.getCurrentContext(), executeFunction, global, new Object[] {});
		} finally {
			Context.exit();
		}
	}
}
