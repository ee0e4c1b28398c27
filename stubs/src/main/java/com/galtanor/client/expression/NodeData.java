// Stand-in for the host's expression editor node (BI server): one piece of an expression text.
package com.galtanor.client.expression;

public class NodeData {
	private final String id, name, type;

	NodeData(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** TEXT, FUNCTION, PARAM, or the letter of another ^X_id^ reference. */
	public String getType() {
		return type;
	}
}
