// Replaces JPivot: a cube dimension read from MDSCHEMA_DIMENSIONS.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.mdxparse.Exp;

public class XMLA_Dimension implements Exp {
	private final String uniqueName;
	private final String caption;
	private final int type;

	XMLA_Dimension(String uniqueName, String caption, int type) {
		this.uniqueName = uniqueName;
		this.caption = caption;
		this.type = type;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getCaption() {
		return caption;
	}

	/** XMLA DIMENSION_TYPE (1 time, 2 measures). */
	public int getType() {
		return type;
	}

	public String toMdx() {
		return uniqueName;
	}

	public Object clone() {
		return this;
	}

	public String toString() {
		return uniqueName;
	}
}
