// Stand-in for the host's resource reference interface (BI server): tells which resources a catalogue element uses.
package bof.metadata;

import bof.catalogtree.ICatalogElement;
import bof.metadata.assist.RefResource;

public interface IReference {
	boolean accept(String type);

	RefResource getResource(ICatalogElement element);
}
