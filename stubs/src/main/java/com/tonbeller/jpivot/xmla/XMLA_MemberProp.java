// Replaces JPivot: a member property of a level, read from MDSCHEMA_PROPERTIES.
package com.tonbeller.jpivot.xmla;

public class XMLA_MemberProp {
	private final String name;

	XMLA_MemberProp(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
