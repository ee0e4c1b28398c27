// Stand-in for the host's expression functions (BI server): the result of a function.
package com.galtanor.expression.function;

public class FunctionResult {
	private final String sqlStr;

	public FunctionResult(String sqlStr) {
		this.sqlStr = sqlStr;
	}

	/** The result as expression text. */
	public String getSqlStr() {
		return sqlStr;
	}
}
