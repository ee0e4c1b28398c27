// Replaces JPivot: one tuple of a result axis.
package com.tonbeller.jpivot.olap.model;

public interface Position {
	Member[] getMembers();
}
