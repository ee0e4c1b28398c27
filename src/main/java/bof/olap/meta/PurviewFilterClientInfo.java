package bof.olap.meta;

import bof.user.IRole;

import java.util.List;

/**
 * A hierarchy purview filter as the client edits it. type is "COMMON" (the members a role may
 * see), "ADVANCED" (root and filter MDX, for all roles but the excluded ones) or "MAPPING"
 * (members matched to a user group or user property, for all roles but the excluded ones).
 */
public class PurviewFilterClientInfo {
	private String type;
	private IRole role;
	private List<IRole> roles;
	private List<Member> members;
	private String rootMdx;
	private String filterMdx;
	/** Name of a HierarchyPuviewFilterType.MappingMember constant. */
	private String member;
	/** Name of a HierarchyPuviewFilterType.MappingGroup constant. */
	private String group;
	private String userPropName;
	private String memberPropName;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public IRole getRole() {
		return role;
	}

	public void setRole(IRole role) {
		this.role = role;
	}

	/** The excluded roles. */
	public List<IRole> getRoles() {
		return roles;
	}

	public void setRoles(List<IRole> roles) {
		this.roles = roles;
	}

	public List<Member> getMembers() {
		return members;
	}

	public void setMembers(List<Member> members) {
		this.members = members;
	}

	public String getRootMdx() {
		return rootMdx;
	}

	public void setRootMdx(String rootMdx) {
		this.rootMdx = rootMdx;
	}

	public String getFilterMdx() {
		return filterMdx;
	}

	public void setFilterMdx(String filterMdx) {
		this.filterMdx = filterMdx;
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getUserPropName() {
		return userPropName;
	}

	public void setUserPropName(String userPropName) {
		this.userPropName = userPropName;
	}

	public String getMemberPropName() {
		return memberPropName;
	}

	public void setMemberPropName(String memberPropName) {
		this.memberPropName = memberPropName;
	}
}
