/*
 * Holds a cell's raw value, its formatted value and the column and row positions it sits at, for
 * the concrete cells to fill in.
 */
package bof.olap.query;

public abstract class AbstractCell extends AbstractRenderableText implements ICell
{
	protected Object value;
	protected Object formattedValue;
	
	public Object getFormattedValue() {
		return formattedValue;
	}

	public void setFormattedValue(Object formattedValue) {
		this.formattedValue = formattedValue;
	}

	protected IPosition columnsPosition;
	protected IPosition rowsPosition;
	
    public IPosition getColumnsPosition() {
		return columnsPosition;
	}

	public IPosition getRowsPosition() {
		return rowsPosition;
	}

	public Double getDouble() {
		return (Double) value;
	}

	public Long getLong() {
		return (Long) value;
	}

	public Object getValue() {
		return value;
	}
	
	/**
	 * Maps the runtime class of value to a label; a value of any type other than Double, Long or
	 * String throws.
	 */
	public String getValueType() {
		if(value instanceof Double)
			return "DOUBLE";
		else if(value instanceof Long)
			return "LONG";
		else if(value instanceof String)
			return "STRING";
		else throw(new RuntimeException("TODO:add errorcode:unknown type:"+value.getClass()));
	}
	
	public void setValue(Object newValue)
	{
		this.value=newValue;
		
	}
}
