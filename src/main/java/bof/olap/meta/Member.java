package bof.olap.meta;

/**
 * A member as the client lists it: unique name, caption and number of children.
 */
public class Member {
	private String name;
	private String alias;
	private int childCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
}
