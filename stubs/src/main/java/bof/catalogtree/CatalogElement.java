// Stand-in for the host's (BI server's) catalogue node: a row of t_restree.
package bof.catalogtree;

public class CatalogElement implements ICatalogElement {

	final String id, name, alias, parentId, type, desc, perm;

	final int order;

	String image;

	ResourceStatus status;

	CatalogElement(String id, String name, String alias, String parentId, String type, int order, String perm, String desc) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.parentId = parentId;
		this.type = type;
		this.order = order;
		this.perm = perm;
		this.desc = desc;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getParentId() {
		return parentId;
	}

	public String getType() {
		return type;
	}

	public int getOrder() {
		return order;
	}

	public String getDesc() {
		return desc;
	}

	public String getImage() {
		return image;
	}

	/** Null when normal. */
	public ResourceStatus getStatus() {
		return status;
	}
}
