// Stand-in for the host's (BI server's) catalogue node; its id is the id of the resource it was created for.
package bof.catalogtree;

public interface ICatalogElement {

	String getId();

	String getName();

	String getType();
}
