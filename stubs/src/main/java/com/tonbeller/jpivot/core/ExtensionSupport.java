// Replaces JPivot: base of the extensions (id and model).
package com.tonbeller.jpivot.core;

public class ExtensionSupport implements Extension {
	private String id;
	private Object model;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object getModel() {
		return model;
	}

	public void setModel(Object model) {
		this.model = model;
	}
}
