package bof.olap.util;

/**
 * GLOBAL: a custom member of the cube; LOCAL: one of a single report.
 */
public enum CustomMemberType {
	GLOBAL, LOCAL
}
