// Replaces JPivot: a quax built from an axis of parsed MDX.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;

/** Splits CrossJoin(..) and Hierarchize(..) of the axis set into hierarchies; other tuple sets stay whole. */
public class XMLA_Quax extends Quax {
	private final XMLA_Model model;

	public XMLA_Quax(int ordinal, QueryAxis axis, XMLA_Model model) {
		super(ordinal);
		this.model = model;
		Exp e = axis == null ? null : axis.getExp();
		if (e == null || e.getClass().getName().endsWith("DummyExp"))
			return;
		keepOrder = !(e instanceof FunCall && ((FunCall) e).isCallTo("Hierarchize"));
		List<Hierarchy> hs = new ArrayList<Hierarchy>();
		List<List<Exp>> es = new ArrayList<List<Exp>>();
		if (split(e, hs, es)) {
			hiers.addAll(hs);
			exps.addAll(es);
		} else {
			Set<XMLA_Hierarchy> all = new LinkedHashSet<XMLA_Hierarchy>();
			collect(e, all);
			hiers.addAll(all);
			for (int i = 0; i < all.size(); i++)
				exps.add(new ArrayList<Exp>());
			rawExp = e;
		}
	}

	public XMLA_Model getModel() {
		return model;
	}

	private boolean split(Exp e, List<Hierarchy> hs, List<List<Exp>> es) {
		if (e instanceof FunCall) {
			FunCall f = (FunCall) e;
			if (f.isCallTo("Hierarchize") && f.getArgs().length == 1)
				return split(f.getArgs()[0], hs, es);
			if ((f.isCallTo("CrossJoin") || f.isCallTo("NonEmptyCrossJoin")) && f.getArgs().length == 2)
				return split(f.getArgs()[0], hs, es) && split(f.getArgs()[1], hs, es);
		}
		Set<XMLA_Hierarchy> all = new LinkedHashSet<XMLA_Hierarchy>();
		collect(e, all);
		if (all.size() != 1 || hs.contains(all.iterator().next()))
			return false;
		hs.add(all.iterator().next());
		List<Exp> l = new ArrayList<Exp>();
		if (e instanceof FunCall && ((FunCall) e).isCallTo("{}"))
			l.addAll(Arrays.asList(((FunCall) e).getArgs()));
		else
			l.add(e);
		es.add(l);
		return true;
	}

	private static void collect(Exp e, Set<XMLA_Hierarchy> all) {
		if (e instanceof FunCall) {
			for (Exp a : ((FunCall) e).getArgs())
				collect(a, all);
			if (((FunCall) e).getHierarchy() != null && ((FunCall) e).isCallTo("<NamedSet>"))
				all.add(((FunCall) e).getHierarchy());
		} else {
			XMLA_Hierarchy h = hierarchyOf(e);
			if (h != null)
				all.add(h);
		}
	}
}
