// Stand-in for the host's expression engine (BI server): a list of text values.
package com.galtanor.expression;

import java.util.List;

public class MultiValue extends ParamValue {
	private final List<String> value;

	public MultiValue(List<String> value) {
		this.value = value;
	}

	public List<String> getValue() {
		return value;
	}
}
