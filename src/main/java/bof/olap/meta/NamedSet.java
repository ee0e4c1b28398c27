/*
 * Holds a named set's identity, scope and MDX text, and turns it into and out of a "NamedSet" XML
 * element through MetaXml. toXmlNode writes the short values as attributes and mdxDefine as a
 * CDATA child. The Element constructor reads the same names back, so a round trip restores every
 * field. A field left null is skipped on write and comes back null. clone gives a separate bean
 * whose fields hold the same values.
 */
package bof.olap.meta;

import bof.olap.util.NamedSetType;

import org.w3c.dom.Element;

/**
 * A set of members defined by MDX (t_ap_named_set), of a cube (GLOBAL) or of one report (LOCAL,
 * with reportId).
 */
public class NamedSet extends OlapResource implements Cloneable {
	private String cubeId;
	private String reportId;
	private NamedSetType type;
	private String hierarchyName;
	private String hierarchyCaption;
	private String mdxDefine;

	public NamedSet() {
	}

	/** Reads a set written by toXmlNode. */
	public NamedSet(Element e) {
		setId(MetaXml.attr(e, "id"));
		setName(MetaXml.attr(e, "name"));
		setAlias(MetaXml.attr(e, "alias"));
		setDesc(MetaXml.attr(e, "desc"));
		cubeId = MetaXml.attr(e, "cubeId");
		reportId = MetaXml.attr(e, "reportId");
		// Read with Enum.valueOf, so a non-empty attribute that names no NamedSetType constant
		// throws IllegalArgumentException; a missing or empty one gives null.
		type = MetaXml.enumAttr(e, "type", NamedSetType.class);
		hierarchyName = MetaXml.attr(e, "hierarchyName");
		hierarchyCaption = MetaXml.attr(e, "hierarchyCaption");
		// Taken from the first mdxDefine child only; any further ones are ignored.
		mdxDefine = MetaXml.text(e, "mdxDefine");
	}

	/** A "NamedSet" element made in the parent's document; the caller appends it. */
	public Element toXmlNode(Element parent) {
		Element e = MetaXml.create(parent, "NamedSet");
		MetaXml.attr(e, "id", getId());
		MetaXml.attr(e, "name", getName());
		MetaXml.attr(e, "alias", getAlias());
		MetaXml.attr(e, "desc", getDesc());
		MetaXml.attr(e, "cubeId", cubeId);
		MetaXml.attr(e, "reportId", reportId);
		MetaXml.attr(e, "type", type);
		MetaXml.attr(e, "hierarchyName", hierarchyName);
		MetaXml.attr(e, "hierarchyCaption", hierarchyCaption);
		MetaXml.text(e, "mdxDefine", mdxDefine);
		return e;
	}

	/** A copy with every property. */
	@Override
	public Object clone() {
		try {
			// Object.clone copies each field as it stands, and these are strings and an enum
			// constant, so no change made through the copy's setters reaches this bean. Because
			// this class implements Cloneable, the exception cannot arise here.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public NamedSetType getType() {
		return type;
	}

	public void setType(NamedSetType type) {
		this.type = type;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}

	public String getHierarchyCaption() {
		return hierarchyCaption;
	}

	public void setHierarchyCaption(String hierarchyCaption) {
		this.hierarchyCaption = hierarchyCaption;
	}

	public String getMdxDefine() {
		return mdxDefine;
	}

	public void setMdxDefine(String mdxDefine) {
		this.mdxDefine = mdxDefine;
	}
}
