// Replaces JPivot: a parsed MDX SELECT statement (formulas, axes, cube, slicer, parameters).
package com.tonbeller.jpivot.olap.mdxparse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParsedQuery {
	private final List<Formula> formulas = new ArrayList<Formula>();
	private QueryAxis[] axes = new QueryAxis[0];
	private String cube;
	private Exp slicer;
	private final Map<String, Parameter> paraMap = new LinkedHashMap<String, Parameter>();

	/** A snapshot of the formulas. */
	public Formula[] getFormulas() {
		return formulas.toArray(new Formula[formulas.size()]);
	}

	public void addFormula(Formula f) {
		formulas.add(f);
	}

	public void addFormula(String[] names, Exp exp, MemberProperty[] props) {
		formulas.add(new Formula(names, exp, props));
	}

	public void removeFormula(String uniqueName) {
		formulas.removeIf(f -> f.getUniqeName().equals(uniqueName));
	}

	public boolean isContainFormula(String uniqueName) {
		for (Formula f : formulas)
			if (f.getUniqeName().equals(uniqueName))
				return true;
		return false;
	}

	public QueryAxis[] getAxes() {
		return axes;
	}

	public void setAxes(QueryAxis[] axes) {
		this.axes = axes;
	}

	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	public Exp getSlicer() {
		return slicer;
	}

	public void setSlicer(Exp slicer) {
		this.slicer = slicer;
	}

	/** The live parameter map, keyed by parameter name. */
	public Map<String, Parameter> getParaMap() {
		return paraMap;
	}

	/** Collects the Parameter(...) calls of formulas, axes and slicer into the parameter map and binds them to this query. */
	public void afterParse() {
		for (Formula f : formulas)
			collect(f.getExp());
		for (QueryAxis a : axes)
			collect(a.getExp());
		collect(slicer);
	}

	private void collect(Exp e) {
		if (!(e instanceof FunCall))
			return;
		FunCall f = (FunCall) e;
		String name = f.getParameterName();
		if (name != null) {
			f.setPQuery(this);
			if (!paraMap.containsKey(name))
				paraMap.put(name, new Parameter(name, Parameter.TYPE_MEMBER, 0));
		}
		for (Exp a : f.getArgs())
			collect(a);
	}

	/** The statement with the given axis sets (null: the axes' own expressions). */
	public String toMdx(Exp[] sets) {
		StringBuilder sb = new StringBuilder();
		if (!formulas.isEmpty()) {
			sb.append("WITH ");
			for (Formula f : formulas)
				sb.append(' ').append(f.toMdx());
			sb.append(' ');
		}
		sb.append("SELECT ");
		for (int i = 0; i < axes.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(axes[i].toMdx(sets == null || i >= sets.length || sets[i] == null ? axes[i].getExp() : sets[i]));
		}
		sb.append(" FROM ").append(cube);
		if (slicer != null && !(slicer instanceof FunCall && ((FunCall) slicer).isCallTo("()") && ((FunCall) slicer).getArgs().length == 0))
			sb.append(" WHERE ").append(slicer.toMdx());
		return sb.toString();
	}

	public String toMdx() {
		return toMdx(null);
	}
}
