// Replaces JPivot: a query axis in navigation form (hierarchies, their set expressions, drill state) that generates the axis MDX.
package com.tonbeller.jpivot.olap.query;

import java.util.ArrayList;
import java.util.List;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.Level;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.util.TreeNode;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;

/**
 * Each hierarchy on the axis has a list of set expressions (their union is the hierarchy's set);
 * the axis set is the CrossJoin of the hierarchies' sets. Expanding a member adds member.Children,
 * drilling replaces the list. When the position tree root has a reference, that is the axis set.
 */
public class Quax {
	public static class CannotHandleException extends Exception {
		private static final long serialVersionUID = 1L;

		public CannotHandleException(String msg) {
			super(msg);
		}
	}

	protected final int ordinal;
	protected final List<Hierarchy> hiers = new ArrayList<Hierarchy>();
	protected final List<List<Exp>> exps = new ArrayList<List<Exp>>();
	/** An axis set of the parsed MDX that is not split into hierarchies (tuple sets). */
	protected Exp rawExp;
	/** Expanded positions of multi-hierarchy axes: the members of the position up to the expanded one. */
	protected final List<Member[]> posExpansions = new ArrayList<Member[]>();
	protected final TreeNode posTreeRoot = new TreeNode(null);
	protected QuaxUti uti;
	protected boolean hierarchizeNeeded = true;
	/** The axis set comes unchanged from parsed MDX without Hierarchize: keep its order until navigated. */
	protected boolean keepOrder;
	private final List<QuaxChangeListener> listeners = new ArrayList<QuaxChangeListener>();

