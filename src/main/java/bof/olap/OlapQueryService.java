/*
 * Exposes OLAP query sessions through a singleton facade: each query lives as an OlapQueryBO held
 * by the state module under a generated clientId. Nearly every public method resolves that id with
 * getOlapQueryBO and hands the work to the stored object. Sessions are opened by createQuery or
 * openOlapReport and ended by closeQuery, which also closes the parameter panel attached at
 * creation. Navigation calls (drill, expand, collapse, sort) execute the query and then save a
 * step, while axis and dice edits only change the definition and wait for a later execute. Beyond
 * delegation, the class flattens parsed expressions for display or MDX text, substitutes built-in
 * template functions into header and footer text, checks MDX syntax, and keeps chart and map
 * providers and the stored report-chart links in step with the query.
 */
package bof.olap;

import bof.BOFException;
import bof.cache.CacheBuilderFactory;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.chart.IChartService;
import bof.chart.chartdata.ChartDataField;
import bof.chart.chartdefine.AxisType;
import bof.chart.chartdefine.ChartField;
import bof.chart.chartdefine.ChartType;
import bof.chart.chartdefine.IBaseChartDefine;
import bof.chart.chartdefine.map.IMapDefine;
import bof.chart.chartdefine.map.MapField;
import bof.framework.IModule;
import bof.macro.IMacroService;
import bof.net.sf.json.JSONObject;
import bof.olap.export.OlapReportExcelExporter;
import bof.olap.expression.ExpressionBuilder;
import bof.olap.expression.NodeData;
import bof.olap.expression.ast.APParamNode;
import bof.olap.expression.ast.CustomMemberNode;
import bof.olap.expression.ast.ExpressionNode;
import bof.olap.expression.ast.FunctionNode;
import bof.olap.expression.ast.NamedSetNode;
import bof.olap.expression.ast.Node;
import bof.olap.expression.ast.ParamNode;
import bof.olap.expression.ast.UserPropNode;
import bof.olap.meta.Cube;
import bof.olap.meta.CustomMember;
import bof.olap.meta.DimensionHierarchy;
import bof.olap.meta.Filter;
import bof.olap.meta.GridFilter;
import bof.olap.meta.Member;
import bof.olap.meta.MemberPropertySetting;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.OlapQueryChart;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.meta.TableDefine;
import bof.olap.meta.WarningBO;
import bof.olap.query.IMember;
import bof.olap.query.IResult;
import bof.olap.query.OLAPChartDataProvider;
import bof.olap.query.OLAPMapDataProvider;
import bof.olap.query.OlapQueryBO;
import bof.olap.query.TemplateFunction;
import bof.olap.query.extend.AbstractFunction;
import bof.olap.query.extend.FunctionFactory;
import bof.olap.query.navi.PlaceExpressionsOnDice;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.Selection;
import bof.olap.query.querydefine.SubtotalInfo;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.param.IParameterPanelService;
import bof.state.IStateModule;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import com.galtanor.export.ExportStatus;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.UserProperty;
import com.tonbeller.jpivot.olap.mdxparse.Lexer;
import com.tonbeller.jpivot.olap.mdxparse.MDXFormatter;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.parser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements both the query service contract and the module contract. It holds no per-query state
 * of its own: all query state sits in OlapQueryBO objects in the state module, so one instance can
 * serve every client id. The fields below are collaborators filled in through setters.
 */
public class OlapQueryService implements IOlapQueryService, IModule {
	private static Logger log = Logger.getLogger(OlapQueryBO.class);
	/**
	 * The single shared instance, created when the class loads. The constructor is protected, so
	 * callers reach it through getInstance; parseExpressionNode also uses getInstance to look up
	 * session-only members.
	 */
	private static final OlapQueryService instance = new OlapQueryService(); // 单例
	/**
	 * Session store that maps each clientId string to its OlapQueryBO; createQuery, openOlapReport
	 * and closeQuery are the only methods here that add or remove entries.
	 */
	private IStateModule stateModule;
	/**
	 * Checks purview and maintains the catalog nodes for saved reports; it is used by save, open,
	 * overwrite, delete and the operation-log path lookups.
	 */
	private ICatalogTreeModule catalogTreeModule;
	/**
	 * Source of cube and hierarchy metadata, used by getCube and by the map branch of
	 * setChartDataProvider.
	 */
	private IOlapMetadataService metadataService;
	private IMacroService macroService;
	/**
	 * Opens a fresh parameter panel for every query object this class builds, including the
	 * short-lived one in loadOlapQueryParameter.
	 */
	private IParameterPanelService parameterPanelService;
	/**
	 * Holds chart and map definitions and their data providers, keyed by chart client id; the
	 * chart-linking methods near the end of the class read and write it.
	 */
	private IChartService chartService;

	/**
	 * 禁止外部实例化该类
	 */
	protected OlapQueryService() {
	}

	/**
	 * Does no work. Every collaborator field is assigned only through the setters further down, so
	 * those setters must run before any query method is called.
	 */
	public void activate() {

	}

	/**
	 * 获得单例对象
	 * 
	 * @return
	 */
	public static OlapQueryService getInstance() {
		return instance;
	}

	/**
	 * 根据clientId获得OlapQueryBO，如果session不存在，抛出异常
	 * 
	 * @param clientId
	 * @return
	 */
	public OlapQueryBO getOlapQueryBO(String clientId) {
		// The session attribute is looked up by the raw clientId and cast to OlapQueryBO. A
		// missing or expired id raises OLAP_QUERY_CLIENTID_ERROR instead of returning null, so
		// callers of this method never need a null check.
		OlapQueryBO olapQuery = (OlapQueryBO) stateModule.getSessionAttribute(clientId);
		if (olapQuery == null)
			throw new BOFException(OlapErrorCode.OLAP_QUERY_CLIENTID_ERROR);
		return olapQuery;
	}

	/**
	 * Builds a new query over the cube, attaches a newly opened parameter panel, and stores the
	 * query in the session under a new UUID, which is returned as the client id for all later
	 * calls.
	 */
	public String createQuery(String cubeId) {
		Cube cube = getCube(cubeId);
		OlapQueryBO olapQuery = new OlapQueryBO();
		IParameterPanel parameterPanel = parameterPanelService.openParameterPanel();
		olapQuery.setParameterPanel(parameterPanel);
		// The panel is attached before init, so init can already reach the parameter panel when it
		// sets up the cube.
		olapQuery.init(cube);
		String clientId = UUIDGenerator.generate();
		stateModule.setSessionAttribute(clientId, olapQuery);
		return clientId;
	}

	/**
	 * 如果不存在该session，则当作无效操作
	 */
	public void closeQuery(String clientId) {
		// Unlike getOlapQueryBO, this method reads the session attribute directly, so closing an
		// unknown or already-closed id is a silent no-op rather than an error.
		OlapQueryBO olapQuery = (OlapQueryBO) stateModule.getSessionAttribute(clientId);
		if (olapQuery != null) {
			if (olapQuery.getParameterPanel() != null)
				olapQuery.getParameterPanel().close();
			// The panel is closed first, then the query, then the session entry is removed. After
			// this the clientId fails in getOlapQueryBO.
			olapQuery.close();
			stateModule.removeSessionAttribute(clientId);
		}
	}

	/**
	 * saveStepStatus runs only after execute returns normally. A query that throws leaves the step
	 * history unchanged.
	 */
	public IResult executeQuery(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		return result;
	}

