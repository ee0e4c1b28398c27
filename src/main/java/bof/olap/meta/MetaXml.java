package bof.olap.meta;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes the values of the report-state beans: short values as attributes, texts (MDX,
 * JSON, scripts) as child elements with a CDATA section. A null value is not written and reads back
 * as null.
 */
final class MetaXml {
	private MetaXml() {
	}

	static Element create(Element parent, String tag) {
		return parent.getOwnerDocument().createElement(tag);
	}

	static void attr(Element e, String name, Object value) {
		if (value != null)
			e.setAttribute(name, value.toString());
	}

	static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	static boolean boolAttr(Element e, String name) {
		return Boolean.parseBoolean(e.getAttribute(name));
	}

	static <E extends Enum<E>> E enumAttr(Element e, String name, Class<E> type) {
		String v = attr(e, name);
		return v == null || v.length() == 0 ? null : Enum.valueOf(type, v);
	}

	static void text(Element e, String name, String value) {
		if (value == null)
			return;
		Element child = e.getOwnerDocument().createElement(name);
		child.appendChild(e.getOwnerDocument().createCDATASection(value));
		e.appendChild(child);
	}

	/** The text of the first direct child element with that name. */
	static String text(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				return n.getTextContent();
		}
		return null;
	}
}
