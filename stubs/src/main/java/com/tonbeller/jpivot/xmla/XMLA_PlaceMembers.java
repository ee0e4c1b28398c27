// Replaces JPivot: base of the axis extension: rebuilds a quax from member expressions per hierarchy.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.tonbeller.jpivot.core.ExtensionSupport;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;

public class XMLA_PlaceMembers extends ExtensionSupport {
	public XMLA_PlaceMembers() {
		setId("placeMembers");
	}

	/** Hierarchy i of the axis gets the set of the expressions in memberExpressions[i] (a Collection or one expression). */
	public void setQueryAxis(XMLA_Axis target, Object[] memberExpressions) {
		XMLA_Model model = (XMLA_Model) getModel();
		Quax q = model.getQueryAdapter().getQuaxes()[target.getOrdinal()];
		List<Hierarchy> hs = new ArrayList<Hierarchy>();
		List<List<Exp>> es = new ArrayList<List<Exp>>();
		for (Object o : memberExpressions) {
			List<Exp> l = new ArrayList<Exp>();
			if (o instanceof Collection)
				for (Object x : (Collection<?>) o)
					l.add((Exp) x);
			else if (o instanceof Object[])
				for (Object x : (Object[]) o)
					l.add((Exp) x);
			else if (o != null)
				l.add((Exp) o);
			Hierarchy h = null;
			for (Exp e : l)
				if ((h = Quax.hierarchyOf(e)) != null)
					break;
			if (h == null || hs.contains(h))
				continue;
			hs.add(h);
			es.add(l);
		}
		q.reset(hs, es);
		model.getQueryAdapter().setUseQuax(true);
		model.fireModelChanged();
	}
}
