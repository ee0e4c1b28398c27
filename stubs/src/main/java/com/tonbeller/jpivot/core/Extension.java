// Replaces JPivot: an extension of a model (navigation, sorting, ...), found by its id.
package com.tonbeller.jpivot.core;

public interface Extension {
	String getId();

	void setId(String id);

	/** The model the extension was added to. */
	Object getModel();

	void setModel(Object model);
}
