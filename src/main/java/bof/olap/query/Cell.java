/*
 * Wraps a JPivot cell, copying its value and formatted value at construction together with the
 * column and row positions.
 */
package bof.olap.query;

public class Cell extends AbstractCell implements ICell
{
	private final com.tonbeller.jpivot.olap.model.Cell jpivotCell;
	
	public Cell(com.tonbeller.jpivot.olap.model.Cell jpivotCell,IPosition colsPosition,IPosition rowsPosition)
	{
		super();
		this.jpivotCell=jpivotCell;
		value=jpivotCell.getValue();
		formattedValue=jpivotCell.getFormattedValue();
		columnsPosition=colsPosition;
		this.rowsPosition=rowsPosition;
	}

	/**
	 * Two cells are equal when both values are null, or both are non-null, of the same class and
	 * equal.
	 */
	public boolean equals(Object obj){
		if(!(obj instanceof Cell)) return false;
		Cell cell=(Cell)obj;
		
		if(value==null)
		{
			if(cell.getValue()==null) return true;
			else return false;
		}
		else
		{
			if(cell.getValue()==null) return false;
		}
		
		// Values of different types are never equal.
		if(!value.getClass().equals(cell.getValue().getClass())) return false;
		
		return value.equals(cell.getValue());
	}
	
	public int hashCode(){
		if(value==null)return 0;
		return value.hashCode();
	}

	@Override
	public String getText()
	{
		// Prefers the formatted value, falls back to the raw value, and gives an empty string when
		// both are null.
		Object str=getFormattedValue();
		
		if(str==null)
			str=getValue();
		if(str==null) 
			return "";
			
		return str.toString();
	}
}
