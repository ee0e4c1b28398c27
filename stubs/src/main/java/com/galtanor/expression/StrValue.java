// Stand-in for the host's expression engine (BI server): a text value, kept quoted.
package com.galtanor.expression;

public class StrValue extends ParamValue {
	private final String value;

	public StrValue(String quoted) {
		this.value = quoted;
	}

	public String getValue() {
		return value;
	}
}
