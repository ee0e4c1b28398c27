// Replaces JPivot: bookmark bean of an expression (type 0 member, 1 call, 2 literal, 3 other).
package com.tonbeller.jpivot.olap.query;

public class ExpBean {
	public static final int TYPE_MEMBER = 0, TYPE_FUNCALL = 1, TYPE_LITERAL = 2, TYPE_OTHER = 3;

	private int type;
	private String name;
	private String hierarchyName;
	private String mdx;
	private ExpBean[] args = new ExpBean[0];

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** Member unique name, function name or literal text. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}

	/** The expression's MDX text. */
	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	public ExpBean[] getArgs() {
		return args;
	}

	public void setArgs(ExpBean[] args) {
		this.args = args;
	}
}
