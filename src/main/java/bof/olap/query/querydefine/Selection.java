/*
 * Holds one placed expression as three plain fields. clone builds a new Selection from the same
 * three values, so setting a field on the copy leaves the original unchanged.
 */
package bof.olap.query.querydefine;

/**
 * One expression placed for a hierarchy: its MDX (as it can be placed again), caption and kind.
 */
public class Selection implements Cloneable {
	/**
	 * Only mdx counts in HierarchyDefine's equals and hashCode; two selections with the same mdx
	 * but different caption or type make those defines equal.
	 */
	private String mdx;
	private String caption;
	private SelectionType selectionType;

	public Selection() {
	}

	public Selection(String mdx, String caption, SelectionType selectionType) {
		this.mdx = mdx;
		this.caption = caption;
		this.selectionType = selectionType;
	}

	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public SelectionType getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(SelectionType selectionType) {
		this.selectionType = selectionType;
	}

	@Override
	public Selection clone() {
		return new Selection(mdx, caption, selectionType);
	}
}
