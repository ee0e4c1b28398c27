package bof.olap.util;

/**
 * Kind of a hierarchy purview filter: the members of chosen subtrees, an MDX expression, or a
 * mapping of members to user groups. ALL stands for no restriction.
 */
public enum HierarchyPuviewFilterType {
	ALL, SUBTREE, EXPR, MAPPING;

	/** What identifies a member in a mapping filter. */
	public enum MappingMember {
		MEMBER_KEY, MEMBER_NAME, MEMBER_PROP
	}

	/** What of the user a mapping filter compares with the member. */
	public enum MappingGroup {
		GROUP_ID, GROUP_NAME, GROUP_ALIAS, GROUP_DESC, USER_PROP
	}
}
