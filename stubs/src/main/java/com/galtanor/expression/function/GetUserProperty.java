// Stand-in for the host's expression function GetUserProperty (BI server): the current user's value of a user property.
package com.galtanor.expression.function;

public class GetUserProperty extends Function {
	private static java.util.function.Function<String, String> valueSource;

	private String propName;

	/** Set by the host at start: gives the current user's value of a property name, or null. */
	public static void setValueSource(java.util.function.Function<String, String> source) {
		valueSource = source;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	@Override
	public boolean checkParams() {
		return propName != null || apParams.length == 1;
	}

	@Override
	public void execute() {
		String name = propName;
		if (name == null) {
			name = apParams[0].trim();
			if (name.length() > 1 && (name.charAt(0) == '\'' || name.charAt(0) == '"'))
				name = name.substring(1, name.length() - 1);
		}
		if (valueSource == null)
			throw new IllegalStateException("No user property source");
		result = new FunctionResult(valueSource.apply(name));
	}
}
