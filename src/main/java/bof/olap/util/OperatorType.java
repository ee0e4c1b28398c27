package bof.olap.util;

/**
 * Operator of a member search filter.
 */
public enum OperatorType {
	EQUAL, NOTEQUAL, GREATERTHAN, LESSTHAN, BETWEEN, TOPN, BOTTOMN, CONTAIN, STARTWITH, MEMBERNAMEEQUAL, MEMBERNAMENOTEQUAL
}
