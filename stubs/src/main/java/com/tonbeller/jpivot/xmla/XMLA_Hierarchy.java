// Replaces JPivot: a hierarchy read from MDSCHEMA_HIERARCHIES, one instance per unique name and model.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.List;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.Level;

public class XMLA_Hierarchy implements Hierarchy, Exp {
	private final String uniqueName;
	private final String caption;
	private final XMLA_Dimension dimension;
	final List<XMLA_Level> levels = new ArrayList<XMLA_Level>();
	String allMember;

	XMLA_Hierarchy(String uniqueName, String caption, XMLA_Dimension dimension) {
		this.uniqueName = uniqueName;
		this.caption = caption;
		this.dimension = dimension;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getCaption() {
		return caption;
	}

	public String getLabel() {
		return caption;
	}

	public XMLA_Dimension getDimension() {
		return dimension;
	}

	public int getDimType() {
		return dimension == null ? 3 : dimension.getType();
	}

	/** Levels from the top down. */
	public Level[] getLevels() {
		return levels.toArray(new XMLA_Level[levels.size()]);
	}

	/** The All member's unique name, null if the hierarchy has none. */
	public String getAllMember() {
		return allMember == null || allMember.isEmpty() ? null : allMember;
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
