package bof.olap.query;

import java.util.List;

/**
 * A query result: axis 0 holds the columns, axis 1 the rows; cells are stored row by row.
 */
public interface IResult {
	IAxis[] getAxes();

	/** The cells, row by row; the list is mutable (see insertData). */
	List<ICell> getCells();

	int getColumnSize();

	int getRowSize();

	/** Inserts len blank cells at index start and returns them. */
	List<ICell> insertData(int start, int len);
}
