package bof.olap.meta;

/**
 * A member property of a level: its name and caption.
 */
public class PropertyInfo {
	private String name;
	private String alias;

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
}
