// Replaces JPivot: one row of an XMLA Discover answer.
package com.tonbeller.jpivot.olap.model;

import java.util.Map;

public interface OlapItem {
	String getName();

	String getCaption();

	String getUniqueName();

	/** Column name to value of the row. */
	Map<String, String> getProperties();

	/** The column's value, null when absent. */
	String getProperty(String name);
}
