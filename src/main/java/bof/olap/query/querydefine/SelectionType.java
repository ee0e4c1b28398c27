package bof.olap.query.querydefine;

/**
 * What a selection placed for a hierarchy is.
 */
public enum SelectionType {
	/** A member of the cube. */
	XMLA_MEMBER,
	/** A calculated (custom) member. */
	CUSTOM_XMLA_MEMBER,
	/** A function call such as Children or Descendants. */
	FUNCALL,
	/** A reference to a named set, mdx "[name]". */
	FUNCALL_NAMEDSET,
	/** Any other expression (level, hierarchy, literal). */
	OTHER
}
