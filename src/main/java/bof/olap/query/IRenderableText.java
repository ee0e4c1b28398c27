package bof.olap.query;

/**
 * Something the result table renders as a cell: its text, whether it can be clicked and its group.
 */
public interface IRenderableText {
	String getText();

	boolean isClickable();

	String getGroupName();
}
