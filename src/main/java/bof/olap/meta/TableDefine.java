package bof.olap.meta;

import org.w3c.dom.Element;

/**
 * Layout settings of the report table, kept in the report state as element "CharDefine".
 */
public class TableDefine {
	/** Distance of the table from the left edge, in px. */
	private String leftPadding;

	public TableDefine() {
	}

	/** Reads a definition written by toXmlNode. */
	public TableDefine(Element e) {
		leftPadding = MetaXml.attr(e, "leftPadding");
	}

	/** A "CharDefine" element made in the parent's document; the caller appends it. */
	public Element toXmlNode(Element parent) {
		Element e = MetaXml.create(parent, "CharDefine");
		MetaXml.attr(e, "leftPadding", leftPadding);
		return e;
	}

	public String getLeftPadding() {
		return leftPadding;
	}

	public void setLeftPadding(String leftPadding) {
		this.leftPadding = leftPadding;
	}
}
