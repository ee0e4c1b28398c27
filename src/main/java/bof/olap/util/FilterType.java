package bof.olap.util;

/**
 * What a member search filter tests: the member itself, a member property or a measure value.
 */
public enum FilterType {
	MEMBER, ATTRIBUTE, MEASUREVALUE
}
