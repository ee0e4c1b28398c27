// Stand-in for the host's (BI server's) resource catalogue: nodes are rows of t_restree in the repository.
package bof.catalogtree;

import bof.BOFException;
import bof.repository.AbstractDAO;
import bof.repository.IEditableResource;
import bof.state.IStateModule;
import bof.user.IRole;
import bof.user.IUser;
import bof.usermanager.IUserManagerModule;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Permissions are kept in c_perm as &lt;Permissions inherited="true|false" user="owner"&gt; with
 * &lt;Permission role|user="..." perm="READ|REF|WRITE"/&gt; children (a child without role or user takes the
 * Permissions element's). ADMINS and the owner may do everything; otherwise a grant on the node or, while
 * inherited, above it decides; where no node of that chain grants anything, everyone may READ and REF. Ids
 * without a node pass.
 */
public class CatalogTreeModule implements ICatalogTreeModule {

	private static final String COLUMNS = "select c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc "
			+ "from t_restree where ";

	private static final String ORDER = " order by c_order desc, c_resname";

	private final DataSource dataSource;

	private final IStateModule stateModule;

	private final IUserManagerModule userManager;

	private final Map<String, AbstractDAO<?, ?>> daos = new ConcurrentHashMap<String, AbstractDAO<?, ?>>();

	private final List<Importer> importers = new ArrayList<Importer>();

	private final List<Exporter> exporters = new ArrayList<Exporter>();

	private final Map<String, Object> relyResources = new ConcurrentHashMap<String, Object>();

	private final Set<String> nonChildTypes = new HashSet<String>(), folderTypes = new HashSet<String>();

	private final Map<String, String> images = new ConcurrentHashMap<String, String>();

	private final Map<String, ResourceStatus> statuses = new ConcurrentHashMap<String, ResourceStatus>();

	public CatalogTreeModule(DataSource dataSource, IStateModule stateModule, IUserManagerModule userManager) {
		this.dataSource = dataSource;
		this.stateModule = stateModule;
		this.userManager = userManager;
	}

	public CatalogElement getCatalogElementById(String id) {
		List<CatalogElement> list = query(COLUMNS + "c_resid = ?", id);
		return list.isEmpty() ? null : list.get(0);
	}

	public CatalogElement getParentCatalogElement(String id) {
		CatalogElement e = getCatalogElementById(id);
		return e == null || e.parentId == null ? null : getCatalogElementById(e.parentId);
	}

	public List<CatalogElement> getRootElements() {
		return query(COLUMNS + "(c_pid is null or c_pid = '')" + ORDER);
	}

	public List<CatalogElement> getChildElements(String id) {
		return query(COLUMNS + "c_pid = ?" + ORDER, id);
	}

	public List<CatalogElement> getAllChildren(String id) {
		return getChildElements(id);
	}

	public CatalogElement getChildElementByType(String parentId, String type) {
		for (CatalogElement e : getChildElements(parentId)) {
			if (type.equals(e.type)) {
				return e;
			}
		}
		return null;
	}

	public CatalogElement getChildElementByName(String parentId, String name) {
		for (CatalogElement e : getChildElements(parentId)) {
			if (name.equals(e.name)) {
				return e;
			}
		}
		return null;
	}

	public String getCatalogElementFullPath(String id) {
		StringBuilder path = new StringBuilder();
		for (CatalogElement e = getCatalogElementById(id); e != null; e = e.parentId == null ? null
				: getCatalogElementById(e.parentId)) {
			path.insert(0, "/" + e.name);
		}
		return path.toString();
	}

	public CatalogElement createResourceNode(String parentId, IEditableResource resource, String type) {
		return createResourceNode(parentId, resource, type, 0);
	}

	/** Creates the node, or moves and renames it when a node of that id exists. */
	public CatalogElement createResourceNode(String parentId, IEditableResource resource, String type, int order) {
		return createNode(resource.getId(), parentId, resource.getName(), resource.getAlias(), resource.getDesc(), type, order);
	}

	public CatalogElement createFolder(String parentId, String name, String alias, String desc, String type, boolean hidden) {
		return createNode(UUIDGenerator.generate(), parentId, name, alias, desc, type == null ? "FOLDER" : type, 0);
	}

	private CatalogElement createNode(String id, String parentId, String name, String alias, String desc, String type, int order) {
		if (getCatalogElementById(id) != null) {
			update("update t_restree set c_pid = ?, c_resname = ?, c_resalias = ?, c_resdesc = ?, c_restype = ?, c_order = ?, "
					+ "c_lastmodified = CURRENT_TIMESTAMP where c_resid = ?", parentId, name, alias, desc, type, order, id);
		} else {
			IUser user = stateModule.getCurrentUser();
			String perm = "<Permissions inherited=\"true\"" + (user == null ? "" : " user=\"" + xml(user.getId()) + "\"") + "/>";
			update("insert into t_restree (c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc, "
					+ "c_created, c_lastmodified) values (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", id, name,
					alias, parentId, type, order, perm, desc);
		}
		return getCatalogElementById(id);
	}

	public void updateCatalogElement(String id, String alias, String desc) {
		update("update t_restree set c_resalias = ?, c_resdesc = ?, c_lastmodified = CURRENT_TIMESTAMP where c_resid = ?", alias,
				desc, id);
	}

	public void updateCatalogElementImage(String id, Object image) {
		if (image == null) {
			images.remove(id);
		} else {
			images.put(id, image.toString());
		}
	}

	public void updateResourceTreeNodeStatus(String id, ResourceStatus status) {
		statuses.put(id, status);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void deleteCatalogElement(String id) {
		for (CatalogElement child : getChildElements(id)) {
			deleteCatalogElement(child.id);
		}
		CatalogElement e = getCatalogElementById(id);
		if (e == null) {
			return;
		}
		AbstractDAO dao = daos.get(e.type);
		if (dao != null) {
			dao.deleteById(id);
		}
		update("delete from t_restree where c_resid = ?", id);
		images.remove(id);
		statuses.remove(id);
	}

	public void assertAccessible(String id, PurviewType type) {
		if (!isAccessible(id, type)) {
			throw new BOFException("NO_PURVIEW").setDetail("no " + type + " right on " + getCatalogElementFullPath(id));
		}
	}

	public boolean isAccessible(String id, PurviewType type) {
		IUser user = stateModule.getCurrentUser();
		if (user == null) {
			return false;
		}
		if (userManager.isAdmin(user.getId())) {
			return true;
		}
		Set<String> roles = new HashSet<String>();
		for (IRole role : userManager.getAllRolesOfUser(user.getId())) {
			roles.add(role.getId());
		}
		CatalogElement node = getCatalogElementById(id);
		if (node == null) {
			return true;
		}
		boolean restricted = false;
		for (CatalogElement e = node; e != null; e = e.parentId == null ? null
				: getCatalogElementById(e.parentId)) {
			Element perms = permissionElement(e.perm);
			if (user.getId().equals(perms.getAttribute("user")) || roles.contains(perms.getAttribute("role"))) {
				return true;
			}
			for (IResourcePermission.Item item : items(perms)) {
				restricted = true;
				if ((item.role ? roles.contains(item.principal) : user.getId().equals(item.principal))
						&& item.perm.compareTo(type) >= 0) {
					return true;
				}
			}
			if (!inherited(perms)) {
				break;
			}
		}
		return !restricted && type != PurviewType.WRITE;
	}

	public IResourcePermission getAssignedPermissions(String id) {
		final List<IResourcePermission.Item> list = new ArrayList<IResourcePermission.Item>();
		for (CatalogElement e = getCatalogElementById(id); e != null; e = e.parentId == null ? null
				: getCatalogElementById(e.parentId)) {
			Element perms = permissionElement(e.perm);
			list.addAll(items(perms));
			if (!inherited(perms)) {
				break;
			}
		}
		return new IResourcePermission() {
			public List<Item> getPermissionItems() {
				return list;
			}
		};
	}

	public void setAssignedPermissions(String id, boolean inherited, List<IResourcePermission.Item> items) {
		CatalogElement e = getCatalogElementById(id);
		if (e == null) {
			return;
		}
		String owner = permissionElement(e.perm).getAttribute("user");
		StringBuilder sb = new StringBuilder("<Permissions inherited=\"" + inherited + "\"");
		sb.append(owner.length() > 0 ? " user=\"" + xml(owner) + "\">" : ">");
		for (IResourcePermission.Item item : items) {
			sb.append("<Permission ").append(item.role ? "role" : "user").append("=\"").append(xml(item.principal))
					.append("\" perm=\"").append(item.perm).append("\"/>");
		}
		update("update t_restree set c_perm = ? where c_resid = ?", sb.append("</Permissions>").toString(), id);
	}

	public void registerDAO(String type, AbstractDAO<?, ?> dao) {
		daos.put(type, dao);
	}

	public synchronized void registerExporter(Importer importer, Exporter exporter) {
		importers.add(importer);
		exporters.add(exporter);
	}

	public void registerGetRelyResource(String type, Object getRelyResource) {
		relyResources.put(type, getRelyResource);
	}

	public synchronized void registerNonChildElementType(String type) {
		nonChildTypes.add(type);
	}

	public synchronized void registerFolderType(String type) {
		folderTypes.add(type);
	}

	/**
	 * Writes the nodes as &lt;resources&gt; through the registered exporters that accept them; nodes the user
	 * may not READ and nodes no exporter accepts are left out.
	 */
	public void exportResources(List<String> ids, OutputStream out) throws Exception {
		TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
		handler.setResult(new StreamResult(out));
		handler.startDocument();
		handler.startElement("", "", "resources", new AttributesImpl());
		for (String id : ids) {
			CatalogElement e = getCatalogElementById(id);
			if (e == null || !isAccessible(id, PurviewType.READ)) {
				continue;
			}
			for (Exporter exporter : exporters) {
				if (exporter.accept(e)) {
					exporter.export(e, handler);
					break;
				}
			}
		}
		handler.endElement("", "", "resources");
		handler.endDocument();
	}

	/**
	 * Reads what exportResources wrote and hands each item to the registered importer that accepts it, under
	 * the parent node; the item's Permissions are then set on its node.
	 */
	public void importResources(InputStream in, String parentId) throws Exception {
		assertAccessible(parentId, PurviewType.WRITE);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		CatalogElement parent = getCatalogElementById(parentId);
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			ImportResourceItem item = new ImportResourceItem((Element) n);
			for (Importer importer : importers) {
				if (importer.accept(item)) {
					importer.importResource(item, parent);
					Element perms = XmlUtility.getChildElementByTagName((Element) n, "Permissions");
					if (perms != null) {
						update("update t_restree set c_perm = ? where c_resid = ?", XmlUtility.save(perms), item.getId());
					}
					break;
				}
			}
		}
	}

	/** The Permissions element of a c_perm text; an empty one, inherited, when there is none. */
	static Element permissionElement(String perm) {
		return XmlUtility.parse(perm == null || perm.trim().length() == 0 ? "<Permissions inherited=\"true\"/>" : perm)
				.getDocumentElement();
	}

	private static boolean inherited(Element perms) {
		String s = perms.getAttribute("inherited");
		return s.length() == 0 || "true".equalsIgnoreCase(s) || "YES".equalsIgnoreCase(s);
	}

	private static List<IResourcePermission.Item> items(Element perms) {
		List<IResourcePermission.Item> list = new ArrayList<IResourcePermission.Item>();
		for (Node n = perms.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Permission".equals(n.getNodeName())) {
				Element p = (Element) n;
				Element owner = p.hasAttribute("role") || p.hasAttribute("user") ? p : perms;
				boolean role = owner.hasAttribute("role");
				for (PurviewType type : PurviewType.values()) {
					if (type.name().equals(p.getAttribute("perm"))) {
						list.add(new IResourcePermission.Item(role, owner.getAttribute(role ? "role" : "user"), type));
					}
				}
			}
		}
		return list;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private List<CatalogElement> query(String sql, Object... params) {
		List<CatalogElement> list = new ArrayList<CatalogElement>();
		try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String pid = rs.getString(4);
					CatalogElement e = new CatalogElement(rs.getString(1), rs.getString(2), rs.getString(3),
							pid == null || pid.length() == 0 ? null : pid, rs.getString(5), rs.getInt(6), rs.getString(7),
							rs.getString(8));
					e.image = images.get(e.id);
					e.status = statuses.get(e.id);
					list.add(e);
				}
			}
		} catch (SQLException e) {
			throw new BOFException("DB_ERROR", e);
		}
		return list;
	}

	private void update(String sql, Object... params) {
		try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new BOFException("DB_ERROR", e);
		}
	}
}
