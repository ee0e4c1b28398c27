// Replaces JPivot: one row of an XMLA Discover rowset.
package com.tonbeller.jpivot.xmla;

import java.util.LinkedHashMap;
import java.util.Map;

import com.tonbeller.jpivot.olap.model.OlapItem;

public class XMLA_OlapItem implements OlapItem {
	private final Map<String, String> props = new LinkedHashMap<String, String>();
	private final String nameCol, captionCol, uniqueCol;

	XMLA_OlapItem(String nameCol, String captionCol, String uniqueCol) {
		this.nameCol = nameCol;
		this.captionCol = captionCol;
		this.uniqueCol = uniqueCol;
	}

	public String getName() {
		return props.get(nameCol);
	}

	public String getCaption() {
		String c = captionCol == null ? null : props.get(captionCol);
		return c != null ? c : getName();
	}

	public String getUniqueName() {
		return uniqueCol == null ? null : props.get(uniqueCol);
	}

	public Map<String, String> getProperties() {
		return props;
	}

	public String getProperty(String name) {
		return props.get(name);
	}

	public String toString() {
		return props.toString();
	}
}
