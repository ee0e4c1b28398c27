// Replaces JPivot: a result axis.
package com.tonbeller.jpivot.olap.model;

import java.util.List;

public interface Axis {
	List<Position> getPositions();

	int getOrdinal();
}
