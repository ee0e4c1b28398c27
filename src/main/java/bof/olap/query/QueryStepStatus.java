/*
 * Captures the state of one query step (memo XML, parameter values, output parameters, custom
 * members, named sets, paging, sorting, dice expressions and grid filters) so that two steps can
 * be compared with equals. Fields are filled through setters and compared by private helpers.
 * Lists are compared by size plus membership, regardless of order. Sort members are compared in
 * order, and memoXML is compared with a fallback that ignores the mdxQuery element. currentMapCode
 * takes no part in equals or hashCode. Getters return the stored lists themselves, so callers that
 * add to them change this status.
 */
package bof.olap.query;

import bof.olap.meta.CustomMember;
import bof.olap.meta.GridFilter;
import bof.olap.meta.NamedSet;
import bof.param.IParameter;
import bof.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * QueryStepStatus保存了OlapQueryBO中的状态信息，用于比较两个OlapQueryBO的状态是否相同。
 * 
 */
public class QueryStepStatus {
	private String memoXML;
	private List<TempParamValue> tempParamValue = new ArrayList<TempParamValue>();
	private List<IParameter> outputParameters = new ArrayList<IParameter>();
	private List<CustomMember> usedCustomMembers = new ArrayList<CustomMember>();
	private List<NamedSet> usedNamedSets = new ArrayList<NamedSet>();
	/**
	 * Paging, page size and start index are compared exactly in equals and also feed hashCode.
	 */
	private boolean paging = false;
	private int pageRows = 0;
	private int startIndex = 0;
	private List<String> diceExpList = new ArrayList<String>();
	private boolean isSorting;
	private int sortMode;
	/**
	 * May be null; isSortPosMemberEquals treats two nulls as equal and compares non-null arrays
	 * position by position.
	 */
	private String[] sortPosMembers;

	//记录表格过滤信息
	private List<GridFilter> gridFilters = new ArrayList<GridFilter>();

	public boolean isSorting() {
		return isSorting;
	}

	public void setSorting(boolean isSorting) {
		this.isSorting = isSorting;
	}

