// Stand-in for the host's (BI server's) catalogue importer base: a module's importer of its resource types.
package bof.catalogtree;

public abstract class Importer {

	protected ICatalogTreeModule catalogTreeModule;

	protected Importer(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ImportResourceItem item);

	public abstract void importByType(String type, Object[] params);

	/** Stores the item's resource and creates or updates its node under parent. */
	public abstract void importResource(ImportResourceItem item, ICatalogElement parent);
}
