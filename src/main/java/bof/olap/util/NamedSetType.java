package bof.olap.util;

/**
 * GLOBAL: a named set of the cube; LOCAL: one of a single report.
 */
public enum NamedSetType {
	GLOBAL, LOCAL
}
