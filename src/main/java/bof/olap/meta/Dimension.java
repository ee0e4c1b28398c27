/*
 * Represents a dimension of a cube, holding a back reference to its Cube, its dimension type, the
 * list of its hierarchies and which of them is the default.
 */
package bof.olap.meta;

import bof.olap.util.DimensionType;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of a cube (t_ap_dim).
 */
public class Dimension extends OlapResource {
	private Cube cube;
	private DimensionType dimType;
	/**
	 * Set separately from hierarchies; nothing here checks that it is one of the listed
	 * hierarchies.
	 */
	private DimensionHierarchy defaultHierarchy;
	/**
	 * Starts as an empty list rather than null, so callers can add hierarchies without a null
	 * check.
	 */
	private List<DimensionHierarchy> hierarchies = new ArrayList<DimensionHierarchy>();

	public Cube getCube() {
		return cube;
	}

	public void setCube(Cube cube) {
		this.cube = cube;
	}

	public DimensionType getDimType() {
		return dimType;
	}

	public void setDimType(DimensionType dimType) {
		this.dimType = dimType;
	}

	public DimensionHierarchy getDefaultHierarchy() {
		return defaultHierarchy;
	}

	public void setDefaultHierarchy(DimensionHierarchy defaultHierarchy) {
		this.defaultHierarchy = defaultHierarchy;
	}

	public List<DimensionHierarchy> getHierarchies() {
		return hierarchies;
	}

	public void setHierarchies(List<DimensionHierarchy> hierarchies) {
		this.hierarchies = hierarchies;
	}
}
