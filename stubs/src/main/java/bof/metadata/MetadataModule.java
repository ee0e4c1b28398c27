// Stand-in for the host's metadata service (BI server): keeps the registered references and asks them for a resource's uses.
package bof.metadata;

import bof.catalogtree.ICatalogElement;
import bof.metadata.assist.RefResource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetadataModule implements IMetadataModule {
	private final List<IReference> references = new CopyOnWriteArrayList<IReference>();

	public MetadataModule() {
	}

	public void registerReference(IReference reference) {
		references.add(reference);
	}

	/** What the element uses, from the first reference accepting its type; null when none does. */
	public RefResource getRefResource(ICatalogElement element) {
		for (IReference r : references)
			if (r.accept(element.getType()))
				return r.getResource(element);
		return null;
	}
}
