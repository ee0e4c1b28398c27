// Replaces JPivot: the sort extension's interface.
package com.tonbeller.jpivot.olap.navi;

import com.tonbeller.jpivot.core.Extension;
import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.Position;

public interface SortRank extends Extension {
	int ASC = 1, DESC = 2, BASC = 3, BDESC = 4, TOPCOUNT = 5, BOTTOMCOUNT = 6;

	void setSortMode(int mode);

	int getSortMode();

	void setSorting(boolean sorting);

	boolean isSorting();

	/** Sorts axis toSort by the values of the tuple pos of the other axis. */
	void sort(Axis toSort, Position pos) throws OlapException;
}
