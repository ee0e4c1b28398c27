package bof.olap.meta;

/**
 * A hierarchy of a dimension (t_ap_hierarchy); its name is the hierarchy's unique name.
 */
public class DimensionHierarchy extends OlapResource {
	private Dimension dimension;
	/** HIERARCHY_ORIGIN of the XMLA server. */
	private int origin;
	/** Position among the dimension's hierarchies. */
	private int order;
	/** Display folder, levels separated by "\". */
	private String folder;

	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}
}
