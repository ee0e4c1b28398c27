package bof.olap.query;

/**
 * A member of a result position. The hierarchy and dimension details are known only for members
 * read from a result, so they default to nothing.
 */
public interface IMember extends IRenderableText {
	String getCaption();

	String getUniqueName();

	ILevel getLevel();

	/** The parent member, null at the top. */
	IMember getParent();

	long getChildrenCardinality();

	boolean isCalculated();

	default String getHierarchyName() {
		return null;
	}

	default String getHierarchyAlias() {
		return null;
	}

	default String getDimemsionName() {
		return null;
	}

	default int getDimemsionType() {
		return 0;
	}
}
