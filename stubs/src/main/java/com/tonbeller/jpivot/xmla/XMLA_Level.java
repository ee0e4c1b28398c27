// Replaces JPivot: a level read from MDSCHEMA_LEVELS, with its member properties.
package com.tonbeller.jpivot.xmla;

import java.util.LinkedHashMap;
import java.util.Map;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.Level;

public class XMLA_Level implements Level, Exp {
	private final String uniqueName;
	private final String caption;
	private final int depth;
	private final XMLA_Hierarchy hierarchy;
	private final Map<String, XMLA_MemberProp> props = new LinkedHashMap<String, XMLA_MemberProp>();

	XMLA_Level(String uniqueName, String caption, int depth, XMLA_Hierarchy hierarchy) {
		this.uniqueName = uniqueName;
		this.caption = caption;
		this.depth = depth;
		this.hierarchy = hierarchy;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getCaption() {
		return caption;
	}

	/** LEVEL_NUMBER, 0 for the top level. */
	public int getDepth() {
		return depth;
	}

	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	public String getHierUniqueName() {
		return hierarchy.getUniqueName();
	}

	public String getDimUniqueName() {
		return hierarchy.getDimension() == null ? hierarchy.getUniqueName() : hierarchy.getDimension().getUniqueName();
	}

	/** Member properties of the level by name. */
	public Map<String, XMLA_MemberProp> getProps() {
		return props;
	}

	public String toMdx() {
		return uniqueName;
	}

	public Object clone() {
		return this;
	}

	public String toString() {
		return uniqueName;
	}
}
