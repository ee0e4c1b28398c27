package bof.olap.meta;

/**
 * A cube offered by an XMLA catalog: its name and caption.
 */
public class CubeInfo {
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
