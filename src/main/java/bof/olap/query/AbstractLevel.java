/*
 * Holds a level's depth, hierarchy name and hierarchy, which subclass constructors set.
 */
package bof.olap.query;

abstract public class AbstractLevel implements ILevel {

	protected int depth;
	protected String hierarchyName;
	protected IHierarchy hierarchy;

	public IHierarchy getHierarchy() {
		return hierarchy;
	}

	public int getDepth() {
		return depth;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}
}
