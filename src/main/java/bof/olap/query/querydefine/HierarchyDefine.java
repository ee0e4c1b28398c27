package bof.olap.query.querydefine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A hierarchy on an axis (or the dice) with its selections in placement order. Two defines are
 * equal when hierarchy and selection MDX are the same.
 */
public class HierarchyDefine implements Cloneable {
	/** Unique name of the hierarchy. */
	private String name;
	/** Unique name of its dimension. */
	private String dimensionName;
	private List<Selection> selections = new ArrayList<Selection>();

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

	public List<Selection> getSelections() {
		return selections;
	}

	public void setSelections(List<Selection> selections) {
		this.selections = selections;
	}

	private List<String> mdxList() {
		List<String> list = new ArrayList<String>();
		if (selections != null) {
			for (Selection s : selections)
				list.add(s.getMdx());
		}
		return list;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof HierarchyDefine))
			return false;
		HierarchyDefine o = (HierarchyDefine) obj;
		return Objects.equals(name, o.name) && mdxList().equals(o.mdxList());
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, mdxList());
	}

	@Override
	public HierarchyDefine clone() {
		HierarchyDefine h = new HierarchyDefine();
		h.name = name;
		h.dimensionName = dimensionName;
		if (selections != null) {
			for (Selection s : selections)
				h.selections.add(s.clone());
		}
		return h;
	}
}
