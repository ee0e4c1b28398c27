package bof.olap.meta;

import org.w3c.dom.Element;

/**
 * A member property shown in the table for the members of one level of a hierarchy (by id).
 */
public class MemberPropertySetting {
	private String hierId;
	private String levelName;
	private String propName;

	public MemberPropertySetting() {
	}

	/** Reads a setting written by toXmlNode. */
	public MemberPropertySetting(Element e) {
		hierId = MetaXml.attr(e, "hierId");
		levelName = MetaXml.attr(e, "levelName");
		propName = MetaXml.attr(e, "propName");
	}

	/** A "MemberPropertySetting" element made in the parent's document; the caller appends it. */
	public Element toXmlNode(Element parent) {
		Element e = MetaXml.create(parent, "MemberPropertySetting");
		MetaXml.attr(e, "hierId", hierId);
		MetaXml.attr(e, "levelName", levelName);
		MetaXml.attr(e, "propName", propName);
		return e;
	}

	public String getHierId() {
		return hierId;
	}

	public void setHierId(String hierId) {
		this.hierId = hierId;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}
}
