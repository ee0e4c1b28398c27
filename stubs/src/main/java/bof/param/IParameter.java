// Stand-in for the host's report parameter interface (BI server).
package bof.param;

public interface IParameter {
	String getId();

	String getName();

	String getAlias();

	/** Sets the current value and its display text. */
	void setValue(String value, String displayValue);

	/** The value type name the panel turns the current value by ("Member", "MemberSet"); none by default. */
	default String getType() {
		return null;
	}

	/** The current value the panel hands to queries; none by default. */
	default String getCurrentValue() {
		return null;
	}
}
