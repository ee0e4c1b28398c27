// Replaces JPivot: a WITH MEMBER / WITH SET formula of the MDX parse tree.
package com.tonbeller.jpivot.olap.mdxparse;

import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;

/** A calculated member (with member properties) or a named set. Name parts are kept as given. */
public class Formula {
	private final String[] names;
	private Exp exp;
	private final MemberProperty[] props;
	private final boolean member;
	private XMLA_Hierarchy hierarchy;

	public Formula(String[] names, Exp exp, MemberProperty[] props) {
		this(names, exp, props == null ? new MemberProperty[0] : props, true);
	}

	/** A named set. */
	public Formula(String[] names, Exp exp) {
		this(names, exp, new MemberProperty[0], false);
	}

	private Formula(String[] names, Exp exp, MemberProperty[] props, boolean member) {
		this.names = names;
		this.exp = exp;
		this.props = props;
		this.member = member;
	}

	public boolean isMember() {
		return member;
	}

	public String[] getNames() {
		return names;
	}

	public Exp getExp() {
		return exp;
	}

	public void setExp(Exp exp) {
		this.exp = exp;
	}

	public MemberProperty[] getProps() {
		return props;
	}

	public XMLA_Hierarchy getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(XMLA_Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	/** The name parts joined with dots, each bracketed. */
	public String getUniqeName() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0)
				sb.append('.');
			String n = names[i];
			if (n.startsWith("[") || n.startsWith("&["))
				sb.append(n);
			else
				sb.append('[').append(n.replace("]", "]]")).append(']');
		}
		return sb.toString();
	}

	/** The last name part as stored. */
	public String getLastName() {
		return names[names.length - 1];
	}

	public String toMdx() {
		StringBuilder sb = new StringBuilder(member ? "MEMBER " : "SET ");
		sb.append(getUniqeName()).append(" AS '").append(exp.toMdx().replace("'", "''")).append('\'');
		for (MemberProperty p : props)
			sb.append(", ").append(p.toMdx());
		return sb.toString();
	}

	public String toString() {
		return toMdx();
	}
}
