/*
 * Derives a result's grid size from its axes and cells, with axis 0 as columns and axis 1 as rows,
 * and inserts blank cells by mapping each flat cell index to its column and row positions.
 */
package bof.olap.query;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractResult implements IResult
{
	@Override
	public int getColumnSize()
	{
		if(getAxes().length<1)
			return 1;
			
		return getAxes()[0].getPositions().size();
	}
    @Override
	public int getRowSize()
	{
    	if(getAxes().length<1)
    		return 1;
    	// With only a column axis, rows are the cell count divided by columns, rounded up: 7 cells
    	// in 3 columns give 2 + 1 = 3 rows.
    	if(getAxes().length<2)
    		return getCells().size()/getColumnSize()+(getCells().size()%getColumnSize()==0?0:1);
    	return getAxes()[1].getPositions().size();
	}
    
    @Override
	public List<ICell> insertData(int start,int len)
	{
    	List<ICell> newCells=new ArrayList<ICell>();
    	for (int i = 0; i < len; i++)
		{
    		IPosition[] position=getPosition(start+i);
    		IPosition columnsPosition=position[0];
    		IPosition rowsPosition=position[1];
    		ICell newCell=new BlankCell(columnsPosition,rowsPosition);
    		newCells.add(newCell);
		}
    	
    	getCells().addAll(start,newCells);
    	
    	return newCells;
	}
    
    private IPosition[] getPosition(int cellIndex)
	{
		// Cells are stored row by row: with 4 columns, index 9 is column 1 of row 2.
		int colIndex=cellIndex%getColumnSize();
		int rowIndex=cellIndex/getColumnSize();
		IAxis columnsAxis=getAxes().length>0?getAxes()[0]:null;
		IAxis rowsAxis=getAxes().length>1?getAxes()[1]:null;
		return new IPosition[]{
						columnsAxis==null?null:columnsAxis.getPositions().get(colIndex)
						,rowsAxis==null?null:rowsAxis.getPositions().get(rowIndex)};
	}
}
