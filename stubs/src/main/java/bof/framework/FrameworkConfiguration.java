// Stand-in for the host's (BI server's) platform configuration document.
package bof.framework;

import org.w3c.dom.Document;

public class FrameworkConfiguration {

	private final Document document;

	public FrameworkConfiguration(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
