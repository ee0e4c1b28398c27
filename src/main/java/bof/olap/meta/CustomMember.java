/*
 * Represents a calculated member and its XML form. The Element constructor reads back exactly the
 * attributes that toXmlNode writes, while the two definitions, mdxDefine and componentDefine,
 * travel as child text through MetaXml.text instead of as attributes. clone gives a
 * field-for-field copy, and equality, like Cube's, goes by id, with identity used when the id is
 * null.
 */
package bof.olap.meta;

import bof.olap.util.CustomMemberType;

import org.w3c.dom.Element;

/**
 * A calculated member defined by MDX (t_ap_custom_member), of a cube (GLOBAL) or of one report
 * (LOCAL, with reportId). solveOrder has no column: it is kept in the report state. Custom members
 * are equal when their ids are.
 */
public class CustomMember extends OlapResource implements Cloneable {
	private String uniqueName;
	private String cubeId;
	private String reportId;
	private CustomMemberType type;
	private String hierarchyName;
	private String hierarchyCaption;
	private String parentName;
	private String parentCaption;
	private String mdxDefine;
	private String componentDefine;
	/**
	 * Kept as a string here, and written and read like the other attributes in the XML form.
	 */
	private String solveOrder;

	public CustomMember() {
	}

	/** Reads a member written by toXmlNode. */
	public CustomMember(Element e) {
		// Inherited OlapResource properties are set through their setters, while this class's own
		// fields are assigned directly.
		setId(MetaXml.attr(e, "id"));
		setName(MetaXml.attr(e, "name"));
		setAlias(MetaXml.attr(e, "alias"));
		setDesc(MetaXml.attr(e, "desc"));
		uniqueName = MetaXml.attr(e, "uniqueName");
		cubeId = MetaXml.attr(e, "cubeId");
		reportId = MetaXml.attr(e, "reportId");
		// Turns the attribute text back into a CustomMemberType; toXmlNode writes the enum value
		// under the same name.
		type = MetaXml.enumAttr(e, "type", CustomMemberType.class);
		hierarchyName = MetaXml.attr(e, "hierarchyName");
		hierarchyCaption = MetaXml.attr(e, "hierarchyCaption");
		parentName = MetaXml.attr(e, "parentName");
		parentCaption = MetaXml.attr(e, "parentCaption");
		solveOrder = MetaXml.attr(e, "solveOrder");
		// The definitions are read as child text, the counterpart of the MetaXml.text calls in
		// toXmlNode.
		mdxDefine = MetaXml.text(e, "mdxDefine");
		componentDefine = MetaXml.text(e, "componentDefine");
	}

	/** A "CustomMember" element made in the parent's document; the caller appends it. */
	public Element toXmlNode(Element parent) {
		// Any new field must be added both here and in the Element constructor, or it is lost on a
		// write-and-read round trip.
		Element e = MetaXml.create(parent, "CustomMember");
		MetaXml.attr(e, "id", getId());
		MetaXml.attr(e, "name", getName());
		MetaXml.attr(e, "alias", getAlias());
		MetaXml.attr(e, "desc", getDesc());
		MetaXml.attr(e, "uniqueName", uniqueName);
		MetaXml.attr(e, "cubeId", cubeId);
		MetaXml.attr(e, "reportId", reportId);
		MetaXml.attr(e, "type", type);
		MetaXml.attr(e, "hierarchyName", hierarchyName);
		MetaXml.attr(e, "hierarchyCaption", hierarchyCaption);
		MetaXml.attr(e, "parentName", parentName);
		MetaXml.attr(e, "parentCaption", parentCaption);
		MetaXml.attr(e, "solveOrder", solveOrder);
		MetaXml.text(e, "mdxDefine", mdxDefine);
		MetaXml.text(e, "componentDefine", componentDefine);
		return e;
	}

	/** A copy with every property. */
	@Override
	public Object clone() {
		try {
			// Object.clone copies every field, and the class's own fields are strings and an enum,
			// which cannot change, so the copy does not share mutable state through them.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this exception is not expected; wrapping it keeps
			// clone free of a checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// A clone keeps the id, so it equals its original; a member with a null id equals only
		// itself.
		return obj instanceof CustomMember && getId() != null && getId().equals(((CustomMember) obj).getId());
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing the id, or by identity when the id is null.
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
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

	public CustomMemberType getType() {
		return type;
	}

	public void setType(CustomMemberType type) {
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

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public String getParentCaption() {
		return parentCaption;
	}

	public void setParentCaption(String parentCaption) {
		this.parentCaption = parentCaption;
	}

	public String getMdxDefine() {
		return mdxDefine;
	}

	public void setMdxDefine(String mdxDefine) {
		this.mdxDefine = mdxDefine;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	public String getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(String solveOrder) {
		this.solveOrder = solveOrder;
	}
}
