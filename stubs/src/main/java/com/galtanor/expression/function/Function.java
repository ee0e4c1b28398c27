// Stand-in for the host's expression functions (BI server): the base class of functions loaded by name.
package com.galtanor.expression.function;

public abstract class Function {
	/** The actual parameters as expression text. */
	protected String[] apParams = new String[0];

	protected FunctionResult result;

	public void initApParamCount(int count) {
		apParams = new String[count];
	}

	public void initApParam(int index, String param) {
		apParams[index] = param;
	}

	public abstract boolean checkParams();

	/** Computes the result. */
	public abstract void execute();

	public FunctionResult getResult() {
		return result;
	}

	/** Checks the parameters, executes and gives the result's text. */
	public String getMDXValue() {
		if (!checkParams())
			throw new IllegalArgumentException(getClass().getSimpleName() + ": wrong parameters");
		execute();
		return result == null ? null : result.getSqlStr();
	}
}
