package bof.olap.query;

public interface ICell extends IRenderableText {
	/** The raw value, null for an empty cell. */
	Object getValue();

	Object getFormattedValue();

	void setFormattedValue(Object formattedValue);

	/** "DOUBLE", "LONG" or "STRING" (the literals themselves: callers compare with ==). */
	String getValueType();
}
