package bof.olap.util;

/**
 * Kinds of node in a parsed expression.
 */
public enum NodeType {
	EXPRESSION, TEXT, FUNCTION, FUNCTION_PARAM, PARAM, APPARAM, USER_PROP, CUSTOMMEMBER, NAMEDSET, PARAM_IGNORE_AREA
}
