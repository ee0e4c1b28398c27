package bof.olap.meta;

import bof.repository.IEditableResource;

/**
 * Id, name, alias and description of a bean that becomes a catalog node.
 */
public abstract class OlapResource implements IEditableResource {
	private String id;
	private String name;
	private String alias;
	private String desc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/** Copies id, name, alias and description from another resource. */
	protected void copyResource(OlapResource src) {
		id = src.id;
		name = src.name;
		alias = src.alias;
		desc = src.desc;
	}
}
