// Replaces JPivot: a dimension member.
package com.tonbeller.jpivot.olap.model;

public interface Member {
	Level getLevel();

	String getUniqueName();
}
