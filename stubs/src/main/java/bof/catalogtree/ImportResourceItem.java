// Stand-in for the host's (BI server's) item of a catalogue import: one exported element.
package bof.catalogtree;

import org.w3c.dom.Element;

public class ImportResourceItem {

	private final Element element;

	public ImportResourceItem(Element element) {
		this.element = element;
	}

	/** The element's tag, the node type. */
	public String getType() {
		return element.getTagName();
	}

	public String getId() {
		return element.getAttribute("id");
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public String getAlias() {
		return element.getAttribute("alias");
	}

	public Element getElement() {
		return element;
	}

	/** The node's custom image, null when it has none. */
	public Object getCustomImage() {
		return element.hasAttribute("image") ? element.getAttribute("image") : null;
	}
}
