// Replaces JPivot: the "sortRank" extension of the XMLA model.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.query.SortRankBase;

public class XMLA_SortRank extends SortRankBase {
	public XMLA_SortRank() {
		setId("sortRank");
	}

	protected void changed() {
		if (getModel() != null)
			((XMLA_Model) getModel()).fireModelChanged();
	}
}
