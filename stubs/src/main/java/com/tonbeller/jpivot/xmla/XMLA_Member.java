// Replaces JPivot: a member (or calculated member) held in its model's member cache.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.Level;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;

public class XMLA_Member implements Member, Exp {
	private final XMLA_Model model;
	private final String uniqueName;
	private String caption;
	private XMLA_Hierarchy hierarchy;
	private XMLA_Level level;
	private final boolean calculated;
	long childrenCardinality = -1;
	long displayInfo = -1;
	String parentUniqueName;

	/** Creates the member and registers it in the model's member cache. */
	public XMLA_Member(XMLA_Model model, String uniqueName, String caption, XMLA_Hierarchy hierarchy, XMLA_Level level,
			boolean calculated) {
		this.model = model;
		this.uniqueName = uniqueName;
		this.caption = caption;
		this.hierarchy = hierarchy != null ? hierarchy : level == null ? null : (XMLA_Hierarchy) level.getHierarchy();
		this.level = level;
		this.calculated = calculated;
		if (model != null)
			model.addMember(this);
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getLabel() {
		return caption;
	}

	public Level getLevel() {
		return level;
	}

	void setLevel(XMLA_Level level) {
		this.level = level;
		if (hierarchy == null && level != null)
			hierarchy = (XMLA_Hierarchy) level.getHierarchy();
	}

	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	public boolean isCalculated() {
		return calculated;
	}

	public long getChildrenCardinality() {
		if (childrenCardinality < 0 && displayInfo >= 0)
			return displayInfo & 0xFFFFL;
		return Math.max(childrenCardinality, 0);
	}

	/** XMLA DisplayInfo; the low 16 bits are the number of children. */
	public long getDisplayInfo() {
		return displayInfo >= 0 ? displayInfo : Math.max(childrenCardinality, 0) & 0xFFFFL;
	}

	/** The parent member, null for a top-level or calculated member. */
	public Member getParent() throws OlapException {
		if (calculated || level != null && level.getDepth() == 0)
			return null;
		String p = parentUniqueName;
		if (p == null) {
			int i = uniqueName.lastIndexOf(".[");
			p = i > 0 ? uniqueName.substring(0, i) : null;
			if (p == null || hierarchy != null && p.equals(hierarchy.getUniqueName()))
				p = hierarchy == null || uniqueName.equals(hierarchy.getAllMember()) ? null : hierarchy.getAllMember();
			if (p == null)
				return null;
		}
		if (p.isEmpty())
			return null;
		Member m = model.lookupMemberByUName(p);
		if (m == null) {
			model.retrieveMember(p);
			m = model.lookupMemberByUName(p);
		}
		return m;
	}

	public String toMdx() {
		return uniqueName;
	}

	public Object clone() {
		return this;
	}

	public boolean equals(Object o) {
		return o instanceof XMLA_Member && uniqueName.equals(((XMLA_Member) o).uniqueName);
	}

	public int hashCode() {
		return uniqueName.hashCode();
	}

	public String toString() {
		return uniqueName;
	}
}
