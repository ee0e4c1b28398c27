/*
 * A filler cell holding 0L with an empty formatted value, equal to any other blank cell with an
 * equal value.
 */
package bof.olap.query;

public class BlankCell extends AbstractCell implements ICell
{
	
	public BlankCell(IPosition colsPosition,IPosition rowsPosition)
	{
		super();
		value=0l;
		formattedValue="";
		columnsPosition=colsPosition;
		this.rowsPosition=rowsPosition;
	}

	public boolean equals(Object obj){
		if(!(obj instanceof BlankCell)) return false;
		BlankCell cell=(BlankCell) obj;
		return cell.getValue().equals(getValue());
	}
	
	public int hashCode(){
		if(value==null)return super.hashCode();
		return value.hashCode();
	}

	@Override
	public String getText()
	{
		// Shows the raw value, "0" by default, not the formatted value.
		return value.toString();
	}
}
