/*
 * Carries one OLAP report's client-side state between layers: identity ids, rendered HTML,
 * parameters and their layout, display and paging flags, navigation flags, warning errors,
 * subtotals and chart placement. Every method only reads or writes a single field, and no setter
 * validates, copies or cross-checks its argument. Lists are kept by reference, so a caller that
 * edits a list after handing it over changes what later readers see, and any list reads null until
 * set.
 */
package bof.olap.client;

import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.SubtotalInfo;
import bof.param.IParameter;

import java.util.List;

public class OlapQueryBean {

	private String reportId;
	private String reportAlias;
	private String clientId;
	private String html; // 报表展现的html
	private String cubeId;
	private String parameterPanelId;
	private List<IParameter> params;
	private String paramLayout; /*参数布局*/
	/**
	 * Display options held as a separate object; nothing here keeps its paging, compression or
	 * parent flags in step with the flat olap* fields below.
	 */
	private OlapQueryClientSetting setting;

	/**
	 * Primitive flags, so each reads false until set; the boolean getters below use the get prefix
	 * rather than is.
	 */
	private boolean autoRefresh;
	private boolean olapParamDefault;
	private boolean olapPaging;
	/**
	 * Kept as given: 0 or a negative row count is not rejected here.
	 */
	private int olapPagingRows;
	private boolean olapCompressRow;
	private boolean olapCompressColumn;
	private boolean olapShowParent;
	private List<String> chartClientIdList;/*chart clientId 集合*/
	
	/**
	 * Held as an opaque string that this bean neither parses nor checks.
	 */
	private String viewSetting;
	
	private OlapQueryDefine olapQueryDefine;
	
	/**
	 * Both default to false and are only changed by their setters, never derived from other
	 * fields.
	 */
	private boolean canGoForward;
	private boolean canGoBackward;
	
	/**
	 * Separate from the startIndex inside setting; changing one leaves the other as it was.
	 */
	private int startIndex;
	
	/**标记分页*/
	private boolean paging =false;
	
	/**标记分页时的分页行数*/
	private int pageRows =0;
	
	/**olap的预警错误集合*/
	private List<String> errorList;
	
	/**
	 * Null until set, like the other lists, so readers must allow null as well as an empty list.
	 */
	private List<SubtotalInfo> subtotalInfos;
	
	/**图形相对表格的对齐：top-顶部， right-右侧， bottom-底部*/
	private String chartAlign ="bottom";
	
	/**
	 * Reads bottom until set; the setter accepts any string, not only top, right or bottom, and
	 * also null.
	 */
	public String getChartAlign() {
		return chartAlign;
	}

	public void setChartAlign(String chartAlign) {
		this.chartAlign = chartAlign;
	}

	public List<String> getErrorList() {
		return errorList;
	}

	public void setErrorList(List<String> errorList) {
		this.errorList = errorList;
	}

	public boolean isCanGoForward() {
		return canGoForward;
	}

	public void setCanGoForward(boolean canGoForward) {
		this.canGoForward = canGoForward;
	}

	public boolean isCanGoBackward() {
		return canGoBackward;
	}

	public void setCanGoBackward(boolean canGoBackward) {
		this.canGoBackward = canGoBackward;
	}

	public String getViewSetting() {
		return viewSetting;
	}

	public void setViewSetting(String viewSetting) {
		this.viewSetting = viewSetting;
	}

	public String getParameterPanelId() {
		return parameterPanelId;
	}

	public void setParameterPanelId(String parameterPanelId) {
		this.parameterPanelId = parameterPanelId;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	public String getCubeId() {
		return cubeId;
	}

	public OlapQueryClientSetting getSetting() {
		return setting;
	}

	public void setSetting(OlapQueryClientSetting setting) {
		this.setting = setting;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getReportAlias() {
		return reportAlias;
	}

	public void setReportAlias(String reportAlias) {
		this.reportAlias = reportAlias;
	}

	public List<IParameter> getParams() {
		return params;
	}

	public void setParams(List<IParameter> params) {
		this.params = params;
	}

	public String getParamLayout() {
		return paramLayout;
	}

	public void setParamLayout(String paramLayout) {
		this.paramLayout = paramLayout;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public boolean getAutoRefresh() {
		return autoRefresh;
	}

	public boolean getOlapParamDefault() {
		return olapParamDefault;
	}

	public void setOlapParamDefault(boolean olapParamDefault) {
		this.olapParamDefault = olapParamDefault;
	}

	public boolean getOlapPaging() {
		return olapPaging;
	}

	public void setOlapPaging(boolean olapPaging) {
		this.olapPaging = olapPaging;
	}

	public int getOlapPagingRows() {
		return olapPagingRows;
	}

	public void setOlapPagingRows(int olapPagingRows) {
		this.olapPagingRows = olapPagingRows;
	}

	public boolean getOlapCompressRow() {
		return olapCompressRow;
	}

	public void setOlapCompressRow(boolean olapCompressRow) {
		this.olapCompressRow = olapCompressRow;
	}

	public boolean getOlapCompressColumn() {
		return olapCompressColumn;
	}

	public void setOlapCompressColumn(boolean olapCompressColumn) {
		this.olapCompressColumn = olapCompressColumn;
	}

	public boolean getOlapShowParent() {
		return olapShowParent;
	}

	public void setOlapShowParent(boolean olapShowParent) {
		this.olapShowParent = olapShowParent;
	}

	public List<String> getChartClientIdList() {
		return chartClientIdList;
	}

	public void setChartClientIdList(List<String> chartClientIdList) {
		this.chartClientIdList = chartClientIdList;
	}

	public OlapQueryDefine getOlapQueryDefine() {
		return olapQueryDefine;
	}

	public void setOlapQueryDefine(OlapQueryDefine olapQueryDefine) {
		this.olapQueryDefine = olapQueryDefine;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * Stored apart from olapPaging; setting one flag does not change the other.
	 */
	public boolean isPaging() {
		return paging;
	}

	public void setPaging(boolean paging) {
		this.paging = paging;
	}

	/**
	 * Starts at 0 and is kept apart from olapPagingRows in the same way.
	 */
	public int getPageRows() {
		return pageRows;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	public List<SubtotalInfo> getSubtotalInfos() {
		return subtotalInfos;
	}

	public void setSubtotalInfos(List<SubtotalInfo> subtotalInfos) {
		this.subtotalInfos = subtotalInfos;
	}
	
}
