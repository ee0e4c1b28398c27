// Replaces JPivot: the bookmark of an XMLA model's navigation state (a JavaBean for XMLEncoder).
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.navi.SortRank;
import com.tonbeller.jpivot.olap.query.ExpBean;
import com.tonbeller.jpivot.olap.query.QuaxBean;

public class XMLA_Memento {
	private String mdxQuery;
	private boolean useQuax;
	private boolean axesSwapped;
	private QuaxBean[] quaxes;
	private ExpBean slicerMembers;
	private boolean sorting;
	private int sortMode = SortRank.BDESC;
	private int quaxToSort = -1;
	private String[] sortPosMembers;
	private int topBottomCount = 10;

	public String getMdxQuery() {
		return mdxQuery;
	}

	public void setMdxQuery(String mdxQuery) {
		this.mdxQuery = mdxQuery;
	}

	public boolean isUseQuax() {
		return useQuax;
	}

	public void setUseQuax(boolean useQuax) {
		this.useQuax = useQuax;
	}

	public boolean isAxesSwapped() {
		return axesSwapped;
	}

	public void setAxesSwapped(boolean axesSwapped) {
		this.axesSwapped = axesSwapped;
	}

	public QuaxBean[] getQuaxes() {
		return quaxes;
	}

	public void setQuaxes(QuaxBean[] quaxes) {
		this.quaxes = quaxes;
	}

	public ExpBean getSlicerMembers() {
		return slicerMembers;
	}

	public void setSlicerMembers(ExpBean slicerMembers) {
		this.slicerMembers = slicerMembers;
	}

	public boolean isSorting() {
		return sorting;
	}

	public void setSorting(boolean sorting) {
		this.sorting = sorting;
	}

	public int getSortMode() {
		return sortMode;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public int getQuaxToSort() {
		return quaxToSort;
	}

	public void setQuaxToSort(int quaxToSort) {
		this.quaxToSort = quaxToSort;
	}

	public String[] getSortPosMembers() {
		return sortPosMembers;
	}

	public void setSortPosMembers(String[] sortPosMembers) {
		this.sortPosMembers = sortPosMembers;
	}

	public int getTopBottomCount() {
		return topBottomCount;
	}

	public void setTopBottomCount(int topBottomCount) {
		this.topBottomCount = topBottomCount;
	}
}
