// Stand-in for the host's expression engine (BI server): a parameter value that is one OLAP member.
package com.galtanor.expression;

public class MemberValue extends ParamValue {
	private final String value;

	public MemberValue(String memberUniqueName) {
		this.value = memberUniqueName;
	}

	/** The member's unique name. */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
