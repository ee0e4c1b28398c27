/*
 * Holds one member search condition and converts it to and from XML. toXmlNode writes every field
 * as an attribute except componentDefine, which goes in as child text, and the Element constructor
 * reads the same names back, so the two must change together. Unlike CustomMember, it keeps its
 * own id, name, alias and desc instead of extending OlapResource, and it does not override equals,
 * so two filters compare by identity.
 */
package bof.olap.meta;

import bof.olap.util.FilterType;
import bof.olap.util.OperatorType;

import org.w3c.dom.Element;

/**
 * A member search condition on a hierarchy (by id), at a level: on the member name, a member
 * property or a measure value, with one or two operands.
 */
public class Filter {
	private String id;
	private String name;
	private String alias;
	private String desc;
	/**
	 * Written and read as child text, not as an attribute.
	 */
	private String componentDefine;
	private String hierarchy;
	private String level;
	/**
	 * filterType says what the condition tests, and operatorType says how the operands are
	 * compared.
	 */
	private FilterType filterType;
	private OperatorType operatorType;
	/**
	 * The first operand of the condition; define2 holds the second for operators that take two.
	 */
	private String define1;
	private String define2;
	/**
	 * The member property that a property condition tests.
	 */
	private String propertyName;
	/**
	 * Together with measureHierarchy and measureMemberCaption, identifies the measure whose value
	 * a condition tests.
	 */
	private String measureName;
	private String measureHierarchy;
	private String measureMemberCaption;
	/**
	 * A new Filter starts disabled, because a boolean field defaults to false.
	 */
	private boolean enable;

	/**
	 * Leaves every field null, and enable false, until the setters fill them.
	 */
	public Filter() {
	}

	/** Reads a filter written by toXmlNode. */
	public Filter(Element e) {
		id = MetaXml.attr(e, "id");
		name = MetaXml.attr(e, "name");
		alias = MetaXml.attr(e, "alias");
		desc = MetaXml.attr(e, "desc");
		hierarchy = MetaXml.attr(e, "hierarchy");
		level = MetaXml.attr(e, "level");
		// enumAttr turns the attribute text back into the enum, matching the enum value that
		// toXmlNode writes.
		filterType = MetaXml.enumAttr(e, "filterType", FilterType.class);
		operatorType = MetaXml.enumAttr(e, "operatorType", OperatorType.class);
		define1 = MetaXml.attr(e, "define1");
		define2 = MetaXml.attr(e, "define2");
		propertyName = MetaXml.attr(e, "propertyName");
		measureName = MetaXml.attr(e, "measureName");
		measureHierarchy = MetaXml.attr(e, "measureHierarchy");
		measureMemberCaption = MetaXml.attr(e, "measureMemberCaption");
		// Reads the flag that toXmlNode writes under the same attribute name.
		enable = MetaXml.boolAttr(e, "enable");
		// Read from child text, mirroring how toXmlNode writes componentDefine.
		componentDefine = MetaXml.text(e, "componentDefine");
	}

	/** A "Filter" element made in the parent's document; the caller appends it. */
	public Element toXmlNode(Element parent) {
		// The element is made in the parent's document but not attached; unless the caller appends
		// it, it stays outside the tree.
		Element e = MetaXml.create(parent, "Filter");
		MetaXml.attr(e, "id", id);
		MetaXml.attr(e, "name", name);
		MetaXml.attr(e, "alias", alias);
		MetaXml.attr(e, "desc", desc);
		MetaXml.attr(e, "hierarchy", hierarchy);
		MetaXml.attr(e, "level", level);
		MetaXml.attr(e, "filterType", filterType);
		MetaXml.attr(e, "operatorType", operatorType);
		MetaXml.attr(e, "define1", define1);
		MetaXml.attr(e, "define2", define2);
		MetaXml.attr(e, "propertyName", propertyName);
		MetaXml.attr(e, "measureName", measureName);
		MetaXml.attr(e, "measureHierarchy", measureHierarchy);
		MetaXml.attr(e, "measureMemberCaption", measureMemberCaption);
		MetaXml.attr(e, "enable", enable);
		MetaXml.text(e, "componentDefine", componentDefine);
		return e;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	/** The hierarchy id. */
	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	/** The level's unique name. */
	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}

	public OperatorType getOperatorType() {
		return operatorType;
	}

	public void setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
	}

	public String getDefine1() {
		return define1;
	}

	public void setDefine1(String define1) {
		this.define1 = define1;
	}

	public String getDefine2() {
		return define2;
	}

	public void setDefine2(String define2) {
		this.define2 = define2;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getMeasureName() {
		return measureName;
	}

	public void setMeasureName(String measureName) {
		this.measureName = measureName;
	}

	public String getMeasureHierarchy() {
		return measureHierarchy;
	}

	public void setMeasureHierarchy(String measureHierarchy) {
		this.measureHierarchy = measureHierarchy;
	}

	public String getMeasureMemberCaption() {
		return measureMemberCaption;
	}

	public void setMeasureMemberCaption(String measureMemberCaption) {
		this.measureMemberCaption = measureMemberCaption;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
