package bof.olap.meta;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A filter on the rows of the table by the values of one column, the column given by the unique
 * names of its members (memberPath). One or two comparisons (operator and value), joined by the
 * MDX function groupType, or TOPN/BOTTOMN with a count or percentage.
 */
public class GridFilter {
	private String[] memberPath;
	private String operator1;
	private String operator2;
	private String value1;
	private String value2;
	private String groupType;

	public GridFilter() {
	}

	/** Reads a filter written by toXmlNode. */
	public GridFilter(Element e) {
		operator1 = MetaXml.attr(e, "operator1");
		operator2 = MetaXml.attr(e, "operator2");
		value1 = MetaXml.attr(e, "value1");
		value2 = MetaXml.attr(e, "value2");
		groupType = MetaXml.attr(e, "groupType");
		List<String> path = new ArrayList<String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "path".equals(n.getNodeName()))
				path.add(n.getTextContent());
		}
		memberPath = path.toArray(new String[path.size()]);
	}

	/** A "GridFilter" element made in the parent's document; the caller appends it. */
	public Element toXmlNode(Element parent) {
		Element e = MetaXml.create(parent, "GridFilter");
		MetaXml.attr(e, "operator1", operator1);
		MetaXml.attr(e, "operator2", operator2);
		MetaXml.attr(e, "value1", value1);
		MetaXml.attr(e, "value2", value2);
		MetaXml.attr(e, "groupType", groupType);
		if (memberPath != null) {
			for (String member : memberPath)
				MetaXml.text(e, "path", member);
		}
		return e;
	}

	public String[] getMemberPath() {
		return memberPath;
	}

	public void setMemberPath(String[] memberPath) {
		this.memberPath = memberPath;
	}

	public String getOperator1() {
		return operator1;
	}

	public void setOperator1(String operator1) {
		this.operator1 = operator1;
	}

	public String getOperator2() {
		return operator2;
	}

	public void setOperator2(String operator2) {
		this.operator2 = operator2;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}
}
