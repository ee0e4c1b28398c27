/*
 * Carries the settings of one subtotal between the report state's XML and the running query. The
 * Element constructor reads each attribute into a field, toXmlNode writes each non-null field back
 * as an attribute, and the setters fill an instance built in code. Reading and writing mirror each
 * other, so a round trip keeps every field that was set; a null field writes no attribute and
 * reads back as null.
 */
package bof.olap.query.querydefine;

import bof.olap.util.AggregationType;

import org.w3c.dom.Element;

/**
 * A subtotal: the calculated member &lt;hierUniqueName&gt;.[BOF_Subtotal_&lt;name&gt;] that aggregates the
 * hierarchy's members on the axis. Saved as one &lt;SubTotalInfo&gt; element of the report state.
 */
public class SubtotalInfo {
	private static final String ELEMENT = "SubTotalInfo";

	private String name;
	private String dimensionName;
	private String hierUniqueName;
	private String hierText;
	private AggregationType calculateType;
	/**
	 * solveOrder, dataType and formatType are kept as raw strings; nothing here parses or checks
	 * them.
	 */
	private String solveOrder;
	private String dataType;
	private String formatType;

	public SubtotalInfo() {
	}

	/** Reads one &lt;SubTotalInfo&gt; element; missing or unknown values stay null. */
	public SubtotalInfo(Element e) {
		name = attr(e, "name");
		dimensionName = attr(e, "dimensionName");
		hierUniqueName = attr(e, "hierUniqueName");
		hierText = attr(e, "hierText");
		try {
			// Enum.valueOf throws NullPointerException for a null name (attribute absent) and
			// IllegalArgumentException for a name it does not know; catching RuntimeException
			// covers both cases.
			calculateType = AggregationType.valueOf(attr(e, "calculateType"));
		} catch (RuntimeException ex) {
			// absent or unknown: no type
		}
		solveOrder = attr(e, "solveOrder");
		dataType = attr(e, "dataType");
		formatType = attr(e, "formatType");
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute; checking hasAttribute
	 * first makes absent read as null, so it stays distinct from an attribute written as empty.
	 */
	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * Skipping nulls keeps unset fields out of the XML, and attr then reads them back as null.
	 */
	private static void set(Element e, String name, Object value) {
		if (value != null)
			e.setAttribute(name, value.toString());
	}

	/** Creates (not appends) the &lt;SubTotalInfo&gt; element for the document of parent. */
	public Element toXmlNode(Element parent) {
		Element e = parent.getOwnerDocument().createElement(ELEMENT);
		set(e, "name", name);
		set(e, "dimensionName", dimensionName);
		set(e, "hierUniqueName", hierUniqueName);
		set(e, "hierText", hierText);
		set(e, "calculateType", calculateType == null ? null : calculateType.name());
		set(e, "solveOrder", solveOrder);
		set(e, "dataType", dataType);
		set(e, "formatType", formatType);
		return e;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public String getHierUniqueName() {
		return hierUniqueName;
	}

	public void setHierUniqueName(String hierUniqueName) {
		this.hierUniqueName = hierUniqueName;
	}

	public String getHierText() {
		return hierText;
	}

	public void setHierText(String hierText) {
		this.hierText = hierText;
	}

	public AggregationType getCalculateType() {
		return calculateType;
	}

	public void setCalculateType(AggregationType calculateType) {
		this.calculateType = calculateType;
	}

	public String getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(String solveOrder) {
		this.solveOrder = solveOrder;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}
}
