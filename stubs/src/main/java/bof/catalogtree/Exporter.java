// Stand-in for the host's (BI server's) catalogue exporter base: a module's exporter of its resource types.
package bof.catalogtree;

import bof.usermanager.IUserManagerModule;
import bof.util.XmlUtility;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An exported node is an element named by its type, with the node's attributes (id, name, alias, desc,
 * order, image, and path and path2: the names and the aliases of its parent folders from its root, joined
 * by "/") and a Permissions child; ImportResourceItem reads it back.
 */
public abstract class Exporter {

	protected IUserManagerModule userManagerModule;

	protected ICatalogTreeModule catalogTreeModule;

	protected Exporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
		this.userManagerModule = userManagerModule;
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ICatalogElement element);

	public abstract void export(ICatalogElement element, TransformerHandler handler) throws SAXException;

	/** The node's attributes. */
	protected AttributesImpl buildAttributes(ICatalogElement element) {
		CatalogElement e = node(element);
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", e.getId());
		XmlUtility.addAttribute(attrs, "name", e.getName());
		XmlUtility.addAttribute(attrs, "alias", e.getAlias());
		XmlUtility.addAttribute(attrs, "desc", e.getDesc());
		XmlUtility.addAttribute(attrs, "order", e.getOrder());
		XmlUtility.addAttribute(attrs, "image", e.getImage());
		String path = null, path2 = null;
		for (CatalogElement p = e; (p = (CatalogElement) catalogTreeModule.getParentCatalogElement(p.getId())) != null;) {
			path = path == null ? p.getName() : p.getName() + "/" + path;
			String alias = p.getAlias() == null ? "" : p.getAlias();
			path2 = path2 == null ? alias : alias + "/" + path2;
		}
		XmlUtility.addAttribute(attrs, "path", path);
		XmlUtility.addAttribute(attrs, "path2", path2);
		return attrs;
	}

	/** Writes the node's Permissions element. */
	protected void exportPermission(ICatalogElement element, TransformerHandler handler) throws SAXException {
		write(CatalogTreeModule.permissionElement(node(element).perm), handler);
	}

	private static void write(Element e, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			XmlUtility.addAttribute(attrs, map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		handler.startElement("", "", e.getTagName(), attrs);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				write((Element) n, handler);
			}
		}
		handler.endElement("", "", e.getTagName());
	}

	private CatalogElement node(ICatalogElement element) {
		return element instanceof CatalogElement ? (CatalogElement) element
				: (CatalogElement) catalogTreeModule.getCatalogElementById(element.getId());
	}
}
