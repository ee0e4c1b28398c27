// Replaces JPivot: a hierarchy level.
package com.tonbeller.jpivot.olap.model;

public interface Level {
	Hierarchy getHierarchy();

	String getUniqueName();
}
