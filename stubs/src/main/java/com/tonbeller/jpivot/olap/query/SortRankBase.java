// Replaces JPivot: the sort state (mode, axis, sort tuple) and the MDX that sorts an axis set.
package com.tonbeller.jpivot.olap.query;

import com.tonbeller.jpivot.core.ExtensionSupport;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.Position;
import com.tonbeller.jpivot.olap.navi.SortRank;

public abstract class SortRankBase extends ExtensionSupport implements SortRank {
	protected int sortMode = BDESC;
	protected boolean sorting;
	protected int quaxToSort = -1;
	protected Member[] sortPosMembers;
	protected int topBottomCount = 10;

	public int getSortMode() {
		return sortMode;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
		changed();
	}

	public boolean isSorting() {
		return sorting;
	}

	public void setSorting(boolean sorting) {
		this.sorting = sorting;
		changed();
	}

	public int getQuaxToSort() {
		return quaxToSort;
	}

	public void setQuaxToSort(int quaxToSort) {
		this.quaxToSort = quaxToSort;
	}

	public Member[] getSortPosMembers() {
		return sortPosMembers;
	}

	public void setSortPosMembers(Member[] sortPosMembers) {
		this.sortPosMembers = sortPosMembers;
	}

	public int getTopBottomCount() {
		return topBottomCount;
	}

	public void setTopBottomCount(int topBottomCount) {
		this.topBottomCount = topBottomCount;
	}

	/** The ordinal of the axis being sorted, -1 if none. */
	public int activeQuaxToSort() {
		return sorting && sortPosMembers != null ? quaxToSort : -1;
	}

	public void sort(Axis toSort, Position pos) throws OlapException {
		quaxToSort = toSort.getOrdinal();
		sortPosMembers = pos.getMembers();
		changed();
	}

	/** Called when the sort state changed. */
	protected abstract void changed();

	/** The set sorted (Order, TopCount, BottomCount) by the sort tuple. */
	public Exp sortExp(Exp set) {
		Exp[] ms = new Exp[sortPosMembers.length];
		for (int i = 0; i < ms.length; i++)
			ms[i] = (Exp) sortPosMembers[i];
		Exp by = ms.length == 1 ? ms[0] : new FunCall("()", ms, FunCall.TypeParentheses);
		switch (sortMode) {
		case TOPCOUNT:
			return new FunCall("TopCount", new Exp[] { set, Literal.create(topBottomCount), by }, FunCall.TypeFunction);
		case BOTTOMCOUNT:
			return new FunCall("BottomCount", new Exp[] { set, Literal.create(topBottomCount), by }, FunCall.TypeFunction);
		default:
			String[] m = { "ASC", "ASC", "DESC", "BASC", "BDESC" };
			return new FunCall("Order", new Exp[] { set, by, Literal.createSymbol(m[sortMode >= ASC && sortMode <= BDESC ? sortMode : 0]) },
					FunCall.TypeFunction);
		}
	}
}
