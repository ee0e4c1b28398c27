/*
 * Holds the options used when an OLAP result table is displayed or formatted for Excel: parent
 * display, paging, row and column compression, text placed before and after the table, frozen
 * headers, auto-refresh, warning alignment and the table element definition. Each accessor only
 * reads or writes one field, with no validation. Defaults are set on the fields: head and tail
 * texts empty, both axis hierarchize flags and view auto-refresh true, warning alignment right,
 * every other boolean false, pageRows and startIndex 0, and tableDefine null.
 */
package bof.olap.client;

import bof.olap.meta.TableDefine;

public class OlapQueryClientSetting {

	/** 展现时是否显示实体成员的父 */
	private boolean showParent = false;

	/** 展现时是否分页 */
	private boolean paging = false;

	/** 展现时每页包含的行数 */
	private int pageRows = 0;

	/** 展现时表格前面的内容 */
	private String head = "";

	/** 展现时表格后面的内容 */
	private String tail = "";

	/** 格式化Excel时的前面的内容 */
	private String formatHead = "";

	/** 格式化Excel时的后面的内容 */
	private String formatTail = "";

	/** 展现时是否压缩行 */
	private boolean compressRow = false;

	/** 展现时是否压缩列 */
	private boolean compressColumn = false;

	/** 当前表格中行或者列开始的行标号 */
	private int startIndex;

	/** 展现时是否显示表格按钮的区域 */
	private boolean showGridButton = false;

	/** 展现时第一轴是否自行排序 */
	private boolean axis0UsedHierarchize = true;

	/** 展现时第二轴是否自行排序 */
	private boolean axis1UsedHierarchize = true;

	/** 表格的表元素定义 */
	private TableDefine tableDefine;

	/** 预警文字的对齐方式是否 center */
	private boolean alignCenter = false;

	/** 展现是否自动刷新 */
	private boolean viewAutoRefresh = true;

	/** 钻取区域是否自动刷新 */
	private boolean discoverAutoRefresh = false;

	/** 是否冻结行字段标题 */
	private boolean frozenRowHeader = false;

	/** 是否冻结列字段标题 */
	private boolean frozenColumnHeader = false;

	/**预警说明图片对齐方式(left,right),默认right对齐放置*/
	private String warningAlign="right";
	
	
	
	/**
	 * Defaults to right; the setter stores any string, null included, without checking that it is
	 * left or right.
	 */
	public String getWarningAlign() {
		return warningAlign;
	}

	public void setWarningAlign(String warningAlign) {
		this.warningAlign = warningAlign;
	}

	/**
	 * Defaults to true while discover auto-refresh defaults to false; the two flags are
	 * independent.
	 */
	public boolean isViewAutoRefresh() {
		return viewAutoRefresh;
	}

	public void setViewAutoRefresh(boolean viewAutoRefresh) {
		this.viewAutoRefresh = viewAutoRefresh;
	}

	public boolean isDiscoverAutoRefresh() {
		return discoverAutoRefresh;
	}

	public void setDiscoverAutoRefresh(boolean discoverAutoRefresh) {
		this.discoverAutoRefresh = discoverAutoRefresh;
	}

	public boolean isAlignCenter() {
		return alignCenter;
	}

	public void setAlignCenter(boolean alignCenter) {
		this.alignCenter = alignCenter;
	}

	/**
	 * Null until set; no default table definition is created.
	 */
	public TableDefine getTableDefine() {
		return tableDefine;
	}

	public void setTableDefine(TableDefine tableDefine) {
		this.tableDefine = tableDefine;
	}

	public boolean isShowGridButton() {
		return showGridButton;
	}

	public void setShowGridButton(boolean showGridButton) {
		this.showGridButton = showGridButton;
	}

	/**
	 * Reads 0 until set, since the field has no initializer.
	 */
	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public boolean isShowParent() {
		return showParent;
	}

	public void setShowParent(boolean showParent) {
		this.showParent = showParent;
	}

	public boolean isPaging() {
		return paging;
	}

	public void setPaging(boolean isPaging) {
		this.paging = isPaging;
	}

	public int getPageRows() {
		return pageRows;
	}

	/**
	 * Stored as given, so 0 (the default) or a negative count is not rejected here.
	 */
	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	/**
	 * Non-null by default because the field starts as an empty string; only an explicit
	 * setHead(null) makes it null.
	 */
	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getTail() {
		return tail;
	}

	public void setTail(String tail) {
		this.tail = tail;
	}

	public boolean isCompressRow() {
		return compressRow;
	}

	public void setCompressRow(boolean isCompressRow) {
		this.compressRow = isCompressRow;
	}

	public boolean isCompressColumn() {
		return compressColumn;
	}

	public void setCompressColumn(boolean isCompressColumn) {
		this.compressColumn = isCompressColumn;
	}

	/**
	 * This pair is kept apart from head and tail: setting the Excel formatting texts leaves the
	 * display texts unchanged, and the reverse.
	 */
	public String getFormatHead() {
		return formatHead;
	}

	public void setFormatHead(String formatHead) {
		this.formatHead = formatHead;
	}

	public String getFormatTail() {
		return formatTail;
	}

	public void setFormatTail(String formatTail) {
		this.formatTail = formatTail;
	}

	/**
	 * Unlike most flags here this one starts true, as does the second-axis flag.
	 */
	public boolean isAxis0UsedHierarchize() {
		return axis0UsedHierarchize;
	}

	public void setAxis0UsedHierarchize(boolean axis0UsedHierarchize) {
		this.axis0UsedHierarchize = axis0UsedHierarchize;
	}

	public boolean isAxis1UsedHierarchize() {
		return axis1UsedHierarchize;
	}

	public void setAxis1UsedHierarchize(boolean axis1UsedHierarchize) {
		this.axis1UsedHierarchize = axis1UsedHierarchize;
	}

	public boolean isFrozenColumnHeader() {
		return frozenColumnHeader;
	}

	public void setFrozenColumnHeader(boolean frozenColumnHeader) {
		this.frozenColumnHeader = frozenColumnHeader;
	}

	public boolean isFrozenRowHeader() {
		return frozenRowHeader;
	}

	public void setFrozenRowHeader(boolean frozenRowHeader) {
		this.frozenRowHeader = frozenRowHeader;
	}

}
