// Stand-in for the host's expression engine (BI server): a number value.
package com.galtanor.expression;

public class NumValue extends ParamValue {
	private final Number value;

	public NumValue(Number value) {
		this.value = value;
	}

	public Number getValue() {
		return value;
	}
}
