// Replaces JPivot: the XMLA model's query adapter: generates the axis sets from the quaxes.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxChangeListener;
import com.tonbeller.jpivot.olap.query.QueryAdapter;

public class XMLA_QueryAdapter extends QueryAdapter implements QuaxChangeListener {
	private final XMLA_Model model;

	XMLA_QueryAdapter(XMLA_Model model) {
		this.model = model;
		quaxes = new XMLA_Quax[0];
	}

	public ParsedQuery getParsedQuery() {
		return model.getPQuery();
	}

	public void setSwapAxes(boolean swapAxes) {
		this.swapAxes = swapAxes;
		model.fireModelChanged();
	}

	public void quaxChanged(Quax quax) {
		model.fireModelChanged();
	}

	/** The axis sets generated from the quaxes (sort, paging and swapping applied); null entries keep the parsed axis. */
	Exp[] genAxisSets(int nAxes) {
		Exp[] sets = new Exp[nAxes];
		XMLA_SortRank sort = (XMLA_SortRank) model.getExtension("sortRank");
		int sortQ = sort == null ? -1 : sort.activeQuaxToSort();
		for (int i = 0; i < nAxes && i < quaxes.length; i++) {
			Quax q = quaxes[i];
			Exp e = (Exp) q.genExp(q.isHierarchizeNeeded() && i != sortQ);
			if (i == sortQ)
				e = sort.sortExp(e);
			if (model.isPaging() && i == 1 && model.getPageRows() > 0)
				e = new FunCall("Subset", new Exp[] { e, Literal.create(model.getStartIndex()), Literal.create(model.getPageRows()) },
						FunCall.TypeFunction);
			sets[i] = e;
		}
		if (swapAxes && nAxes >= 2) {
			Exp t = sets[0];
			sets[0] = sets[1];
			sets[1] = t;
		}
		return sets;
	}
}
