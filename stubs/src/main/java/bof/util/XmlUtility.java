// Stand-in for the host's (BI server's) DOM helpers.
package bof.util;

import bof.BOFException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

public class XmlUtility {

	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new BOFException("XML_ERROR", e);
		}
	}

	public static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new BOFException("XML_PARSE_ERROR", e);
		}
	}

	/** The XML text of a document or an element, without declaration. */
	public static String save(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new BOFException("XML_ERROR", e);
		}
	}

	/** The first child element of that tag name, or null. */
	public static Element getChildElementByTagName(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The element's text, CDATA included. */
	public static String getTextContent(Element e) {
		return e.getTextContent();
	}

	public static void setTextContent(Element e, String text) {
		e.setTextContent(text == null ? "" : text);
	}

	/** Adds a CDATA attribute with the value's text; a null value is left out. */
	public static void addAttribute(AttributesImpl attrs, String name, Object value) {
		if (value != null) {
			attrs.addAttribute("", "", name, "CDATA", value.toString());
		}
	}

	/**
	 * Sets the bean's properties from the element: its attributes, and its child elements' text by tag name.
	 */
	public static void loadObject(Element e, Object bean) {
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			setProperty(bean, attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				setProperty(bean, n.getNodeName(), n.getTextContent().trim());
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setProperty(Object bean, String name, String text) {
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				Method setter = pd.getWriteMethod();
				if (setter == null || !pd.getName().equalsIgnoreCase(name)) {
					continue;
				}
				Class<?> type = pd.getPropertyType();
				Object value = type == String.class ? text
						: type == int.class || type == Integer.class ? Integer.valueOf(text.trim())
						: type == long.class || type == Long.class ? Long.valueOf(text.trim())
						: type == double.class || type == Double.class ? Double.valueOf(text.trim())
						: type == boolean.class || type == Boolean.class ? Boolean.valueOf(text.trim())
						: type.isEnum() ? Enum.valueOf((Class<Enum>) type, text.trim()) : null;
				if (value != null) {
					setter.invoke(bean, value);
				}
				return;
			}
		} catch (Exception ex) {
			throw new BOFException("XML_ERROR", ex).setDetail("cannot set " + name + " from XML");
		}
	}
}