	/**
	 * Fetches the given page of the paged result and records it as a step, the same way
	 * executeQuery does.
	 */
	public IResult directToPage(String clientId, int page) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		IResult result = olapQuery.directToPage(page);
		olapQuery.saveStepStatus();
		return result;
	}

	public void setPaging(String clientId, boolean paging) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setPaging(paging);
	}

	public void setPageRows(String clientId, int rows) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setPageRows(rows);

	}

	public boolean isPaging(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isPaging();
	}

	public int getPageRows(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getPageRows();
	}

	/**
	 * Adds a subtotal definition unless one with the same name and the same hierarchy unique name
	 * already exists. For example, adding "Total" on [Time] twice keeps a single entry, while
	 * "Total" on [Region] is still added.
	 */
	public void addSubtotalInfo(String clientId, SubtotalInfo sti) {

		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		//防止设置重复小计信息
		boolean flag=true;
		// The scan does not stop at the first match; the flag only ever turns false, so the result
		// is the same as stopping early. getName and getHierUniqueName of stored entries must be
		// non-null or equals throws.
		for (SubtotalInfo info : olapQuery.getSubtotalInfos()) {
			if(info.getName().equals(sti.getName())&&info.getHierUniqueName().equals(sti.getHierUniqueName())){
				flag=false;
			}
		}
		if(flag){
			olapQuery.addSubtotalInfo(sti);
		}
		
		
	}

	public void delSubtotalInfoByName(String clientId, String calMemName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.delSubtotalInfoByName(calMemName);
	}
	public void delSubtotalInfoByHierarchyName(String clientId, String hierarchyName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.delSubtotalInfoByHierarchyName(hierarchyName);
	}
	public void clearSubtotalInfos(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.clearSubtotalInfos();
	}
	public List<SubtotalInfo> getAllSubtotalInfos(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getSubtotalInfos();
	}

	/**
	 * Only stores the MDX text on the query; nothing runs until execute is called.
	 */
	public void setMdx(String clientId, String mdx) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setMdx(mdx);
	}

	/**
	 * Runs the query so that its MDX is built under a fresh formatter, then returns getMdx even if
	 * execution failed, since failures are swallowed. The formatter is cleared in finally on every
	 * path.
	 */
	public String getMdx(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		try {
			MDXFormatter.newFormatter();
			try {
				olapQuery.execute();
			} catch (Exception ex) {
				// ignore
			}
			return olapQuery.getMdx();
		} finally {
			MDXFormatter.clearFormatter();
		}
		
	}

	/**
	 * Drills into a member and then returns page 1 when paging is on, or else the whole result.
	 * Map charts tied to this report are then switched to the drilled member's area, and only
	 * after that is the step saved.
	 */
	public IResult drillDown(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.drillDown(memberName);
		IResult result = null;
		if (olapQuery.isPaging()) {
			result = olapQuery.directToPage(1);
		} else {
			result = olapQuery.execute();
		}
		// Runs after the query so that map providers see the drilled state. Errors inside it are
		// logged and swallowed, so a map failure never loses the drill result.
		changeAllMapToMap(clientId, memberName);
		olapQuery.saveStepStatus();
		return result;
	}

	/**
	 * Mirrors drillDown. Linked maps move back to their parent map, which needs no member code.
	 */
	public IResult drillUp(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.drillUp(memberName);

		IResult result = null;
		if (olapQuery.isPaging()) {
			result = olapQuery.directToPage(1);
		} else {
			result = olapQuery.execute();
		}
		changeAllMapToParentMap(clientId);
		olapQuery.saveStepStatus();
		return result;
	}

	/**
	 * Same paging rule as drillDown, but linked map charts are left unchanged here.
	 */
	public IResult drillLevel(String clientId, String memberName, String levelName, boolean thisMemberOnly) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.drillLevel(memberName, levelName, thisMemberOnly);

		IResult result = null;
		if (olapQuery.isPaging()) {
			result = olapQuery.directToPage(1);
		} else {
			result = olapQuery.execute();
		}
		olapQuery.saveStepStatus();
		return result;
	}

	/**
	 * Expand and collapse, by member or by position path, always run a full execute and ignore the
	 * paging setting, unlike the drill methods.
	 */
	public IResult expandMember(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.expandMember(memberName);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		return result;
	}

	public IResult collapseMember(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.collapseMember(memberName);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		return result;
	}

	public IResult expandPosition(String clientId, String[] memberPath) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.expandPosition(memberPath);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		return result;
	}

	public IResult collapsePosition(String clientId, String[] memberPath) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.collapsePosition(memberPath);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		return result;
	}

	/**
	 * Changes the axis definition only. The change takes effect when the caller next runs
	 * executeQuery or directToPage, and no step is saved here.
	 */
	public void placeMembersOnAxis(String clientId, int axis, String dimensionName, String hierarchyName, String[] expList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.placeMembersOnAxis(axis, dimensionName, hierarchyName, expList);
	}

	public void placeMembersOnDice(String clientId, String dimensionName, String hierarchyName, String[] expList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.placeMembersOnDice(dimensionName, hierarchyName, expList);
	}

	/**
	 * Applies the sort settings for the given axis and member path, then executes and saves a
	 * step. Like expand, it ignores paging.
	 */
	public IResult sort(String clientId, boolean sorting, int axis, int sortMode, String[] memberPath) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.sort(sorting, axis, sortMode, memberPath);

		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		return result;
	}

	/**
	 * Like placeMembersOnAxis, this only edits the definition and does not execute.
	 */
	public void removeMembersFromAxis(String clientId, int axis, String dimensionName, String hierarchyName, String[] expList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeMembersFromAxis(axis, dimensionName, hierarchyName, expList);
	}

	/**
	 * Cube lookup by id through the metadata service; createQuery is its only caller here.
	 */
	private Cube getCube(String cubeId) {
		return metadataService.getCube(cubeId);
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public IOlapMetadataService getMetadataService() {
		return metadataService;
	}

	public void setMetadataService(IOlapMetadataService metadataService) {
		this.metadataService = metadataService;
	}

	public OlapQueryDefine getCurrentQueryState(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getCurrentQueryState();
	}

	/**
	 * Write purview on the parent catalog node is checked before anything is touched. The report
	 * object sent by the client then replaces the query's report, the chart links are saved, the
	 * query itself is saved, a catalog node of type OLAP_REPORT is created, and an operation-log
	 * entry is written with the catalog path.
	 */
	public void saveOlapReport(String clientId, String parentId, OlapQuery olapQuery) {

		catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);
		OlapQueryBO olapQueryBO = getOlapQueryBO(clientId);
		
		// 将查询模板中的olapQuery 设置为客户端传递的olapQuery
		boolean saveAsFlag = false;
		// A query that already carries a report was opened from a saved one, so saving it under a
		// new parent is treated as save-as. This has to be decided before setOlapQuery replaces
		// that report.
		if (olapQueryBO.getOlapQuery() != null) {
			saveAsFlag = true;
		}
		olapQueryBO.setOlapQuery(olapQuery);
		// For save-as, every linked chart is copied through saveAsChart and the old links are
		// dropped. For a first save, charts are saved in place and merged with the links already
		// held.
		if (saveAsFlag)
			saveAsOlapChart(olapQuery.getId(), olapQueryBO, olapQueryBO.getQueryStatus().getChartClientIdList());
		else
			saveOlapChart(olapQuery.getId(), olapQueryBO);
		if (saveAsFlag)
			olapQueryBO.saveAs();
		else
			olapQueryBO.save();

		// The resource node is created after the query is saved, so the catalog entry is added
		// only once persistence has succeeded.
		catalogTreeModule.createResourceNode(parentId, olapQuery, "OLAP_REPORT");
		
		String path=catalogTreeModule.getCatalogElementFullPath(olapQuery.getId());
		String logDetail="多维报表 Id:"+clientId+";多维报表名称:"+olapQuery.getName()+";多维报表路径:"+path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_REPORT_CREATE, logDetail);
	}

	/**
	 * Removes the report's catalog element; this method issues no other delete.
	 */
	public void deleteOlapReport(String reportId) {
		catalogTreeModule.deleteCatalogElement(reportId);
	}

	public void removeMembersFromDice(String clientId, String[] expList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeMembersFromDice(expList);
	}

	/**
	 * Reference purview is checked first, then the saved report is loaded into a new query with
	 * its own parameter panel. If open throws a BOFException the panel is closed and the exception
	 * rethrown; other exception types leave the panel open.
	 */
	public String openOlapReport(String id) {
		catalogTreeModule.assertAccessible(id, PurviewType.REF);
		OlapQueryBO olapQuery = new OlapQueryBO();
		IParameterPanel parameterPanel = parameterPanelService.openParameterPanel();
		olapQuery.setParameterPanel(parameterPanel);
		try {
			olapQuery.open(id);
		} catch (BOFException e) {
			parameterPanel.close();
			throw e;
		}
		// The query must be in the session before openCharts runs, because openCharts and
		// setChartDataProvider find the query through getOlapQueryBO.
		String clientId = UUIDGenerator.generate();
		stateModule.setSessionAttribute(clientId, olapQuery);
		//创建多维报表的同时，根据之前的登记，打开所有图
		openCharts(clientId);

		String path=catalogTreeModule.getCatalogElementFullPath(olapQuery.getId());
		String logDetail="多维报表名称:"+olapQuery.getName()+";多维报表ID:"+olapQuery.getId()+";多维报表路径:"+path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_REPORT_OPEN, logDetail);
		return clientId;
	}

	/**
	 * Saves chart links against the report's existing id, then updates the stored report in place
	 * and logs the update.
	 */
	public void updateOlapReport(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		saveOlapChart(olapQuery.getOlapQuery().getId(), olapQuery);
		olapQuery.update();
		
		String path=catalogTreeModule.getCatalogElementFullPath(olapQuery.getId());
		String logDetail="多维报表名称:"+olapQuery.getName()+";多维报表ID:"+olapQuery.getId()+";多维报表路径:"+path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_REPORT_UPDATE, logDetail);
	}

	public void resetMembersOnAxis(String clientId, int axis, List<HierarchyDefine> hierarchyDefines) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.resetMembersOnAxis(axis, hierarchyDefines);
	}

	public void moveMembers(String clientId, int sourceAxis, HierarchyDefine hierarchy, int targetAxis, List<HierarchyDefine> hierarchyDefines) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.moveMembers(sourceAxis, hierarchy, targetAxis, hierarchyDefines);
	}

	public OlapQuery getOlapQueryById(String clientId, String reportId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getOlapQueryById(reportId);
	}

	// 将当前多维报表覆盖保存到reportId，并重新保存关联的图形
	public void overwriteOlapReport(String clientId, String reportId, String alias, String desc) {
		// 修改目录树节点
		catalogTreeModule.updateCatalogElement(reportId, alias, desc);
		// The chart client ids are read before overwrite, so the charts open now are the ones
		// copied under reportId by saveAsOlapChart.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		List<String> clientIdList = olapQuery.getQueryStatus().getChartClientIdList();
		olapQuery.overwrite(reportId, desc);
		saveAsOlapChart(reportId, olapQuery, clientIdList);

		
		String path=catalogTreeModule.getCatalogElementFullPath(reportId);
		String logDetail="多维报表ID:"+olapQuery.getId()+";多维报表名称:"+olapQuery.getName()+";多维报表路径:"+path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_REPORT_UPDATE, logDetail);
	}

	/**
	 * The caption is passed twice, as the caption argument and as the last argument of the query's
	 * createCustomMember.
	 */
	public String createCustomMember(String clientId, String hierarchyName, String parentName, String memberCaption, String memberDefine) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.createCustomMember(hierarchyName, parentName, memberCaption, memberDefine, memberCaption);
	}

	public void createNamedSet(String clientId, String hierarchyName, String setName, String setDefine) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.createNamedSet(hierarchyName, setName, setDefine);
	}

	public void dropNamedSet(String clientId, String setName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.dropNamedSet(setName);
	}

	/**
	 * Returns the id of the warning the query created, not one taken from the client object.
	 */
	public String createWarning(String clientId, WarningBO clientWarningBO) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		WarningBO warning = olapQuery.createWarning(clientWarningBO);
		return warning.getId();
	}

	public void updateWarning(String clientId, WarningBO clientWarningBO) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateWarning(clientWarningBO);
	}

	public void removeWarning(String clientId, String warningId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeWarning(warningId);
	}

	public List<WarningBO> getWarnings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getWarnings();
	}

	/**
	 * 给卸出参数赋值
	 * 
	 * @param clientId
	 * 			sessionID
	 * @param name
	 * 			要赋值的参数名
	 * @param value
	 * 			要赋的值
	 * @param displayValue
	 * 			值的别名
	 */
	public void setParameterValue(String clientId, String name, String value, String displayValue) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setParameterValue(name, value, displayValue);
	}

	public void addCustomMember(String clientId, CustomMember customMember) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.addCustomMember(customMember);
	}

	public List<CustomMember> getCustomMembers(String clientId) {
		return getOlapQueryBO(clientId).getCustomMembers();
	}

	public void dropCustomMember(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.dropCustomMember(memberName);
	}

	public void removeCustomMember(String clientId, String customMemberId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeCustomMember(customMemberId);
	}

	public void updateCustomMember(String clientId, CustomMember cilentCustomMember) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateCustomMember(cilentCustomMember);
	}

	public CustomMember getCustomMember(String clientId, String customMemberId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getCustomMember(customMemberId);
	}

	/**
	 * Any id on the incoming named set is replaced with a new UUID before it is added, and the
	 * same object is returned so the caller learns the id.
	 */
	public NamedSet addNamedSet(String clientId, NamedSet namedSet) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		namedSet.setId(UUIDGenerator.generate());
		olapQuery.addNamedSet(namedSet);
		return namedSet;
	}

	public List<NamedSet> getNamedSets(String clientId) {
		return getOlapQueryBO(clientId).getNamedSets();
	}

	public void removeNamedSet(String clientId, String namedSetId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeNamedSet(namedSetId);
	}

	public void updateNamedSet(String clientId, NamedSet cilentNamedSet) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateNamedSet(cilentNamedSet);
	}

	public NamedSet getNamedSet(String clientId, String namedSetId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getNamedSet(namedSetId);
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * 获得卸出参数
	 * 
	 * @param clientId
	 * 			idsession值
	 * @return 参数列表
	 */
	public List<IParameter> getOutputParamemters(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getOutputParamemters();
	}

	/**
	 * 将表达式转换成节点数组用于图形化显示
	 * 
	 * @param textExpr
	 * 			表达式
	 * @return 节点序列
	 */
	@SuppressWarnings({ "serial", "static-access", "unchecked" })
	public List <NodeData> getExprNodeSequence(String textExpr, String clientId) {
		// Parses the text into a tree and flattens it, depth first, into the list of display
		// tokens the graphical editor shows. The clientId lets custom members and named sets that
		// exist only in the open query still resolve to a label.
		ExpressionNode root = ExpressionBuilder.parseExpression(textExpr);
		ArrayList<NodeData> nodeSequence = new ArrayList<NodeData>();
		parseExpressionNode(root, nodeSequence, clientId);
		return nodeSequence;
	}

	/**
	 * Walks one sibling chain recursively, appending a NodeData for each node and then recursing
	 * on the next sibling. Container nodes (EXPRESSION and FUNCTION_PARAM) add nothing and descend
	 * into their first child. Each lookup node falls back to the alias, then the name, then a
	 * fixed "Deleted..." label when the referenced object cannot be loaded.
	 */
	@SuppressWarnings("unchecked")
	private void parseExpressionNode(Node node, ArrayList<NodeData> nodeSequence, String clientId) {
		String alias = null;
		String label = null;
		NodeData data = null;
		if (null == node)
			return;
		// Each case appends its tokens before moving to the next sibling, so the order of the list
		// follows the order of the text.
		switch (node.getNodeType()) {
		case EXPRESSION:
		case FUNCTION_PARAM:
			parseExpressionNode(node.getFirstChild(), nodeSequence, clientId);
			break;
		case TEXT:
			data = new NodeData();
			// Only a text node that is exactly "\n", "\r" or "\n\r" becomes a line break. A text
			// node with "\r\n" or with line breaks mixed into other text stays TEXT.
			if (node.getText().equals("\n") || node.getText().equals("\r") || node.getText().equals("\n\r"))
				data.setType("BR"); // 换行
			else {
				data.setType("TEXT");
				// Spaces become &nbsp; so the label keeps its spacing when shown as HTML; "a  b"
				// becomes "a&nbsp;&nbsp;b".
				data.setLabel(StringUtil.replace(node.getText(), " ", "&nbsp;"));
			}
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		case PARAM:
			ParamNode pNode = (ParamNode) node;
			// Repository parameter by id. For a found parameter with alias "" and name "Year",
			// alias becomes "" and the label falls back to "Year".
			Parameter param = (Parameter) GaltaNorDAOFactory.getParameterDAO().load(pNode.getParamId());
			data = new NodeData();
			if (param != null) {
				alias = StringUtil.nullToEmpty(param.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(param.getName()) : alias;
			} else {
				alias = "DeletedParam";
				label = "DeletedParam";
			}
			data.setType("PARAM");
			data.setId(pNode.getParamId());
			data.setLabel(label);
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		case APPARAM:
			APParamNode apNode = (APParamNode) node;
			// Same lookup and labelling as PARAM, but against OLAP parameters and emitted with
			// type OLAP_PARAM.
			OlapParameter aparam = OlapDAOFactory.getOlapParameterDAO().load(apNode.getParamId());
			data = new NodeData();
			if (aparam != null) {
				alias = StringUtil.nullToEmpty(aparam.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(aparam.getName()) : alias;
			} else {
				alias = "DeletedParam";
				label = "DeletedParam";
			}
			data.setType("OLAP_PARAM");
			data.setId(apNode.getParamId());
			data.setLabel(label);
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		case CUSTOMMEMBER:
			CustomMemberNode cmNode = (CustomMemberNode) node;
			// The stored custom member comes first. A member not yet saved, because it was created
			// in the open query, is then looked up in that query through the singleton, but only
			// when a clientId was given.
			CustomMember cm = OlapDAOFactory.getCustomMemberDAO().load(cmNode.getId());
			// 库中取不到时，从多维报表客户端取
			if (!StringUtil.isNullOrEmpty(clientId) && cm == null) {
				cm = OlapQueryService.getInstance().getCustomMember(clientId, cmNode.getId());
			}
			data = new NodeData();
			if (cm != null) {
				alias = StringUtil.nullToEmpty(cm.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(cm.getName()) : alias;
			} else {
				alias = "DeletedCustomMember";
				label = "DeletedCustomMember";
			}
			data.setType("CUSTOMMEMBER");
			data.setId(cmNode.getId());
			data.setLabel(label);
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		case NAMEDSET:
			NamedSetNode nsNode = (NamedSetNode) node;
			// Same two-stage lookup as custom members: the database first, then the open query
			// named by clientId.
			NamedSet ns = OlapDAOFactory.getNamedSetDAO().load(nsNode.getId());
			// 库中取不到时，从多维报表客户端取
			if (!StringUtil.isNullOrEmpty(clientId) && ns == null) {
				ns = OlapQueryService.getInstance().getNamedSet(clientId, nsNode.getId());
			}
			data = new NodeData();
			if (ns != null) {
				alias = StringUtil.nullToEmpty(ns.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(ns.getName()) : alias;
			} else {
				alias = "DeletedNamedSet";
				label = "DeletedNamedSet";
			}
			data.setType("NAMEDSET");
			data.setId(nsNode.getId());
			data.setLabel(label);
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		// A function yields its name token, a left bracket token, the tokens of each argument, and
		// a right bracket token. For f(a,b) the sequence is FUNCTION f, FUNCTION_LB, the tokens of
		// a, TEXT ",", the tokens of b, FUNCTION_RB.
		case FUNCTION:
			FunctionNode fNode = (FunctionNode) node;
			label = fNode.getText();
			// 函数名称
			data = new NodeData();
			data.setType("FUNCTION");
			data.setName(label);
			data.setLabel(label);
			nodeSequence.add(data);
			// 左括号
			data = new NodeData();
			data.setType("FUNCTION_LB");
			data.setName("(");
			data.setLabel("(");
			nodeSequence.add(data);
			// 参数列表
			Node fpNode = node.getFirstChild();
			// Arguments are the children of the function node. A comma token is emitted only
			// between arguments, never after the last one, so f() gives just the name and the two
			// brackets.
			while (null != fpNode) {
				parseExpressionNode(fpNode, nodeSequence, clientId);
				fpNode = fpNode.getNextSibling();
				if (null != fpNode) {
					data = new NodeData();
					data.setType("TEXT");
					data.setLabel(",");
					nodeSequence.add(data);
				}
			}
			// 右括号
			data = new NodeData();
			data.setType("FUNCTION_RB");
			data.setName(")");
			data.setLabel(")");
			nodeSequence.add(data);
			// parse下一个节点
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		case USER_PROP:
			UserPropNode propNode = (UserPropNode) node;
			// User properties are looked up by name, not id. When the property is missing, both
			// the label and the id mark it as deleted and the name keeps the original property
			// name.
			UserProperty prop = GaltaNorDAOFactory.getUserPropertyDAO().getByName(propNode.getPropName());
			data = new NodeData();
			if (prop != null) {
				alias = StringUtil.nullToEmpty(prop.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(prop.getName()) : alias;
				data.setId(prop.getId());
				data.setName(prop.getName());
			} else {
				alias = "DeletedProp_" + propNode.getPropName();
				label = "DeletedProp_" + propNode.getPropName();
				data.setId("DeletedProp");
				data.setName(propNode.getPropName());
			}
			data.setType("USER_PROPERTY");
			data.setLabel(label);
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		// Any other node type ends the walk along this chain: neither its children nor its later
		// siblings are visited.
		default:
			break;
		}
	}

	/**
	 * 新增结果过滤
	 * 
	 * @param clientId
	 * @param filter
	 */
	public void addFilter(String clientId, Filter filter) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.addFilter(filter);
	}

	public IMacroService getMacroService() {
		return macroService;
	}

	public void setMacroService(IMacroService macroService) {
		this.macroService = macroService;
	}

	/**
	 * 获取结果过滤
	 * 
	 * @param clientId
	 * @param filterId
	 */
	public Filter getFilter(String clientId, String filterId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getFilter(filterId);
	}

	public List<Filter> getFilters(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getFilters();
	}

	public boolean removeFilter(String clientId, String filterId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.removeFilter(filterId);
	}

	public void updateFilter(String clientId, Filter clientFilter) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateFilter(clientFilter);
	}

	/**
	 * 根据MDX获取成员列表（只取第一个轴）
	 * 
	 * @param cubeId
	 * @param mdx
	 */
	@SuppressWarnings("unchecked")
	public List<Member> getMembersFromMdx(String cubeId, String mdx) {
		// Null or empty MDX yields an empty list without opening a query.
		if (StringUtil.isNullOrEmpty(mdx))
			return new ArrayList<Member>();
		// Opens a throwaway query session on the cube, runs the MDX in it and reads the resulting
		// state. The finally block closes the session even when parsing or execution throws.
		String clientId = createQuery(cubeId);
		OlapQueryDefine define;
		try {
			OlapQueryBO olapQuery = getOlapQueryBO(clientId);
			// The text goes through the query's parseMDXDefine first, and the result is stored as
			// the query's MDX before execute.
			setMdx(clientId, olapQuery.parseMDXDefine(mdx));
			olapQuery.execute();
			define = olapQuery.getCurrentQueryState();
		} finally {
			closeQuery(clientId);
		}

		// Only the first axis is read; other axes are ignored. Each selection on each hierarchy of
		// that axis becomes one Member, whose name is the selection's MDX and whose alias is its
		// caption.
		List<OlapQueryAxisDefine> axisDefine = define.getAxisList();
		List<Member> memberList = new ArrayList<Member>();
		Iterator<OlapQueryAxisDefine> iterator = axisDefine.iterator();
		if (iterator.hasNext()) {
			OlapQueryAxisDefine olapQueryAxisDefine = iterator.next();
			List<HierarchyDefine> hierDefine = olapQueryAxisDefine.getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierDefine) {
				List<Selection> selections = hierarchyDefine.getSelections();
				for (Selection selection : selections) {
					String uName = selection.getMdx();
					String uCaption = selection.getCaption();
					Member m = new Member();
					m.setName(uName);
					m.setAlias(uCaption);
					memberList.add(m);
				}
			}
		}
		return memberList;
	}

	/**
	 * 设置每个参数是否使用默认值
	 * 
	 * @param clientId
	 * @param useDefaultValue
	 */
	public void setParameterUseDefaultValue(String clientId, String paramId, boolean useDefaultValue) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setParameterUseDefaultValue(paramId, useDefaultValue);
	}

	public String getAlias(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getAlias();
	}

	public boolean isShowParent(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isShowParent();
	}

	public void setShowParent(String clientId, boolean showParent) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setShowParent(showParent);
	}

	public String getHead(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getHead();
	}

	public void setHead(String clientId, String head) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setHead(head);
	}

	public String getTail(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getTail();
	}

	public void setTail(String clientId, String tail) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setTail(tail);
	}

	public boolean isCompressRow(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isCompressRow();
	}

	public void setCompressRow(String clientId, boolean isCompressRow) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setCompressRow(isCompressRow);
	}

	public boolean isCompressColumn(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isCompressColumn();
	}

	public void setCompressColumn(String clientId, boolean isCompressColumn) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setCompressColumn(isCompressColumn);
	}

	/**
	 * 获得函数取值
	 * 
	 * @param clientId
	 * @param func
	 *            函数
	 * @return 函数值
	 */
	public String getFunctionValue(String clientId, String func) {
		// A new TemplateFunction is bound to this query for each call, so function values such as
		// the report name are read from that query at call time.
		TemplateFunction tf = new TemplateFunction();
		tf.setCurrentReport(getOlapQueryBO(clientId));
		return tf.execute(func);
	}

	public List<CustomMember> getUsedCustomMembers(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getUsedCustomMembers();
	}

	public void updateUsedCustomMember(String clientId, CustomMember cilentCustomMember) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateUsedCustomMember(cilentCustomMember);
	}

	public CustomMember getUsedCustomMemberById(String clientId, String customMemberId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getUsedCustomMemberById(customMemberId);
	}

	public IParameterPanelService getParameterPanelService() {
		return parameterPanelService;
	}

	public void setParameterPanelService(IParameterPanelService parameterPanelService) {
		this.parameterPanelService = parameterPanelService;
	}

	public IParameterPanel getParameterPanel(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getParameterPanel();
	}

	public void reloadWarnings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.reloadWarnings();
	}

	public String getParamLayout(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getParamLayout();
	}

	public void setParamLayout(String clientId, String paramLayout) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setParamLayout(paramLayout);
	}

	public void setOutputParamInfo(String clientId, String paramId, String propertyName, String propertyValue) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setOutputParamInfo(paramId, propertyName, propertyValue);
	}

	/**
	 * Loads the query's own output parameter with the client's id and copies the client values
	 * into it. It then resets the panel's current value from the new default and marks the
	 * parameter as updated. The cast assumes the parameter is an OutputOlapParameter and that the
	 * id exists.
	 */
	public void updateOutputParam(String clientId, OlapParameter param) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		OutputOlapParameter p = (OutputOlapParameter) olapQuery.getOutputParameterById(param.getId());
		// Parameters whose id starts with this prefix come from dice placements. When their type
		// changes, the dice extension must rebuild them before the copy, because it compares the
		// old type held in p with the new one.
		if (p.getId().startsWith("_BOF_Dice_CustomerMember_")) {
			if (!p.getType().equals(param.getType())) {
				PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapQuery.getOlapModel().getExtension("expressionsOnDice");
				placeExpressionsOnDice.resetParamType(olapQuery, param);
			}
		}
		// The copy happens before the default is applied, so the current value comes from the
		// default just copied in.
		p.copyFrom(param);
		// 将默认值赋给当前值
		olapQuery.getParameterPanel().setParamCurrentValueFromDefaultValue(p);
		olapQuery.getQueryStatus().setUpdatedOlapParam(p.getId());
	}

	public void setAutoRefresh(String clientId, Boolean autoRefresh) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAutoRefresh(autoRefresh);
	}

	public boolean getAutoRefresh(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getAutoRefresh();
	}

	/**
	 * 将所有内置函数代入字符串获取值
	 * 
	 * @param clientId
	 * @param orignalStr
	 * @return
	 */
	public String replaceAllFunc(String clientId, String orignalStr) {
		// Replaces each built-in call in the text with its value from getFunctionValue, processing
		// one function name at a time in the order listed. Matching ignores case, so
		// "currenttime()" is replaced as well.
		String strWithFunc = orignalStr;

		String[] funcArray = { "CurrentUserAlias", "CurrentUserName", "CurrentReportName", "CurrentUserDefaultDepartmentName", "CurrentUserID",
				"CurrentTime", "GetParamValue" };
		for (int i = 0; i < funcArray.length; i++) {
			// The regex for one name is "(Name\(.*?\))". The lazy match stops at the first ")", so
			// GetParamValue(a(b)) is matched only as "GetParamValue(a(b)".
			String regex = new StringBuffer().append("(").append(funcArray[i]).append("\\(.*?\\)").append(")").toString();
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(strWithFunc);
			// After each replacement the matcher is rebuilt over the new string, because
			// replaceFirst returns a new string and the old matcher still scans the old text.
			while (matcher.find()) {
				String funcValue = getFunctionValue(clientId, matcher.group(1));
				// quoteReplacement makes any "$" or "\" in the function value literal instead of a
				// group reference.
				strWithFunc = matcher.replaceFirst(Matcher.quoteReplacement(funcValue));
				matcher = pattern.matcher(strWithFunc);
			}
		}
		return strWithFunc;
	}

	/**
	 * Moves one step back in the step history and executes. No step is saved, so stepping through
	 * history does not add new steps. goForward does the same one step ahead.
	 */
	public IResult goBackward(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.gotoStep(olapQuery.getCurrentStep() - 1);
		return olapQuery.execute();
	}

	public IResult goForward(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.gotoStep(olapQuery.getCurrentStep() + 1);
		return olapQuery.execute();
	}

	public int getStepAllowCount(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getStepAllowCount();
	}

	public int getCurrentStep(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getCurrentStep();
	}

	public int getStepCount(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getStepCount();
	}

	/**
	 * Head text with every built-in function call replaced by its value for this query;
	 * getFormatTail does the same for the tail.
	 */
	public String getFormatHead(String clientId) {
		String head = getHead(clientId);
		return replaceAllFunc(clientId, head);
	}

	public String getFormatTail(String clientId) {
		String tail = getTail(clientId);
		return replaceAllFunc(clientId, tail);
	}

	/**
	 * Checks syntax only: it returns true when the text parses, and otherwise throws. The parser's
	 * error message is mined for detail. "at character 12 of input" yields INVALID_CHARACTER with
	 * detail "12", a message with invalid symbol "xyz" yields INVALID_SYMBOL with detail xyz, and
	 * any other message yields PARSE_MDX_ERROR with the whole MDX as detail.
	 */
	public boolean parseMDX(String mdx) {
		Reader reader = new StringReader(mdx);
		Lexer lexer = new Lexer(reader);
		parser mdxParser = new parser(lexer);
		try {
			ParsedQuery parsedQuery = (ParsedQuery) mdxParser.parse().value;
			parsedQuery.afterParse();
			return true;
		} catch (Exception e) {
			String msg = StringUtil.nullToEmpty(e.getMessage());
			if (msg.indexOf("at character ") >= 0) {
				int index1 = msg.indexOf("at character ") + "at character ".length();
				int index2 = msg.indexOf(" of input", index1);
				String ch = StringUtils.substring(msg, index1, index2);
				throw new BOFException(OlapErrorCode.PARSE_MDX_ERROR_INVALID_CHARACTER).setDetail(ch);
			} else if (msg.indexOf("invalid symbol \"") >= 0) {
				int index1 = msg.indexOf("invalid symbol \"") + "invalid symbol \"".length();
				int index2 = msg.indexOf("\"", index1);
				String ch = StringUtils.substring(msg, index1, index2);
				throw new BOFException(OlapErrorCode.PARSE_MDX_ERROR_INVALID_SYMBOL).setDetail(ch);
			}
			throw new BOFException(OlapErrorCode.PARSE_MDX_ERROR).setDetail("MDX: " + mdx);
		}
	}

	/*
	 * 需要根据不同的clientId来替换Mdx中的自定义成员的uniquName和命名集
	 */
	public String parseMDXDefine(String mdxDefine, String clientId) {
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
		List<Node> childNodes = parseExpressionNode(node);
		StringBuffer sb = new StringBuffer();
		for (Node childNode : childNodes) {
			if (childNode instanceof CustomMemberNode) {
				CustomMemberNode cmNode = (CustomMemberNode) childNode;
				sb.append(cmNode.toMdxStringWithClientId(clientId));
			} else if (childNode instanceof NamedSetNode) {
				NamedSetNode nsNode = (NamedSetNode) childNode;
				sb.append(nsNode.toMdxStringWithClientId(clientId));
			} else if (childNode instanceof FunctionNode) {
				FunctionNode fNode = (FunctionNode) childNode;
				OlapQueryBO queryBO = null;
				// The query is looked up only for a non-empty clientId, because getOlapQueryBO
				// would throw for an unknown id.
				if (!StringUtil.isNullOrEmpty(clientId)) {
					queryBO = getOlapQueryBO(clientId);
				}
				if (StringUtil.isNullOrEmpty(clientId)) {
					sb.append(fNode.toMdxStringWithCubeId(null, queryBO));
				} else {
					sb.append(fNode.toMdxStringWithCubeId(getOlapQueryBO(clientId).getCube().getId(), queryBO));
				}
			} else {
				sb.append(childNode.toMdxString());
			}
		}
		return sb.toString();
	}

	/**
	 * Flattens a tree into the nodes that render their own MDX. Unlike the display walk above, a
	 * FUNCTION node is added whole and its children are not visited, while PARAM_IGNORE_AREA is
	 * added and then both its children and its siblings are added. Other node types end that
	 * chain.
	 */
	private List<Node> parseExpressionNode(Node node) {
		List<Node> nodeList = new ArrayList<Node>();
		if (node == null) {
			return nodeList;
		}
		switch (node.getNodeType()) {
		case EXPRESSION:
		case FUNCTION_PARAM:
			nodeList.addAll(parseExpressionNode(node.getFirstChild()));
			break;
		case TEXT:
		case PARAM:
		case APPARAM:
		case CUSTOMMEMBER:
		case NAMEDSET:
		case USER_PROP:
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		case FUNCTION:
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		case PARAM_IGNORE_AREA:
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getFirstChild()));
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		default:
			break;
		}
		return nodeList;
	}

	public void setViewSetting(String clientId, String viewSetting) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setViewSetting(viewSetting);
	}

	public String getViewSetting(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getViewSetting();
	}

	/**
	 * 根据Id获取卸出参数
	 */
	public IParameter getOutputParameterById(String clientId, String paramId) {
		// Linear scan of the query's output parameters; returns null when no id matches.
		List<IParameter> params = getOutputParamemters(clientId);
		for (IParameter p : params) {
			if (p.getId().equals(paramId)) {
				return p;
			}
		}
		return null;
	}

	public int getSortMode(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getSortMode();
	}

	public boolean isSorting(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isSorting();
	}

	public String[] getSortPosMembers(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getSortPosMembers();
	}

	/**
	 * 重新加载全局命名集
	 * 
	 * @param clientId
	 */
	public void reloadGlobalNamedSet(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.reloadGlobalNamedSet();
	}

	/**
	 * 重新加载全局自定义成员
	 * 
	 * @param clientId
	 */
	public void reloadGlobalCustomMember(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.reloadGlobalCustomMember();
	}

	public void setFilterEnable(String clientId, String filterId, boolean enable) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setFilterEnable(filterId, enable);
	}

	public int getStartIndex(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getStartIndex();
	}

	public IChartService getChartService() {
		return chartService;
	}

	public void setChartService(IChartService chartService) {
		this.chartService = chartService;
	}

	/**
	 * 删除报表和图形之间的关系
	 * 
	 * @param clientId
	 *            报表clientId
	 * @param chartClientId
	 *            图形clientId
	 */
	public void removeChart(String clientId, String chartClientId) {
		// Only removes the chart client id from the report's link list; the chart itself and its
		// provider are left open.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		if (olapQuery.getQueryStatus().getChartClientIdList().contains(chartClientId)) {
			olapQuery.getQueryStatus().getChartClientIdList().remove(chartClientId);
		}
	}

	/**
	 * The cast assumes the chart id belongs to a map, whose provider turns a map area code into a
	 * cube member.
	 */
	public IMember getMemberByMapCode(String chartClientId, String code) {
		OLAPMapDataProvider provider = (OLAPMapDataProvider) chartService.getProvider(chartClientId);
		return provider.getMemberByCode(code);
	}

	/**
	 * Every linked chart whose definition is not an IBaseChartDefine is treated as a map and moved
	 * to its parent map. Failures are logged at warn level and swallowed.
	 */
	private void changeAllMapToParentMap(String clientId) {
		try {
			OlapQueryBO olapQuery = getOlapQueryBO(clientId);
			List<String> chartClientIdList = olapQuery.getQueryStatus().getChartClientIdList();
			for (String chartClientId : chartClientIdList) {
				if (!(chartService.getChartDefine(chartClientId) instanceof IBaseChartDefine)) {
					changeToParentMap(chartClientId);
				}
			}
		} catch (Exception e) {
			log.warn("changeAllMapToMap Error!", e);
		}
	}

	/**
	 * The member's area code is looked up once, from the first map provider found, and reused for
	 * every later map. Maps linked to the same report are therefore assumed to share one coding.
	 */
	private void changeAllMapToMap(String clientId, String memberName) {
		try {
			OlapQueryBO olapQuery = getOlapQueryBO(clientId);
			String code = null;
			List<String> chartClientIdList = olapQuery.getQueryStatus().getChartClientIdList();
			for (String chartClientId : chartClientIdList) {
				if (!(chartService.getChartDefine(chartClientId) instanceof IBaseChartDefine)) {
					if (code == null) {
						OLAPMapDataProvider provider = (OLAPMapDataProvider) chartService.getProvider(chartClientId);
						code = provider.getCodeByName(memberName);
					}
					changeToMap(chartClientId, code);
				}
			}
		} catch (Exception e) {
			log.warn("changeAllMapToMap Error!", e);
		}
	}

	public void changeToParentMap(String chartClientId) {
		chartService.changeToParentMap(chartClientId);
	}

	public void changeToMap(String chartClientId, String code) {
		chartService.changeToMap(chartClientId, code);
	}

	/**
	 * 根据chartClientId设置图形对象的提供者，同时绑定到clientId查询(一个报表可以绑定多个图形)
	 * 
	 * @param clientId
	 * @param chartClientId
	 */
	public void setChartDataProvider(String clientId, String chartClientId) {
		// Reads the chart's XML extend info, builds the matching OLAP data provider, registers it
		// with the chart service, and links the chart client id to this report. An empty or
		// missing extend info returns early, before the link is added.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		if (chartService.getChartDefine(chartClientId) instanceof IBaseChartDefine) {
			IBaseChartDefine define = (IBaseChartDefine) chartService.getChartDefine(chartClientId);
			String olapChartConfig = define.getExtendInfo();
			//没有填写图配置时直接返回
			if(olapChartConfig==null||"".equals(olapChartConfig)){
				return;
			}
			Document doc = XmlUtility.parse(olapChartConfig);
			Element root = doc.getDocumentElement();
			// DOM getAttribute returns an empty string for a missing attribute, never null. So
			// "DrawSubTotal" must be present and exactly "Y" to turn subtotals on, and every
			// OlapField id gets an entry in both maps below.
			String renderType = root.getAttribute("RenderType");
			String subTotalNode = root.getAttribute("DrawSubTotal");
			List<String> fieldIdList = new ArrayList<String>();
			Map<String, String> renderAs = new HashMap<String, String>();
			Map<String, String> leftOrRight = new HashMap<String, String>();
			NodeList nodeList = root.getElementsByTagName("OlapField");
			if (nodeList != null && nodeList.getLength() > 0) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element olapField = (Element) nodeList.item(i);
					String id = olapField.getAttribute("id");
					fieldIdList.add(id);
					if (olapField.getAttribute("renderAs") != null)
						renderAs.put(id, olapField.getAttribute("renderAs"));
					if (olapField.getAttribute("leftOrRight") != null)
						leftOrRight.put(id, olapField.getAttribute("leftOrRight"));
				}
			}
			// Render type "column" gives draw type 1; any other value, including an empty one,
			// gives 0.
			int drawType = 0;
			if ("column".equals(renderType))
				drawType = 1;
			// 仅在字符串为"Y"时绘制小计线
			boolean subTotal = false;
			if ("Y".equals(subTotalNode))
				subTotal = true;
			// 设置提供者，并且通告图表对象，数据字段集已经改变。
			OLAPChartDataProvider provider = new OLAPChartDataProvider(clientId, drawType, subTotal);
			provider.init();
			chartService.setProvider(chartClientId, provider);
			List<ChartDataField> chartDataField = provider.getDataSetField();
			if (chartDataField != null && chartDataField.size() > 0) {
				// The define's chart fields are rebuilt from scratch whenever the provider reports
				// any fields, replacing what was there before. If it reports none, the old fields
				// stay.
				if (define.getChartFields() == null)
					define.setChartFields(new ArrayList<ChartField>());
				else
					define.getChartFields().clear();
				for (ChartDataField field : chartDataField) {
					ChartField cField = new ChartField();
					cField.setId(field.getId());
					cField.setAlias(field.getAlias());
					// The field with id IDColumn always becomes the category axis. Another field
					// becomes a y-axis series only when it appears as an OlapField in the config,
					// and leftOrRight "right" then moves it to the secondary y-axis. A config with
					// id Sales, renderAs Line and leftOrRight right gives a Line series on the
					// secondary axis.
					if (field.getId().equals("IDColumn")) {
						cField.setType(AxisType.categories);
					} else {
						if (fieldIdList.contains(field.getId()))
							cField.setType(AxisType.yAxis);
						if (renderAs.containsKey(field.getId())) {
							String type = renderAs.get(field.getId());
							if ("Column".equals(type)) {
								cField.setRenderAs(ChartType.Column);
							} else if ("Line".equals(type)) {
								cField.setRenderAs(ChartType.Line);
							} else if ("Area".equals(type)) {
								cField.setRenderAs(ChartType.Area);
							}
						}
						if (leftOrRight.containsKey(field.getId())) {
							String type = leftOrRight.get(field.getId());
							if ("right".equals(type)) {
								cField.setType(AxisType.syAxis);
							}
						}
					}
					define.getChartFields().add(cField);
				}
			}

		} else {
			// Any chart definition that is not an IBaseChartDefine is cast to a map definition.
			// Its code field names the hierarchy, within the report's cube, whose members the map
			// areas stand for.
			IMapDefine mapDefine = (IMapDefine) chartService.getChartDefine(chartClientId);
			String extendInfo = mapDefine.getExtendInfo();
			//没有填写图配置时直接返回
			if(extendInfo==null||"".equals(extendInfo)){
				return;
			}
			Document doc = XmlUtility.parse(extendInfo);
			Element root = doc.getDocumentElement();
			String mapType = root.getAttribute("MapType");
			String mapAttribute = root.getAttribute("MapAttribute");
			MapField field = mapDefine.getCodeField();
			DimensionHierarchy hierarchy = getMetadataService().getHierarchyByCubeIdAndName(olapQuery.getCube().getId(), field.getDataFieldId());
			// 设置提供者
			OLAPMapDataProvider provider = new OLAPMapDataProvider(clientId, hierarchy, mapType, mapAttribute);
			provider.init();
			chartService.setProvider(chartClientId, provider);
		}
		// The link is added only once, so calling this again for the same chart just refreshes its
		// provider.
		if (!olapQuery.getQueryStatus().getChartClientIdList().contains(chartClientId))
			olapQuery.getQueryStatus().getChartClientIdList().add(chartClientId);
	}

	/**
	 * 保存多维报表对应的图形ID，分别和新关联的图形进行比较 1、将多余的关联删除 2、将新报表保存图形ID对应的信息取出来,并重新保存新的图形信息
	 * 
	 * @param queryId
	 * @param olapQueryBO
	 */
	private void saveOlapChart(String queryId, OlapQueryBO olapQueryBO) {
		// Saves every chart open in the report and collects the stored chart ids. Stored links
		// whose chart id is no longer in that list are deleted, chart and link record alike. Links
		// are then saved for new ids not already held. With held links {A, B} and saved ids {B,
		// C}, A is deleted, B is kept and C is added.
		List<String> newChartIdList = new ArrayList<String>();
		for (String chartClientId : olapQueryBO.getQueryStatus().getChartClientIdList()) {
			String chartId = chartService.saveChart(chartClientId);
			newChartIdList.add(chartId);
		}
		List<OlapQueryChart> oldChartList = olapQueryBO.getQueryStatus().getOlapQueryChartList();
		if (oldChartList.size() > 0) {
			// The scan runs backwards so that remove(i) does not shift the entries still waiting
			// to be checked.
			for (int i = oldChartList.size() - 1; i >= 0; i--) {
				OlapQueryChart chart = oldChartList.get(i);
				String chartId = chart.getChartId();
				if (!newChartIdList.contains(chartId)) {
					chartService.deleteChart(chartId);
					OlapDAOFactory.getOlapQueryChartDAO().delete(chart);
					oldChartList.remove(i);
				}
			}
		}
		for (String chartId : newChartIdList) {
			OlapQueryChart newChart = new OlapQueryChart(queryId, chartId);
			// contains depends on OlapQueryChart's equals, which decides whether a link with this
			// report id and chart id already exists.
			if (!oldChartList.contains(newChart)) {
				oldChartList.add(newChart);
				OlapDAOFactory.getOlapQueryChartDAO().save(newChart);
			}
		}
	}

	/**
	 * 保存多维报表对应的图形ID
	 * 
	 * @param newQueryId
	 * @param newOlapQueryBO
	 * @param chartClientIdList
	 */
	private void saveAsOlapChart(String newQueryId, OlapQueryBO newOlapQueryBO, List<String> chartClientIdList) {
		// Each open chart is copied through saveAsChart, which returns a new chart id. Every link
		// held on the query is then removed and its chart deleted, whether or not it is still
		// open, and one new link per copied chart is saved under newQueryId.
		List<String> newChartIdList = new ArrayList<String>();
		for (String chartClientId : chartClientIdList) {
			String chartId = chartService.saveAsChart(chartClientId);
			newChartIdList.add(chartId);
		}
		List<OlapQueryChart> oldChartList = newOlapQueryBO.getQueryStatus().getOlapQueryChartList();
		// 删除旧的图形关联，再保存新的关联
		if (oldChartList != null) {
			for (int i = oldChartList.size() - 1; i >= 0; i--) {
				OlapQueryChart chart = oldChartList.get(i);
				String chartId = chart.getChartId();
				chartService.deleteChart(chartId);
				OlapDAOFactory.getOlapQueryChartDAO().delete(chart);
				oldChartList.remove(i);
			}
		}
		for (String chartId : newChartIdList) {
			OlapQueryChart newChart = new OlapQueryChart(newQueryId, chartId);
			OlapDAOFactory.getOlapQueryChartDAO().save(newChart);
			oldChartList.add(newChart);
		}
	}

	/**
	 * 根据clientId查找所有的图形定义，并根据图形定义生成对应的clientId，并设定图形对应的Provider
	 * 
	 * @param clientId
	 */
	private void openCharts(String clientId) {
		// Opens every chart linked in the stored report, then gives each one a provider and links
		// it to this session through setChartDataProvider. This fills the chart client id list
		// again after a report is opened.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		List<OlapQueryChart> oldChartList = olapQuery.getQueryStatus().getOlapQueryChartList();
		for (OlapQueryChart chart : oldChartList) {
			String chartId = chart.getChartId();
			String chartClientId = chartService.openChart(chartId);
			setChartDataProvider(clientId, chartClientId);
		}
	}

	public List<String> getAllChartClientId(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getQueryStatus().getChartClientIdList();
	}

	public boolean isOlapQueryDirty(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isDirty();
	}

	public List<String> getErrorList(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// The errors are copied before being cleared, so each error is returned by exactly one
		// call.
		List<String> errorList = new ArrayList<String>(olapQuery.getErrorList());
		olapQuery.clearErrorList();
		return errorList;
	}

	public List<GridFilter> getGridFilters(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getGridFilters();
	}

	public void addGridFilter(String clientId, String[] memberPath, GridFilter gridFilter) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.addGridFilter(memberPath, gridFilter);
	}

	public boolean isShowGridButton(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isShowGridButton();
	}

	public void setShowGridButton(String clientId, boolean showGridButton) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setShowGridButton(showGridButton);

	}

	/**
	 * 根据Id获取模板中卸出参数
	 */
	public IParameter getGlobalOutputParameterById(String clientId, String paramId) {
		// Starts from the session's output parameter and overwrites it with the stored definition
		// of the same id. The values returned are the template's, and they replace the session
		// copy's values.
		OutputOlapParameter oop = (OutputOlapParameter) getOutputParameterById(clientId, paramId);
		OlapParameter op = OlapDAOFactory.getOlapParameterDAO().load(paramId);
		oop.copyFrom(op);
		return oop;
	}

	public GridFilter getGridFilterByMemberPath(String clientId, String[] memberPath) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getGridFilterByMemberPath(memberPath);
	}

	public void setUpdatedOlapParam(String clientId, String paramId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.getQueryStatus().setUpdatedOlapParam(paramId);
	}

	/**
	 * 仅装载卸出参数
	 * 
	 * @param reportId
	 * @return
	 */
	public List<IParameter> loadOlapQueryParameter(String reportId) {
		// Opens the report in a query that is never put in the session, just to read its output
		// parameters. The finally block closes the parameter panel, but the query itself is closed
		// only when open and the read succeed.
		OlapQueryBO olapQuery = new OlapQueryBO();
		IParameterPanel parameterPanel = parameterPanelService.openParameterPanel();
		olapQuery.setParameterPanel(parameterPanel);
		try {
			olapQuery.open(reportId);
			List<IParameter> params = olapQuery.getOutputParamemters();
			olapQuery.close();
			return params;
		} finally {
			parameterPanel.close();
		}
	}

	/**
	 * 卸出参数赋值
	 * 
	 * @param clientId
	 * @param id
	 * @param value
	 * @param displayValue
	 */
	public void setParamValueByParameterPanel(String clientId, String id, String value, String displayValue) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.getParameterPanel().setParameterValue(id, value, displayValue);
	}

	public boolean isAxis0UsedHierarchize(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isAxis0UsedHierarchize();
	}

	public void setAxis0UsedHierarchize(String clientId, boolean isAxis0UsedHierarchize) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAxis0UsedHierarchize(isAxis0UsedHierarchize);
	}

	public boolean isAxis1UsedHierarchize(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isAxis1UsedHierarchize();
	}

	public void setAxis1UsedHierarchize(String clientId, boolean isAxis1UsedHierarchize) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAxis1UsedHierarchize(isAxis1UsedHierarchize);
	}

	public List<MemberPropertySetting> getMemPropSettings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getMemPropSettings();
	}

	public void setMemPropSettings(String clientId, List<MemberPropertySetting> memPropSettings) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setMemPropSettings(memPropSettings);
	}

	public void setGlobalCustomMemberAlias(String clientId, String customMemberId, String customMemberAlias) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setGlobalCustomMemberAlias(customMemberId, customMemberAlias);
	}

	public Map<CustomMember, String> getModifiedGlobalCustomMemberAliasMap(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getModifiedGlobalCustomMemberAliasMap();
	}

	public String getClientConfig(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getClientConfig();
	}

	public void setClientConfig(String clientId, String clientSetting) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setClientConfig(clientSetting);
	}

	public String getChartAlign(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getChartAlign();
	}

	public void setChartAlign(String clientId, String chartAlign) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setChartAlign(chartAlign);
	}
	
	//将当前值恢复为参数的默认值
	public void setParameterValueAsDefault(String clientId, String paramId){
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// Looks the parameter up in the panel's own map by id and resets its current value from
		// its default.
		Map<String,IParameter> paramMap = olapQuery.getParameterPanel().getParams();
		IParameter param = paramMap.get(paramId);
		olapQuery.getParameterPanel().setParamCurrentValueFromDefaultValue(param);
	}

	public TableDefine getTableDefine(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getTableDefine();
	}

	public void setTableDefine(String clientId, TableDefine tableDefine) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setTableDefine(tableDefine);
	}

	public void addExtendFunction(String clientId, String functionInfo) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// The JSON text is turned into a function by the factory; a null result is ignored rather
		// than added.
		JSONObject jobj = JSONObject.fromString(functionInfo);
		AbstractFunction func = FunctionFactory.fromJSONObject(olapQuery, jobj);
		if (func != null) {
			olapQuery.addFunction(func);
		}
	}

	public void removeExtendFunctionByHierarchy(String clientId, String hierarchyName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeFunctionByHierarchy(hierarchyName);
	}

	/**
	 * Serialises each extended function to a JSON string with name, dataType, formatType,
	 * functionName, solveOrder and caption, in list order.
	 */
	public List<String> getAllExtendFunction(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		List<AbstractFunction> funcList = olapQuery.getAllFunction();
		List<String> rtn = new ArrayList<String>();
		for (AbstractFunction func : funcList) {
			JSONObject json = new JSONObject();
			json.put("name", func.getName());
			json.put("dataType", func.getDataType());
			json.put("formatType", func.getFormatType());
			json.put("functionName", func.getFunctionName());
			json.put("solveOrder", func.getSolveOrder());
			json.put("caption", func.getCaption());
			rtn.add(json.toString());
		}
		return rtn;
	}

	/**
	 * Synchronises the query's functions with the client list by name. First it removes, in place
	 * and scanning backwards, every function whose name appears in no entry. Then it copies
	 * caption, dataType, formatType and solveOrder onto the function of the same name. Entries
	 * with no matching function are not added, and each entry's JSON is parsed again on every
	 * pass.
	 */
	public void setExtendFunction(String clientId, List<String> functionInfoList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		List<AbstractFunction> funcList = olapQuery.getAllFunction();
		// 删除不在列表中的函数
		for (int i = funcList.size() - 1; i >= 0; i--) {
			AbstractFunction func = funcList.get(i);
			boolean delFlag = true;
			for (String functionInfo : functionInfoList) {
				JSONObject jobj = JSONObject.fromString(functionInfo);
				String name = (String) jobj.get("name");
				if (func.getName().equals(name)) {
					delFlag = false;
					break;
				}
			}
			if (delFlag) {
				funcList.remove(i);
			}
		}
		// 循环修改函数
		for (String functionInfo : functionInfoList) {
			JSONObject jobj = JSONObject.fromString(functionInfo);
			String name = (String) jobj.get("name");
			String caption = (String) jobj.get("caption");
			String dataType = (String) jobj.get("dataType");
			String formatType = (String) jobj.get("formatType");
			String solveOrder = (String) jobj.get("solveOrder");
			for (AbstractFunction func : funcList) {
				if (func.getName().equals(name)) {
					func.setDataType(dataType);
					func.setFormatType(formatType);
					func.setSolveOrder(solveOrder);
					func.setCaption(caption);
					break;
				}
			}
		}
		// 函数可能已经被改动，需要删除该缓存
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
	}

	public boolean isAlignCenter(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isAlignCenter();
	}

	public void setAlignCenter(String clientId, boolean alignCenter) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAlignCenter(alignCenter);
	}

	public boolean isViewAutoRefresh(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isViewAutoRefresh();
	}

	public void setViewAutoRefresh(String clientId, boolean viewAutoRefresh) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setViewAutoRefresh(viewAutoRefresh);
	}

	public boolean isDiscoverAutoRefresh(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isDiscoverAutoRefresh();
	}

	public void setDiscoverAutoRefresh(String clientId, boolean discoverAutoRefresh) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setDiscoverAutoRefresh(discoverAutoRefresh);
	}

	public String getWarningAlign(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getWarningAlign();
	}

	public void setWarningAlign(String clientId, String warningAlign) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setWarningAlign(warningAlign);
	}

	/**
	 * Exports the report into the given workbook and returns false instead of throwing on any
	 * failure. This covers an unknown clientId, which makes getOlapQueryBO throw a BOFException
	 * that is caught below.
	 */
	public boolean exportToExcel(Object workbook, String clientId) {
		boolean ret = true;
		OlapQueryBO olapQueryBO = null;
		try {
			olapQueryBO = getOlapQueryBO(clientId);
			if (olapQueryBO == null) {
				throw new BOFException(OlapErrorCode.EXPORT_REPORT_NOT_FOUND);
			}
			ExportStatus status = new ExportStatus();
			// Progress is published through the ExportStatus session attribute for the length of
			// the export, and the finally block removes it on every path.
			OlapMetadataService.getInstance().getStateModule().setSessionAttribute("ExportStatus", status);
			// 调用导出方法
			new OlapReportExcelExporter().export(workbook, clientId, olapQueryBO);
		} catch (BOFException e) {
			log.error("Error in export", e);
			ret = false;
		} catch (Exception e) {
			log.error("Error in export", e);
			ret = false;
		} catch (NoClassDefFoundError e) {
			log.error("Error in export", e);
			ret = false;
		} finally {
			OlapMetadataService.getInstance().getStateModule().removeSessionAttribute("ExportStatus");
		}
		return ret;
	}

	public boolean isFrozenColumnHeader(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isFrozenColumnHeader();
	}

	public void setFrozenColumnHeader(String clientId, boolean frozenColumnHeader) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setFrozenColumnHeader(frozenColumnHeader);
	}

	public boolean isFrozenRowHeader(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isFrozenRowHeader();
	}

	public void setFrozenRowHeader(String clientId, boolean frozenRowHeader) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setFrozenRowHeader(frozenRowHeader);
	}
}
