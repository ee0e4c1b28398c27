// Stand-in for the host's (BI server's) repository database types; only the H2 database used here.
package bof.util;

public enum DBType {
	H2;

	/** The column type of a value type in this database. */
	public String sqlType(ValueType type) {
		switch (type) {
		case INTEGER:
			return "INTEGER";
		case DOUBLE:
			return "DOUBLE PRECISION";
		case ASCII:
			return "CLOB";
		default:
			return "VARCHAR(4000)";
		}
	}
}
