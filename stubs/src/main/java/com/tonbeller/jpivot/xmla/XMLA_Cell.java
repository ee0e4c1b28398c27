// Replaces JPivot: a result cell (value typed Double, Long or String, and the server's formatted value).
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.model.Cell;

public class XMLA_Cell implements Cell {
	Object value;
	String formattedValue;

	public Object getValue() {
		return value;
	}

	public String getFormattedValue() {
		return formattedValue;
	}
}
