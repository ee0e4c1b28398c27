// Replaces JPivot: a property of a calculated member (e.g. SOLVE_ORDER = 1) in a WITH MEMBER formula.
package com.tonbeller.jpivot.olap.mdxparse;

public class MemberProperty implements Exp {
	private final String name;
	private Exp exp;

	public MemberProperty(String name, Exp exp) {
		this.name = name;
		this.exp = exp;
	}

	public String getName() {
		return name;
	}

	public Exp getExp() {
		return exp;
	}

	public String toMdx() {
		return name + " = " + exp.toMdx();
	}

	public Object clone() {
		return new MemberProperty(name, (Exp) exp.clone());
	}
}
