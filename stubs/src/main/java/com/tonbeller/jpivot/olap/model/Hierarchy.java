// Replaces JPivot: a hierarchy of a dimension.
package com.tonbeller.jpivot.olap.model;

public interface Hierarchy {
	String getUniqueName();
}
