// Replaces JPivot: a result cell.
package com.tonbeller.jpivot.olap.model;

public interface Cell {
	/** null, Double, Long or String. */
	Object getValue();

	String getFormattedValue();
}
