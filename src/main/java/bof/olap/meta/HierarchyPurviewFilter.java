package bof.olap.meta;

import bof.olap.util.HierarchyPuviewFilterType;

/**
 * Which members of a hierarchy a role may see (t_ap_purview). expr is JSON whose layout depends on
 * the type.
 */
public class HierarchyPurviewFilter {
	private String id;
	private DimensionHierarchy hierarchy;
	private HierarchyPuviewFilterType type;
	private String roleId;
	private String expr;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DimensionHierarchy getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(DimensionHierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	public HierarchyPuviewFilterType getType() {
		return type;
	}

	public void setType(HierarchyPuviewFilterType type) {
		this.type = type;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}
}
