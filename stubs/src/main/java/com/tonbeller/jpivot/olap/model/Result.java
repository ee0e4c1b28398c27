// Replaces JPivot: the result of an MDX query.
package com.tonbeller.jpivot.olap.model;

import java.util.List;

public interface Result {
	/** Axes in ordinal order (0 columns, 1 rows); the slicer is not included. */
	Axis[] getAxes();

	/** Cells row-major, column index fastest. */
	List getCells();
}
