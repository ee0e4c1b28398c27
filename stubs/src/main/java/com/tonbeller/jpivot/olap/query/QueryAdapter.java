// Replaces JPivot: the query axes (quaxes) of a model and navigation on them.
package com.tonbeller.jpivot.olap.query;

import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.Level;
import com.tonbeller.jpivot.olap.model.Member;

/** useQuax true: the MDX is generated from the quaxes; false: the parsed user MDX is sent as is. */
public abstract class QueryAdapter {
	protected Quax[] quaxes = new Quax[0];
	protected boolean useQuax;
	protected boolean swapAxes;

	/** The array set last (its component type is kept). */
	public Quax[] getQuaxes() {
		return quaxes;
	}

	public void setQuaxes(Quax[] quaxes) {
		this.quaxes = quaxes;
	}

	public boolean isUseQuax() {
		return useQuax;
	}

	public void setUseQuax(boolean useQuax) {
		this.useQuax = useQuax;
	}

	public boolean isSwapAxes() {
		return swapAxes;
	}

	/** The quax holding the hierarchy, null if none. */
	public Quax findQuax(Hierarchy h) {
		for (Quax q : quaxes)
			for (Hierarchy x : q.getHiers())
				if (x.equals(h))
					return q;
		return null;
	}

	private Quax quaxOf(Member m) {
		return m == null || m.getLevel() == null ? null : findQuax(m.getLevel().getHierarchy());
	}

	/** Expands the position given by one member per hierarchy (its last member is expanded). */
	public void expand(Member[] path) {
		Member m = path[path.length - 1];
		Quax q = quaxOf(m);
		if (q != null) {
			useQuax = true;
			q.expandPosition(path);
		}
	}

	public void collapse(Member[] path) {
		Member m = path[path.length - 1];
		Quax q = quaxOf(m);
		if (q != null) {
			useQuax = true;
			q.collapsePosition(path);
		}
	}

	public void drillLevel(Member m, Level level, boolean thisMemberOnly) {
		Quax q = quaxOf(m);
		if (q != null) {
			useQuax = true;
			q.drillLevel(m, level, thisMemberOnly);
		}
	}
}
