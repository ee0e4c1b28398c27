// Replaces JPivot: one axis (COLUMNS, ROWS, ...) of a parsed MDX query.
package com.tonbeller.jpivot.olap.mdxparse;

public class QueryAxis {
	private boolean nonEmpty;
	private Exp exp;
	private final String name;

	public QueryAxis(boolean nonEmpty, Exp exp, String name) {
		this.nonEmpty = nonEmpty;
		this.exp = exp;
		this.name = name;
	}

	public boolean isNonEmpty() {
		return nonEmpty;
	}

	public void setNonEmpty(boolean nonEmpty) {
		this.nonEmpty = nonEmpty;
	}

	public Exp getExp() {
		return exp;
	}

	public void setExp(Exp exp) {
		this.exp = exp;
	}

	public String getName() {
		return name;
	}

	/** "[NON EMPTY ]exp ON name" with the given axis set. */
	public String toMdx(Exp set) {
		return (nonEmpty ? "NON EMPTY " : "") + (set == null ? "{}" : set.toMdx()) + " ON " + name;
	}
}
