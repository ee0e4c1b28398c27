// Stand-in for the host's expression engine (BI server): a parameter value that is a set of OLAP members.
package com.galtanor.expression;

import java.util.List;

public class MemberSetValue extends ParamValue {
	private final List<String> value;

	public MemberSetValue(List<String> memberUniqueNames) {
		this.value = memberUniqueNames;
	}

	/** The members' unique names. */
	public List<String> getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
