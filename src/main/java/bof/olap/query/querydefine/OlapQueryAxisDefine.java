package bof.olap.query.querydefine;

import java.util.ArrayList;
import java.util.List;

/**
 * The hierarchies of one query axis (or of the dice), outermost first.
 */
public class OlapQueryAxisDefine implements Cloneable {
	private List<HierarchyDefine> hierarchys = new ArrayList<HierarchyDefine>();

	public List<HierarchyDefine> getHierarchys() {
		return hierarchys;
	}

	public void setHierarchys(List<HierarchyDefine> hierarchys) {
		this.hierarchys = hierarchys;
	}

	/** A deep copy: hierarchies and selections are copied too. */
	@Override
	public Object clone() {
		OlapQueryAxisDefine a = new OlapQueryAxisDefine();
		if (hierarchys != null) {
			for (HierarchyDefine h : hierarchys)
				a.hierarchys.add(h.clone());
		}
		return a;
	}
}
