package bof.olap.meta;

/**
 * A level of a hierarchy: its unique name and caption.
 */
public class LevelInfo {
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
