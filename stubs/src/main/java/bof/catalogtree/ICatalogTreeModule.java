// Stand-in for the host's (BI server's) resource catalogue: a tree of typed nodes with permissions.
package bof.catalogtree;

import bof.repository.AbstractDAO;
import bof.repository.IEditableResource;

import java.util.List;

public interface ICatalogTreeModule {

	ICatalogElement getCatalogElementById(String id);

	ICatalogElement getParentCatalogElement(String id);

	List<? extends ICatalogElement> getRootElements();

	/** The direct children, highest order first. */
	List<? extends ICatalogElement> getChildElements(String id);

	/** The direct children of every type. */
	List<? extends ICatalogElement> getAllChildren(String id);

	/** The first direct child of that type, or null. */
	ICatalogElement getChildElementByType(String parentId, String type);

	ICatalogElement getChildElementByName(String parentId, String name);

	/** The names from the root down to the node, joined by "/". */
	String getCatalogElementFullPath(String id);

	/** A node for the resource, with the resource's id, name, alias and description. */
	ICatalogElement createResourceNode(String parentId, IEditableResource resource, String type);

	ICatalogElement createResourceNode(String parentId, IEditableResource resource, String type, int order);

	/** A folder node with a new id; a null type gives "FOLDER". */
	ICatalogElement createFolder(String parentId, String name, String alias, String desc, String type, boolean hidden);

	void updateCatalogElement(String id, String alias, String desc);

	void updateCatalogElementImage(String id, Object image);

	void updateResourceTreeNodeStatus(String id, ResourceStatus status);

	/** Deletes the node and its subtree, each node through the DAO registered for its type. */
	void deleteCatalogElement(String id);

	/** Throws a BOFException when the current user lacks that access; unknown ids pass. */
	void assertAccessible(String id, PurviewType type);

	boolean isAccessible(String id, PurviewType type);

	IResourcePermission getAssignedPermissions(String id);

	void setAssignedPermissions(String id, boolean inherited, List<IResourcePermission.Item> items);

	void registerDAO(String type, AbstractDAO<?, ?> dao);

	void registerExporter(Importer importer, Exporter exporter);

	void registerGetRelyResource(String type, Object getRelyResource);

	void registerNonChildElementType(String type);

	void registerFolderType(String type);
}
