// Stand-in for the host's (BI server's) value types of columns and parameters.
package bof.util;

public enum ValueType {
	STRING, INTEGER, DOUBLE, ASCII
}
