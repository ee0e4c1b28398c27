// Replaces JPivot: bookmark bean of a quax (hierarchies and their set expressions as MDX).
package com.tonbeller.jpivot.olap.query;

public class QuaxBean {
	private int ordinal;
	private String[] hierarchies = new String[0];
	private String[] expressions = new String[0];
	private String rawExp;
	private String[] positionExpansions = new String[0];
	private boolean hierarchizeNeeded = true;

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	/** Hierarchy unique names in axis order. */
	public String[] getHierarchies() {
		return hierarchies;
	}

	public void setHierarchies(String[] hierarchies) {
		this.hierarchies = hierarchies;
	}

	/** Per hierarchy: its expressions as "{e1, e2}". */
	public String[] getExpressions() {
		return expressions;
	}

	public void setExpressions(String[] expressions) {
		this.expressions = expressions;
	}

	/** Expanded positions as tuples "(m1, m2)". */
	public String[] getPositionExpansions() {
		return positionExpansions;
	}

	public void setPositionExpansions(String[] positionExpansions) {
		this.positionExpansions = positionExpansions;
	}

	public String getRawExp() {
		return rawExp;
	}

	public void setRawExp(String rawExp) {
		this.rawExp = rawExp;
	}

	public boolean isHierarchizeNeeded() {
		return hierarchizeNeeded;
	}

	public void setHierarchizeNeeded(boolean hierarchizeNeeded) {
		this.hierarchizeNeeded = hierarchizeNeeded;
	}
}
