/*
 * Holds an output OLAP parameter's name, current value and display value, read once in the
 * constructor. It has no setters and declares no equals, so instances compare by identity.
 */
package bof.olap.query;

import bof.olap.meta.OutputOlapParameter;

public class TempParamValue {

	public TempParamValue(OutputOlapParameter param) {
		paramName = param.getName();
		displayValue = param.getCurrentDisplayValue();
		value = param.getCurrentValue();
	}

	public String getParamName() {
		return paramName;
	}

	public String getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	private String paramName;
	private String value;
	private String displayValue;
}