	public Quax(int ordinal) {
		this.ordinal = ordinal;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void addChangeListener(QuaxChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	protected void changed() {
		keepOrder = false;
		posTreeRoot.setReference(null);
		for (QuaxChangeListener l : listeners)
			l.quaxChanged(this);
	}

	public QuaxUti getUti() {
		return uti;
	}

	public void setUti(QuaxUti uti) {
		this.uti = uti;
	}

	/** Resets the position tree (the list of positions is not used). */
	public void init(List<?> positions) {
		posTreeRoot.setReference(null);
	}

	public TreeNode getPosTreeRoot() {
		return posTreeRoot;
	}

	public boolean isHierarchizeNeeded() {
		return hierarchizeNeeded && !keepOrder;
	}

	public void setHierarchizeNeeded(boolean b) {
		hierarchizeNeeded = b;
	}

	public void setUsedHierarchize(boolean b) {
		hierarchizeNeeded = b;
	}

	public Hierarchy[] getHiers() {
		return hiers.toArray(new Hierarchy[hiers.size()]);
	}

	/** Sets the hierarchies; a hierarchy already on the axis keeps its expressions. */
	public void setHiers(Hierarchy[] newHiers) {
		List<List<Exp>> ne = new ArrayList<List<Exp>>();
		for (Hierarchy h : newHiers) {
			int i = hiers.indexOf(h);
			ne.add(i >= 0 ? exps.get(i) : new ArrayList<Exp>());
		}
		hiers.clear();
		exps.clear();
		posExpansions.clear();
		for (int i = 0; i < newHiers.length; i++) {
			hiers.add(newHiers[i]);
			exps.add(ne.get(i));
		}
		changed();
	}

	/** The expressions of hierarchy i (live list). */
	public List<Exp> getExpressions(int i) {
		return exps.get(i);
	}

	public Exp getRawExp() {
		return rawExp;
	}

	public void setRawExp(Exp rawExp) {
		this.rawExp = rawExp;
	}

	/** Replaces hierarchies and expressions. */
	public void reset(List<Hierarchy> newHiers, List<List<Exp>> newExps) {
		posExpansions.clear();
		hiers.clear();
		hiers.addAll(newHiers);
		exps.clear();
		exps.addAll(newExps);
		rawExp = null;
		changed();
	}

	/** Adds set expressions, each to the hierarchy it belongs to (else to the last hierarchy). */
	public void addExpressions(Exp[] add) {
		for (Exp e : add) {
			int i = hierIndex(e);
			if (i < 0)
				i = hiers.size() - 1;
			if (i >= 0 && !exps.get(i).contains(e))
				exps.get(i).add(e);
		}
		rawExp = null;
		changed();
	}

	/** Removes the expression equal to e (also from inside a braces expression). */
	public void removeExpression(Exp e) {
		for (List<Exp> l : exps) {
			if (l.remove(e))
				break;
			for (int j = 0; j < l.size(); j++) {
				Exp x = l.get(j);
				if (x instanceof FunCall && ((FunCall) x).isCallTo("{}")) {
					List<Exp> args = new ArrayList<Exp>(java.util.Arrays.asList(((FunCall) x).getArgs()));
					if (args.remove(e)) {
						if (args.isEmpty())
							l.remove(j);
						else
							l.set(j, new FunCall("{}", args.toArray(new Exp[args.size()]), FunCall.TypeBraces));
						break;
					}
				}
			}
		}
		changed();
	}

	/** The index of the hierarchy an expression belongs to, -1 if none is on the axis. */
	public int hierIndex(Exp e) {
		Hierarchy h = hierarchyOf(e);
		return h == null ? -1 : hiers.indexOf(h);
	}

	/** The hierarchy of the first member, level or hierarchy in the expression. */
	public static XMLA_Hierarchy hierarchyOf(Object e) {
		if (e instanceof XMLA_Member)
			return (XMLA_Hierarchy) ((XMLA_Member) e).getHierarchy();
		if (e instanceof XMLA_Level)
			return (XMLA_Hierarchy) ((XMLA_Level) e).getHierarchy();
		if (e instanceof XMLA_Hierarchy)
			return (XMLA_Hierarchy) e;
		if (e instanceof FunCall) {
			FunCall f = (FunCall) e;
			if (f.getHierarchy() != null)
				return f.getHierarchy();
			for (Exp a : f.getArgs()) {
				XMLA_Hierarchy h = hierarchyOf(a);
				if (h != null)
					return h;
			}
		}
		return null;
	}

	/** The set expression of hierarchy i. */
	public Object genExpForDim(int i) {
		List<Exp> l = exps.get(i);
		if (l.size() == 1)
			return l.get(0);
		return new FunCall("{}", l.toArray(new Exp[l.size()]), FunCall.TypeBraces);
	}

	/** The axis set: the root reference if set, else the CrossJoin of the hierarchies' sets, optionally hierarchized. */
	public Object genExp(boolean hierarchize) {
		if (posTreeRoot.getReference() != null)
			return posTreeRoot.getReference();
		Exp set;
		if (rawExp != null)
			set = rawExp;
		else if (hiers.isEmpty())
			return new FunCall("{}", new Exp[0], FunCall.TypeBraces);
		else {
			set = asSet((Exp) genExpForDim(0));
			for (int i = 1; i < hiers.size(); i++)
				set = new FunCall("CrossJoin", new Exp[] { set, asSet((Exp) genExpForDim(i)) }, FunCall.TypeFunction);
			for (Member[] p : posExpansions) {
				Exp[] prefix = new Exp[p.length - 1];
				for (int i = 0; i < prefix.length; i++)
					prefix[i] = (Exp) p[i];
				Exp part = new FunCall("{}", new Exp[] { prefix.length == 1 ? prefix[0] : new FunCall("()", prefix, FunCall.TypeParentheses) },
						FunCall.TypeBraces);
				part = new FunCall("CrossJoin", new Exp[] { part, children(p[p.length - 1]) }, FunCall.TypeFunction);
				for (int i = p.length; i < hiers.size(); i++)
					part = new FunCall("CrossJoin", new Exp[] { part, asSet((Exp) genExpForDim(i)) }, FunCall.TypeFunction);
				set = new FunCall("Union", new Exp[] { set, part }, FunCall.TypeFunction);
			}
		}
		if (hierarchize && !(set instanceof FunCall && ((FunCall) set).isCallTo("Hierarchize")))
			set = new FunCall("Hierarchize", new Exp[] { set }, FunCall.TypeFunction);
		return set;
	}

	private static Exp asSet(Exp e) {
		if (e instanceof FunCall) {
			FunCall f = (FunCall) e;
			if (!f.isCallTo("()") && (f.getSyntacticType() != FunCall.TypeProperty || isSetProperty(f.getFunction())))
				return e;
		}
		return new FunCall("{}", new Exp[] { e }, FunCall.TypeBraces);
	}

	private static boolean isSetProperty(String n) {
		n = n.toLowerCase();
		return n.equals("children") || n.equals("members") || n.equals("allmembers") || n.equals("siblings");
	}

	private int indexOf(Member m) {
		return hiers.indexOf(m.getLevel() != null ? m.getLevel().getHierarchy() : ((XMLA_Member) m).getHierarchy());
	}

	private static FunCall children(Member m) {
		return new FunCall("Children", new Exp[] { (Exp) m }, FunCall.TypeProperty);
	}

	/** Shows the member's children after it. */
	public void expand(Member m) {
		int i = indexOf(m);
		if (i < 0)
			return;
		FunCall c = children(m);
		if (!exps.get(i).contains(c))
			exps.get(i).add(c);
		hierarchizeNeeded = true;
		changed();
	}

	public List<Member[]> getPosExpansions() {
		return posExpansions;
	}

	/** Expands the position (one member per hierarchy up to the expanded one) only below its leading members. */
	public void expandPosition(Member[] path) {
		if (path.length == 1 || path.length > hiers.size() || indexOf(path[path.length - 1]) != path.length - 1) {
			expand(path[path.length - 1]);
			return;
		}
		for (Member[] p : posExpansions)
			if (java.util.Arrays.equals(p, path))
				return;
		posExpansions.add(path.clone());
		hierarchizeNeeded = true;
		changed();
	}

	/** Collapses the position: removes the expansions at and below it. */
	public void collapsePosition(Member[] path) {
		Member m = path[path.length - 1];
		String u = m.getUniqueName();
		posExpansions.removeIf(p -> {
			if (p.length < path.length)
				return false;
			for (int i = 0; i < path.length - 1; i++)
				if (!p[i].equals(path[i]))
					return false;
			String x = p[path.length - 1].getUniqueName();
			return x.equals(u) || x.startsWith(u + ".");
		});
		if (path.length == 1 || hiers.size() == 1)
			collapse(m);
		else
			changed();
	}

	/** Hides the children (and deeper expansions) of the member. */
	public void collapse(Member m) {
		int i = indexOf(m);
		if (i < 0)
			return;
		String u = m.getUniqueName();
		exps.get(i).removeIf(e -> {
			if (!(e instanceof FunCall) || !((FunCall) e).isCallTo("Children") || ((FunCall) e).getArgs().length != 1)
				return false;
			String p = ((FunCall) e).getArgs()[0].toMdx();
			return p.equals(u) || p.startsWith(u + ".");
		});
		changed();
	}

	/** Replaces the hierarchy's set by the member's children. */
	public void drillDown(Member m) {
		int i = indexOf(m);
		if (i < 0)
			return;
		exps.get(i).clear();
		exps.get(i).add(children(m));
		changed();
	}

	/** Replaces the hierarchy's set by the level of the member's parent. */
	public void drillUp(Member m) throws OlapException {
		int i = indexOf(m);
		Member p = ((XMLA_Member) m).getParent();
		if (i < 0 || p == null)
			return;
		Member gp = ((XMLA_Member) p).getParent();
		exps.get(i).clear();
		exps.get(i).add(gp != null ? children(gp)
				: new FunCall("Members", new Exp[] { (Exp) p.getLevel() }, FunCall.TypeProperty));
		changed();
	}

	/** Shows the members of level (only those below m if thisMemberOnly). */
	public void drillLevel(Member m, Level level, boolean thisMemberOnly) {
		int i = indexOf(m);
		if (i < 0)
			return;
		exps.get(i).clear();
		exps.get(i).add(thisMemberOnly
				? new FunCall("Descendants", new Exp[] { (Exp) m, (Exp) level }, FunCall.TypeFunction)
				: new FunCall("Members", new Exp[] { (Exp) level }, FunCall.TypeProperty));
		changed();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("Quax ").append(ordinal).append(':');
		for (int i = 0; i < hiers.size(); i++)
			sb.append(' ').append(hiers.get(i).getUniqueName()).append('=').append(exps.get(i));
		if (rawExp != null)
			sb.append(" raw=").append(rawExp.toMdx());
		return sb.toString();
	}
}
