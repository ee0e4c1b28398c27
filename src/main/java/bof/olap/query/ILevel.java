package bof.olap.query;

public interface ILevel {
	/** The unique name of the level's hierarchy. */
	String getHierarchyName();

	/** 0 for the top level. */
	int getDepth();

	IHierarchy getHierarchy();
}