	public int getSortMode() {
		return sortMode;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public String[] getSortPosMembers() {
		return sortPosMembers;
	}

	public void setSortPosMembers(String[] sortPosMembers) {
		this.sortPosMembers = sortPosMembers;
	}

	public List<String> getDiceExpList() {
		return diceExpList;
	}

	public void setDiceExpList(List<String> diceExpList) {
		this.diceExpList = diceExpList;
	}

	public List<CustomMember> getUsedCustomMembers() {
		return usedCustomMembers;
	}

	public void setUsedCustomMembers(List<CustomMember> usedCustomMembers) {
		this.usedCustomMembers = usedCustomMembers;
	}

	public List<NamedSet> getUsedNamedSets() {
		return usedNamedSets;
	}

	public void setUsedNamedSets(List<NamedSet> usedNamedSets) {
		this.usedNamedSets = usedNamedSets;
	}

	public String getMemoXML() {
		return memoXML;
	}

	public void setMemoXML(String memo) {
		this.memoXML = memo;
	}

	public boolean isPaging() {
		return paging;
	}

	public void setPaging(boolean paging) {
		this.paging = paging;
	}

	public int getPageRows() {
		return pageRows;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public List<IParameter> getOutputParameters() {
		return outputParameters;
	}

	public void setOutputParameters(List<IParameter> outputOlapParameter) {
		this.outputParameters = outputOlapParameter;
	}

	public List<TempParamValue> getTempParamValue() {
		return tempParamValue;
	}

	public void setTempParamValue(List<TempParamValue> tempParamValue) {
		this.tempParamValue = tempParamValue;
	}

	/**
	 * 比较两个QueryStepStatus，判断是否“相同”<br>
	 * 
	 * 其中memoXML比较需要特殊处理：直接比较不相等时，去掉其中的mdxQuery元素后再比较。
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof QueryStepStatus) {
			QueryStepStatus other = (QueryStepStatus) obj;
			// Cheap exact comparisons are mixed with list scans; && stops at the first mismatch,
			// so later helpers never run once a field differs.
			return isDiceExpListEquals(other) && other.isSorting() == isSorting()
					&& isMemoXmlEquals(other.getMemoXML(), getMemoXML()) && isOutputParamEquals(other)
					&& other.getPageRows() == getPageRows() && other.isPaging() == isPaging()
					&& other.getSortMode() == getSortMode() && isSortPosMemberEquals(other)
					&& other.getStartIndex() == getStartIndex() && isParamValueEquals(other)
					&& isUsedCustomMemberEquals(other) && isUsedNamedSetEquals(other) && isGridFilterEquals(other);
		}
		return false;
	}

	/** Made of the fields that equals compares exactly, so equal statuses have equal hash codes. */
	@Override
	public int hashCode() {
		// Example: pageRows 20, startIndex 40, sortMode 1, paging true, sorting false gives
		// ((20*31+40)*31+1)*4+2 = 81846.
		return ((pageRows * 31 + startIndex) * 31 + sortMode) * 4 + (paging ? 2 : 0) + (isSorting ? 1 : 0);
	}

	private boolean isGridFilterEquals(QueryStepStatus other) {
		if (other.getGridFilters().size() != getGridFilters().size())
			return false;

		// Order is ignored, so [a, b] matches [b, a]; duplicates are only checked for presence, so
		// other [a, a] passes against this [a, b].
		for (GridFilter gridFilter : other.getGridFilters()) {
			if (getGridFilters().indexOf(gridFilter) < 0)
				return false;
		}

		return true;
	}

	private boolean isMemoXmlEquals(String xml1, String xml2) {
		// Identical strings per StringUtil.equals skip the substring work entirely.
		if (StringUtil.equals(xml1, xml2))
			return true;

		//简单比较失败时，忽略mdxQuery元素后再比较
		return StringUtil.equals(removeMdxQueryElemet(xml1), removeMdxQueryElemet(xml2));
	}

	private String removeMdxQueryElemet(String xml) {
		try {
			//去掉mdxQuery元素中的内容
			int startIndex = xml.indexOf("<void property=\"mdxQuery\">");
			//取其后第一个结束标签作为该元素的结尾
			int endIndex = xml.indexOf("</void>", startIndex) + "</void>".length();
			int length = xml.length();
			return xml.substring(0, startIndex) + xml.substring(endIndex, length);
		} catch (Exception e) {
			// Any failure, including a null xml or a missing element, prints the trace and falls
			// back to the original string, so that side is compared as-is.
			e.printStackTrace();
			return xml;
		}
	}

	private boolean isUsedNamedSetEquals(QueryStepStatus other) {
		if (other.getUsedNamedSets().size() != getUsedNamedSets().size())
			return false;
		// Same size-plus-membership rule as the grid filters, using NamedSet equality through
		// indexOf.
		for (NamedSet namedSet : other.getUsedNamedSets()) {
			if (getUsedNamedSets().indexOf(namedSet) < 0)
				return false;
		}
		return true;
	}

	private boolean isUsedCustomMemberEquals(QueryStepStatus other) {
		if (other.getUsedCustomMembers().size() != getUsedCustomMembers().size())
			return false;
		// Same rule again, matching CustomMember instances through their equals.
		for (CustomMember customMember : other.getUsedCustomMembers()) {
			if (getUsedCustomMembers().indexOf(customMember) < 0)
				return false;
		}
		return true;
	}

	private boolean isParamValueEquals(QueryStepStatus other) {
		if (other.getTempParamValue().size() != getTempParamValue().size())
			return false;

		// TempParamValue declares no equals, so indexOf matches only the very same instances.
		for (TempParamValue paramValue : other.getTempParamValue()) {
			if (getTempParamValue().indexOf(paramValue) < 0)
				return false;
		}
		return true;
	}

	private boolean isSortPosMemberEquals(QueryStepStatus other) {
		// Null arrays equal only null; past the next check both arrays are non-null when their
		// lengths are compared.
		if (other.getSortPosMembers() == null)
			return getSortPosMembers() == null;
		if (getSortPosMembers() == null)
			if (other.getSortPosMembers() != null)
				return false;

		if (other.getSortPosMembers().length != getSortPosMembers().length)
			return false;

		// Unlike the lists, order matters here: the arrays must match element by element.
		for (int i = 0; i < getSortPosMembers().length; i++) {
			String member = getSortPosMembers()[i];
			String otherMember = other.getSortPosMembers()[i];
			if (!StringUtil.equals(member, otherMember))
				return false;
		}
		return true;
	}

	private boolean isOutputParamEquals(QueryStepStatus other) {
		if (other.getOutputParameters().size() != getOutputParameters().size())
			return false;

		// Output parameters match through IParameter equality, order ignored.
		for (IParameter param : other.getOutputParameters()) {
			if (getOutputParameters().indexOf(param) < 0)
				return false;
		}

		return true;
	}

	private boolean isDiceExpListEquals(QueryStepStatus other) {
		if (other.getDiceExpList().size() != getDiceExpList().size())
			return false;

		// Dice expressions match as strings, order ignored.
		for (String exp : other.getDiceExpList()) {
			if (getDiceExpList().indexOf(exp) < 0)
				return false;
		}

		return true;
	}

	public List<GridFilter> getGridFilters() {
		return gridFilters;
	}

	public void setGridFilters(List<GridFilter> gridFilters) {
		this.gridFilters = gridFilters;
	}

	/**
	 * Not read by equals or hashCode; the getter hands out the live map for callers to fill.
	 */
	private Map<String, String> currentMapCode = new HashMap<String, String>();

	public Map<String, String> getCurrentMapCode() {
		return this.currentMapCode;
	}
}
