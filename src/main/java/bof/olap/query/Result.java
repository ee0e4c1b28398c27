/*
 * Adapts a JPivot result into this package's IResult. Each JPivot axis is wrapped in an Axis, and
 * each JPivot cell in a Cell that carries its column and row position. The axes are built first,
 * because creating a cell reads them to locate it.
 */
package bof.olap.query;

import java.util.ArrayList;
import java.util.List;

public class Result extends AbstractResult implements IResult {
	private final com.tonbeller.jpivot.olap.model.Result jpivotResult;
	private List<ICell> cells = new ArrayList<ICell>();
	private IAxis[] axes;

	public Result(com.tonbeller.jpivot.olap.model.Result jpivotResult) {
		this.jpivotResult = jpivotResult;
		com.tonbeller.jpivot.olap.model.Axis[] jpivotAxes = jpivotResult.getAxes();
		axes = new IAxis[jpivotAxes.length];
		for (int i = 0; i < axes.length; i++) {
			axes[i] = new Axis(jpivotAxes[i]);
		}

		// Cells keep the JPivot list order; the index i is what getCellPosition turns into
		// coordinates.
		int len = jpivotResult.getCells().size();
		for (int i = 0; i < len; i++) {
			com.tonbeller.jpivot.olap.model.Cell jpivotCell = (com.tonbeller.jpivot.olap.model.Cell) jpivotResult.getCells().get(i);
			ICell cell = createCell(jpivotCell, i);
			cells.add(cell);
		}
	}

	public List<ICell> getCells() {
		return cells;
	}

	public IAxis[] getAxes() {
		return axes;
	}

	private ICell createCell(com.tonbeller.jpivot.olap.model.Cell jpivotCell, int cellIndex) {
		IPosition[] cellPosition = getCellPosition(axes, cellIndex);
		// Element 0 is the column position and element 1 the row position; either may be null.
		return new Cell(jpivotCell, cellPosition[0], cellPosition[1]);
	}

	/**
	 * 根据单元格序号获取相应的X(列位置)Y(行位置)坐标
	 * 
	 * @param axes
	 * @param cellIndex
	 * @return
	 */
	public static IPosition[] getCellPosition(IAxis[] axes, int cellIndex) {
		// Cells run row by row across axis 0; with no axes, every index counts as column 0 of a
		// one-column grid.
		int colCount;
		if (axes.length == 0)
			colCount = 1;
		else
			colCount = axes[0].getPositions().size();

		int colIndex, rowIndex;
		// An empty column axis leaves no column position and makes each cell its own row.
		if (colCount == 0) {
			colIndex = -1;
			rowIndex = cellIndex;
		} else {
			// Example: 3 column positions and index 7 give column 1, row 2.
			colIndex = cellIndex % colCount;
			rowIndex = cellIndex / colCount;
		}

		IPosition colsPosition = null;
		IPosition rowsPosition = null;
		// An out-of-range index or a missing axis leaves the position null instead of throwing.
		if (axes.length > 0 && 0 <= colIndex && colIndex < axes[0].getPositions().size())
			colsPosition = axes[0].getPositions().get(colIndex);
		if (axes.length > 1 && 0 <= rowIndex && rowIndex < axes[1].getPositions().size())
			rowsPosition = axes[1].getPositions().get(rowIndex);

		return new IPosition[] { colsPosition, rowsPosition };
	}
}
