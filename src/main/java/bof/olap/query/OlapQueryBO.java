/*
 * Runs one OLAP query session against an XMLA pivot model for a single cube. init connects the
 * model and loads cube-wide custom members and named sets; open restores a saved query from its
 * memento XML and its QueryStatus define. Navigation methods such as drilling, expanding, sorting
 * and placing members on axes or the dice follow one pattern: restore the quaxes from `memo`, act
 * through a model extension, rebuild `queryDefine`, then snapshot the model back into `memo`. So
 * `memo` is the state that carries from one call to the next. execute adds subtotal and function
 * members, permission and report filters, and grid filters for a single run, formats the cells and
 * fires warning scripts. Its finally block takes these temporary changes off again. Used custom
 * members, named sets, parameters, filters and the undo history live in the shared QueryStatus and
 * step list, which save, update and overwrite serialize.
 */
package bof.olap.query;

import bof.BOFException;
import bof.macro.IMacroService;
import bof.macro.ResourceType;
import bof.net.sf.json.JSONObject;
import bof.olap.OlapErrorCode;
import bof.olap.OlapMetadataService;
import bof.olap.OlapQueryService;
import bof.olap.meta.ConnectionInfo;
import bof.olap.meta.Cube;
import bof.olap.meta.CubeFormatter;
import bof.olap.meta.CustomMember;
import bof.olap.meta.Filter;
import bof.olap.meta.FilterBO;
import bof.olap.meta.GridFilter;
import bof.olap.meta.GridFilterBO;
import bof.olap.meta.HierarchyPurviewFilterBO;
import bof.olap.meta.MemberFormatter;
import bof.olap.meta.MemberSetting;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.WarningBO;
import bof.olap.query.extend.AbstractFunction;
import bof.olap.query.navi.PlaceExpressionsOnAxes;
import bof.olap.query.navi.PlaceExpressionsOnDice;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.SubtotalInfo;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.report.SimpleReportBO;
import com.tonbeller.jpivot.core.Extension;
import com.tonbeller.jpivot.core.ModelFactory;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.SortRankBase;
import com.tonbeller.jpivot.util.TreeNode;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.Selection;
import bof.olap.query.querydefine.SelectionType;
import com.galtanor.expression.MemberSetValue;
import com.galtanor.expression.MemberValue;
import com.galtanor.expression.MultiValue;
import com.galtanor.expression.NumValue;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.StrValue;
import com.tonbeller.jpivot.olap.navi.SortRank;
import com.tonbeller.jpivot.olap.query.DrillExpandMemberExt;
import com.tonbeller.jpivot.olap.query.DrillReplaceExt;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Position;
import java.util.HashSet;
import java.util.Set;
import bof.catalogtree.PurviewType;
import bof.olap.query.navi.ExpParser;
import bof.olap.query.navi.OlapQuaxUtil;
import bof.util.XmlUtility;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.query.ExpBean;
import com.tonbeller.jpivot.olap.query.QuaxBean;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Quax;
import com.tonbeller.jpivot.xmla.XMLA_SortRank;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import bof.olap.meta.OlapParameter;
import bof.olap.util.CustomMemberType;
import bof.olap.util.NamedSetType;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import bof.olap.util.AggregationType;
import bof.cache.CacheBuilderFactory;
import bof.olap.expression.ExpressionBuilder;
import bof.olap.expression.ExpressionUtil;
import bof.olap.expression.ast.CustomMemberNode;
import bof.olap.expression.ast.ExpressionNode;
import bof.olap.expression.ast.FunctionNode;
import bof.olap.expression.ast.NamedSetNode;
import bof.olap.expression.ast.Node;
import bof.olap.meta.OutputOlapParameter;
import com.galtanor.report.ReportParameterBO;
import bof.net.sf.json.JSONArray;
import bof.olap.meta.DimensionHierarchy;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.ParamExprType;
import bof.util.ValueType;
import com.galtanor.metadata.DataFormatBO;
import bof.chart.chartdefine.IBaseChartDefine;
import bof.olap.meta.MemberPropertySetting;
import bof.olap.meta.TableDefine;
import com.galtanor.config.ConfigService;
import com.galtanor.util.SysParams;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

public class OlapQueryBO implements IOlapQueryBO {
	private static Logger log = Logger.getLogger(OlapQueryBO.class);

	/**
	 * Cube the model is bound to; set by init, open or setCube. Its id keys cube formatters,
	 * permission filters, and the global custom member and named set lookups.
	 */
	private Cube cube;
	/**
	 * Stored query record, or null for a query that was never saved or opened. save and saveAs
	 * return at once while it is null, and getId, getName and getAlias then return null.
	 */
	private OlapQuery olapQuery = null;
	/**
	 * Pivot model created by init; almost every method dereferences it, so init (directly or
	 * through open) must run before anything else.
	 */
	private XMLA_Model olapModel;

	/**
	 * Keeps the warnings loaded by open; save, saveAs, update and overwrite write them under the
	 * stored query id.
	 */
	private WarningHelper warningHelper = new WarningHelper();
	/**
	 * Result of the last successful execute, returned by getResult; it is left unchanged when
	 * execute throws.
	 */
	private Result result;
    /**
     * MDX read from the model in execute's finally block, so getMdx reports the last attempted
     * query even when execution failed, and null before the first execute.
     */
    private String currentMdx;

	/**
	 * Query definition rebuilt from the model by the navigation methods after each change;
	 * setQueryDefine can replace it from outside.
	 */
	OlapQueryDefine queryDefine = new OlapQueryDefine();

	/**
	 * Snapshot of quaxes, slicer, sort and axis swap written by updateMemoFromQuaxs. While it is
	 * null, updateQuaxsFromMemo returns without touching the model.
	 */
	XMLA_Memento memo = null;
	/**
	 * Scratch list filled by saveAxisState inside resetMembersOnAxis when dealState is true, and
	 * cleared again after restoreAxisState.
	 */
	private List<IParameter> tempParams = new ArrayList<IParameter>();
	/**
	 * Result axes of the last execute. sort returns early while this is null or holds fewer than
	 * two axes, so sorting needs one prior execution with both rows and columns.
	 */
	private com.tonbeller.jpivot.olap.model.Axis[] axes = null;
	public static final String ELEMENT_OLAPREPORT = "olapreport";

	/**
	 * Raw values recorded by setParameterValue; setParameterValues does not read this map but the
	 * parameter panel's values.
	 */
	private Map<String, String> paramsValue = new HashMap<String, String>();

	/**
	 * Custom members defined for this query only; persisted per query id by saveCustomMembers.
	 */
	private List<CustomMember> customMembers = new ArrayList<CustomMember>();
	/**
	 * Custom members defined for the whole cube, loaded by init; lookups by id or name search this
	 * list before the local one.
	 */
	private List<CustomMember> globalCustomMembers = new ArrayList<CustomMember>();

	/**
	 * Persistent query state shared with other components; open replaces it with the state parsed
	 * from the stored define XML.
	 */
	private QueryStatus queryStatus = new QueryStatus(this);
	/**
	 * Local named sets of this query; globalNamedSets holds the cube-wide ones, which are searched
	 * first by id and name.
	 */
	private List<NamedSet> namedSets =new ArrayList<NamedSet>();
	private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();
	
	/**
	 * Supplies parameter values; must be set before execute, since setParameterValues dereferences
	 * it without a null check.
	 */
	private IParameterPanel parameterPanel=null;

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public void setParameterPanel(IParameterPanel parameterPanel) {
		this.parameterPanel = parameterPanel;
	}

	/**
	 * Undo history: at most stepAllowCount snapshots, with currentStep as the 1-based position of
	 * the shown one and 0 meaning no history.
	 */
	private List<QueryStepStatus> queryStepStatusList = new ArrayList<QueryStepStatus>(); 
    /**
     * Holds messages in "code:detail" form gathered while declaring or restoring members; only
     * clearErrorList empties it.
     */
    private List<String> errorList = new ArrayList<String>();// 错误表

    /**
     * Subtotal infos actually placed by the last placeSubtotalInfosOnAxis; their formatters are
     * added in getUsedCustomMemberFormatters.
     */
    private List<SubtotalInfo> useSubTotalInfoList = new ArrayList<SubtotalInfo>();
    /**
     * Functions actually placed by the last placeSubtotalInfosOnAxis; removeSubtotalInfosFromAxis
     * walks this list to take their members off the axes again.
     */
    private List<AbstractFunction> useFunctionList = new ArrayList<AbstractFunction>();
    /**
     * Maximum number of undo snapshots saveStepStatus keeps; at the limit the oldest one is
     * dropped.
     */
    private int stepAllowCount = 5;
    private int currentStep = 0;
    /**
     * Hierarchy names dropped while restoring a saved query; open turns them into one message in
     * errorList and then clears the list.
     */
    private List<String> delHierList = new ArrayList<String>();
    /**
     * Report and business view built by createOltpParameter to carry relational parameters; both
     * are rebuilt whenever a new parameter id appears.
     */
    private SimpleReportBO reportBO;
    private BusinessViewBO viewBO;
	/**
	 * Ids of every relational parameter referenced so far; each one becomes a condition in the
	 * generated text query, so the view exposes all of them at once.
	 */
	private Set<String> tpParams = new HashSet<String>();

	/**
	 * Builds and initializes the pivot model for the cube, applies stored member aliases, copies
	 * paging settings and loads the cube-wide custom members and named sets; any failure is
	 * wrapped as OLAP_QUERY_INIT_ERROR.
	 */
	public void init(Cube cube) throws BOFException {
		try {
			this.cube = cube;
			// The model configuration is read as a class-path resource that sits next to the
			// XMLA_Model class.
			URL configURL = XMLA_Model.class
					.getResource("config.xml");
			olapModel = (XMLA_Model) ModelFactory.instance(configURL);
			// These two extensions are later fetched by the names "expressionsOnAxes" and
			// "expressionsOnDice" by the placement methods, so they must be registered here.
			olapModel.addExtension(new PlaceExpressionsOnAxes());
			olapModel.addExtension(new PlaceExpressionsOnDice());
			// Connection URL, credentials, catalog and XML data source all come from the cube's
			// data source.
			ConnectionInfo connInfo = cube.getDataSource().toConnectionInfo();
			olapModel.setUri(connInfo.getUrl());
			olapModel.setUser(connInfo.getUserName());
			olapModel.setPassword(connInfo.getPassword());
			olapModel.setCatalog(connInfo.getCatalog());
			olapModel.setDataSource(connInfo.getXmlDataSource());
			// The starting query selects nothing from the cube, so an unsaved session begins with
			// empty axes.
			olapModel.setMdxQuery("select from [" + cube.getName() + "]");
			olapModel.setDsId(cube.getDataSource().getId());
			olapModel.initialize();
			// 加载成员别名
			for (MemberSetting memberSetting : OlapMetadataService
					.getInstance().getMemberSettingByCubeId(cube.getId())) {
				// Each alias is applied in its own try block, so a member that no longer exists in
				// the cube skips only its own alias instead of failing init.
				try {
					String uniqueName = memberSetting.getName();
					String caption = memberSetting.getAlias();
					olapModel.retrieveMember(uniqueName);// 先让模型查询本节点的名字，然后再在MAP中替换掉
					XMLA_Member member = (XMLA_Member) olapModel
							.lookupMemberByUName(uniqueName);
					// Only the caption of the cached member object changes; its unique name stays
					// the same, so queries still refer to it by name.
					member.setCaption(caption);
				} catch (Exception ee) {
					// 防止出现找不到成员的情况
					continue;
				}
			}

			synPagingParam();// 分页参数
			loadGlobalCustomMember();// 加载全局自定义成员
			loadGlobalNamedSet();// 加载全局命名集
		} catch (Exception ex) {
			// Every exception, checked or not, leaves init as one BOFException with the init error
			// code.
			throw new BOFException(OlapErrorCode.OLAP_QUERY_INIT_ERROR, ex);
		}
	}

	/**
	 * Runs the query with all temporary decorations applied and returns a formatted Result. The
	 * finally block removes the temporary dice members, puts back the axis expressions, drops
	 * subtotal and function members and clears the model result, even when execution throws.
	 */
	public Result execute() throws BOFException {

		// Maps each axis position-tree root to a clone of its unfiltered expression, so the
		// finally block can undo the permission and report filters set on the roots.
		Map<TreeNode, Exp> treeExpMap = new HashMap<TreeNode, Exp>();
        // Row-axis expression saved before grid filtering; stays null when no grid filter was
        // applied, which tells the finally block there is nothing to restore.
        Exp gridOldExp = null;
		// Copies the grid filters before placing subtotal members, because member placement can
		// clear them (placeMembersOnAxis does for axis 0). The copy is written back right after
		// placement and again in finally.
		List<GridFilter> gridFilter = new ArrayList<GridFilter>(this.getGridFilters());
        try {
            // 处理参数
            setParameterValues();
            // 先设置好轴再加其他东西
            placeSubtotalInfosOnAxis();// 分类汇总
            // Puts back the grid filters that the subtotal and function placement may have
            // cleared.
            this.getGridFilters().clear();
            this.getGridFilters().addAll(gridFilter);
            // Applies the per-axis hierarchize flag from QueryStatus to the column quax and drops
            // any expression left on its tree root.
            if (olapModel.getQueryAdapter().getQuaxes().length >= 1) {
				Quax quax = olapModel.getQueryAdapter().getQuaxes()[0];
				quax.setUsedHierarchize(isAxis0UsedHierarchize());
				if(quax.getPosTreeRoot()!=null) {
					// Clearing the reference makes the quax generate its expression from the
					// position tree again instead of reusing one set earlier.
					quax.getPosTreeRoot().setReference(null);
				}
			}
			// Same treatment for the row quax when a second axis exists.
			if (olapModel.getQueryAdapter().getQuaxes().length >= 2) {
				Quax quax = olapModel.getQueryAdapter().getQuaxes()[1];
				quax.setUsedHierarchize(isAxis1UsedHierarchize());
				if(quax.getPosTreeRoot()!=null) {
					quax.getPosTreeRoot().setReference(null);
				}
			}
            // Map from hierarchy unique name to the data permission filter for the current cube;
            // may be null when there are none.
            Map<String, HierarchyPurviewFilterBO> purviewFilterMap = HierarchyPurviewFilterBO.getFiltersByCubeId(cube
                    .getId());
            // 获取过滤参数
            Map<String, List<Filter>> reportFilterMap = getReportFilterMap();

			// Filter handling runs only when a permission filter or an enabled report filter
			// exists.
			if (purviewFilterMap != null || reportFilterMap.size() != 0) {
				if (purviewFilterMap != null) {
					// Works on a copy because entries are removed below as each one is consumed;
					// the map returned by getFiltersByCubeId is left intact.
					purviewFilterMap = new HashMap<String, HierarchyPurviewFilterBO>(purviewFilterMap);
				}
				// True when any axis has no hierarchies; then leftover filter dice members are not
				// cleaned up and no new ones are added.
				boolean quaxHiersNull = false;
				for (int quaxIndex = 0, len = olapModel.getQueryAdapter().getQuaxes().length; quaxIndex < len; quaxIndex++) {
					Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
					com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = quax.getHiers();
					if (hiers == null) {
						quaxHiersNull = true;
						break;
					}
				}

				// Removes filter dice members left by an earlier run; they are recognized only by
				// the "_BOF_FilterDice_Member_" prefix of their formula name.
				if (!quaxHiersNull) {
					for (Formula formula : olapModel.getPQuery().getFormulas()) {
						if (formula.getLastName().startsWith("_BOF_FilterDice_Member_")) {
							olapModel.getPQuery().removeFormula(formula.getUniqeName());
							removeMembersFromDice(new String[] { formula.getUniqeName() });
							XMLA_Member mem = (XMLA_Member) olapModel.lookupMemberByUName(formula.getUniqeName());
							olapModel.removeMember(mem);
						}
					}
				}

				// For each axis holding hierarchies, wraps the axis expression with the permission
				// filter and then the report filters of every filtered hierarchy.
				for (int quaxIndex = 0, len = olapModel.getQueryAdapter().getQuaxes().length; quaxIndex < len; quaxIndex++) {
					Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
					com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = quax.getHiers();
					// 本行或本列上没有维度
					if (hiers == null) {
						continue;
					}

					// 正在排序的轴不做层次化
					TreeNode root = quax.getPosTreeRoot();
					// An axis that is being sorted is not hierarchized, since hierarchizing would
					// undo the sort order; -1 means no sort is active.
					int iQuaxToSort = -1;
					Extension sortExt = olapModel.getExtension("sortRank");
					SortRankBase sortMan = (sortExt==null ? null :
						(SortRankBase) sortExt);
					if (sortMan!=null)
						iQuaxToSort = sortMan.activeQuaxToSort();

					boolean doHierarchize = false;
					if (quax.isHierarchizeNeeded() && quaxIndex!=iQuaxToSort)
						doHierarchize = true;

					// The unfiltered expression is cloned and stored before any filter wraps it,
					// keyed by the tree root that the finally block restores.
					Exp rootExp = (Exp) quax.genExp(doHierarchize);
					Exp oldRootExp = cloneExp(rootExp);
					treeExpMap.put(root, oldRootExp);
					for (int i = 0; i < hiers.length; i++) {
						XMLA_Hierarchy xmlaHier = (XMLA_Hierarchy) hiers[i];
						HierarchyPurviewFilterBO purviewFilter = null;
						if (purviewFilterMap != null) {
							// Taking the filter out of the map marks it as handled on an axis;
							// filters still left in the map afterwards go to the dice instead.
							purviewFilter = purviewFilterMap.remove(xmlaHier.getUniqueName());
						}

						// Report filters come grouped by hierarchy unique name from
						// getReportFilterMap; null means none for this hierarchy.
						List<Filter> reportFilterList = reportFilterMap.get(xmlaHier.getUniqueName());

                        if (purviewFilter == null && reportFilterList == null) {
                            continue;
                        }
                // A fresh expression is generated for each filtered hierarchy rather than reusing
                // rootExp, so the stored clone stays untouched.
                Exp exp = (Exp) quax.genExp(doHierarchize);
				cloneExp(exp);

                        // Filters chain: the permission filter wraps the axis expression first,
                        // then each report filter wraps the result, in list order.
                        Exp filterExp = exp;
                        if (purviewFilter != null) {
                            filterExp = purviewFilter.filterExpr(olapModel, filterExp);
                        }
						if (reportFilterList != null) {
							for (Filter reportFilter : reportFilterList) {
								FilterBO filterBO = new FilterBO(reportFilter);
								// The report filter needs the subtotal, function and compress
								// settings so that its expression can account for the members they
								// add.
								filterBO.setSubtotalInfos(queryStatus.getSubtotalInfos());
								filterBO.setFunctionList(queryStatus.getFunctionList());
								filterBO.setCompressColumn(queryStatus.isCompressColumn());
								filterBO.setCompressRow(queryStatus.isCompressRow());
								filterExp = filterBO.filterExpr(olapModel, filterExp);
							}
						}
						// The root reference is set once per filtered hierarchy; the query is
						// later run with the last expression set here.
						root.setReference(filterExp);
					}
				}

				// 如果维度数据权限对应的维度在切片器中被占用,则维度数据权限无效
				if (purviewFilterMap != null && olapModel.getPQuery().getSlicer() != null) {
					// A permission filter is dropped when its hierarchy already appears in the
					// slicer, whether as a plain member or inside a function call.
					FunCall call = (FunCall) olapModel.getPQuery().getSlicer();
					for (Exp exp : call.getArgs()) {
						if (exp instanceof XMLA_Member) {
							XMLA_Hierarchy hier;
							hier = (XMLA_Hierarchy) ((XMLA_Member) exp).getHierarchy();
							purviewFilterMap.remove(hier.getUniqueName());
						} else if (exp instanceof FunCall) {
							FunCall funcall = (FunCall) exp;
							purviewFilterMap.remove(funcall.getHierarchy().getUniqueName());
						}
					}
				}

				// Each remaining permission filter with a dice expression becomes a temporary
				// calculated member placed on the dice.
				if (!quaxHiersNull && purviewFilterMap != null) {
					// Copy of the parameter map taken before placement; it is merged back
					// afterwards, so placing these members cannot drop or change existing
					// parameters.
					Map<String, Parameter> map = new HashMap<String, Parameter>(olapModel.getPQuery().getParaMap());
					for (Map.Entry<String, HierarchyPurviewFilterBO> entry : purviewFilterMap.entrySet()) {
						// A null dice expression means the filter has nothing to add for this
						// hierarchy, so it is skipped.
						Exp exp = entry.getValue().getDiceExpr(olapModel);
						if (exp != null) {
							String hierName = entry.getKey();
							// For hierarchy "[Store]" the member is
							// "[Store].[_BOF_FilterDice_Member_<generated id>]"; the prefix is how
							// both cleanup passes find it again.
							String memberCaption = "_BOF_FilterDice_Member_" + UUIDGenerator.generate();
							String memberName = hierName + ".[" + memberCaption + "]";

							// The formula must exist before createXMLA_Member, which throws when
							// the name has no formula.
							olapModel.getPQuery().addFormula(new String[] { hierName, memberCaption }, exp,
									new MemberProperty[0]);
							createXMLA_Member(hierName, null, memberName, memberCaption);
							// false skips the memo restore and snapshot, so these temporary
							// members never enter the saved memento.
							placeMembersOnDiceStub(null, hierName, new String[] { memberName }, false);
						}
					}
					// putAll restores every entry present before placement, overwriting any that
					// were changed under the same key.
					olapModel.getPQuery().getParaMap().putAll(map);
				}
			}

			// 是否压缩空
			for (QueryAxis axis : olapModel.getPQuery().getAxes()) {
				// NON EMPTY is set per axis from the compress flags: columns follow
				// isCompressColumn and rows follow isCompressRow.
				if (axis.getName().equalsIgnoreCase("columns")) {
					axis.setNonEmpty(queryStatus.isCompressColumn());
				} else if (axis.getName().equalsIgnoreCase("rows")) {
					axis.setNonEmpty(queryStatus.isCompressRow());
				}
			}

            // 处理表格过滤条件
            if (getGridFilters().size() > 0) {
                // Grid filters are only applied when the query has exactly two axes, and then only
                // to the row axis at index 1.
                int quaxesLength = olapModel.getQueryAdapter().getQuaxes().length;
                /**
                 * 仅支持二维表格时表格过滤
                 */
                if (quaxesLength == 2) {
                    // 获取Y轴树根
                    Quax rowQuax = olapModel.getQueryAdapter().getQuaxes()[1];
                    // A row axis without hierarchies gets no grid filter.
                    com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = rowQuax.getHiers();
                    if (hiers != null) {
                        TreeNode root = rowQuax.getPosTreeRoot();
                        int iQuaxToSort = -1;
                        Extension sortExt = olapModel.getExtension("sortRank");
                        SortRankBase sortMan = (sortExt == null ? null : (SortRankBase) sortExt);
                        if (sortMan != null) {
                            iQuaxToSort = sortMan.activeQuaxToSort();
                        }
                        // Same hierarchize rule as above: the sorted axis (here index 1) is not
                        // hierarchized.
                        boolean doHierarchize = false;
                        if (rowQuax.isHierarchizeNeeded() && 1 != iQuaxToSort) {
                            doHierarchize = true;
                        }
                        // 先生成一个普通的Exp树
                        rowQuax.genExp(doHierarchize);
                        // This expression is the base that GridFilterBO wraps; it is cloned first
                        // so the finally block can restore it.
                        Exp rootExp = (Exp) rowQuax.genExp(doHierarchize);
                        //获取到table过滤的Exp对象，为执行后的时候设置回原状使用
                        gridOldExp = cloneExp(rootExp);
                        // GridFilterBO receives this object as well as the model, so it can use
                        // the query's own state while building the filter.
                        Exp filterExp = new GridFilterBO(getGridFilters()).filterExpr(this, olapModel, rootExp);
                        root.setReference(filterExp);
                    }
                }

            }

			// Reading the result runs the MDX built from the quaxes, formulas and slicer prepared
			// above.
			com.tonbeller.jpivot.olap.model.Result jpResult = olapModel.getResult();
			// Saved for sort, which needs the axes of the last result to place its sort position.
			axes = jpResult.getAxes();
			Result result = new Result(jpResult);
			// The cube formatter is applied first; its member formatters are matched by member
			// unique name.
			CubeFormatter formatter = OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(cube.getId());
			if (formatter != null) {
				// The stored hierarchy is split on dots and its fourth part is used; for
				// "p0.p1.p2.p3" that is "p3". The value must therefore have at least four parts.
				List<String> hierarchyPart = StringUtil.split(formatter.getHierarchy(), ".");
				formattingResult(result, formatter.getMemberFormatters(), hierarchyPart.get(3));
			}


			// Formatters of custom, subtotal and function members run second, so for a cell
			// matched by both, this pass sets the final formatted value.
			List<MemberFormatter> usedCustomMemberFormatters = getUsedCustomMemberFormatters();
			if (usedCustomMemberFormatters.size() > 0) {
				formattingResult(result, usedCustomMemberFormatters, null);
			}

			// Scripts of enabled warnings are collected and fired through the macro service as the
			// "onWarning" event, with the result as argument.
			IMacroService macroService = OlapQueryService.getInstance().getMacroService();
			List<String> scripts = new ArrayList<String>();
			List<WarningBO> warns = this.getWarnings();
			for (WarningBO warn : warns) {
				if (!warn.isDisable()) {
					scripts.add(warn.toScript());
				}
			}
			// The result is stored before the warning scripts fire, so scripts that call getResult
			// see this result.
			this.result = result;
			macroService.fire(this, ResourceType.olapQuery.toString(), "onWarning", new Object[] { result }, scripts,
					false);
			return result;
		} catch (OlapException ex) {
			// Only OlapException is wrapped with the execute error code; runtime exceptions leave
			// the method unchanged.
			throw new BOFException(OlapErrorCode.OLAP_QUERY_EXECUTE_ERROR, ex);
		} finally {
			// Read before any cleanup, so getMdx returns the exact MDX of this run, including
			// temporary members.
			currentMdx = olapModel.getCurrentMdx();	
			// 移除临时加入切块的权限过滤成员
			for (Formula formula : olapModel.getPQuery().getFormulas()) {
				// Every formula with the filter dice prefix is removed along with its dice
				// placement and its cached member.
				if (formula.getLastName().startsWith("_BOF_FilterDice_Member_")) {
					olapModel.getPQuery().removeFormula(formula.getUniqeName());
					removeMembersFromDice(new String[] { formula.getUniqeName() });
					XMLA_Member mem = (XMLA_Member) olapModel.lookupMemberByUName(formula.getUniqeName());
					olapModel.removeMember(mem);
				}
			}
			// 还原表达式	
			if (gridOldExp != null) {
				// The row quax exists here because gridOldExp is only set when there were exactly
				// two quaxes.
				Quax rowQuax = olapModel.getQueryAdapter().getQuaxes()[1];
				rowQuax.getPosTreeRoot().setReference(gridOldExp);
			}
			// Each root gets its pre-filter expression back, undoing the permission and report
			// filters.
			Iterator<TreeNode> it = treeExpMap.keySet().iterator();
			while(it.hasNext()){
				TreeNode root = it.next();				
			    Exp exp = treeExpMap.get(root);
                root.setReference(exp);
			}
            // Undoes placeSubtotalInfosOnAxis: the subtotal and function members leave the axes
            // and their formulas are dropped.
            removeSubtotalInfosFromAxis();
            // Removing the subtotal members may clear grid filters again, so the copy is put back
            // once more.
            this.getGridFilters().clear();
            this.getGridFilters().addAll(gridFilter);
            // Clearing the result forces the next execute to query the server again.
            olapModel.clearResult();
		}
	}

	/**
	 * 获取使用过的自定义成员、分类汇总和函数成员的格式化设置
	 */
	private List<MemberFormatter> getUsedCustomMemberFormatters() {
		List<MemberFormatter> memberFormatters = new ArrayList<MemberFormatter>();
		for (CustomMember cm : getUsedCustomMembers()) {
			// A custom member takes part only if its component define JSON names a dataType or a
			// formatType.
			String componentDefine = cm.getComponentDefine();
			if (StringUtil.isNullOrEmpty(componentDefine)) {
				continue;
			}
			JSONObject jObj = JSONObject.fromString(componentDefine);
			String dataType = jObj.getString("dataType");
			String formatType = jObj.getString("formatType");
			if (StringUtil.isNullOrEmpty(dataType) && StringUtil.isNullOrEmpty(formatType)) {
				continue;
			}
			MemberFormatter formatter = new MemberFormatter();
			formatter.setMemberName(cm.getUniqueName());
			formatter.setDataType(dataType);
			formatter.setFormatType(formatType);
			formatter.setSolveOrder(cm.getSolveOrder());
			memberFormatters.add(formatter);
		}

		// Subtotal formatters are keyed by member name: hierarchy "[Time]" with subtotal "Q" gives
		// "[Time].[BOF_Subtotal_Q]", the name placeSubtotalInfosOnAxis creates.
		for (SubtotalInfo info : useSubTotalInfoList) {
			if (StringUtil.isNullOrEmpty(info.getDataType()) && StringUtil.isNullOrEmpty(info.getFormatType())) {
				continue;
			}

			MemberFormatter formatter = new MemberFormatter();
			formatter.setMemberName(info.getHierUniqueName() + ".[" + "BOF_Subtotal_"
					+ info.getName() + "]");
			formatter.setDataType(info.getDataType());
			formatter.setFormatType(info.getFormatType());
			formatter.setSolveOrder(info.getSolveOrder());
			memberFormatters.add(formatter);
		}

		// Function formatters are always added, even with empty data or format types, keyed as
		// hierarchy plus ".[" + the function's member name + "]".
		for (AbstractFunction func : useFunctionList) {
			MemberFormatter formatter = new MemberFormatter();
			formatter.setMemberName(func.getHierarchyName() + ".[" + func.getExpMemberName() + "]");
			formatter.setDataType(func.getDataType());
			formatter.setFormatType(func.getFormatType());
			formatter.setSolveOrder(func.getSolveOrder());
			memberFormatters.add(formatter);
		}

		for (SubtotalInfo info : useSubTotalInfoList) {
			if (StringUtil.isNullOrEmpty(info.getDataType()) && StringUtil.isNullOrEmpty(info.getFormatType())) {
				continue;
			}

			MemberFormatter formatter = new MemberFormatter();
			formatter.setMemberName(info.getHierUniqueName() + ".[" + "BOF_Subtotal_"
					+ info.getName() + "]");
			formatter.setDataType(info.getDataType());
			formatter.setFormatType(info.getFormatType());
			formatter.setSolveOrder(info.getSolveOrder());
			memberFormatters.add(formatter);
		}

		// 按 solveOrder 排序
		MemberFormatter[] formatters = memberFormatters.toArray(new MemberFormatter[] {});
		// Sorting an array keeps formatters with equal solve order in their insertion order,
		// because Arrays.sort on objects is stable.
		Arrays.sort(formatters, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				MemberFormatter info1 = (MemberFormatter) arg0;
				MemberFormatter info2 = (MemberFormatter) arg1;
				// A solve order that is null or not an integer counts as 1; orders "3", "x" and
				// "2" become 3, 1 and 2 and sort as "x", "2", "3".
				int solveOrderNum1 = 1;
				int solveOrderNum2 = 1;
				try {
					solveOrderNum1 = Integer.parseInt(info1.getSolveOrder());
				} catch (Exception e) {
				}
				try {
					solveOrderNum2 = Integer.parseInt(info2.getSolveOrder());
				} catch (Exception e) {
				}
				return solveOrderNum1 - solveOrderNum2;
			}
		});
		memberFormatters.clear();
		// Arrays.asList gives a fixed-size list, so callers cannot add to or remove from the
		// returned list.
		memberFormatters = Arrays.asList(formatters);
		return memberFormatters;
	}

	/**
	 * Writes the current values into the parsed query's parameters. It must run after parsing and
	 * before the result is read. The parameter panel must be set.
	 */
	public void setParameterValues() throws OlapException {
		// afterParse is called first, so the parameter map is up to date before its values are
		// filled in.
		olapModel.getPQuery().afterParse();
		// Values come from the parameter panel, not from the paramsValue field.
		Map<String, ParamValue> paramsValue = parameterPanel.getParamValues();
		for (Map.Entry<String, Parameter> entry : olapModel.getPQuery()
				.getParaMap().entrySet()) {
			String key = entry.getKey();
			Parameter param = entry.getValue();
			// Auto parameters hold the current selection of a hierarchy on the axes; their key
			// ends with the hierarchy unique name.
			if (key.startsWith("_BOF_AutoParam_SelectedMembers_")) {
				// For the key "_BOF_AutoParam_SelectedMembers_[Product]" this yields "[Product]".
				String hierName = key.substring("_BOF_AutoParam_SelectedMembers_".length());
				for (Quax quax : olapModel.getQueryAdapter().getQuaxes()) {
					int len = quax.getHiers().length;
					for (int i = 0; i < len; i++) {
						if (((XMLA_Hierarchy) quax.getHiers()[i]).getUniqueName()
								.equals(hierName)) {
							// The value is the MDX of that hierarchy's own part of the axis
							// expression; if the hierarchy is on no axis, the parameter keeps its
							// old value.
							Exp dimExp = (Exp) quax.genExpForDim(i);
							String mdx = dimExp.toMdx();
							param.setOValue(mdx);
						}
					}
				}
			} else {
				// Parameters without a panel value keep whatever value they had.
				ParamValue value = paramsValue.get(key);
				if (value != null) {
					if (value instanceof StrValue) {
						String str = ((StrValue) value).getValue();
						if (str != null) {
							// The first and last characters are dropped as quote marks: "'abc'"
							// becomes "abc".
							param.setOValue(str.substring(1, str.length() - 1));
						}
					} else if (value instanceof NumValue) {
						param.setOValue(((NumValue) value).getValue());
					} else if (value instanceof MultiValue) {
						param.setOValue(((MultiValue) value).getValue());
					} else if (value instanceof MemberValue
							|| value instanceof MemberSetValue) {
						// Member and member set values are passed as objects, not as text.
						param.setOValue(value);
					} else {
						// Any other value type is rejected, with the value's text as detail.
						throw new BOFException(
								OlapErrorCode.EXPR_PARAME_NULL_VALUE)
								.setDetail(value.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns a copy of an expression that later filter wrapping will not change. Members,
	 * hierarchies, dimensions and levels are model objects shared by reference; other expressions
	 * are cloned. Null yields null.
	 */
	private Exp cloneExp(Exp exp) {
		if (exp == null)
			return null;
		Exp cloneExp;

		if (exp instanceof XMLA_Member || exp instanceof XMLA_Hierarchy
				|| exp instanceof XMLA_Dimension || exp instanceof XMLA_Level) {
			cloneExp = exp;
		} else {
			cloneExp = (Exp) exp.clone();
		}
		return cloneExp;
	}

	/**
	 * Set MDX as user defined and update the memo from the quaxes.
	 * 
	 * @param mdx
	 *            OLAP MDX query text
	 * @throws BOFException
	 */
	public void setMdx(String mdx) {
		// Replaces the quax-built query with user MDX and snapshots the model into memo so later
		// navigation starts from it.
		try {
			olapModel.setUserMdx(mdx);
			updateMemoFromQuaxs();
		} catch (OlapException e) {
			throw new BOFException(OlapErrorCode.OLAP_QUERY_MDX_ERROR, e);
		}
	}

	/**
	 * Releases the model; the object cannot run queries afterwards.
	 */
	public void close() {
		olapModel.destroy();
	}

	/**
	 * Drills down on a member by replacing it with its children through the "drillReplace"
	 * extension, using the standard restore, act, rebuild, snapshot order.
	 */
	public void drillDown(String memberName) {
		// Restoring from memo first makes the extension work on the state left by the last
		// completed operation.
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillReplaceExt drillReplaceExt = ((DrillReplaceExt) olapModel
				.getExtension("drillReplace"));
		drillReplaceExt.drillDown(member);
		// The rebuilt definition is also what the used named set and custom member sync below
		// compares against.
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
		// The axis is found from the member's hierarchy after the drill.
		int axisOrdinal = olapModel.getQueryAdapter()
				.findQuax(member.getLevel().getHierarchy()).getOrdinal();
		// After a change on the column axis (0), grid filters no longer match and an active sort
		// is switched off.
		if (axisOrdinal == 0) {
			queryStatus.getGridFilters().clear();
			if (isSorting()) {
				sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
		// Used named sets and custom members that no selection on any axis or the dice references
		// any more are dropped.
		synsNameSet(queryDefine, queryStatus);
		synsCustomMembers(queryDefine, queryStatus);

	}

	/**
	 * Collects the ids first and removes afterwards, because removeUsedNamedSet removes from the
	 * same used list that is iterated here.
	 */
	private void synsNameSet(OlapQueryDefine queryDefine, QueryStatus queryStatus) {
		java.util.List<NamedSet> namedSetList = queryStatus.getUsedNamedSets();
		java.util.List<String> ids = new ArrayList<String>();
		for (NamedSet namedSet : namedSetList) {
			boolean exist = isNamedSetInOlapQueryDefine(namedSet, queryDefine);
			if (!exist) {
				ids.add(namedSet.getId());
			}
		}
		
		for (String id : ids) {
			removeUsedNamedSet(id);
		}

	}

	/**
	 * True when any selection of type FUNCALL_NAMEDSET on an axis or on the dice names this set.
	 */
	private boolean isNamedSetInOlapQueryDefine(NamedSet namedSet,
			OlapQueryDefine queryDefine) {
		java.util.List<OlapQueryAxisDefine> axisList = queryDefine
				.getAxisList();
		java.util.List<OlapQueryAxisDefine> allAxisDefine = new ArrayList<OlapQueryAxisDefine>();
		allAxisDefine.addAll(axisList);
		// The dice is searched as well, so a set used only as a filter is kept.
		if (queryDefine.getDice() != null) {
			allAxisDefine.add(queryDefine.getDice());
		}
		for (OlapQueryAxisDefine olapQueryAxisDefine : allAxisDefine) {
			java.util.List<HierarchyDefine> hierList = olapQueryAxisDefine
					.getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierList) {
				java.util.List<Selection> selectionList = hierarchyDefine
						.getSelections();
				for (Selection selection : selectionList) {
					if (selection.getSelectionType().equals(
							SelectionType.FUNCALL_NAMEDSET)) {
						String mdx = selection.getMdx();
						int len = mdx.length();
						// Selection MDX is the bracketed name: "[Top10]" loses its first and last
						// characters and is compared with "Top10".
						if (mdx.substring(1, len - 1).equals(namedSet.getName())) {
							return true;
						}
					}
				}
			}

		}
		return false;
	}

	/**
	 * Same two-phase removal as synsNameSet, for custom members.
	 */
	private void synsCustomMembers(OlapQueryDefine queryDefine,
			QueryStatus queryStatus) {
		java.util.List<CustomMember> customMemberList = queryStatus
				.getUsedCustomMembers();
		java.util.List<String> ids = new ArrayList<String>();
		for (CustomMember customMember : customMemberList) {
			boolean exist = isCustomMemberInOlapQueryDefine(customMember,
					queryDefine);
			if (!exist) {
				ids.add(customMember.getId());
			}
		}
		
		for (String id : ids) {
			removeUsedCustomMember(id);
		}

	}

	/**
	 * Custom member selections are matched by exact unique name, not by id.
	 */
	private boolean isCustomMemberInOlapQueryDefine(CustomMember customMember,
			OlapQueryDefine queryDefine) {
		java.util.List<OlapQueryAxisDefine> axisList = queryDefine
				.getAxisList();
		java.util.List<OlapQueryAxisDefine> allAxisDefine = new ArrayList<OlapQueryAxisDefine>();
		allAxisDefine.addAll(axisList);
		if (queryDefine.getDice() != null) {
			allAxisDefine.add(queryDefine.getDice());
		}
		for (OlapQueryAxisDefine olapQueryAxisDefine : allAxisDefine) {
			java.util.List<HierarchyDefine> hierList = olapQueryAxisDefine
					.getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierList) {
				java.util.List<Selection> selectionList = hierarchyDefine
						.getSelections();
				for (Selection selection : selectionList) {
					if (selection.getSelectionType().equals(
							SelectionType.CUSTOM_XMLA_MEMBER)) {
						String mdx = selection.getMdx();
						if (mdx.equals(customMember.getUniqueName())) {
							return true;
						}
					}
				}
			}

		}
		return false;
	}

	/**
	 * Returns a member by unique name, asking the server only when the model has not cached it
	 * yet; a failed server call is wrapped as OLAP_QUERY_CAN_NOT_GET_MEMBER.
	 */
	public com.tonbeller.jpivot.olap.model.Member getMember(String memberName) {
		com.tonbeller.jpivot.olap.model.Member member = olapModel.lookupMemberByUName(memberName);
		// A cache miss triggers retrieveMember, which loads the member into the model, and then
		// the lookup runs again.
		if (member == null) {
			try {
				olapModel.retrieveMember(memberName);
			} catch (OlapException e) {
				throw new BOFException(
						OlapErrorCode.OLAP_QUERY_CAN_NOT_GET_MEMBER, e);
			}
			member = olapModel.lookupMemberByUName(memberName);
		}
		return member;
	}

	/**
	 * Looks a level up by unique name in the model's cache only.
	 */
	private com.tonbeller.jpivot.olap.model.Level getLevel(String levelName) {
		return olapModel.lookupLevelByUName(levelName);
	}

	/**
	 * Drills up from a member through the "drillReplace" extension; it follows the same order as
	 * drillDown, including the column-axis reset and the sync of used sets and members.
	 */
	public void drillUp(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillReplaceExt drillReplaceExt = ((DrillReplaceExt) olapModel
				.getExtension("drillReplace"));
		drillReplaceExt.drillUp(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
		int axisOrdinal = olapModel.getQueryAdapter()
				.findQuax(member.getLevel().getHierarchy()).getOrdinal();
		if (axisOrdinal == 0) {
			queryStatus.getGridFilters().clear();
			if (isSorting()) {
				sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
		synsNameSet(queryDefine, queryStatus);
		synsCustomMembers(queryDefine, queryStatus);
	}

	/**
	 * Expands one member in place through the "drillExpandMember" extension. Unlike the drill
	 * methods it clears no grid filters, leaves sorting alone and does not sync used sets and
	 * members.
	 */
	public void expandMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) olapModel
				.getExtension("drillExpandMember");
		drillExpandMemberExt.expand(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Reverse of expandMember, with the same restore, act, rebuild, snapshot order.
	 */
	public void collapseMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) olapModel
				.getExtension("drillExpandMember");
		drillExpandMemberExt.collapse(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Expands one position given by the unique names of its members, each resolved through
	 * getMember, so an unknown name fails during retrieval.
	 */
	public void expandPosition(String[] memberPath) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member[] members = new com.tonbeller.jpivot.olap.model.Member[memberPath.length];
		for (int i = 0; i < members.length; i++) {
			members[i] = getMember(memberPath[i]);
		}
		olapModel.getQueryAdapter().expand(members);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Reverse of expandPosition.
	 */
	public void collapsePosition(String[] memberPath) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member[] members = new com.tonbeller.jpivot.olap.model.Member[memberPath.length];
		for (int i = 0; i < members.length; i++) {
			members[i] = getMember(memberPath[i]);
		}
		olapModel.getQueryAdapter().collapse(members);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Turns sorting on or off. When turning it on, `axis` is the axis whose position (memberPath)
	 * supplies the sort values and the other axis is reordered. With axis 0, axes[1] (rows) is
	 * sorted.
	 */
	public void sort(boolean sorting, int axis, int sortMode,
			String[] memberPath) {

		try {
			// Subtotal and function members must be on the axes while the sort runs, so they are
			// placed first.
			placeSubtotalInfosOnAxis();

			// Returns before the memo is touched when there was no execution with two axes.
			if (axes == null || axes.length <= 1)
				return;
			updateQuaxsFromMemo();
			SortRank sortRank = (SortRank) olapModel.getExtension("sortRank");
			if (sorting) {
				try {
					sortRank.setSortMode(sortMode);
					// The sort position is built from the members along memberPath on the given
					// axis.
					XMLA_Position sortPos = new XMLA_Position(axis);
					com.tonbeller.jpivot.olap.model.Member[] members = new XMLA_Member[memberPath.length];
					for (int i = 0; i < members.length; i++) {
						members[i] = getMember(memberPath[i]);
					}
					sortPos.setMembers(members);
					sortRank.setSorting(true);
					// The axis to sort is chosen by swapping the index: 0 sorts axes[1] and any
					// other value sorts axes[0].
					sortRank.sort(axes[(axis == 0 ? 1 : 0)], sortPos);
				} catch (OlapException e) {
					throw new BOFException(OlapErrorCode.OLAP_QUERY_SORT_ERROR,
							e);
				}
			} else {
				// Turning sorting off keeps the sort mode and position as they were.
				sortRank.setSorting(false);
			}
			updateMemoFromQuaxs();
		} finally {
			// subtotal infos are only kept on the axis while sorting
			removeSubtotalInfosFromAxis();
		}

	}

	/**
	 * Drills a member, or with thisMemberOnly false its whole level, to the given level, then
	 * applies the same column-axis reset and sync as the other drills.
	 */
	public void drillLevel(String memberName, String levelName,
			boolean thisMemberOnly) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		com.tonbeller.jpivot.olap.model.Level level = getLevel(levelName);
		// The query adapter performs the drill directly; no extension is involved.
		olapModel.getQueryAdapter().drillLevel(member, level, thisMemberOnly);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
		int axisOrdinal = olapModel.getQueryAdapter()
				.findQuax(member.getLevel().getHierarchy()).getOrdinal();
		if (axisOrdinal == 0) {
			queryStatus.getGridFilters().clear();
			if (isSorting()) {
				sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
		synsNameSet(queryDefine, queryStatus);
		synsCustomMembers(queryDefine, queryStatus);
	}

	/**
	 * Adds expressions for a hierarchy to an axis without clearing grid filters or resetting the
	 * sort. If the hierarchy already sits on another axis or the dice, the new expressions go
	 * there instead.
	 */
	public void placeMembersOnAxisWithOutClear(int axis, String dimensionName,
			String hierarchyName, String[] expList) {
		// Referenced custom members and named sets are declared first; expressions whose
		// definitions fail to parse are dropped and reported in errorList.
		String[] newExpList = createFormulaByExpList(expList);
		// Duplicates are removed while keeping the first occurrence order.
		List<String> distinctExps = new ArrayList<String>();
		for (String newExp : newExpList) {
			if (distinctExps.indexOf(newExp) < 0)
				distinctExps.add(newExp);
		}

		String[] addExpArray = distinctExps.toArray(new String[distinctExps.size()]);

		OlapQueryDefine queryDefine = getCurrentQueryState();
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		OlapQueryAxisDefine dice = queryDefine.getDice();
		// Builds the index convention used across this class: 0 columns, 1 rows, 2 dice.
		if (axisList == null)
			axisList = new ArrayList<OlapQueryAxisDefine>();
		// With a dice present, empty axes are padded in until two exist, so the dice always lands
		// at index 2.
		if (dice != null) {
			while (axisList.size() < 2) {
				OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
				emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
				axisList.add(emptyAxisDefine);
			}
			axisList.add(dice);
		}

		// Looks for the hierarchy on any axis or the dice.
		for (int i = 0; i < axisList.size(); i++) {
			List<HierarchyDefine> hierarchyDefines = axisList.get(i)
					.getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierarchyDefines) {
				if (StringUtil.equals(hierarchyDefine.getName(), hierarchyName)) {
					// The expressions are checked against the raw expList, and only those not yet
					// selected for the hierarchy are kept, in a hash set whose order is not fixed.
					Set<String> addExpList = new HashSet<String>();
					for (int j = 0; j < expList.length; j++) {
						boolean isFound = false;
						for (Selection selection : hierarchyDefine
								.getSelections()) {
							if (selection.getMdx().equals(expList[j])) {
								isFound = true;
								break;
							}
						}
						if (!isFound) {
							addExpList.add(expList[j]);
						}
					}

					// This replaces the array computed above, so the new list is what gets added
					// when the hierarchy is already on the target axis.
					addExpArray = addExpList.toArray(new String[addExpList
							.size()]);
					// On another axis, the call goes to placeMembersOnAxis for that axis, or to
					// placeMembersOnDice for index 2, and returns, so the hierarchy does not move.
					if (axis != i) {
						// 移动条件
						if (i != 2)
							placeMembersOnAxis(i, dimensionName, hierarchyName,
									addExpArray);
						else
							placeMembersOnDice(dimensionName, hierarchyName,
									addExpArray);
						return;
					}
				}
			}
		}
		// 当没有要增加的条件时
		if (addExpArray.length == 0)
			return;

		// Standard order: restore from memo, add through the axes extension, rebuild the
		// definition, snapshot.
		updateQuaxsFromMemo();
		PlaceExpressionsOnAxes placeExpressionsOnAxesExt = (PlaceExpressionsOnAxes) olapModel
				.getExtension("expressionsOnAxes");
		// The extension adds the expressions to the given axis and hierarchy.
		placeExpressionsOnAxesExt.addExpressionsToAxis(axis, dimensionName,
				hierarchyName, addExpArray); 
		// This assigns the local declared above; the field queryDefine is left as it was.
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Same as placeMembersOnAxisWithOutClear, then for axis 0 clears the grid filters and switches
	 * off an active sort, since column positions changed.
	 */
	public void placeMembersOnAxis(int axis, String dimensionName,
			String hierarchyName, String[] expList) {
		placeMembersOnAxisWithOutClear(axis, dimensionName, hierarchyName,
				expList);
		if (axis == 0) {
			queryStatus.getGridFilters().clear();
			if (isSorting()) {
				sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
	}

	/**
	 * Removes expressions from an axis through the axes extension, then stops using any custom
	 * member or named set they named.
	 */
	public void removeMembersFromAxisWithOutClear(int axis,
			String dimensionName, String hierarchyName, String[] expList) {
		updateQuaxsFromMemo();
		PlaceExpressionsOnAxes placeExpressionsOnAxesExt = (PlaceExpressionsOnAxes) olapModel
				.getExtension("expressionsOnAxes");

		placeExpressionsOnAxesExt.removeExpressionsFromAxis(axis, dimensionName,
				hierarchyName, expList);
		queryDefine = getCurrentQueryState();
		// Runs after the definition is rebuilt and before the snapshot, so the dropped formulas
		// are also gone from the memo.
		removeFormulaByExpList(expList);
		updateMemoFromQuaxs();
	}

	/**
	 * Removal plus the axis-0 grid filter and sort reset.
	 */
	public void removeMembersFromAxis(int axis, String dimensionName,
			String hierarchyName, String[] expList) {
		removeMembersFromAxisWithOutClear(axis, dimensionName, hierarchyName,
				expList);
		if (axis == 0) {
			queryStatus.getGridFilters().clear();
			if (isSorting()) {
				sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
	}

	/**
	 * Returns the MDX recorded at the end of the last execute, not the MDX of the current model
	 * state.
	 */
	public String getMdx() {
		return currentMdx;
	}

	/**
	 * Places expressions on the dice, restoring and snapshotting the memo around the change.
	 */
	public void placeMembersOnDice(String dimensionName,
			String hierarchyName, String[] expList) {
		placeMembersOnDiceStub(dimensionName, hierarchyName, expList, true);
	}
	/**
	 * Dice placement. updateQuaxs false skips the memo restore and snapshot so execute can add
	 * temporary members without recording them. Hierarchies already on axis 0 or 1 get their new
	 * expressions there instead.
	 */
	public void placeMembersOnDiceStub(String dimensionName,
			String hierarchyName, String[] expList, boolean updateQuaxs) {
		// Same declaration of referenced custom members and named sets as for axes; a hash set
		// removes duplicates without keeping order.
		String[] newExpList = createFormulaByExpList(expList);
		Set<String> distinctExps = new HashSet<String>(Arrays.asList(newExpList));

		String[] addExpArray = distinctExps.toArray(new String[]{});
		OlapQueryDefine queryDefine = getCurrentQueryState();
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		OlapQueryAxisDefine dice = queryDefine.getDice();
		if (axisList == null)
			axisList = new ArrayList<OlapQueryAxisDefine>();
		if (dice != null) {
			while (axisList.size() < 2) {
				OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
				emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
				axisList.add(emptyAxisDefine);
			}
			axisList.add(dice);
		}

		for (int i = 0; i < axisList.size(); i++) {
			List<HierarchyDefine> hierarchyDefines = axisList.get(i)
					.getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierarchyDefines) {
				if (StringUtil.equals(hierarchyDefine.getName(), hierarchyName)) {
					Set<String> addExpList = new HashSet<String>();
					for (int j = 0; j < expList.length; j++) {
						boolean isFound = false;
						for (Selection selection : hierarchyDefine
								.getSelections()) {
							if (selection.getMdx().equals(expList[j])) {
								isFound = true;
								break;
							}
						}
						if (!isFound) {
							addExpList.add(expList[j]);
						}
					}

					addExpArray = addExpList.toArray(new String[addExpList
							.size()]);
					// A hierarchy already on a row or column axis gets its new expressions there
					// through placeMembersOnAxis, which runs its own memo handling.
					if (i != 2) {
						// 移动条件
						placeMembersOnAxis(i, dimensionName, hierarchyName,
								addExpArray);
						return;
					}
				}
			}
		}
		// 当没有要增加的条件时
		if (addExpArray.length == 0)
			return;

		// Skipped in temporary mode, so the memo is neither read nor replaced.
		if (updateQuaxs)
			updateQuaxsFromMemo();

		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel
				.getExtension("expressionsOnDice");
		// The extension receives the raw expList, not the filtered array.
		placeExpressionsOnDice.place(expList, this);

		// Only the persistent mode rebuilds the local definition and snapshots the memo.
		if (updateQuaxs) {
			queryDefine = getCurrentQueryState();
			updateMemoFromQuaxs();
		}
	}

	/**
	 * Replaces memo with a fresh snapshot of the current MDX, the quax beans, the slicer bean, the
	 * axis swap flag and the sort state. Quax and slicer beans are written only in quax mode.
	 */
	private void updateMemoFromQuaxs() {

		// A new memento each time, so nothing from an earlier snapshot survives.
		memo = new XMLA_Memento();
		memo.setMdxQuery(olapModel.getCurrentMdx());

		// In MDX mode only the MDX text describes the query, so no quax beans are written.
		boolean useQuax = olapModel.getQueryAdapter().isUseQuax();
		memo.setUseQuax(useQuax);

		if (useQuax) {

			Quax[] quaxes = olapModel.getQueryAdapter().getQuaxes();
			QuaxBean[] quaxBeans = new QuaxBean[quaxes.length];

			for (int i = 0; i < quaxes.length; i++) {
				quaxBeans[i] = new QuaxBean();
				try {
					// Each quax becomes a serializable bean; a failure aborts the snapshot with
					// OLAP_QUERY_QUAXTOBEAN_ERROR.
					olapModel.beanFromQuax(quaxBeans[i], quaxes[i]);
				} catch (OlapException e) {
					throw new BOFException(
							OlapErrorCode.OLAP_QUERY_QUAXTOBEAN_ERROR, e);
				}
			}
			memo.setQuaxes(quaxBeans);
			// The slicer is kept as an expression bean that updateQuaxsFromMemo rebuilds argument
			// by argument.
			Exp slicerExp = olapModel.getPQuery().getSlicer();
			if (slicerExp != null) {
				ExpBean silcerBean = null;
				try {
					silcerBean = olapModel.createBeanFromExp(slicerExp);
				} catch (OlapException e) {
					throw new BOFException(
							OlapErrorCode.OLAP_QUERY_SLICERTOBEAN_ERROR, e);
				}
				memo.setSlicerMembers(silcerBean);
			}
		}

		// The axis swap flag is stored in every mode.
		memo.setAxesSwapped(olapModel.getQueryAdapter().isSwapAxes());

		XMLA_SortRank sortExt = (XMLA_SortRank) olapModel
				.getExtension("sortRank");
		// Sort state is stored only when the sort extension is registered.
		if (sortExt != null) {
			olapModel.storeSort(sortExt, memo);
		}
	}
	
	/**
	 * Rebuilds axes, slicer, sort and swap state from memo. Returns false when some axis or slicer
	 * argument could not be restored; such parts are removed, and hierarchy names from failed
	 * slicer arguments go to delHierList.
	 */
	private boolean updateQuaxsFromMemo() {
		
		// Stays true when memo is null, since there is nothing to restore.
		boolean success = true;

		// restore memo
		if (this.memo == null) {
			// nothing to do
			return success;
		}

		// The memo's mode is applied first, since it decides between rebuilding quaxes and
		// reapplying MDX.
		boolean useQuax = memo.isUseQuax();
		olapModel.getQueryAdapter().setUseQuax(useQuax);

		if (useQuax) {

			QuaxBean[] quaxBeans = memo.getQuaxes();

			// clean up axes
			olapModel.getQueryAdapter().setQuaxes(new XMLA_Quax[0]);
			// Axes and quaxes are emptied together so createQuax can add them back in ascending
			// ordinal order.
			olapModel.getPQuery().setAxes(new QueryAxis[0]);

			if (quaxBeans != null) {
				
				// create result axes
				for (int i = 0; i < quaxBeans.length; i++) {
					// createQuax requires each ordinal to equal the current axis count, so the
					// loop must run from 0 upwards.
					createQuax(i);
				}
				
				//ignor error of adding member of database whiout access right
				Quax[] quaxes = olapModel.getQueryAdapter().getQuaxes();
				// A bean that cannot be applied, for example when the user cannot see some member,
				// is skipped instead of failing the restore.
				for (int i = 0; i < quaxes.length; i++) {
					try {
						olapModel.quaxFromBean(quaxes[i], quaxBeans[i]);
					} catch (OlapException e) {

						// The failing axis is removed when it is the only axis or is not axis 0; a
						// failing column axis that has a row axis behind it stays.
						boolean isTheOnlyAxis = (i == 0 && quaxes.length == 1);
						boolean isNotColsAxis = i > 0;
						if(isTheOnlyAxis || isNotColsAxis) {
	                        OlapQuaxUtil.removeQuax(i, olapModel);
						}
						
						// Any failed axis marks the restore as partial, which lets open replay the
						// saved query definition.
						success = false;
					}
				}

				// forces the query to get (re)executed. To have a consistent
				// model (e.g. quaxes/result match MDX) the model forces
				// an execution and retrieves a new QueryAdapter result.
				olapModel.setResultNull();
			}

		} else { // useMdx
			try {
				// In MDX mode the saved text becomes the user MDX again; a parse failure is
				// wrapped as OLAP_QUERY_MDX_ERROR.
				olapModel.setUserMdx(memo.getMdxQuery());
			} catch (OlapException e) {
				throw new BOFException(OlapErrorCode.OLAP_QUERY_MDX_ERROR, e);
			}
		}

		// create result slicer
		ExpBean slicerBean = memo.getSlicerMembers();
		if (slicerBean != null) {

			Exp[] exps = null;
			List<Exp> expressions = new ArrayList<Exp>();
			try {

				// Each slicer argument is rebuilt on its own; arguments that fail are left out of
				// the new slicer.
				exps = new Exp[slicerBean.getArgs().length];
				PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel
						.getExtension("expressionsOnDice");
				ExpParser parser = new ExpParser();
				// Type 0 is a member argument and type 1 a whole hierarchy; other types are
				// ignored.
				for (int i = 0; i < slicerBean.getArgs().length; i++) {
					String hierName = null;
					// ignore error of db auth
					try {
						ExpBean arg = slicerBean.getArgs()[i];

						switch (arg.getType()) {
						// A member argument may be a real member or a dice parameter member that
						// has to be rebuilt.
						case 0: // member
							XMLA_Member m = (XMLA_Member) olapModel
									.lookupMemberByUName(arg.getName());
							String old = null;
							if (m != null) {
								XMLA_Hierarchy hier = (XMLA_Hierarchy) m
										.getHierarchy();
								// Names the dice parameter of the member's hierarchy; the text is
								// rebuilt under the same rule further below.
								String paramName = "_BOF_Dice_"
										+ "CustomerMember_"
										+ hier.getUniqueName().replace('[', '_')
												.replace(']', '_').replace('.',
														'_');
								// Records the hierarchy as used on the dice; old is non-null only
								// when it was already recorded.
								old = queryStatus.getHierarchiesOnDice().put(
										hier.getUniqueName(),
										hier.getUniqueName());
							}

							// 如果以前没有使用过这个自定义成员， 在使用了strParameter的地方，加上了该paramName ，
							// 就得创建个自定义成员
							if (old == null) {// 根据parameter 来 产生 成员(

								XMLA_Hierarchy memberHier;
								// Without a stored hierarchy name, the hierarchy is found from the
								// member's unique name prefix.
								if (arg.getHierarchyName() == null) {
									String memName = arg.getName();
									// "[Store].[Region].[North]" is first tried as "[Store]"; if
									// that is not a hierarchy, "[Store].[Region]" is tried.
									int index = memName.indexOf('.');
									memberHier = olapModel
											.lookupHierByUName(memName
													.substring(0, index));
									if (memberHier == null) {
										index = memName.indexOf('.', index + 1); // 看看是不是有两层限定
										memberHier = olapModel
												.lookupHierByUName(memName
														.substring(0, index));
									}
								} else {
									
									
									memberHier = olapModel
											.lookupHierByUName(arg.getHierarchyName());
								}

								// Brackets and dots become underscores, so "[Store].[Region]"
								// gives "_BOF_Dice_CustomerMember__Store___Region_". The same rule
								// builds the other dice parameter names of this method and must stay identical.
								String memberParamName = "_BOF_Dice_"
										+ "CustomerMember_"
										+ memberHier.getUniqueName().replace(
												'[', '_').replace(']', '_')
												.replace('.', '_');

								// Marks the hierarchy as used on the dice so later arguments for
								// it take the other branch.
								old = queryStatus.getHierarchiesOnDice().put(
										memberHier.getUniqueName(),
										memberHier.getUniqueName());

								// The calculated member sits directly under the hierarchy and is
								// named after the parameter.
								String memName = memberHier.getUniqueName()
										+ ".[" + memberParamName + "]";
								// TODO DRY
								Formula f = parser
										.parseCustomMember(
												memName,
												"Sum({Parameter(\""
														+ memberParamName
														+ "\")})");

								// The formula must be in the query before the member lookup, and
								// before createOutputParameter registers the parameter.
								olapModel.getPQuery().addFormula(f);

								m = (XMLA_Member) olapModel
										.lookupMemberByUName(memName);
								// The member is constructed when the model did not have it yet;
								// the last argument flags it as calculated.
								if (m == null) {
									m = new XMLA_Member(olapModel, memName,
											memberHier.getLabel(), memberHier,
											null, true);
								}

								// Registers the dice parameter as an output parameter of this
								// query, bound to the hierarchy; true marks the member-based form.
								placeExpressionsOnDice
										.createOutputParameter(
												this,
												memberParamName,
												memberHier,
												new HashSet<Exp>(), true);
								// The hierarchy is set on the formula, the Sum call and the inner
								// Parameter call, and the Parameter call is linked to the parsed
								// query so its value can be read there.
								f.setHierarchy(memberHier);
								FunCall sumExp = (FunCall) f.getExp();
								sumExp.setHierarchy(memberHier);
								FunCall bracesFunCall = (FunCall) sumExp
										.getArgs()[0];
								FunCall paramFunCall = (FunCall) bracesFunCall
										.getArgs()[0];
								paramFunCall.setPQuery(olapModel.getPQuery());
							}

							else {
								// The hierarchy was already on the dice, so only the slicer
								// argument is built again.
								XMLA_Hierarchy memberHier = (XMLA_Hierarchy) m
										.getHierarchy();

								String memberParamName = "_BOF_Dice_"
										+ "CustomerMember_"
										+ memberHier.getUniqueName().replace(
												'[', '_').replace(']', '_')
												.replace('.', '_');

								// Hierarchies that use member sets go into the slicer as the
								// calculated member; the others as a bare Parameter call.
								if (placeExpressionsOnDice
										.getHierarchiesUsingMemberSet()
										.contains(memberParamName)) {
									
									String memName = memberHier.getUniqueName()
											+ ".[" + memberParamName + "]";
									m = (XMLA_Member) olapModel
											.lookupMemberByUName(memName);
									if (m == null) {
										m = new XMLA_Member(olapModel, memName,
												memberHier.getLabel(),
												memberHier, null, true);
									}
								} else {
									String memName = memberHier.getUniqueName()
										+ ".[" + memberParamName + "]";
									// A Parameter function call stands in for the hierarchy's
									// selection in the slicer tuple.
									FunCall param = new FunCall("Parameter",
											new Exp[] { Literal
													.createString('"'
															+ memberParamName
															+ '"') }, FunCall.TypeFunction);
									param.setPQuery(olapModel.getPQuery());
									param.setHierarchy(memberHier);
									exps[i] = param;
									expressions.add(param);
									// continue skips the shared tail that adds the member m.
									continue;
								}
							}

							// The member, found or constructed, becomes this slicer argument.
							exps[i] = m;
							expressions.add(m);
							break;
						// A hierarchy argument always goes through the dice parameter named after
						// that hierarchy.
						case 1: // hierarchy
							hierName = arg.getHierarchyName();
							XMLA_Hierarchy hier = olapModel
									.lookupHierByUName(hierName);
							String paramName = "_BOF_Dice_"
									+ "CustomerMember_"
									+ hier.getUniqueName().replace('[', '_')
											.replace(']', '_')
											.replace('.', '_');
							// The output parameter is created only the first time the hierarchy is
							// recorded on the dice.
							old = queryStatus.getHierarchiesOnDice().put(
									hierName, hierName);
							if (old == null) {// 根据parameter 来 产生 成员
							
								// false marks the parameter form, in contrast to the member form
								// used for member arguments.
								placeExpressionsOnDice
										.createOutputParameter(this, paramName,
												hier, new HashSet<Exp>(),
												false);
							}
							// Same choice as for members: the calculated member when the hierarchy
							// uses a member set, otherwise a Parameter call.
							if (placeExpressionsOnDice
									.getHierarchiesUsingMemberSet().contains(
											paramName)) {
								
								String memName = hierName + ".[" + paramName + "]";
								m = (XMLA_Member) olapModel
										.lookupMemberByUName(memName);
								if (m == null) {
									m = new XMLA_Member(olapModel, memName,
											hier.getLabel(), hier,
											null, true);
								}
								exps[i] = m;
								expressions.add(m);
								
							}
							else {
								FunCall param = new FunCall("Parameter",
										new Exp[] { Literal
												.createString('"'
														+ paramName
														+ '"') }, FunCall.TypeFunction);
								param.setPQuery(olapModel.getPQuery());
								param.setHierarchy(hier);
								exps[i] = param;
								expressions.add(param);
							}
							break;
						default:
							break;
						}

					} catch (Exception e) {
						// Failed arguments mark the restore as partial. Only hierarchy arguments
						// had hierName set, so only those are added to delHierList.
						success = false;
						if(hierName!=null) {
							delHierList.add(hierName);
						}
					
					}
				}
				// The new slicer is a parenthesized tuple of the arguments that were rebuilt; if
				// every argument failed the tuple is empty.
				FunCall f = new FunCall("()", expressions.toArray(new Exp[expressions.size()]), FunCall.TypeParentheses);
				olapModel.getPQuery().setSlicer(f);
			} catch (Exception e) {
				// Failures outside the per-argument handling leave the method as
				// IllegalArgumentException.
				throw new IllegalArgumentException(e.toString(), e);
			}

		}

		// Sort state and the axis swap flag are restored last, after axes and slicer exist again.
		XMLA_SortRank sortExt = (XMLA_SortRank) olapModel
				.getExtension("sortRank");
		olapModel.restoreSort(sortExt, memo);

		olapModel.getQueryAdapter().setSwapAxes(memo
				.isAxesSwapped());
		
		return success;
	}

	/**
	 * Serializes memo to XML with the JavaBeans encoder. UTF-8 is required on every Java platform,
	 * so the catch branch is not expected to run.
	 */
	private String memoToXml() {
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		XMLEncoder e = new XMLEncoder(outs);
		e.writeObject(memo);
		e.close();
		String xml = null;
		try {
			xml = outs.toString("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			log.error(ex.getMessage(),ex);
		}
		return xml;
	}

	// =================================================
	// ================ 持久化 ===========================
	//==================================================

	/* (non-Javadoc)
	 * @see bof.olap.query.IOlapQueryBO#save()
	 */
	@Override
	public void save() {
		// Saves to the current stored query; a query never opened or saved is left untouched.
		if (this.olapQuery == null) {
			return;
		}

		// The caller needs write access to the catalog entry of this query.
		OlapMetadataService.getInstance().getCatalogTreeModule()
				.assertAccessible(olapQuery.getId(), PurviewType.WRITE);

		// Writes memo, define, custom members and named sets into olapQuery before the record
		// itself is saved.
		updateOlapQueryFromModel();

		OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
		
		// Warnings are saved under the same query id after the record.
		warningHelper.saveWarnings(olapQuery.getId());

	}	
	
	/* (non-Javadoc)
	 * @see bof.olap.query.IOlapQueryBO#saveAs()
	 */
	@Override
	public void saveAs() {
		// Saves the current state as a copy; does nothing for a query that has no stored record.
		if (this.olapQuery == null) {
			return;
		}

		OlapMetadataService.getInstance().getCatalogTreeModule()
				.assertAccessible(olapQuery.getId(), PurviewType.WRITE);

		// Local custom members and named sets get fresh ids before writing, so saveCustomMembers
		// and saveNameSets find no matching rows and insert all of them as new.
		updateCustomMembers();
		updateNamedSets();
		updateOlapQueryFromModel();

		// Read after the define was written, since the old id is replaced inside the define XML.
		String oldOltpId = this.queryStatus.getOltpViewId();
		// The oltp id is replaced only when the query status holds one, before the copy is saved.
		if(oldOltpId!=null) {
			String newOltpId = UUIDGenerator.generate();
			olapQuery.setDefine(StringUtil.replace(olapQuery.getDefine(), oldOltpId, newOltpId));
		}

		OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
		
		warningHelper.saveWarnings(olapQuery.getId());

	}

	/**
	 * Replaces each local custom member with a clone under a new id and moves the used copy to the
	 * same new id, so the used list still matches the local list.
	 */
	private void updateCustomMembers() {
		
		List<CustomMember> oldCustomMembers = getCustomMembers();
		List<CustomMember> newCustomMembers = new ArrayList<CustomMember>();
		
		for(CustomMember oldCustomMember : oldCustomMembers) {
			CustomMember newCustomMember = (CustomMember)oldCustomMember.clone();
			newCustomMember.setId(UUIDGenerator.generate());
			
			// The lookup uses the old id, before the used copy is given the new one.
			CustomMember usedCustomMember = getUsedCustomMemberById(oldCustomMember.getId());
			if(usedCustomMember!=null) {
				usedCustomMember.setId(newCustomMember.getId());
			}
			
			newCustomMembers.add(newCustomMember);
		}
		
		// The list object stays the same and only its content changes, so references to
		// getCustomMembers stay valid.
		this.getCustomMembers().clear();
		this.getCustomMembers().addAll(newCustomMembers);
	}

	/**
	 * Same re-id step as updateCustomMembers, for local named sets.
	 */
	private void updateNamedSets() {
		
		List<NamedSet> oldNamedSets = getNamedSets();
		List<NamedSet> newNamedSets = new ArrayList<NamedSet>();
		
		for(NamedSet oldNamedSet : oldNamedSets) {
			NamedSet newNamedSet = (NamedSet)oldNamedSet.clone();
			newNamedSet.setId(UUIDGenerator.generate());
			
			NamedSet usedNamedSet = getUsedNamedSetById(oldNamedSet.getId());
			if(usedNamedSet!=null) {
				usedNamedSet.setId(newNamedSet.getId());
			}
			
			newNamedSets.add(newNamedSet);
		}
		
		this.getNamedSets().clear();
		this.getNamedSets().addAll(newNamedSets);
		
	}

	/**
	 * Writes the model into olapQuery: memo XML as content, the cube id, QueryStatus with the
	 * current definition as define XML, then syncs local members and sets with the database.
	 */
	private void updateOlapQueryFromModel() {
		fillQueryDefine();
		// A fresh snapshot, so the saved content matches the model now.
		updateMemoFromQuaxs();
		String xml = memoToXml();
		olapQuery.setContent(xml);

		olapQuery.setCubeId(cube.getId());

		// The definition is stored in QueryStatus so toXmlNode writes it into the define.
		queryStatus.setQueryDefine(this.getCurrentQueryState());

		String defineXML = XmlUtility.save(queryStatus.toXmlNode());
		olapQuery.setDefine(defineXML);

		// Member and set rows are written under olapQuery's id, which must already be set.
		saveCustomMembers(olapQuery.getId());
		saveNameSets(olapQuery.getId());
		
		// Restores the model from the memo that was just written, so the live model matches what
		// was saved.
		this.updateQuaxsFromMemo();
	}

	/**
	 * Syncs stored custom members of a query with the local list by id. Example: stored {A, B} and
	 * local {B, C} insert C, update B, and delete A.
	 */
	private void saveCustomMembers(String olapQueryId) {
		List<CustomMember> dbItems = OlapDAOFactory.getCustomMemberDAO()
				.getByReportId(olapQueryId);
		// Starts as all stored rows; every row matched by a local item is taken out, so what is
		// left must be deleted.
		List<CustomMember> deletedDBItems = new ArrayList<CustomMember>(dbItems);
		List<CustomMember> currentItem = this.getCustomMembers();
		for (int i = 0; i < currentItem.size(); i++) {
			CustomMember item = currentItem.get(i);
			boolean isExist = false;
			for (Iterator<CustomMember> it = deletedDBItems.iterator(); it
					.hasNext();) {
				CustomMember deleteItem = it.next();
				if (deleteItem.getId().equals(item.getId())) {
					isExist = true;
					it.remove();
					break;
				}
			}
			// An unmatched local member is inserted under this query id.
			if (!isExist) {
				item.setReportId(olapQueryId);
				OlapDAOFactory.getCustomMemberDAO().save(item);
			} else {
				// A matched member is reloaded and only alias, description, MDX define and
				// component define are copied onto it before the update.
				CustomMember dbItem = OlapDAOFactory
						.getCustomMemberDAO().load(item.getId());
				dbItem.setAlias(item.getAlias());
				dbItem.setDesc(item.getDesc());
				dbItem.setMdxDefine(item.getMdxDefine());
				dbItem.setComponentDefine(item.getComponentDefine());
				OlapDAOFactory.getCustomMemberDAO().update(dbItem);
			}
		}

		// Rows with no local counterpart are deleted.
		for (CustomMember deleteItem : deletedDBItems) {
			OlapDAOFactory.getCustomMemberDAO().delete(deleteItem);
		}

	}

	/**
	 * Same id-based sync as saveCustomMembers for named sets, except that no component define is
	 * copied on update.
	 */
	private void saveNameSets(String olapQueryId) {
		List<NamedSet> dbItems = OlapDAOFactory.getNamedSetDAO()
				.getByReportId(olapQueryId);
		List<NamedSet> deletedDBItems = new ArrayList<NamedSet>(dbItems);
		List<NamedSet> currentItem = this.getNamedSets();
		for (int i = 0; i < currentItem.size(); i++) {
			NamedSet item = currentItem.get(i);
			boolean isExist = false;
			for (Iterator<NamedSet> it = deletedDBItems.iterator(); it
					.hasNext();) {
				NamedSet deleteItem = it.next();
				if (deleteItem.getId().equals(item.getId())) {
					isExist = true;
					it.remove();
					break;
				}
			}
			if (!isExist) {
				item.setReportId(olapQueryId);
				OlapDAOFactory.getNamedSetDAO().save(item);
			} else {
				NamedSet dbItem = OlapDAOFactory.getNamedSetDAO()
						.load(item.getId());
				dbItem.setAlias(item.getAlias());
				dbItem.setDesc(item.getDesc());
				dbItem.setMdxDefine(item.getMdxDefine());
				OlapDAOFactory.getNamedSetDAO().update(dbItem);
			}
		}

		for (NamedSet deleteItem : deletedDBItems) {
			OlapDAOFactory.getNamedSetDAO().delete(deleteItem);
		}

	}

	private void fillQueryDefine() {
	}

	
	/**
	 * Loads a stored query record by id; used by open.
	 */
	public static OlapQuery loadOlapQuery(String olapQueryId) {
		return OlapDAOFactory.getOlapQueryDAO().load(olapQueryId);
	}

	
	/**
	 * Builds QueryStatus from the define XML of the stored query, passing this object as owner.
	 */
	private QueryStatus loadQueryStatusFromXml(OlapQuery olapQuery) {
		String queryStatusXmlDefine = olapQuery.getDefine();
		return new QueryStatus(this,olapQuery,XmlUtility.parse(queryStatusXmlDefine));
	}

	/**
	 * Appends the query's stored local custom members to the current list without clearing it
	 * first.
	 */
	private void loadCustomMembers(String olapQueryId) {
		List<CustomMember> dbItems = OlapDAOFactory.getCustomMemberDAO()
				.getByReportId(olapQueryId);
		for (CustomMember item : dbItems) {
			this.getCustomMembers().add(item);
		}
	}
	
	/**
	 * Replaces the list with the cube's current global custom members.
	 */
	private void loadGlobalCustomMember() {
		this.globalCustomMembers = OlapMetadataService.getInstance()
				.getCubeCustomMembers(cube.getId());
	}

	private void loadGlobalNamedSet() {
		this.globalNamedSets = OlapMetadataService.getInstance()
				.getCubeNamedSets(cube.getId());
	}

	private void loadNamedSets(String olapQueryId) {
		List<NamedSet> dbItems = OlapDAOFactory.getNamedSetDAO()
				.getByReportId(olapQueryId);
		for (NamedSet item : dbItems) {
			this.getNamedSets().add(item);
		}
	}

	public OlapQuery getOlapQueryById(String reportId) {
		return OlapDAOFactory.getOlapQueryDAO().load(reportId);
	}

	private Cube loadCube(OlapQuery olapQuery) {
		String cubeId = olapQuery.getCubeId();
		return OlapDAOFactory.getCubeDAO().load(cubeId);
	}

	
	// ========================================================
	// =========JPivot model to QueryDefine=====================
	// ========================================================

	
	public OlapQueryDefine getQueryDefine() {
		return queryDefine;
	}

	public void setQueryDefine(OlapQueryDefine queryDefine) {
		this.queryDefine = queryDefine;
	}

	
	/**
	 * Builds a new definition from the model on every call, so it reflects the state at the moment
	 * it is called.
	 */
	public OlapQueryDefine getCurrentQueryState() {
		return QueryDefineUtil.genQueryDefineFromModel(this, olapModel);
	}
	
	/**
	 * Adds a query axis and then its quax; the quax reads the axis from the parsed query, so the
	 * axis has to exist first.
	 */
	private void createQuax(int axisOrdinal) {
		
		addAxisToParsedQuery(axisOrdinal);
		
		addQuaxToQueryAdapter(axisOrdinal);
	}
	
	/**
	 * Appends a placeholder axis whose ordinal must equal the current axis count; axis 0 is named
	 * COLUMNS and any later one ROWS.
	 */
	private void addAxisToParsedQuery(int axisOrdinal) {
		QueryAxis[] axes = olapModel.getPQuery().getAxes();
		// Any other ordinal would leave a gap or overwrite an axis, so it raises a
		// RuntimeException.
		if (axes.length != axisOrdinal) {
			throw new RuntimeException("assert faild.(TODO)");
		}

		QueryAxis[] newAxes = new QueryAxis[axes.length + 1];
		for (int i = 0; i < axes.length; i++) {
			newAxes[i] = axes[i];
		}
		// The placeholder expression is replaced when quaxFromBean fills the quax.
		QueryAxis queryAxis = new QueryAxis(false, new DummyExp(),
				(0 == axisOrdinal ? "COLUMNS" : "ROWS"));
		newAxes[axes.length] = queryAxis;
		
		olapModel.getPQuery().setAxes(newAxes);
	}

	/**
	 * Appends a quax for the axis just added; its ordinal must likewise equal the current quax
	 * count.
	 */
	private void addQuaxToQueryAdapter(int axisOrdinal) {
		XMLA_Quax[] axes = (XMLA_Quax[]) olapModel.getQueryAdapter().getQuaxes();
		if (axes.length != axisOrdinal) {
			throw new RuntimeException("assert faild.(TODO)");
		}
		XMLA_Quax[] newAxes = new XMLA_Quax[axes.length + 1];
		for (int i = 0; i < axes.length; i++) {
			newAxes[i] = axes[i];
		}
		QueryAxis[] axis = olapModel.getPQuery().getAxes();
		// The quax wraps the parsed query axis with the same ordinal.
		XMLA_Quax quax = new XMLA_Quax(axisOrdinal, axis[axisOrdinal], olapModel);
		// The adapter listens to the quax, so changes to the quax reach the query adapter.
		quax.addChangeListener(olapModel.getQueryAdapter());
		quax.setUti(new XMLA_QuaxUti());
		quax.init(new ArrayList<String>());
		newAxes[axes.length] = quax;
		olapModel.getQueryAdapter().setQuaxes(newAxes);
	}

	/**
	 * Removes expressions from the dice through the dice extension, then stops using the custom
	 * members and named sets they named, with the memo handling around it.
	 */
	public void removeMembersFromDice(String[] expList) {
		updateQuaxsFromMemo();
		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice");
		placeExpressionsOnDice.removeMembers(expList, this);
		queryDefine = getCurrentQueryState();
		removeFormulaByExpList(expList);
		updateMemoFromQuaxs();
	}

	/**
	 * 根据expList移除使用中的自定义成员及命名集合
	 */
	private void removeFormulaByExpList(String[] expList) {
		// Each expression is tried both as a custom member unique name and as a bracketed named
		// set name.
		for (String exp : expList) {
			CustomMember customMember = getUsedCustomMemberByUniqueName(exp);
			if (customMember != null) {
				removeUsedCustomMember(customMember.getId());
			}
			NamedSet namedSet = getUsedNamedSetByName(exp);
			if (namedSet != null) {
				removeUsedNamedSet(namedSet.getId());
			}
		}
	}

	/**
	 * Declares the custom member or named set named by each expression if it is defined but not in
	 * use yet, and returns the expressions that did not fail. Plain member expressions pass
	 * through unchanged.
	 */
	private String[] createFormulaByExpList(String[] expList) {
		List<String> newExpList = new ArrayList<String>();
		for (String exp : expList) {
			try {
				CustomMember customMember = getCustomMemberByName(exp);
				if (customMember != null && getUsedCustomMemberByUniqueName(exp) == null) {
					// A custom member declared from here is always given solve order "1".
					customMember.setSolveOrder("1");
					this.createCustomMember(customMember);
					this.addUsedCustomMember(customMember);
				}
				NamedSet namedSet = getNamedSetByName(exp);
				if (namedSet != null && getUsedNamedSetByName(exp) == null) {
					this.createNamedSet(namedSet);
					this.addUsedNamedSet(namedSet);
				}
			} catch (BOFException e) {
				// Every error code adds the same "code:detail" text to errorList; the expression
				// is then left out of the result.
				if (e.getErrorCode() == OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST) {
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else if (e.getErrorCode() == OlapErrorCode.META_NAMEDSET_NOT_EXIST) {
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else if (e.getErrorCode() == OlapErrorCode.META_PARAM_NOT_EXIST) {
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else if (e.getErrorCode() == OlapErrorCode.META_USERPROPERTY_NOT_EXIST) {
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else {
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				}
				// Other exception types are not caught and leave the method.
				continue;
			}
			newExpList.add(exp);
		}
		return newExpList.toArray(new String[newExpList.size()]);
	}

	/**
	 * Opens a stored query. The order is: access checks, load record, memo, state and warnings,
	 * bind the cube through init, load local members and sets, declare used ones, restore quaxes,
	 * reset parameters. It then repairs what could not be restored.
	 */
	public void open(String id) {
		// 判断用户对此查询是否有访问权限
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(id, PurviewType.REF);

		// 获取olapQuery对象
		this.olapQuery = loadOlapQuery(id);
		// The memo is read before init, and init does not touch the memo field, so
		// updateQuaxsFromMemo below uses the stored snapshot.
		this.memo = loadMemoFromXml(olapQuery.getContent());
		// 从XML加载查询状态
		this.queryStatus = loadQueryStatusFromXml(olapQuery);
		this.warningHelper.loadWarnings(id);
		// Reading the query also requires reference access to its cube.
		if (!OlapMetadataService.getInstance().getCatalogTreeModule().isAccessible(olapQuery.getCubeId(), PurviewType.REF)) {
			throw new BOFException(OlapErrorCode.OLAP_QUERY_NO_PURVIEW_VIEW_CUBE).setDetail(olapQuery.getCubeId());
		}
		this.cube = loadCube(olapQuery);
		// init replaces the model, so the formulas for used members and sets have to be declared
		// after this call.
		this.init(cube);

		// Local definitions must be loaded before initUsedCustomMembers looks them up by id.
		this.loadCustomMembers(id);

		this.loadNamedSets(id);

		// Declares the saved used members and sets in the new model and returns the expressions
		// that failed and must leave the query.
		List<String> removeCustomMemberExpList = initUsedCustomMembers(queryStatus);
		List<String> removeNamedSetExpList = initUsedNamedSets(queryStatus);

		// false means some axis or slicer argument could not be restored, which triggers the
		// replay of the saved definition further down.
		boolean success = updateQuaxsFromMemo();

		// Parameter values are reset on the state first, then the dice extension applies them to
		// the model.
		queryStatus.resetParamsValue();

		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice");

		// Gives the dice extension the output parameters from the saved state.
		placeExpressionsOnDice.resetparamsValues(this, olapModel, queryStatus.getOutputParameters());

		// 获取上次保存时dice上存在的自定义成员数
		int diceCount = 0;
		// Counts dice parameter members that ended up as formulas in the restored query.
		for (Formula f : olapModel.getPQuery().getFormulas()) {
			if (f.getLastName().startsWith("_BOF_Dice_CustomerMember_")) {
				diceCount++;
			}
		}
		// 如果不等于当前dice上的自定义成员数，需要重新按照当前cube中层次的所属的维度来设置变量的维度的类型。
		if (placeExpressionsOnDice.getHierarchiesUsingMemberSet().size() != diceCount) {
			// When the count differs from the hierarchies that use member sets, every OLAP
			// parameter gets its type reset from the current cube.
			for (IParameter param : parameterPanel.getParams().values()) {
				if (param instanceof OlapParameter) placeExpressionsOnDice.resetParamType(this, (OlapParameter) param);
			}
			// 移除全部公式后按唯一名去重重新添加
			Formula[] fs = olapModel.getPQuery().getFormulas();
			// All formulas are removed and added back once per unique name, keeping the first
			// occurrence, which drops duplicates.
			Set<String> fsNames = new HashSet<String>();
			for (Formula f : fs) {
				olapModel.getPQuery().removeFormula(f.getUniqeName());
			}
			// Re-adding keeps the order of the formulas.
			for (Formula f : fs) {
				if (fsNames.add(f.getUniqeName())) olapModel.getPQuery().addFormula(f);
			}
			// A new snapshot so the memo matches the deduplicated formulas.
			updateMemoFromQuaxs();
		}

		// 删除使用出错的表达式
		for (String exp : removeCustomMemberExpList) {
			// Expressions of members and sets that no longer exist are removed from every axis and
			// the dice.
			this.removeExpFromQuery(exp);
		}
		for (String exp : removeNamedSetExpList) {
			this.removeExpFromQuery(exp);
		}

		// 从memo更新失败时，按保存的查询定义重新放置层次结构，无法放置的层次被删除并提示
		if (!success && queryStatus.getQueryDefine() != null) {
			// Compares the saved definition with what was restored, axis by axis.
			OlapQueryDefine dbQueryDefine = queryStatus.getQueryDefine();
			OlapQueryDefine currentQueryDefine = getCurrentQueryState();
			if (dbQueryDefine.getAxisList() != null) {
				// An axis is replayed when it is absent from the restored state or holds a
				// different number of hierarchies.
				for (int i = 0; i < dbQueryDefine.getAxisList().size(); i++) {
					OlapQueryAxisDefine axisDefine = dbQueryDefine.getAxisList().get(i);
					if (currentQueryDefine.getAxisList() == null) {
						placeHierDefineOnAxis(i, axisDefine.getHierarchys());
					} else if (i >= currentQueryDefine.getAxisList().size()) {
						placeHierDefineOnAxis(i, axisDefine.getHierarchys());
					} else if (i < currentQueryDefine.getAxisList().size()) {
						OlapQueryAxisDefine currentAxisDefine = currentQueryDefine.getAxisList().get(i);
						// Only the count of hierarchies is compared, not their members.
						if (currentAxisDefine.getHierarchys().size() != axisDefine.getHierarchys().size()) {
							placeHierDefineOnAxis(i, axisDefine.getHierarchys());
						}
					}
				}
			}
			// The dropped hierarchies become one message listing their names joined with a
			// full-width comma.
			if (delHierList.size() > 0) {
				StringBuffer sb = new StringBuffer();
				sb.append("由于Cube结构改变，系统自动删除层次结构：");
				for (int i = 0; i < delHierList.size(); i++) {
					if (i != 0) sb.append("，");
					sb.append(delHierList.get(i));
				}
				sb.append("。请重新编辑该报表！");
				errorList.add(sb.toString());
				delHierList.clear();
			}
		}
	}

	/**
	 * Places each saved hierarchy's selections on the axis. A hierarchy that fails is recorded in
	 * delHierList and the model is restored from memo, which drops the partial change.
	 */
	private void placeHierDefineOnAxis(int axis, List<HierarchyDefine> hierarchyDefines) {
		for (HierarchyDefine hierarchy : hierarchyDefines) {
			String dimensionName = hierarchy.getDimensionName();
			String hierarchyName = hierarchy.getName();
			List<String> expList = new ArrayList<String>();
			for (Selection selection : hierarchy.getSelections()) {
				expList.add(selection.getMdx());
			}
			String[] expArray = expList.toArray(new String[expList.size()]);
			try {
				this.placeMembersOnAxis(axis, dimensionName, hierarchyName, expArray);
			} catch (Exception e) {
				// Placement snapshots the memo only on success, so restoring from memo brings back
				// the state before the failed hierarchy.
				delHierList.add(hierarchyName);
				updateQuaxsFromMemo();
			}
		}
	}

	/**
	 * Removes every selection equal to exp from the axes and the dice, each through the matching
	 * removal method.
	 */
	private void removeExpFromQuery(String exp) {
		OlapQueryDefine queryDefine = this.getCurrentQueryState();
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		OlapQueryAxisDefine dice = queryDefine.getDice();
		if (axisList == null) {
			axisList = new ArrayList<OlapQueryAxisDefine>();
		}
		// Pads to two axes so the dice is at index 2, the same convention as the placement
		// methods.
		if (dice != null) {
			while (axisList.size() < 2) {
				OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
				emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
				axisList.add(emptyAxisDefine);
			}
			axisList.add(dice);
		}
		for (int i = 0; i < axisList.size(); i++) {
			List<HierarchyDefine> hierarchyDefines = axisList.get(i).getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierarchyDefines) {
				for (Selection selection : hierarchyDefine.getSelections()) {
					// The scan uses the definition taken at the start, so removals made during the
					// loop do not change what it walks.
					if (selection.getMdx().equals(exp)) {
						if (i != 2) {
							this.removeMembersFromAxis(i, hierarchyDefine.getDimensionName(), hierarchyDefine.getName(), new String[] { exp });
						} else {
							this.removeMembersFromDice(new String[] { exp });
						}
					}
				}
			}
		}
	}

	private void updateUsedNamedSetDefine() {
		for (Iterator<NamedSet> it = this.getNamedSets().iterator(); it.hasNext();) {
			NamedSet usedNamedSet = it.next();
			if (usedNamedSet.getType() == NamedSetType.LOCAL) {
				continue;
			}
			NamedSet globalNamedSet = getGlobalNamedSet(usedNamedSet.getId());
			if (globalNamedSet == null || StringUtil.equals(globalNamedSet.getAlias(), usedNamedSet.getAlias())) {
				continue;
			}
			String oldUniqueName = "[" + usedNamedSet.getAlias() + "]";
			String uniqueName = "[" + globalNamedSet.getAlias() + "]";

			boolean isUpdate = false;
			OlapQueryDefine queryDefine = this.getCurrentQueryState();
			List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
			OlapQueryAxisDefine dice = queryDefine.getDice();
			if (axisList == null) {
				axisList = new ArrayList<OlapQueryAxisDefine>();
			}
			if (dice != null) {
				while (axisList.size() < 2) {
					OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
					emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
					axisList.add(emptyAxisDefine);
				}
			}
			for (int i = 0; i < axisList.size(); i++) {
				List<HierarchyDefine> hierarchyDefines = axisList.get(i).getHierarchys();
				for (HierarchyDefine hierarchyDefine : hierarchyDefines) {
					if (StringUtil.equals(hierarchyDefine.getName(), usedNamedSet.getHierarchyName())) {
						List<Selection> selections = hierarchyDefine.getSelections();
						for (Selection selection : selections) {
							if (StringUtil.equals(selection.getMdx(), oldUniqueName)) {
								selection.setMdx(uniqueName);
								break;
							}
						}
						if (i != 2) {
							this.removeMembersFromAxis(i, null, hierarchyDefine.getName(), new String[] { oldUniqueName });
							this.removeUsedNamedSet(usedNamedSet.getId());
							this.resetMembersOnAxis(i, hierarchyDefines);
						}
						isUpdate = true;
						break;
					}
				}
				if (isUpdate) break;
			}
		}
	}

	/**
	 * Linear search of the global named sets by id; null when absent.
	 */
	public NamedSet getGlobalNamedSet(String id) {
		for (NamedSet namedSet : this.globalNamedSets) {
			if (namedSet.getId().equals(id)) {
				return namedSet;
			}
		}
		return null;
	}

	private void updateUsedCustomMemberDefine() {
		for (CustomMember usedCustomMember : this.queryStatus.getUsedCustomMembers()) {
			if (usedCustomMember.getType() == CustomMemberType.LOCAL) {
				continue;
			}
			CustomMember globalCustomMember = getGlobalCustomMember(usedCustomMember.getId());
			if (globalCustomMember == null || StringUtil.equals(globalCustomMember.getUniqueName(), usedCustomMember.getUniqueName())) {
				continue;
			}
			String oldUniqueName = usedCustomMember.getUniqueName();
			String uniqueName;
			if (StringUtil.isNullOrEmpty(globalCustomMember.getParentName())) {
				uniqueName = globalCustomMember.getHierarchyName() + ".[" + globalCustomMember.getName() + "]";
			} else {
				uniqueName = globalCustomMember.getParentName() + ".[" + globalCustomMember.getName() + "]";
			}
			boolean isUpdate = false;
			OlapQueryDefine queryDefine = this.getCurrentQueryState();
			List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
			OlapQueryAxisDefine dice = queryDefine.getDice();
			if (axisList == null) {
				axisList = new ArrayList<OlapQueryAxisDefine>();
			}
			if (dice != null) {
				while (axisList.size() < 2) {
					OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
					emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
					axisList.add(emptyAxisDefine);
				}
			}
			for (int i = 0; i < axisList.size(); i++) {
				List<HierarchyDefine> hierarchyDefines = axisList.get(i).getHierarchys();
				for (HierarchyDefine hierarchyDefine : hierarchyDefines) {
					if (StringUtil.equals(hierarchyDefine.getName(), usedCustomMember.getHierarchyName())) {
						List<Selection> selections = hierarchyDefine.getSelections();
						for (Selection selection : selections) {
							if (StringUtil.equals(selection.getMdx(), oldUniqueName)) {
								selection.setMdx(uniqueName);
								break;
							}
						}
						if (i != 2) {
							this.removeMembersFromAxis(i, null, hierarchyDefine.getName(), new String[] { oldUniqueName });
							this.removeUsedCustomMember(usedCustomMember.getId());
							this.resetMembersOnAxis(i, hierarchyDefines);
						}
						isUpdate = true;
						break;
					}
				}
				if (isUpdate) break;
			}
		}
	}

	/**
	 * Refreshes each used custom member from its current definition and declares its formula.
	 * Returns the unique names of members that no longer exist or did not parse, for removal from
	 * the query.
	 */
	public List<String> initUsedCustomMembers(QueryStatus queryStatus) {
		List<String> removeExpList = new ArrayList<String>();
		for (CustomMember usedCustomMember : queryStatus.getUsedCustomMembers()) {
			// Searches globals first, then locals.
			CustomMember customMember = getCustomMemberById(usedCustomMember.getId());
			if (customMember != null) {
				usedCustomMember.setComponentDefine(customMember.getComponentDefine());
				usedCustomMember.setAlias(customMember.getAlias());
				usedCustomMember.setMdxDefine(customMember.getMdxDefine());
			} else {
				// A member that no longer exists is still declared below with its saved define,
				// then listed for removal.
				errorList.add(OlapErrorCode.CUSTOMMEMBER_NOT_EXIST_AUTO_REMOVE + ":\n" + usedCustomMember.getAlias());
				removeExpList.add(usedCustomMember.getUniqueName());
			}
			// Declaring the formula can fail on a bad define or on references that no longer
			// resolve.
			try {
				this.createCustomMember(usedCustomMember);
			} catch (BOFException e) {
				if (e.getErrorCode() == OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST) {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedCustomMember.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else if (e.getErrorCode() == OlapErrorCode.META_NAMEDSET_NOT_EXIST) {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedCustomMember.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else if (e.getErrorCode() == OlapErrorCode.META_PARAM_NOT_EXIST) {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedCustomMember.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else if (e.getErrorCode() == OlapErrorCode.META_USERPROPERTY_NOT_EXIST) {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedCustomMember.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedCustomMember.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				}
				// A placeholder formula with the define "null" keeps the unique name resolvable
				// until the expression is removed.
				this.createCustomMember(usedCustomMember.getHierarchyName(), usedCustomMember.getParentName(), usedCustomMember.getName(), "null", usedCustomMember.getAlias());
				removeExpList.add(usedCustomMember.getUniqueName());
			}
		}
		return removeExpList;
	}

	/**
	 * Global custom members are searched before local ones, so a global wins when both share an
	 * id.
	 */
	public CustomMember getCustomMemberById(String id) {
		for (CustomMember customMember : this.globalCustomMembers) {
			if (customMember.getId().equals(id)) {
				return customMember;
			}
		}
		for (CustomMember customMember : this.getCustomMembers()) {
			if (customMember.getId().equals(id)) {
				return customMember;
			}
		}
		return null;
	}

	/**
	 * Searches global custom members only.
	 */
	public CustomMember getGlobalCustomMember(String id) {
		for (CustomMember customMember : this.globalCustomMembers) {
			if (customMember.getId().equals(id)) {
				return customMember;
			}
		}
		return null;
	}

	/**
	 * Same as initUsedCustomMembers for named sets; expressions are returned in the "[name]" form
	 * used on the axes.
	 */
	public List<String> initUsedNamedSets(QueryStatus queryStatus) {
		List<String> removeExpList = new ArrayList<String>();
		for (NamedSet usedNamedSet : queryStatus.getUsedNamedSets()) {
			NamedSet namedSet = getNamedSetById(usedNamedSet.getId());
			if (namedSet != null) {
				usedNamedSet.setAlias(namedSet.getAlias());
				usedNamedSet.setMdxDefine(namedSet.getMdxDefine());
			} else {
				errorList.add(OlapErrorCode.NAMEDSET_NOT_EXIST_AUTO_REMOVE + ":\n" + usedNamedSet.getAlias());
				// Named set expressions are the set name in brackets.
				removeExpList.add("[" + usedNamedSet.getName() + "]");
			}
			try {
				this.createNamedSet(usedNamedSet);
			} catch (BOFException e) {
				if (e.getErrorCode() == OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST) {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedNamedSet.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else if (e.getErrorCode() == OlapErrorCode.META_NAMEDSET_NOT_EXIST) {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedNamedSet.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else if (e.getErrorCode() == OlapErrorCode.META_PARAM_NOT_EXIST) {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedNamedSet.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else if (e.getErrorCode() == OlapErrorCode.META_USERPROPERTY_NOT_EXIST) {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedNamedSet.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				} else {
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" + usedNamedSet.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" + e.getDetail());
				}

				String name = "[" + usedNamedSet.getName() + "]";
				// The placeholder set has the define "{null}" so references to the name still
				// resolve until removal.
				this.createNamedSet(usedNamedSet.getHierarchyName(), name, "{null}");
				removeExpList.add(name);
			}
		}
		return removeExpList;
	}

	/**
	 * Global named sets are searched before local ones.
	 */
	public NamedSet getNamedSetById(String id) {
		for (NamedSet namedSet : this.globalNamedSets) {
			if (namedSet.getId().equals(id)) {
				return namedSet;
			}
		}
		for (NamedSet namedSet : this.getNamedSets()) {
			if (namedSet.getId().equals(id)) {
				return namedSet;
			}
		}
		return null;
	}

	public Cube getCube() {
		return cube;
	}

	public void setCube(Cube cube) {
		this.cube = cube;
	}

	/***************** 定制区域 *******/
	public void update() {
		// Writes the model into the current stored query and updates its record; olapQuery must
		// not be null here, since it is used without a check.
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(olapQuery.getId(), PurviewType.WRITE);

		updateOlapQueryFromModel();

		OlapDAOFactory.getOlapQueryDAO().update(olapQuery);
		warningHelper.saveWarnings(olapQuery.getId());
	}

	/* 此方法的作用是给实现另存为
	 *  (non-Javadoc)
	 * @see bof.olap.query.IOlapQueryBO#overwrite(java.lang.String, java.lang.String)
	 */
	public void overwrite(String reportId, String desc) {
		// Writes the current state over an existing stored query given by id, with a new
		// description; write access to the target is required.
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(reportId, PurviewType.WRITE);

		//从数据库中读取当前选择的
		olapQuery = OlapDAOFactory.getOlapQueryDAO().load(reportId);
		// From here on this object is bound to the target query, so later saves go to it.
		olapQuery.setDesc(desc);

		// New ids for local members and sets, so the rows sync to the target query as new ones.
		updateCustomMembers();
		updateNamedSets();
		updateOlapQueryFromModel();
		
		// Keeps QueryStatus bound to the same record as this object.
		if(queryStatus != null){
			queryStatus.setOlapQuery(olapQuery);
		}

		OlapDAOFactory.getOlapQueryDAO().update(olapQuery);
		warningHelper.saveWarnings(olapQuery.getId());
	}

	public OlapQuery getOlapQuery() {
		return olapQuery;
	}

	/**
	 * Sets the stored query record and keeps QueryStatus bound to the same record.
	 */
	public void setOlapQuery(OlapQuery olapQuery) {
		this.olapQuery = olapQuery;
		if(queryStatus != null){
			queryStatus.setOlapQuery(olapQuery);
		}
	}

	/********** 结果显示 start ****************************************************/
	
	/**
	 * 创建计算成员
	 * @param hierarchyName 维度名,作为计算成员的上级
	 * @param parentName 上级成员唯一名,为空时以维度为上级
	 * @param memberName 计算成员名
	 * @param memberDefine 计算成员定义
	 * @param memberCaption 计算成员中文别名
	 * @return 返回计算成员唯一名
	 */
	public String createCustomMember(String hierarchyName, String parentName, String memberName, 
			String memberDefine, String memberCaption){
		// Unique name: parent plus name when a parent is given, otherwise hierarchy plus name.
		// "[Product]" with "Margin" gives "[Product].[Margin]"; with parent "[Product].[Food]" it
		// gives "[Product].[Food].[Margin]".
		String uniqueName = null;
		if(StringUtil.isNullOrEmpty(parentName)){
			uniqueName = hierarchyName + ".[" + memberName + "]";
		}else{
			uniqueName = parentName + ".[" + memberName + "]";
		}
		
		// The formula has to exist first, since createXMLA_Member throws when the name has no
		// formula.
		this.createFormula(uniqueName, memberDefine);
		//将中文别名修改
		for (Map.Entry<CustomMember, String> entry : queryStatus.getModifiedGlobalCustomMemberAliasMap().entrySet()) {
			// A changed alias stored for a global member with this unique name replaces the
			// caption passed in.
			if(entry.getKey().getUniqueName().equals(uniqueName)){
				memberCaption = entry.getValue();
				break;
			}
		}
		// Registers the member with the model, so the name can be looked up and shown with its
		// caption.
		createXMLA_Member(hierarchyName, parentName, uniqueName, memberCaption);
		return uniqueName;
	}
	
	/**
	 * 以表达式定义创建计算成员
	 * @return 返回计算成员唯一名
	 */
	public String createCustomMember(String hierarchyName, String parentName, String memberName, 
			Exp memberDefine, String memberCaption, MemberProperty[] propertys){
		// Same unique-name rule as the text form, but the define is an already-built expression
		// and no changed alias is applied.
		String uniqueName = null;
		if(StringUtil.isNullOrEmpty(parentName)){
			uniqueName = hierarchyName + ".[" + memberName + "]";
		}else{
			uniqueName = parentName + ".[" + memberName + "]";
		}
		
		this.createFormula(uniqueName, memberDefine, propertys);
		createXMLA_Member(hierarchyName, parentName, uniqueName, memberCaption);
		return uniqueName;
	}
	
	/**
	 * 删除计算成员
	 * @param memberName 计算成员唯一名
	 */
	public void dropCustomMember(String memberName){
		// Removes the formula, removes the cached member and clears the result, so the next read
		// runs the query again.
		this.removeFormula(memberName);
		this.removeXMLA_Member(memberName);
		olapModel.setResultNull();
	}
	
	/**
	 * 创建计算成员对象
	 * @param memberName 计算成员唯一名
	 * @return
	 */
	private XMLA_Member createXMLA_Member(String hierarchyName, String parentName, String memberName, String memberCaption){
		// Creates the model member for a calculated member; the formula must already be in the
		// query, otherwise a RuntimeException is thrown.
		boolean isCalc = olapModel.isMemberInFormulas(memberName);
		if(!isCalc){
			throw new RuntimeException("TODO: no formula found");
		}

		XMLA_Hierarchy hierarchy = null;
		XMLA_Member parentMember = null;
		XMLA_Level level = null;
		// Lookup failures are ignored, so the member may end up with a null hierarchy or parent.
		try {
			if(!StringUtil.isNullOrEmpty(parentName)){
				parentMember = olapModel.getMdxExpHelper().getMemberByUName(parentName);
			}
			hierarchy = olapModel.getMdxExpHelper().getHierarchyByUName(hierarchyName);
		} catch (OlapException e) {
			// 找不到层次或上级成员时继续
		}
		
		// 计算成员放在上级成员的下一层级
		if(parentMember != null && hierarchy != null){
			// The level is the one below the parent's level, or the parent's own level when the
			// parent is at the deepest level; without a parent it stays null.
			for (int i = 0; i < hierarchy.getLevels().length; i++) {
				com.tonbeller.jpivot.olap.model.Level hierLevel = hierarchy.getLevels()[i];
				if(hierLevel.equals(parentMember.getLevel())){
					if(i == hierarchy.getLevels().length - 1){
						level = (XMLA_Level) hierarchy.getLevels()[i];
					}else{
						level = (XMLA_Level) hierarchy.getLevels()[i + 1];
					}
				}
			}
		}
		
		// The final flag marks the member as calculated, which was checked above.
		return new XMLA_Member(olapModel, memberName, memberCaption, hierarchy, level, isCalc);
	}
	
	/**
	 * 删除计算成员
	 * @param memberName
	 */
	private void removeXMLA_Member(String memberName){
		XMLA_Member member;
		try {
			// Looks the member up by unique name and removes it from the model; a lookup failure
			// becomes a RuntimeException.
			member = 
				olapModel.getMdxExpHelper().getMemberByUName(memberName);
			olapModel.removeMember(member);
		} catch (OlapException e) {
			throw new RuntimeException("TODO:", e);
		}
	}
	
	/**
	 * 创建计算成员公式
	 * @param memberName 计算成员名
	 * @param memberDefine 计算成员定义
	 * @return 返回 计算成员公式
	 */
	private Formula createFormula(String memberName, String memberDefine){
		// Parses the text define into a formula for the member and adds it to the query.
		ExpParser expParser = new ExpParser();
		Formula formula = expParser.parseCustomMember(memberName, memberDefine);
		olapModel.getPQuery().addFormula(formula);
		return formula;
	}
	
	private Formula createFormula(String memberName, Exp memberDefine, MemberProperty[] propertys){
		// split takes a regular expression, so the closing bracket is removed at each split and
		// added back below. "[Product].[Margin]" gives "[Product" and "[Margin]", which become
		// "[Product]" and "[Margin]".
		String[] names = memberName.split("].");
		// 很简陋的做法,估计有错
		for(int i = 0; i < names.length; i++){
			if(!names[i].endsWith("]")) names[i] = names[i]+"]";
		}
		// The name parts, the expression and the member properties make up the formula.
		Formula formula = new Formula(names, memberDefine, propertys);
		olapModel.getPQuery().addFormula(formula);
		return formula;
	}
		
	/**
	 * 删除计算成员公式
	 * @param memberName
	 */
	private void removeFormula(String memberName){
		olapModel.getPQuery().removeFormula(memberName);
	}
	
	/* ********** named set start *******************************************************************/
	/**
	 * 创建计算集合公式
	 * @param hierarchy 集合所属的层次
	 * @param setName 集合名
	 * @param setDefine 集合定义
	 * @return 返回 计算集合公式
	 */
	private Formula createNamedSetFormula(XMLA_Hierarchy hierarchy, String setName, String setDefine){
		// Parses a named set formula and ties it to the hierarchy before adding it to the query.
		ExpParser expParser = new ExpParser();
		Formula formula = expParser.parseNamedSet(setName, setDefine);
		formula.setHierarchy(hierarchy);
		olapModel.getPQuery().addFormula(formula);
		return formula;
	}
	
	/**
	 * 删除计算集合公式
	 * @param setName
	 */
	private void removeNamedSetFormula(String setName){
		olapModel.getPQuery().removeFormula(setName);
	}
	
	/**
	 * Declares a named set on a hierarchy and returns setName unchanged; an unknown hierarchy
	 * raises a RuntimeException.
	 */
	public String createNamedSet(String hierarchyName, String setName, String setDefine){
		XMLA_Hierarchy hierarchy = null;
		try {
			hierarchy = olapModel.getMdxExpHelper().getHierarchyByUName(hierarchyName);
		} catch (OlapException e) {
			throw new RuntimeException("TODO: no hierarchy found: " + hierarchyName);
		}
		this.createNamedSetFormula(hierarchy, setName, setDefine);
		return setName;
	}
	
	/**
	 * Removes the set's formula and clears the result so the next read runs the query again.
	 */
	public void dropNamedSet(String setName){
		this.removeNamedSetFormula(setName);
		olapModel.setResultNull();
	}
	
	/************************** warning start *******************************************************/
	public WarningBO createWarning(WarningBO clientWarningBO) {

		// 预防重名 name属性和alias属性都不能重复
		for (WarningBO warning : getWarnings()) {
			// Names and aliases must both be unique among the warnings; either clash is reported
			// as DUPLICATE_FOLDER.
			if (StringUtil.equals(warning.getName(), clientWarningBO.getName())) {
				throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientWarningBO.getName());
			}
			if (StringUtil.equals(warning.getAlias(), clientWarningBO.getAlias())) {
				throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientWarningBO.getAlias());
			}
		}
		// The helper creates and stores the warning; what it returns is passed back to the caller.
		return warningHelper.createWarning(clientWarningBO);
	}

	public List<WarningBO> getWarnings() {
		return warningHelper.getWarnings();
	}

	public void updateWarning(WarningBO clientWarningBO) {
		warningHelper.updateWarning(clientWarningBO);
	}

	public boolean removeWarning(String warningId) {
		return warningHelper.removeWarning(warningId);
	}

	/************************** warning end *******************************************************/
	
	/******************** paging *******************************************************/
	
	public int getPageRows(){
		return queryStatus.getPageRows();
	}
	
	public void setPageRows(int rows){
		// Keeps the current page when the row count changes: start 40 with 20 rows is page 2, and
		// with 50 rows the start becomes 100.
		int pageIndex = 0;
		if(queryStatus.getPageRows() != 0){
			// With zero rows per page the page index stays 0, which avoids dividing by zero.
			pageIndex = queryStatus.getStartIndex() / queryStatus.getPageRows();
		}
		queryStatus.setPageRows(rows);
		// The model is updated right away through synPagingParam.
		queryStatus.setStartIndex(rows * pageIndex);
		synPagingParam();
	}
	
	public int getStartIndex(){
		return queryStatus.getStartIndex();
	}
	
	public void setStartIndex(int startIndex){
		queryStatus.setStartIndex(startIndex);
		synPagingParam();
	}
	
	public boolean isPaging(){
		return queryStatus.isPaging();
	}
	
	public void setPaging(boolean paging){
		queryStatus.setPaging(paging);
		synPagingParam();
	}
	
	public void synPagingParam(){
		// Copies paging flag, rows and start index from QueryStatus into the model, which uses
		// them on the next execution.
		olapModel.setPaging(isPaging());
		olapModel.setPageRows(getPageRows());
		olapModel.setStartIndex(getStartIndex());
	}
	
	public Result directToPage(int n){
		// Runs the query for page n, counted from 1, after forcing a new execution in quax mode.
		this.xModelStateReset();
		// Page 3 with 20 rows per page starts at row 40.
		queryStatus.setStartIndex(getPageRows() * (n - 1));
		synPagingParam();
		return this.execute();
	}
	
	private void xModelStateReset(){
		// Clearing the result and switching back to quax mode makes execute build and run the
		// query from the quaxes again.
		olapModel.setResultNull();
		olapModel.getQueryAdapter().setUseQuax(true);
	}
	
	/******************** column compress start ****************************************/
	
	private Quax getQuaxByHierUniqueName(String hierUniqueName){
		// Returns the quax that holds the hierarchy; when several do, the last one wins. Throws
		// when none does.
		int index = -1;
		Quax[] quaxs = olapModel.getQueryAdapter().getQuaxes();
		for (int i = 0; i < quaxs.length; i++) {
			Quax quax = quaxs[i];
			for (int j = 0; j < quax.getHiers().length; j++) {
				if(((XMLA_Hierarchy)quax.getHiers()[j]).getUniqueName().equals(hierUniqueName)){
					index = i;
				}
			}
		}
		if(index == -1){
			throw new RuntimeException("not found the quax");
		}
		return quaxs[index];
	}
	
	/**
	 * Axis ordinal of the quax that holds the hierarchy, or -1 when it is on no axis; callers use
	 * -1 to skip subtotals and functions.
	 */
	public int getQuaxOrdinalByHierUniqueName(String hierUniqueName){
		int index = -1;
		Quax[] quaxs = olapModel.getQueryAdapter().getQuaxes();
		for (int i = 0; i < quaxs.length; i++) {
			Quax quax = quaxs[i];
			for (int j = 0; j < quax.getHiers().length; j++) {
				if(((XMLA_Hierarchy)quax.getHiers()[j]).getUniqueName().equals(hierUniqueName)){
					index = i;
				}
			}
		}
		return index;
	}
	
	/**
	 * Expression for the hierarchy's own part of its axis, or null when the quax does not list it.
	 */
	private Exp genExpForHir(String hierUniqueName){
		Quax quax = getQuaxByHierUniqueName(hierUniqueName);
		for (int i = 0; i < quax.getHiers().length; i++) {
			if(((XMLA_Hierarchy)quax.getHiers()[i]).getUniqueName().equals(hierUniqueName)){
				return (Exp)quax.genExpForDim(i);
			}
		}
		return null;
	}
	
	/**
	 * Builds the MDX define of a subtotal member over the hierarchy's selected set, without the
	 * calculated members listed in exceptMemberList, and with the same filters execute would
	 * apply.
	 */
	private String genSubtotalInfoDefine(String hierUniqueName, String calType, String exceptMemberList){
		XMLA_QuaxUti uti = (XMLA_QuaxUti)getQuaxByHierUniqueName(hierUniqueName).getUti();
		Exp expHir = genExpForHir(hierUniqueName);
		// A single member is wrapped in braces; a set loses the comma-joined calculated member
		// names, which are inserted as literal text.
		if(expHir instanceof XMLA_Member){
			expHir = (Exp)uti.createFunCall("{}", new Object[]{expHir}, QuaxUti.FUNTYPE_BRACES);
		}else{
			Exp tempExp = (Exp)uti.createFunCall("{}", 
					new Object[]{Literal.createString(exceptMemberList)},
					QuaxUti.FUNTYPE_BRACES);
			expHir = (Exp)uti.createFunCall("EXCEPT", new Object[]{expHir, tempExp}, QuaxUti.FUNTYPE_FUNCTION);
		}
		try {
			// Filter failures are logged and the unfiltered set is used.
			expHir = addFilter(hierUniqueName, expHir);
		} catch (OlapException e) {
			log.error(e);
		}
		// SUM adds up only the highest selected member of each branch, so a parent and its child
		// are not both counted.
		if(calType.equalsIgnoreCase("SUM")){
			Literal lit = Literal.createString(hierUniqueName + ".CURRENTMEMBER");
			Exp exp = (Exp)uti.createFunCall("ASCENDANTS", new Object[]{lit}, QuaxUti.FUNTYPE_FUNCTION);
			exp = (Exp)uti.createFunCall("INTERSECT", new Object[]{expHir, exp}, QuaxUti.FUNTYPE_FUNCTION);
			exp = (Exp)uti.createFunCall("HIERARCHIZE", new Object[]{exp}, QuaxUti.FUNTYPE_FUNCTION);
			// HEAD of the hierarchized intersection with ASCENDANTS is the topmost ancestor in the
			// set. For the set {[P].[A], [P].[A].[A1], [P].[B]}, A1 maps to A.
			exp = (Exp)uti.createFunCall("HEAD", new Object[]{exp}, QuaxUti.FUNTYPE_FUNCTION);
			// GENERATE removes duplicates, so the example becomes {A, B} and the sum is A plus B.
			exp = (Exp)uti.createFunCall("GENERATE", new Object[]{expHir, exp}, QuaxUti.FUNTYPE_FUNCTION);
			exp = (Exp)uti.createFunCall(calType, new Object[]{exp}, QuaxUti.FUNTYPE_FUNCTION);
			return exp.toMdx();
		}else{
			// Other aggregation names are applied directly to the filtered set.
			Exp exp = (Exp)uti.createFunCall(calType, new Object[]{expHir}, QuaxUti.FUNTYPE_FUNCTION);
			return exp.toMdx();
		}
	}

	/**
	 * Applies to one hierarchy's expression the permission filter and the enabled report filters
	 * that execute would apply, in the same order.
	 */
	public Exp addFilter(String hierUniqueName, Exp exp) throws OlapException {
		Exp filterExp = exp;
		Map<String, HierarchyPurviewFilterBO> purviewFilterMap = HierarchyPurviewFilterBO.getFiltersByCubeId(cube.getId());
		Map<String, List<Filter>> reportFilterMap = getReportFilterMap();

		HierarchyPurviewFilterBO purviewFilter = null;
		// Uses get instead of remove, since this map serves only this one call.
		if (purviewFilterMap != null) {
			purviewFilter = purviewFilterMap.get(hierUniqueName);
		}
		List<Filter> reportFilterList = reportFilterMap.get(hierUniqueName);

		if (purviewFilter != null) {
			filterExp = purviewFilter.filterExpr(olapModel, filterExp);
		}
		if (reportFilterList != null) {
			for (Filter reportFilter : reportFilterList) {

				// 计算hiers
				List<String> hiers = new ArrayList<String>();
				// Report filters also receive the names of every other hierarchy on the axes,
				// excluding this one.
				OlapQueryDefine queryDefine = this.getCurrentQueryState();
				if (queryDefine.getAxisList() != null) {
					for (OlapQueryAxisDefine axisDefine : queryDefine.getAxisList()) {
						for (HierarchyDefine hierDefine : axisDefine.getHierarchys()) {
							if (!StringUtil.equals(hierDefine.getName(), hierUniqueName)) {
								hiers.add(hierDefine.getName());
							}
						}
					}
				}

				FilterBO filterBO = new FilterBO(reportFilter);
				filterBO.setCompressColumn(queryStatus.isCompressColumn());
				filterBO.setCompressRow(queryStatus.isCompressRow());
				// Each report filter wraps the result of the previous one.
				filterExp = filterBO.filterExprWithHiers(olapModel, filterExp, hiers);
			}
		}
		return filterExp;
	}
	
	/**
	 * Creates the subtotal calculated member "BOF_Subtotal_" + name on the hierarchy, with the
	 * name as caption.
	 */
	private void createSubtotalInfoMember(String hirUniqueName, AggregationType calType, String calMemName, String exceptMemberList, String solveOrder){
		String memberDefine = genSubtotalInfoDefine(hirUniqueName, calType.toString(), exceptMemberList);
		// 判断成员是否含solveOrder属性
		if (!StringUtil.isNullOrEmpty(solveOrder)) {
			try {
				// A solve order that is an integer is appended to the define: "2" adds ",
				// SOLVE_ORDER = 2"; anything else is ignored.
				int solveOrderNum = Integer.parseInt(solveOrder);
				memberDefine = memberDefine + ", SOLVE_ORDER = " + solveOrderNum;
			} catch (Exception e) {
				// do nothing
			}
		}
		// The empty parent puts the member directly under the hierarchy.
		createCustomMember(hirUniqueName, "", "BOF_Subtotal_" + calMemName, memberDefine, calMemName);
	}
	
	/**
	 * 此方法实现了小计和虚拟列功能
	 */
	private void placeSubtotalInfosOnAxis(){
		//在此判断小计和虚拟列的维度层次是否存在
		useSubTotalInfoList.clear();
		// Both lists are refilled below from the subtotals and functions whose hierarchy is on an
		// axis.
		useFunctionList.clear();
		// Maps each hierarchy to the comma-joined unique names of every subtotal and function
		// member placed on it; these are the members each calculation must leave out of its set.
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			String hierUniqueName = sti.getHierUniqueName();
			// Subtotals whose hierarchy is not on any axis are skipped throughout.
			int ordinal = getQuaxOrdinalByHierUniqueName(hierUniqueName);
			if (ordinal != -1) {
				// Hierarchy "[H]" with subtotals "A" and "B" maps to
				// "[H].[BOF_Subtotal_A],[H].[BOF_Subtotal_B]".
				String uniqueName = hierUniqueName + ".[" + "BOF_Subtotal_" + sti.getName() + "]";
				if (map.containsKey(hierUniqueName)) {
					String exp = map.get(hierUniqueName);
					exp = exp + "," + uniqueName;
					map.put(hierUniqueName, exp);
				} else
					map.put(hierUniqueName, uniqueName);
			}
		}
		
		// Records hierarchy and member name of each valid function, so entries whose member
		// expression turns out null can be removed.
		List funcList = new ArrayList();
		for (AbstractFunction func : queryStatus.getFunctionList()) {
			int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			// Functions take part only when their hierarchy is on an axis and isValidate is true.
			if (ordinal != -1 && func.isValidate()) {
				String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
				funcList.add(new String[] { func.getHierarchyName(), uniqueName });
				if (map.containsKey(func.getHierarchyName())) {
					String exp = map.get(func.getHierarchyName());
					exp = exp + "," + uniqueName;
					map.put(func.getHierarchyName(), exp);
				} else
					map.put(func.getHierarchyName(), uniqueName);

				// A function's helper set is declared once as a named set, unless the query
				// already has a formula of that name.
				Exp exp = func.getSetExp(null);
				if (exp != null) {
					String setName = "[" + func.getExpSetName() + "]";
					if (!olapModel.getPQuery().isContainFormula(setName)) {
						ExpParser expParser = new ExpParser();
						Formula formula = expParser.parseNamedSet(setName, exp.toMdx());
						olapModel.getPQuery().addFormula(formula);
					}
				}
			}
		}
		
		// Function members are created only after the map holds every subtotal and function
		// member, so each except list is complete.
		for (AbstractFunction func : queryStatus.getFunctionList()) {
			int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal != -1 && func.isValidate()) {
				List<String[]> exceptList = new ArrayList<String[]>();
				// The joined names are split back into single names for the function.
				for (String key : map.keySet()) {
					String members = map.get(key);
					// A single name is used as is.
					if (members.indexOf("],") == -1) {
						exceptList.add(new String[] { key, members });
					} else {
						// Splitting on "]," drops the bracket; "[H].[X],[H].[Y]" gives "[H].[X"
						// and "[H].[Y]", and the bracket is added back to every part except the
						// last.
						String[] memberList = members.split("],");
						for (int i = 0; i < memberList.length; i++) {
							if (i == memberList.length - 1) {
								exceptList.add(new String[] { key, memberList[i] });
							} else {
								exceptList.add(new String[] { key, memberList[i] + "]" });
							}
						}

					}
				}
				// A null expression means the function has nothing to add, so no member is created
				// for it.
				Exp exp = func.getMemberExp(exceptList);
				if (exp != null) {
					List<MemberProperty> propertyList = func.getPropertys();
					MemberProperty[] propertys = null;
					if (propertyList.size() > 0) {
						propertys = new MemberProperty[propertyList.size()];
						propertyList.toArray(propertys);
					} else {
						propertys = new MemberProperty[0];
					}
					// Function members are built from an expression with member properties, not
					// from MDX text.
					this.createCustomMember(func.getHierarchyName(), "", func.getExpMemberName(), exp, func.getCaption(), propertys);
				} else {
					// Removes the entry recorded above for this function member.
					for (int i = 0; i < funcList.size(); i++) {
						String[] hierarchyAndMember = (String[]) funcList.get(i);
						if (hierarchyAndMember[0].equals(func.getHierarchyName()) && hierarchyAndMember[1].equals(func.getHierarchyName() + ".[" + func.getExpMemberName() + "]")) {
							funcList.remove(i);
						}
					}
				}
			}
		}
		// Subtotal members are created next, each with its hierarchy's except list.
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			int ordinal = getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
			if (ordinal != -1) {
				this.createSubtotalInfoMember(sti.getHierUniqueName(), sti.getCalculateType(), sti.getName(), map.get(sti.getHierUniqueName()), sti.getSolveOrder());
			}
		}
		// Members are placed only after every formula exists. WithOutClear keeps grid filters and
		// sorting, since execute and sort call this.
		for (AbstractFunction func : queryStatus.getFunctionList()) {
			int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal != -1 && func.isValidate()) {
				// The function member goes on the axis that already holds its hierarchy.
				this.placeMembersOnAxisWithOutClear(ordinal, func.getDimensionName(), func.getHierarchyName(), new String[] { func.getHierarchyName() + ".[" + func.getExpMemberName() + "]" });
				this.useFunctionList.add(func);
			}
		}
		// Subtotal members are placed after function members.
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			int ordinal = getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
			if (ordinal != -1) {
				this.placeMembersOnAxisWithOutClear(ordinal, sti.getDimensionName(), sti.getHierUniqueName(), new String[] { sti.getHierUniqueName() + ".[" + "BOF_Subtotal_" + sti.getName() + "]" });
				this.useSubTotalInfoList.add(sti);
			}
		}
	}
	
	/******************* column compress end *******************************************/

    private void removeSubtotalInfosFromAxis() {
        // Undoes placeSubtotalInfosOnAxis. It first takes the function members and subtotal
        // members off the axes and removes the function helper sets, then drops all their
        // formulas.
        for (Iterator it = this.useFunctionList.iterator(); it.hasNext();) {
            AbstractFunction func = (AbstractFunction) it.next();
            int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
            if (ordinal == -1)
                continue;
            if (!func.isValidate())
                continue;
            removeMembersFromAxisWithOutClear(ordinal, func.getDimensionName(), func.getHierarchyName(),
                    new String[] { func.getHierarchyName() + ".[" + func.getExpMemberName() + "]" });
        }

        // Function helper sets are removed even for functions not marked valid, when their formula
        // exists.
        for (Iterator it = this.useFunctionList.iterator(); it.hasNext();) {
            AbstractFunction func = (AbstractFunction) it.next();
            int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
            if (ordinal == -1) {
                continue;
            }

            // The set name is bracketed the same way as when it was declared.
            String setName = "[" + func.getExpSetName() + "]";
            if (this.olapModel.getPQuery().isContainFormula(setName)) {
                this.olapModel.getPQuery().removeFormula(setName);
            }
        }

        // Subtotals are taken from QueryStatus, not from useSubTotalInfoList, so subtotals added
        // since placement are also removed where their hierarchy is on an axis.
        for (int i = 0; i < this.queryStatus.getSubtotalInfos().size(); ++i) {
            SubtotalInfo sti = this.queryStatus.getSubtotalInfos().get(i);
            int ordinal = getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
            if (ordinal != -1)
                removeMembersFromAxisWithOutClear(ordinal, sti.getDimensionName(), sti.getHierUniqueName(),
                        new String[] { sti.getHierUniqueName() + ".[" + "BOF_Subtotal_" + sti.getName() + "]" });
        }
        // Formulas are dropped only after the members left the axes.
        for (Iterator it = this.useFunctionList.iterator(); it.hasNext();) {
            AbstractFunction func = (AbstractFunction) it.next();
            int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
            if (ordinal == -1)
                continue;
            if (!func.isValidate())
                continue;
            dropCustomMember(func.getHierarchyName() + ".[" + func.getExpMemberName() + "]");
        }

        for (int i = 0; i < this.queryStatus.getSubtotalInfos().size(); ++i) {
            SubtotalInfo sti = this.queryStatus.getSubtotalInfos().get(i);
            int ordinal = getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
            if (ordinal != -1)
                dropCustomMember(sti.getHierUniqueName() + ".[" + "BOF_Subtotal_" + sti.getName() + "]");
        }
    }

    public List<SubtotalInfo> getSubtotalInfos() {
        return this.queryStatus.getSubtotalInfos();
    }

    /**
     * Adds a subtotal to the persistent list; it shows up on the next execute or sort.
     */
    public void addSubtotalInfo(SubtotalInfo sti) {
        this.queryStatus.getSubtotalInfos().add(sti);
    }

    public void delSubtotalInfoByName(String stiName) {
        // Walks backwards so removing an entry does not shift entries still to be visited; every
        // subtotal with that name is removed.
        for (int i = this.queryStatus.getSubtotalInfos().size() - 1; i >= 0; --i)
            if (this.queryStatus.getSubtotalInfos().get(i).getName().equals(stiName))
                this.queryStatus.getSubtotalInfos().remove(i);
    }

    /**
     * Removes every subtotal defined on the hierarchy, walking backwards for the same reason.
     */
    public void delSubtotalInfoByHierarchyName(String hierarchyName) {
        for (int i = this.queryStatus.getSubtotalInfos().size() - 1; i >= 0; --i)
            if (this.queryStatus.getSubtotalInfos().get(i).getHierUniqueName().equals(hierarchyName))
                this.queryStatus.getSubtotalInfos().remove(i);
    }

    public void clearSubtotalInfos() {
        this.queryStatus.getSubtotalInfos().clear();
    }

    public String getParameterDisplayValueById(String paramId) {
        // Display value of the output parameter with that id, or "" when there is none.
        IParameter param = getOutputParameterById(paramId);
        return getParameterDisplayValue(param);
    }

    public String getParameterDisplayValueByName(String paramName) {
        IParameter param = getOutputParameterByName(paramName);
        return getParameterDisplayValue(param);
    }

    private String getParameterDisplayValue(IParameter param) {
        // Null and unknown parameter types give an empty string.
        if (param == null) {
            return "";
        }
        if ((param instanceof ReportParameterBO)) {
            ReportParameterBO rp = (ReportParameterBO) param;
            String displayValue = rp.getDisplayValue();
            if (StringUtil.isNullOrEmpty(displayValue)) {
                displayValue = rp.getValue();
            }
            return displayValue;
        }
        // For either parameter type an empty display value falls back to the raw value.
        if ((param instanceof OutputOlapParameter)) {
            OutputOlapParameter apParam = (OutputOlapParameter) param;
            String displayValue = apParam.getCurrentDisplayValue();
            if (StringUtil.isNullOrEmpty(displayValue)) {
                displayValue = apParam.getCurrentValue();
            }
            return displayValue;
        }

        return "";
    }

    public void setParameterValue(String name, String value, String displayValue) {
        // The value is recorded locally and in QueryStatus, which also keeps the display value.
        this.paramsValue.put(name, value);
        this.queryStatus.setParameterValue(name, value, displayValue);
    }

    public void setParameterUseDefaultValue(String paramId, boolean useDefaultValue) {
        this.queryStatus.setParameterUseDefaultValue(paramId, useDefaultValue);
    }

    public void addCustomMember(CustomMember customMember) {
        // Adds a local custom member after building its unique name and giving it a fresh id.
        String uniqueName;
        if (StringUtil.isNullOrEmpty(customMember.getParentName())) {
            uniqueName = customMember.getHierarchyName() + ".[" + customMember.getName() + "]";
        } else {
            uniqueName = customMember.getParentName() + ".[" + customMember.getName() + "]";
        }
        // Any id the caller set is replaced.
        customMember.setId(UUIDGenerator.generate());
        customMember.setUniqueName(uniqueName);
        // Rejected when a global member of this cube has the same name or alias, when a local
        // member has the same name or alias, or when the cube already has a real member with that
        // unique name.
        List sameUniqueNameCustomerMember = OlapDAOFactory.getCustomMemberDAO().getGlobalByCubeIdAndName(
                this.cube.getId(), customMember.getName());
        if (sameUniqueNameCustomerMember.size() > 0) {
            throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(customMember.getName());
        }
        List sameAliasCustomerMember = OlapDAOFactory.getCustomMemberDAO().getGlobalByCubeIdAndAlias(this.cube.getId(),
                customMember.getAlias());
        if (sameAliasCustomerMember.size() > 0) {
            throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(customMember.getAlias());
        }

        for (CustomMember current : this.customMembers) {
            if (StringUtil.equals(current.getName(), customMember.getName())) {
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(customMember.getName());
            }
            if (StringUtil.equals(current.getAlias(), customMember.getAlias())) {
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(customMember.getAlias());
            }
        }

        try {
            // Asking the server for the unique name tells whether a real member would clash with
            // the new one.
            this.olapModel.retrieveMember(uniqueName);
            Object member = this.olapModel.lookupMemberByUName(uniqueName);
            if (member != null)
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(uniqueName);
        } catch (OlapException ex) {
            // a missing member is expected here; any other failure is an error
            if (ex.getMessage().indexOf("could not find member") < 0)
                throw new BOFException(OlapErrorCode.META_GET_MEMBER_ERROR, ex);
        }
        // The member is only listed; it enters the query when an expression first uses it.
        this.customMembers.add(customMember);
    }

    public List<CustomMember> getCustomMembers() {
        return this.customMembers;
    }

    public String removeCustomMember(String id) {
        // Removes a local custom member; if in use, its expression leaves the axis or dice, which
        // also stops its use. Returns its unique name, or null when the id is unknown.
        for (Iterator it = getCustomMembers().iterator(); it.hasNext();) {
            CustomMember customMember = (CustomMember) it.next();
            if (customMember.getId().equals(id)) {
                // Unused members are only removed from the local list.
                if (getUsedCustomMemberById(id) != null) {
                    // 2 means dice, 0 or 1 an axis, -1 that the member is used but not placed.
                    int axis = getCustomMemberAxis(customMember);
                    if (axis != -1) {
                        // axis 2 stands for the dice (slicer)
                        if (axis == 2)
                            removeMembersFromDice(new String[] { customMember.getUniqueName() });
                        else
                            removeMembersFromAxis(axis, null, customMember.getHierarchyName(),
                                    new String[] { customMember.getUniqueName() });
                    } else {
                        // A used member that is placed nowhere is dropped from the used list
                        // directly.
                        removeUsedCustomMember(id);
                    }
                }
                // Removal through the iterator avoids a concurrent modification error while
                // looping over the list.
                it.remove();
                return customMember.getUniqueName();
            }
        }
        return null;
    }

    private int getCustomMemberAxis(CustomMember customMember) {
        // The dice is checked first, so a member on both the dice and an axis reports 2.
        OlapQueryDefine queryDefine = getCurrentQueryState();
        if (queryDefine.getDice() != null) {
            if (isCustomMemberInAxis(customMember, queryDefine.getDice())) {
                return 2;
            }
        }
        // Returns the first axis whose selections name the member.
        for (int i = 0; i < queryDefine.getAxisList().size(); ++i) {

            if (isCustomMemberInAxis(customMember, queryDefine.getAxisList().get(i)))
                return i;
        }
        return -1;
    }

    private boolean isCustomMemberInAxis(CustomMember customMember, OlapQueryAxisDefine olapQueryAxisDefine) {
        // True when a selection of type CUSTOM_XMLA_MEMBER names the member's exact unique name.
        List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
        for (HierarchyDefine hierarchyDefine : hierList) {
            List<Selection> selectionList = hierarchyDefine.getSelections();
            for (Selection selection : selectionList) {
                if (selection.getSelectionType().equals(SelectionType.CUSTOM_XMLA_MEMBER)) {
                    String mdx = selection.getMdx();
                    if (StringUtil.equals(mdx, customMember.getUniqueName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public CustomMember getCustomMember(String id) {
        for (CustomMember customMember : getCustomMembers()) {
            if (customMember.getId().equals(id)) {
                return customMember;
            }
        }

        return null;
    }

    public CustomMember getCustomMemberByName(String name) {
        // Matches by unique name. A global member is refreshed from the database (alias and MDX
        // define) and raises META_CUSTOMMEMBER_NOT_EXIST when its row was deleted; local members
        // are returned as held.
        for (CustomMember customMember : this.globalCustomMembers) {
            if (customMember.getUniqueName().equals(name)) {
                CustomMember dbCustomMember = OlapDAOFactory.getCustomMemberDAO().load(
                        customMember.getId());
                if (dbCustomMember == null) {
                    throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(customMember
                            .getAlias());
                }

                customMember.setAlias(dbCustomMember.getAlias());
                customMember.setMdxDefine(dbCustomMember.getMdxDefine());
                return customMember;
            }
        }

        for (CustomMember customMember : getCustomMembers()) {
            if (customMember.getUniqueName().equals(name)) {
                return customMember;
            }
        }
        return null;
    }

    public void addNamedSet(NamedSet namedSet) {
        // Rejects a named set that clashes by name or alias with a global set of this cube or a
        // local set; unlike addCustomMember it keeps the caller's id.
        List<NamedSet> sameNameNamedSets = OlapDAOFactory.getNamedSetDAO().getGlobalByCubeIdAndName(
                this.cube.getId(), namedSet.getName());
        if (sameNameNamedSets.size() > 0) {
            throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(namedSet.getName());
        }
        List<NamedSet> sameAliasNamedSets = OlapDAOFactory.getNamedSetDAO().getGlobalByCubeIdAndAlias(
                this.cube.getId(), namedSet.getAlias());
        if (sameAliasNamedSets.size() > 0) {
            throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(namedSet.getAlias());
        }
        for (NamedSet current : this.namedSets) {
            if (StringUtil.equals(current.getName(), namedSet.getName()))
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(namedSet.getName());
            if (StringUtil.equals(current.getAlias(), namedSet.getAlias())) {
                throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(namedSet.getAlias());
            }
        }
        // Listed only; the set enters the query when an expression first uses it.
        this.namedSets.add(namedSet);
    }

    public List<NamedSet> getNamedSets() {
        return this.namedSets;
    }

    public String removeNamedSet(String id) {
        // Same pattern as removeCustomMember, with the expression in the "[name]" form; returns
        // the set name or null.
        for (Iterator it = getNamedSets().iterator(); it.hasNext();) {
            NamedSet namedSet = (NamedSet) it.next();
            if (namedSet.getId().equals(id)) {
                if (getUsedNamedSetById(id) != null) {
                    // Same dice/axis/-1 convention as getCustomMemberAxis.
                    int axis = getNamedSetAxis(namedSet);
                    if (axis != -1) {
                        if (axis == 2)
                            removeMembersFromDice(new String[] { "[" + namedSet.getName() + "]" });
                        else
                            removeMembersFromAxis(axis, null, namedSet.getHierarchyName(),
                                    new String[] { "[" + namedSet.getName() + "]" });
                    } else {
                        removeUsedNamedSet(id);
                    }
                }
                it.remove();
                return namedSet.getName();
            }
        }
        return null;
    }

    private int getNamedSetAxis(NamedSet namedSet) {
        // Dice first, then axes in order; -1 when no selection names the set.
        OlapQueryDefine queryDefine = getCurrentQueryState();
        if (queryDefine.getDice() != null) {
            if (isNamedSetInAxis(namedSet, queryDefine.getDice())) {
                return 2;
            }
        }
        for (int i = 0; i < queryDefine.getAxisList().size(); ++i) {
            if (isNamedSetInAxis(namedSet, queryDefine.getAxisList().get(i)))
                return i;
        }
        return -1;
    }

    private boolean isNamedSetInAxis(NamedSet namedSet, OlapQueryAxisDefine olapQueryAxisDefine) {
        // True when a FUNCALL_NAMEDSET selection equals the bracketed set name.
        List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
        for (HierarchyDefine hierarchyDefine : hierList) {
            List<Selection> selectionList = hierarchyDefine.getSelections();
            for (Selection selection : selectionList) {
                if (selection.getSelectionType().equals(SelectionType.FUNCALL_NAMEDSET)) {
                    String mdx = selection.getMdx();
                    if (StringUtil.equals(mdx, "[" + namedSet.getName() + "]")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public NamedSet getNamedSet(String id) {
        for (NamedSet namedSet : getNamedSets()) {
            if (namedSet.getId().equals(id)) {
                return namedSet;
            }
        }

        return null;
    }

    public void addUsedCustomMember(CustomMember customMember) {
        // A changed alias stored for a global member with the same unique name replaces the
        // member's alias before it is listed.
        for (Map.Entry<CustomMember, String> entry : this.queryStatus.getModifiedGlobalCustomMemberAliasMap()
                .entrySet()) {
            if (entry.getKey().getUniqueName().equals(customMember.getUniqueName())) {
                customMember.setAlias(entry.getValue());
                break;
            }
        }
        // Duplicates are not checked; callers check getUsedCustomMember* first.
        this.queryStatus.getUsedCustomMembers().add(customMember);
    }

    public void createCustomMember(CustomMember customMember) {
        // Parsing the define also declares any members, sets and parameters it references.
        String mdxDefine = parseMDXDefine(customMember.getMdxDefine());
        // The define is quoted unless it starts or ends with a quote: "a+b" becomes "'a+b'" and
        // "'a+b'" stays the same.
        if (!mdxDefine.startsWith("'")&&!mdxDefine.endsWith("'"))
        	mdxDefine = "'"+mdxDefine+"'";
        // An unparseable solve order falls back to 1, so "x" adds ", SOLVE_ORDER = 1".
        if (!StringUtil.isNullOrEmpty(customMember.getSolveOrder())) {
            int solveOrder = 1;
            try {
                solveOrder = Integer.parseInt(customMember.getSolveOrder());
            } catch (Exception e) {
            }
            mdxDefine = mdxDefine + ", SOLVE_ORDER = " + solveOrder;
        }

        // The caption falls back to the name when there is no alias.
        String memberCaption = customMember.getAlias();
        if (StringUtil.isNullOrEmpty(memberCaption)) {
            memberCaption = customMember.getName();
        }
        // Cached model results are cleared, since they were computed without this member.
        CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
        createCustomMember(customMember.getHierarchyName(), customMember.getParentName(), customMember.getName(),
                mdxDefine, memberCaption);
    }

    public String parseSimpleMDXDefine(String mdxDefine) {
        // Converts an expression into MDX, declaring referenced custom members and named sets, but
        // passes parameters through as text without registering them.
        ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
        List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
        StringBuilder sb = new StringBuilder();
        for (Node childNode : childNodes) {
            switch (childNode.getNodeType()) {
                case CUSTOMMEMBER:
                    CustomMemberNode cmNode = (CustomMemberNode) childNode;
                    String customMemberid = cmNode.getId();
                    CustomMember cm = getCustomMemberById(customMemberid);
                    if (cm == null) {
                        throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode
                                .getText());
                    }

                    if (getUsedCustomMemberById(customMemberid) == null) {
                        createCustomMember(cm);
                        addUsedCustomMember(cm);
                    }

                    sb.append(cm.getUniqueName());
                    break;
                case NAMEDSET:
                    NamedSetNode nsNode = (NamedSetNode) childNode;
                    String nsId = nsNode.getId();
                    NamedSet ns = getNamedSetById(nsId);
                    if (ns == null) {
                        // A missing named set is reported with the custom member code here as
                        // well.
                        throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode
                                .getText());
                    }

                    if (getUsedNamedSetById(nsId) == null) {
                        createNamedSet(ns);
                        addUsedNamedSet(ns);
                    }

                    sb.append("[" + ns.getName() + "]");
                    break;
                case FUNCTION:
                    FunctionNode fNode = (FunctionNode) childNode;

                    // Functions produce their own MDX, given the cube id and this query.
                    sb.append(fNode.toMdxStringWithCubeId(getCube().getId(), this));
                    break;
                default:
                    sb.append(childNode.toMdxString());
            }
        }

        return sb.toString();
    }

    public String parseMDXDefine(String mdxDefine) {
        // Converts an expression node tree into MDX text. Referenced custom members and named sets
        // are declared and marked used the first time they appear. OLAP and relational parameters
        // are registered as output parameters.
        ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
        List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
        StringBuffer sb = new StringBuffer();
        for (Node childNode : childNodes) {
            switch (childNode.getNodeType()) {
                case CUSTOMMEMBER:
                    CustomMemberNode cmNode = (CustomMemberNode) childNode;
                    String customMemberid = cmNode.getId();
                    CustomMember cm = getCustomMemberById(customMemberid);
                    if (cm == null) {
                        throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode
                                .getText());
                    }

                    // The used check stops a second declaration of the same member when it appears
                    // more than once.
                    if (getUsedCustomMemberById(customMemberid) == null) {
                        createCustomMember(cm);
                        addUsedCustomMember(cm);
                    }

                    sb.append(cm.getUniqueName());
                    break;
                case NAMEDSET:
                    NamedSetNode nsNode = (NamedSetNode) childNode;
                    String nsId = nsNode.getId();
                    NamedSet ns = getNamedSetById(nsId);
                    if (ns == null) {
                        throw new BOFException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode
                                .getText());
                    }

                    if (getUsedNamedSetById(nsId) == null) {
                        createNamedSet(ns);
                        addUsedNamedSet(ns);
                    }

                    sb.append("[" + ns.getName() + "]");
                    break;
                case FUNCTION:
                    FunctionNode fNode = (FunctionNode) childNode;

                    sb.append(fNode.toMdxStringWithCubeId(getCube().getId(), this));
                    break;
                case APPARAM:
                    // The parameter is registered before its MDX text is added, so the query has
                    // it on the next execute.
                    createOlapParameter(childNode);
                    sb.append(childNode.toMdxString());
                    break;
                case PARAM:
                    // Relational parameters are carried by a generated business view and report,
                    // created below.
                    createOltpParameter(childNode);
                    sb.append(childNode.toMdxString());
                    break;
                default:
                    sb.append(childNode.toMdxString());
            }
        }

        return sb.toString();
    }

	private void createOltpParameter(Node childNode) {
		// Registers a relational parameter by counting its uses, and on first use rebuilds the
		// generated view and report that expose every relational parameter seen so far.
		com.galtanor.repository.Parameter param = (com.galtanor.repository.Parameter) GaltaNorDAOFactory.getParameterDAO().load(childNode.getText());
		if (param == null) {
			throw new BOFException(OlapErrorCode.META_PARAM_NOT_EXIST).setDetail(childNode.getText());
		}
		// A report parameter already built for this id only has its use count raised.
		ReportParameterBO rpBO = getReportParameterBOByOrignalParamId(childNode.getText());
		if (rpBO!= null) {
			// The first use records a count of 1; later uses add one and return at once.
			Integer timeInt = queryStatus.getParameterUsedTimeMap().get(rpBO.getId());
			int time = 1;
			boolean exist = false;
			if (timeInt != null) {
				time = timeInt + 1;
				exist = true;
			}
			queryStatus.getParameterUsedTimeMap().put(rpBO.getId(), time);
			if (exist) {
				return;
			}
		}
		// The previous report's parameters are removed from the panel and from QueryStatus before
		// the report is closed and its view leaves the pool.
		if (reportBO != null) {
			List<OutputParameter> params = viewBO.getOutputParameters();
			for (OutputParameter outParam : params) {
				ReportParameterBO parameterBO = reportBO.createReportParam();
				parameterBO.setId(outParam.getId());
				parameterBO.setAlias(outParam.getAlias());
				parameterBO.getDataSource().getName();
				// The panel lists each parameter under both its child id and its own id, so both
				// entries are removed.
				IParameter old = getParameterPanel().getParams().remove(outParam.getChildren().get(0));
				if (old != null) {
					getParameterPanel().getParams().remove(old.getId());
					queryStatus.removeOutputParameter(old.getId());
				}
			}
			reportBO.close();
			MetaDataRuntimeContext.getMetaDataRuntimeContext().businessViewPool.remove(viewBO.getId());
		}
		// The view id is created once and stored in QueryStatus, so later rebuilds and saves reuse
		// it.
		if (queryStatus.getOltpViewId() == null) {
			queryStatus.setOltpViewId(UUIDGenerator.generate());
		}
		// The view is put in the shared business view pool under that id so the report can find
		// it.
		viewBO = new BusinessViewBO(queryStatus.getOltpViewId(), true);
		MetaDataRuntimeContext.getMetaDataRuntimeContext().businessViewPool.put(viewBO.getId(), viewBO);
		// The set keeps each parameter id once.
		tpParams.add(childNode.getText());
		// With ids p1 and p2 the text is "select 1 from t where ^P_p1^=0 and ^P_p2^=0 and 1=1",
		// one condition per parameter.
		StringBuilder sql = new StringBuilder("select 1 from t where ");
		for (String str : tpParams) {
			sql.append("^P_").append(str).append("^=0 and ");
		}
		sql.append("1=1");
		// The view derives its output parameters from the conditions in this text.
		viewBO.createTextQuery(sql.toString());
		// A new report is bound to the same parameter panel and to the view.
		reportBO = new SimpleReportBO();
		reportBO.setParameterPanel(getParameterPanel());
		reportBO.setBusinessViewId(viewBO.getId());
		List<OutputParameter> params = viewBO.getOutputParameters();
		for (OutputParameter outParam : params) {
			ReportParameterBO parameterBO = reportBO.createReportParam();
			parameterBO.setId(outParam.getId());
			parameterBO.setAlias(outParam.getAlias());
			parameterBO.getDataSource().getName();
			// A default value is a JSON array of pairs; the first pair gives value and display
			// value.
			String defaultValue = parameterBO.getReferencedParameter().getDefaultValue();
			if (!StringUtil.isNullOrEmpty(defaultValue)) {
				JSONArray jarray = JSONArray.fromString(defaultValue);
				List<List<String>> values = (List<List<String>>) JSONArray.toList(jarray);
				parameterBO.setValue(values.get(0).get(0), values.get(0).get(1));
			}
			// Registered under the child id and its own id, matching the removal done during the
			// next rebuild.
			getParameterPanel().getParams().put(outParam.getChildren().get(0), parameterBO);
			getParameterPanel().getParams().put(parameterBO.getId(), parameterBO);
			queryStatus.addOutputParameter(parameterBO);
		}
	}
	
	private void createOlapParameter(Node childNode) {
		// Registers an OLAP parameter as an output parameter and, if the query lacks it, as a
		// query parameter filled from its default; an unknown id raises META_PARAM_NOT_EXIST.
		OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(childNode.getText());
		if (param == null) {
			throw new BOFException(OlapErrorCode.META_PARAM_NOT_EXIST).setDetail(childNode.getText());
		}
		// Whether the default value is used comes from the system configuration.
		OutputOlapParameter outputParam = new OutputOlapParameter(this, param);
		outputParam.setUseDefaultValue(getOlapParamDefault());
		// The registration block runs when addOutputParameter returns false.
		if (!queryStatus.addOutputParameter(outputParam)) {
			// MDX defaults and MDX standby values are parsed so the members, sets and parameters
			// they reference are declared too.
			if (param.getDefaultType() == ParamExprType.MDX) {
				parseMDXDefine(param.getDefaultValue());
			}
			if (param.getStandbyType() == ParamExprType.MDX) {
				JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
				parseMDXDefine(jobj.getString("value"));
			}
			// The parameter is added to the panel before the query parameter is created.
			parameterPanel.addParameter(outputParam);
			Parameter p = olapModel.getPQuery().getParaMap().get(outputParam.getId());
			// A member-type query parameter is created once; its value then comes from the
			// parameter's default.
			if (p == null) {
				p = new Parameter(outputParam.getId(), Parameter.TYPE_MEMBER, 0);
				olapModel.getPQuery().getParaMap().put(outputParam.getId(), p);
				parameterPanel.setParamCurrentValueFromDefaultValue(outputParam);
			}
		}
	}
	
	/**
	 * remove the used custom members with the id, dropping them and their parameters
	 */
	public void removeUsedCustomMember(String id) {
		// Drops every used entry with the id: the formula leaves the query and parameters named in
		// its define are unregistered.
		Iterator<CustomMember> it = queryStatus.getUsedCustomMembers().iterator();
		while (it.hasNext()) {
			CustomMember customMember = it.next();
			// All matching entries are handled, not just the first.
			if (customMember.getId().equals(id)) {
				dropCustomMember(customMember.getUniqueName());
				// Runs with the define of the member being removed, so only its own parameters are
				// unregistered.
				processRemoveParam(customMember.getMdxDefine());
				it.remove();
			}
		}
	}
	
	private ReportParameterBO getReportParameterBOByOrignalParamId(String paramId) {
		List<IParameter> plist = getOutputParamemters();		
		// Finds the report parameter whose referenced output parameter lists paramId among its
		// children.
		for (IParameter parameter : plist) {
			if (parameter instanceof ReportParameterBO) {
				ReportParameterBO rpb = (ReportParameterBO) parameter;				
				OutputParameter op = rpb.getReferencedParameter();
				List<String> pids = op.getChildren();
				for (String pid : pids) {					
					if (paramId.equals(pid)) {
						return rpb;
					}
				}
			}
		}
		return null;
	}
	
	private void processRemoveParam(String mdxDefine) {
		// Undoes the parameter registration done by parseMDXDefine for one define.
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		for (Node childNode : childNodes) {
			String paramId = childNode.getText();
			switch (childNode.getNodeType()) {
				case FUNCTION:
					String name = childNode.getText().trim();
					if (name.equals("GetSelectedMembers")) {
						// The whole first argument has its outer delimiters stripped. For example,
						// "[Product]" becomes "Product", which gives the key
						// "_BOF_AutoParam_SelectedMembers_Product".
						String mdx = childNode.getFirstChild().toMdxString().trim();
						String pName = mdx.substring(1, mdx.length()-1);
						olapModel.getPQuery().getParaMap().remove("_BOF_AutoParam_SelectedMembers_" + pName);
					}
					break;
				case APPARAM:
					// OLAP parameters are unregistered only when QueryStatus actually removed
					// them; their own MDX defaults are processed the same way.
					OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(paramId);
					// removeOutputParameter returns true only when it removed something, which
					// limits the cleanup to parameters that were registered.
					if (queryStatus.removeOutputParameter(paramId)) {
						if (param != null) {
							if (param.getDefaultType() == ParamExprType.MDX) {
								processRemoveParam(param.getDefaultValue());
							}
							if (param.getStandbyType() == ParamExprType.MDX) {
								JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
								processRemoveParam(jobj.getString("value"));
							}
						}
						// Removed from the panel and from the parsed query's parameters as well.
						parameterPanel.removeParameter(paramId);
						olapModel.getPQuery().getParaMap().remove(paramId);
					}
					break;
				case PARAM:
					// Relational parameters are removed from QueryStatus only.
					ReportParameterBO rpBO = getReportParameterBOByOrignalParamId(paramId);
					if (rpBO != null && queryStatus.removeOutputParameter(rpBO.getId())) {
					}
					break;
				default:
					break;
			}
		}
	}	
	
	/**
	 * Returns true if there is a custom member with specific id used in
	 * this olap query
	 * 
	 * @param id
	 * @return true if there is such custom member used
	 */
	public boolean isExistInUsedCustomMember(String id) {
		// True when a used custom member has the id.
		for (CustomMember customMember : queryStatus.getUsedCustomMembers()) {
			if (customMember.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return the custom member with specific name used in this olap query
	 * 
	 * @param name ---name of the member
	 * @return a custom member
	 */
	public CustomMember getUsedCustomMemberByName(String name) {
		// Matches the short member name, not the unique name.
		for (CustomMember customMember : queryStatus.getUsedCustomMembers()) {
			if (customMember.getName().equals(name)) {
				return customMember;
			}
		}
		return null;
	}
	
	/**
	 * Returns the used custom member with specific unique name in this olap
	 * query
	 * 
	 * @param name the unique name
	 */
	public CustomMember getUsedCustomMemberByUniqueName(String name) {
		// Matches the full unique name, which is what axis selections hold.
		for (CustomMember customMember : queryStatus.getUsedCustomMembers()) {
			if (customMember.getUniqueName().equals(name)) {
				return customMember;
			}
		}
		return null;
	}
	
	/**
	 * Return the named set with specific uniqueName of the query
	 * 
	 * @param name---the uniqueName of the named set
	 * @return ---a named set
	 */
	public NamedSet getNamedSetByName(String name) {
		// retrieve the named set defition from local and global both
		List<NamedSet> allNamedSet = new ArrayList<NamedSet>();
		// Global sets are searched before local ones.
		allNamedSet.addAll(globalNamedSets);
		allNamedSet.addAll(getNamedSets());
		for (NamedSet namedSet : allNamedSet) {
			String uniqueName = "[" + namedSet.getName() + "]";
			if (uniqueName.equals(name)) {
				// A global set is refreshed from its database row (alias and MDX define); a
				// deleted row raises META_NAMEDSET_NOT_EXIST.
				if (namedSet.getType() == NamedSetType.GLOBAL) {
					NamedSet dbNamedSet = OlapDAOFactory.getNamedSetDAO().load(namedSet.getId());
					if (dbNamedSet == null) {
						throw new BOFException(OlapErrorCode.META_NAMEDSET_NOT_EXIST).setDetail(namedSet.getAlias());
					}
					namedSet.setAlias(dbNamedSet.getAlias());
					namedSet.setMdxDefine(dbNamedSet.getMdxDefine());
				}
				return namedSet;
			}
		}
		return null;
	}
	
	/**
	 * add the namedSet into the used named set list
	 * 
	 * @param namedSet
	 */
	public void addUsedNamedSet(NamedSet namedSet) {
		// Duplicates are not checked; callers check getUsedNamedSetByName or getUsedNamedSetById
		// first.
		queryStatus.getUsedNamedSets().add(namedSet);
	}
	
	/**
	 * Declare the named set in the query
	 * 
	 * @param namedSet
	 */
	public void createNamedSet(NamedSet namedSet) {
		// The set is declared under the bracketed name after its define is parsed, so nested
		// references exist first.
		String name = "[" + namedSet.getName() + "]";
		String mdxDefine = parseMDXDefine(namedSet.getMdxDefine());
		createNamedSet(namedSet.getHierarchyName(), name, mdxDefine);
	}
	
	/**
	 * remove the used named sets with the id, dropping them and their parameters
	 */
	public void removeUsedNamedSet(String id) {
		// Drops every used set with the id, removing its formula and unregistering the parameters
		// named in its define.
		Iterator<NamedSet> it = queryStatus.getUsedNamedSets().iterator();
		while (it.hasNext()) {
			NamedSet namedSet = it.next();
			if (namedSet.getId().equals(id)) {
				String name = "[" + namedSet.getName() + "]";
				dropNamedSet(name);
				processRemoveParam(namedSet.getMdxDefine());
				it.remove();
			}
		}
	}
	
	/**
	 * return the used namedset of the query with specific uniqueName
	 * 
	 * @param name the uniqueName
	 * @return a namedset
	 */
	public NamedSet getUsedNamedSetByName(String name) {
		// The argument must be the bracketed set name.
		for (NamedSet namedSet : queryStatus.getUsedNamedSets()) {
			String uniqueName = "[" + namedSet.getName() + "]";
			if (uniqueName.equals(name)) {
				return namedSet;
			}
		}
		return null;
	}
	
	/**
	 * return all the output parameters of the query
	 * 
	 * @return a list of output parameters
	 */
	public List<IParameter> getOutputParamemters() {
		// The live list from QueryStatus, so changes made through it affect the query.
		return queryStatus.getOutputParameters();
	}
	
	/**
	 * return the output parameter with specific paramId
	 * 
	 * @param paramId
	 * @return output parameter
	 */
	public IParameter getOutputParameterById(String paramId) {
		// Linear search by id; null when absent.
		List<IParameter> paramList = queryStatus.getOutputParameters();
		for (IParameter outputParameter : paramList) {
			if (outputParameter.getId().equals(paramId)) {
				return outputParameter;
			}
		}
		return null;
	}
	
	/**
	 * return the output parameter with specific name or alias
	 * 
	 * @param paramName the param's name or alias
	 * @return output parameter
	 */
	public IParameter getOutputParameterByName(String paramName) {
		// Name matches win over alias matches.
		List<IParameter> paramList = queryStatus.getOutputParameters();
		//find from name first
		for (IParameter outputParameter : paramList) {
			if (outputParameter.getName().equals(paramName)) {
				return outputParameter;
			}
		}
		//then find from alias
		for (IParameter outputParameter : paramList) {
			if (outputParameter.getAlias().equals(paramName)) {
				return outputParameter;
			}
		}
		return null;
	}
	
	/**
	 * Add a filter to the query
	 * 
	 * @param clientFilter A filter object
	 */
	public void addFilter(Filter clientFilter) {
		// First, check for duplicates
		for (Filter filter : getFilters()) {
			// A new filter must differ from every existing one by both name and alias.
			if (StringUtil.equals(filter.getName(), clientFilter.getName())) {
				throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientFilter.getName());
			} else if (StringUtil.equals(filter.getAlias(), clientFilter.getAlias())) {
				throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientFilter.getAlias());
			}
		}
		// The filter gets a fresh id even if the caller set one.
		clientFilter.setId(UUIDGenerator.generate());
		getFilters().add(clientFilter);
	}
	
	/**
	 * Updates a filter in the query
	 * 
	 * @param clientFilter The filter, whose ID selects the filter to update
	 */
	public void updateFilter(Filter clientFilter) {
		// Copies the editable fields onto the stored filter; an unknown id is ignored.
		Filter filter = getFilter(clientFilter.getId());
		if (filter != null) {
			filter.setAlias(clientFilter.getAlias());
			filter.setDefine1(clientFilter.getDefine1());
			filter.setDefine2(clientFilter.getDefine2());
			filter.setDesc(clientFilter.getDesc());
			filter.setFilterType(clientFilter.getFilterType());
			filter.setHierarchy(clientFilter.getHierarchy());
			filter.setLevel(clientFilter.getLevel());
			filter.setMeasureHierarchy(clientFilter.getMeasureHierarchy());
			filter.setMeasureName(clientFilter.getMeasureName());
			filter.setMeasureMemberCaption(clientFilter.getMeasureMemberCaption());
			filter.setOperatorType(clientFilter.getOperatorType());
			filter.setPropertyName(clientFilter.getPropertyName());
			filter.setComponentDefine(clientFilter.getComponentDefine());
			filter.setEnable(clientFilter.isEnable());
		}
	}
	
	/**
	 * Remove a filter from query.
	 * 
	 * @param filterId
	 * @return True if filter existed
	 */
	public boolean removeFilter(String filterId) {
		// Removes the first filter with the id and reports whether one was found.
		for (Iterator<Filter> it = getFilters().iterator(); it.hasNext();) {
			Filter filter = it.next();
			if (filter.getId().equals(filterId)) {
				it.remove();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get one of the query's filters
	 * 
	 * @param filterId The filter ID
	 * @return The filter, or null if filter doesn't exist
	 */
	public Filter getFilter(String filterId) {
		for (Filter filter : getFilters()) {
			if (filter.getId().equals(filterId)) {
				return filter;
			}
		}
		return null;
	}
	
	/**
	 * Get all the query's filter
	 * 
	 * @return all the filter of the olapquery
	 */
	public List<Filter> getFilters() {
		return queryStatus.getFilters();
	}
	
	public String getId() {
		// Returns null when no stored query is attached, as getName and getAlias do.
		if (olapQuery == null) {
			return null;
		}
		return olapQuery.getId();
	}
	
	public String getName() {
		return olapQuery == null ? null : olapQuery.getName();
	}
	
	public String getAlias() {
		return olapQuery == null ? null : olapQuery.getAlias();
	}
	
	private Map<String, List<Filter>> getReportFilterMap() {
		// Groups enabled filters by hierarchy unique name, keeping list order within each
		// hierarchy.
		Map<String, List<Filter>> hirarchyFilterMap = new HashMap<String, List<Filter>>();
		for (Filter filter : getFilters()) {
			if (!filter.isEnable()) {
				continue;
			}
			// A filter stores a hierarchy id, which is resolved to its unique name.
			String hirarchyId = filter.getHierarchy();
			DimensionHierarchy hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(hirarchyId);
			String hirarchyName;
			// When no hierarchy has that id, the stored value itself is used as the name.
			if (hierarchy != null) {
				hirarchyName = hierarchy.getName();
			} else {
				hirarchyName = hirarchyId;
			}
			// The list for a hierarchy is created on its first filter.
			List<Filter> filterList = hirarchyFilterMap.get(hirarchyName);
			if (filterList == null) {
				filterList = new ArrayList<Filter>();
				hirarchyFilterMap.put(hirarchyName, filterList);
			}
			filterList.add(filter);
		}
		return hirarchyFilterMap;
	}
	
	private void resetMembersOnAxis(int axis, List<HierarchyDefine> hierarchyDefines, boolean dealState) {
		// Clears every hierarchy on one axis (2 is the dice) and places the given definitions
		// instead. With dealState it keeps parameter values and custom member solve orders across
		// the change.
		OlapQueryDefine queryDefine = getCurrentQueryState();
		OlapQueryAxisDefine axisDefine;
		// The current definition of the axis is cloned, because the removals below change the
		// model it was built from.
		if (axis == 2) {
			if (queryDefine.getDice() != null) {
				axisDefine = (OlapQueryAxisDefine) queryDefine.getDice().clone();
			} else {
				axisDefine = null;
			}
		} else {
			if (queryDefine.getAxisList() != null) {
				if (axis < queryDefine.getAxisList().size()) {
					axisDefine = (OlapQueryAxisDefine) queryDefine.getAxisList().get(axis).clone();
				} else {
					axisDefine = null;
				}
			} else {
				axisDefine = null;
			}
		}
		// Stays empty when dealState is false, and restoreAxisState is then not called.
		Map<String, String> customMemberSolveOrderMap = new HashMap<String, String>();
		if (dealState) {
			//save current params and custom member solve orders
			saveAxisState(tempParams, customMemberSolveOrderMap);
		}
		// Old hierarchy definitions are kept to detect which dice parameters changed hierarchy
		// selection.
		List<HierarchyDefine> oldHierarchyDefines = new ArrayList<HierarchyDefine>();
		if (axisDefine != null) {
			oldHierarchyDefines = ((OlapQueryAxisDefine) axisDefine.clone()).getHierarchys();
			for (HierarchyDefine hierarchy : axisDefine.getHierarchys()) {
				removeHierarchyDefineFromAxis(axis, hierarchy);
			}
		}
		// New hierarchies are placed one at a time with the normal placement methods, so each one
		// gets its own memo handling.
		for (HierarchyDefine hierarchy : hierarchyDefines) {
			String dimensionName = hierarchy.getDimensionName();
			String hierarchyName = hierarchy.getName();
			List<String> expList = new ArrayList<String>();
			for (Selection selection : hierarchy.getSelections()) {
				expList.add(selection.getMdx());
			}
			String[] expArray = expList.toArray(new String[expList.size()]);
			// Index 2 is the dice.
			if (axis == 2) {
				placeMembersOnDice(dimensionName, hierarchyName, expArray);
			} else {
				placeMembersOnAxis(axis, dimensionName, hierarchyName, expArray);
			}
		}
		if (dealState) {
			//compare old and new hierarchy defines of dice custom member params
			Iterator<IParameter> it = tempParams.iterator();
			while (it.hasNext()) {
				// Only dice member parameters are checked.
				IParameter param = it.next();
				if (param.getId().startsWith("_BOF_Dice_CustomerMember_")
						&& param instanceof OutputOlapParameter) {
					OutputOlapParameter olapParam = (OutputOlapParameter) param;
					// The parameter's component define holds a JSON hierarchy whose id leads to
					// the hierarchy unique name.
					JSONObject cdefine = JSONObject.fromString(olapParam.getComponentDefine());
					String hierarchy = cdefine.getString("hierarchy");
					JSONObject hObj = JSONObject.fromString(hierarchy);
					String hierId = hObj.getString("id");
					// The part from the first bracket on is kept: "x.[Store]" gives "[Store]".
					String shortId = hierId.substring(hierId.indexOf('['));
					HierarchyDefine oldHierDefine = getHierarchyDefineByName(oldHierarchyDefines, shortId);
					HierarchyDefine newHierDefine = getHierarchyDefineByName(hierarchyDefines, shortId);
					// When the hierarchy's selection changed, the saved clone takes the new
					// standby value, so restoring does not bring the old one back.
					if (oldHierDefine != null && newHierDefine != null && !oldHierDefine.equals(newHierDefine)) {
						//update temp params
						for (IParameter newParam : queryStatus.getOutputParameters()) {
							if (newParam.getId().equals(olapParam.getId())) {
								OutputOlapParameter newApParam = (OutputOlapParameter) newParam;
								olapParam.setStandbyValue(newApParam.getStandbyValue());
								break;
							}
						}
					}
				}
			}
			// tempParams is cleared after the restore, so the next call starts empty.
			restoreAxisState(tempParams, customMemberSolveOrderMap);
			tempParams.clear();
		}
	}
	
	/**
	 * Finds the HierarchyDefine with specific name in the list.
	 * 
	 * @param hiersDefine
	 * @param name
	 * @return the HierarchyDefine, or null if none has the name
	 */
	private HierarchyDefine getHierarchyDefineByName(List<HierarchyDefine> hiersDefine, String name) {
		// First definition whose name equals the given name, or null.
		for (HierarchyDefine hierarchy : hiersDefine) {
			if (StringUtil.equals(hierarchy.getName(), name)) {
				return hierarchy;
			}
		}
		return null;
	}
	
	/**
	 * Clear all member selected in specific axis and set the new members defined in the specific HierarchyDefine
	 * List.
	 * 
	 * @param axis
	 *            the axis whose members will be replaced
	 * @param hierarchyDefines
	 *            the new members defined in the List
	 */
	public void resetMembersOnAxis(int axis, List<HierarchyDefine> hierarchyDefines) {
		// Replaces an axis's hierarchies and keeps parameter values and solve orders.
		resetMembersOnAxis(axis, hierarchyDefines, true);
	}
	
	/**
	 * Remove the specific HierarchyDefine from the specific axis.
	 * 
	 * @param axis
	 * @param hierarchy
	 */
	public void removeHierarchyDefineFromAxis(int axis, HierarchyDefine hierarchy) {
		// Removes all selections of one hierarchy from an axis or, for index 2, from the dice.
		String dimensionName = hierarchy.getDimensionName();
		String hierarchyName = hierarchy.getName();
		List<String> expList = new ArrayList<String>();
		for (Selection selection : hierarchy.getSelections()) {
			expList.add(selection.getMdx());
		}
		String[] expArray = expList.toArray(new String[expList.size()]);
		if (axis == 2) {
			removeMembersFromDice(expArray);
		} else {
			removeMembersFromAxis(axis, dimensionName, hierarchyName, expArray);
		}
	}
	
	/**
	 * save copies of the query's output params and the solve orders of the used custom members.
	 * 
	 * @param params
	 * @param customMemberSolveOrderMap
	 */
	public void saveAxisState(List<IParameter> params, Map<String, String> customMemberSolveOrderMap) {
		// OLAP and report parameters are cloned, so later changes to the live ones do not alter
		// the saved state.
		for (IParameter param : getOutputParamemters()) {
			if (param instanceof OutputOlapParameter) {
				OutputOlapParameter apParam = (OutputOlapParameter) param;
				params.add(apParam.clone());
			} else if (param instanceof ReportParameterBO) {
				ReportParameterBO rp = (ReportParameterBO) param;
				params.add(rp.clone());
			}
		}
		// Solve orders are saved by member id.
		for (CustomMember customMember : getUsedCustomMembers()) {
			customMemberSolveOrderMap.put(customMember.getId(), customMember.getSolveOrder());
		}
	}

	@Override
	public void restoreAxisState(List<IParameter> params, Map<String, String> customMemberSolveOrderMap) {

		// Each used member with a saved solve order gets it back; its formula is rebuilt through
		// updateUsedCustomMember with a clone.
		for (CustomMember customMember : getUsedCustomMembers()) {
			String solveOrder = customMemberSolveOrderMap.get(customMember.getId());
			if (!StringUtil.isNullOrEmpty(solveOrder)) {
				customMember.setSolveOrder(solveOrder);
				// The clone only carries id and solve order into updateUsedCustomMember.
				updateUsedCustomMember((CustomMember) customMember.clone());
			}
		}

		// Saved parameter values are copied back onto the live parameters.
		if (params != null && !params.isEmpty()) {
			List<IParameter> pList = queryStatus.getOutputParameters();
			for (Iterator iterator = pList.iterator(); iterator.hasNext();) {
				IParameter parameter = (IParameter) iterator.next();
				for (IParameter param : params) {
					if (parameter instanceof OutputOlapParameter && param instanceof OutputOlapParameter) {
						if (parameter.getId().equals(param.getId())) {
							// Parameters marked as updated in QueryStatus are copied whole; the
							// others only get back current value and display value.
							if (queryStatus.containsByUpdatedOlapParam(param.getId())) {
								((OutputOlapParameter) parameter).copy((OutputOlapParameter) param);
								break;
							} else {
								// Keeps the definition of the live parameter and restores only the
								// user's selection.
								String currentDisplayValue = ((OutputOlapParameter) param).getCurrentDisplayValue();
								String currentValue = ((OutputOlapParameter) param).getCurrentValue();

								((OutputOlapParameter) parameter).setCurrentDisplayValue(currentDisplayValue);
								((OutputOlapParameter) parameter).setCurrentValue(currentValue);
								break;
							}
						}
					} else if (parameter instanceof ReportParameterBO && param instanceof ReportParameterBO) {

						ReportParameterBO rp = (ReportParameterBO) parameter;
						ReportParameterBO temprp = (ReportParameterBO) param;
						// Report parameters are matched by name against the saved clone's name
						// text.
						if (parameter.getName().equals(temprp.getNameText())) {
							rp.setValue(temprp.getCValue());
							rp.setDisplayValue(temprp.getCdValue());
							break;
						}

					}

				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void moveMembers(int sourceAxis, HierarchyDefine hierarchy, int targetAxis, List<HierarchyDefine> hierarchyDefines) {

		// Saves state once for the whole move, so the reset below runs with dealState false.
		List<IParameter> tempParams = new ArrayList<IParameter>();
		Map<String, String> customMemberSolveOrderMap = new HashMap<String, String>();
		saveAxisState(tempParams, customMemberSolveOrderMap);
		// The hierarchy leaves its source axis before the target axis is rebuilt.
		removeHierarchyDefineFromAxis(sourceAxis, hierarchy);
		// The target axis is rebuilt from the full list of definitions for that axis.
		resetMembersOnAxis(targetAxis, hierarchyDefines, false);
		restoreAxisState(tempParams, customMemberSolveOrderMap);
	}

	public void updateCustomMember(CustomMember cilentCustomMember) {

		// The id must name a local custom member; the stored member takes the client's alias,
		// description, MDX define and component define.
		CustomMember memoryCustomMember = getCustomMember(cilentCustomMember.getId());
		String oldMdxDefine = memoryCustomMember.getMdxDefine();
		memoryCustomMember.setAlias(cilentCustomMember.getAlias());
		memoryCustomMember.setDesc(cilentCustomMember.getDesc());
		memoryCustomMember.setMdxDefine(cilentCustomMember.getMdxDefine());
		memoryCustomMember.setComponentDefine(cilentCustomMember.getComponentDefine());
		// A used member also has its formula rebuilt from the new define, after its old parameters
		// are unregistered.
		if (getUsedCustomMemberById(memoryCustomMember.getId()) != null) {
			CustomMember usedCustomMember = getUsedCustomMemberById(memoryCustomMember.getId());
			usedCustomMember.setMdxDefine(memoryCustomMember.getMdxDefine());
			usedCustomMember.setComponentDefine(memoryCustomMember.getComponentDefine());
			// The old formula goes before the new one is declared, since both use the same unique
			// name.
			dropCustomMember(memoryCustomMember.getUniqueName());
			processRemoveParam(oldMdxDefine);
			createCustomMember(memoryCustomMember);
		}
	}

	public void updateNamedSet(NamedSet cilentNamedSet) {

		// The id must name a local named set; if it is used, its formula is dropped and declared
		// again from the new define.
		NamedSet memoryNamedSet = getNamedSet(cilentNamedSet.getId());
		String uniqueName = "[" + memoryNamedSet.getName() + "]";
		String oldMdxDefine = memoryNamedSet.getMdxDefine();
		memoryNamedSet.setAlias(cilentNamedSet.getAlias());
		memoryNamedSet.setDesc(cilentNamedSet.getDesc());
		memoryNamedSet.setMdxDefine(cilentNamedSet.getMdxDefine());
		// Parameters of the old define are unregistered before the new define registers its own.
		if (getUsedNamedSetById(memoryNamedSet.getId()) != null) {
			dropNamedSet(uniqueName);
			processRemoveParam(oldMdxDefine);
			createNamedSet(memoryNamedSet);
		}
	}

	@Override
	public void formattingResult(Result result, List<MemberFormatter> memberFormatters, String hierarchyName) {
		// Applies the formatter of the members on each cell's row and column to that cell. When
		// the hierarchy is on no axis and no member matched, the "defaultMember" formatter is
		// used.
		IAxis[] axis = result.getAxes();
		IAxis columnAxis = null;
		IAxis rowAxis = null;
		int columns = 0;
		int rows = 0;
		// Axis 0 is the column axis and axis 1 the row axis.
		if (axis.length > 0) {
			columnAxis = axis[0];
			columns = columnAxis.getPositions().size();
		}
		if (axis.length > 1) {
			rowAxis = axis[1];
			rows = rowAxis.getPositions().size();
		}

		// Keyed by member unique name; with two formatters for the same member, the later one in
		// the list is kept.
		Map<String, MemberFormatter> mapMemberObj = new HashMap<String, MemberFormatter>();
		for (Iterator<MemberFormatter> it = memberFormatters.iterator(); it.hasNext();) {
			MemberFormatter formatter = it.next();
			mapMemberObj.put(formatter.getMemberName(), formatter);
		}

		// Stays true only when the hierarchy is on neither axis; a null hierarchyName matches
		// nothing, so it then stays true.
		boolean userDefault = true;
		if (columnAxis != null) {
			List<IPosition> columnPositions = columnAxis.getPositions();
			// 先判断column(轴0)上是否有当前维度，如果无，才使用默认格式成员
			for (int i = 0; i < columnPositions.size(); i++) {
				// Any member of the hierarchy on the column axis rules out the default formatter.
				IPosition columnPosition = columnPositions.get(i);
				IMember[] members = columnPosition.getMembers();
				for (int j = 0; j < members.length; j++) {
					if (members[j].getLevel().getHierarchyName().equals(hierarchyName)) {
						userDefault = false;
						break;
					}
				}
			}
		}

		// The row axis is checked only when the column axis did not settle it.
		if (rowAxis != null && userDefault) {
			List<IPosition> rowPositions = rowAxis.getPositions();
			// 再判断row(轴1)上是否有当前维度，如果无，才使用默认格式成员
			for (int i = 0; i < rowPositions.size(); i++) {
				IPosition rowPosition = rowPositions.get(i);
				IMember[] members = rowPosition.getMembers();
				for (int j = 0; j < members.length; j++) {
					if (members[j].getLevel().getHierarchyName().equals(hierarchyName)) {
						userDefault = false;
						break;
					}
				}
				if (userDefault == false) {
					break;
				}
			}
		}

		// Cells come in row-major order: cell i is in column i % columns and row i / columns.
		List<ICell> listCell = result.getCells();
		for (int i = 0; i < listCell.size(); i++) {
			ICell cell = listCell.get(i);

			MemberFormatter mf = null;
			if (columnAxis != null) {
				// With 4 columns, cell 9 is in column 1.
				int column = i % columns;
				List<IPosition> columnPositions = columnAxis.getPositions();
				// 确定列轴上是哪些成员
				IPosition columnPosition = columnPositions.get(column);
				IMember[] members = columnPosition.getMembers();
				for (int j = 0; j < members.length; j++) {
					if (mapMemberObj.containsKey(members[j].getUniqueName())) {
						MemberFormatter memberFormatter = mapMemberObj.get(members[j].getUniqueName());
						mf = chooseFormatter(memberFormatters, mf, memberFormatter);
					}
				}
			}
			if (rowAxis != null) {
				// With 4 columns, cell 9 is in row 2.
				int row = i / columns;
				List<IPosition> rowPositions = rowAxis.getPositions();
				// 确定行轴上是哪些成员
				IPosition rowPosition = rowPositions.get(row);
				IMember[] members = rowPosition.getMembers();
				for (int j = 0; j < members.length; j++) {
					if (mapMemberObj.containsKey(members[j].getUniqueName())) {
						MemberFormatter memberFormatter = mapMemberObj.get(members[j].getUniqueName());
						mf = chooseFormatter(memberFormatters, mf, memberFormatter);
					}
				}
			}

			// The current value of each dice parameter is also looked up as a member name, so a
			// dice selection can pick the formatter.
			List<IParameter> params = this.getOutputParamemters();
			List<MemberFormatter> list = new ArrayList<MemberFormatter>();
			for (IParameter param : params) {
				if (param.getId().indexOf("_BOF_Dice_CustomerMember") >= 0) {
					OutputOlapParameter apParam = (OutputOlapParameter) param;
					String componentDefine = apParam.getComponentDefine();
					JSONObject jObj = JSONObject.fromString(componentDefine);
					JSONObject hierObj = JSONObject.fromString(jObj.getString("hierarchy"));
					// The current value is used as a member unique name; null when no formatter
					// has that name.
					MemberFormatter memberFormatter = mapMemberObj.get(apParam.getCurrentValue());
					mf = chooseFormatter(memberFormatters, mf, memberFormatter);
				}
			}

			// The default is used only when nothing matched and the hierarchy is on no axis.
			if (userDefault && mf == null) {
				mf = mapMemberObj.get("defaultMember");
			}

			// A cell that fails to format is logged and keeps its previous formatted value.
			if (mf != null) {
				try {
					formattingCell(cell, mf);
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * Picks between the formatter chosen so far and a new candidate; null on either side yields
	 * the other.
	 */
	private MemberFormatter chooseFormatter(List<MemberFormatter> formatters, MemberFormatter chosen, MemberFormatter candidate) {
		if (chosen == null) {
			return candidate;
		}
		if (candidate == null) {
			return chosen;
		}
		// The one later in the list wins; with the list sorted by solve order, a solve order of 3
		// beats 1.
		if (formatters.indexOf(chosen) < formatters.indexOf(candidate)) {
			return candidate;
		} else {
			return chosen;
		}
	}

	@SuppressWarnings("unchecked")
	private void formattingCell(ICell cell, MemberFormatter mf) {
		// Empty cells are left alone.
		if (cell.getValue() == null) {
			return;
		}
		String dataType = mf.getDataType();
		String formatType = mf.getFormatType();
		DataFormatBO format = new DataFormatBO();
		// STRING formatting works on the text of any value type.
		if (dataType.equals(ValueType.STRING.name())) {
			String formattedValue = format.formatString(cell.getValue().toString(), formatType);
			cell.setFormattedValue(formattedValue);
		} else if (dataType.equals(ValueType.INTEGER.name())) {
			// INTEGER truncates: a DOUBLE of 3.9 is formatted as 3. A STRING must hold an integer,
			// or parsing throws.
			if (cell.getValueType() == "LONG") {
				String formattedValue = format.formatInteger(((Long) cell.getValue()).intValue(), formatType);
				cell.setFormattedValue(formattedValue);
			} else if (cell.getValueType() == "DOUBLE") {
				String formattedValue = format.formatInteger(((Double) cell.getValue()).intValue(), formatType);
				cell.setFormattedValue(formattedValue);
			} else if (cell.getValueType() == "STRING") {
				String formattedValue = format.formatInteger(Integer.parseInt((String) cell.getValue()), formatType);
				cell.setFormattedValue(formattedValue);
			}
		} else if (dataType.equals(ValueType.DOUBLE.name())) {
			// DOUBLE accepts DOUBLE, LONG and numeric STRING values; other value types stay
			// unformatted.
			if (cell.getValueType() == "DOUBLE") {
				String formattedValue = format.formatDouble((Double) cell.getValue(), formatType);
				cell.setFormattedValue(formattedValue);
			} else if (cell.getValueType() == "LONG") {
				String formattedValue = format.formatDouble(((Long) cell.getValue()).doubleValue(), formatType);
				cell.setFormattedValue(formattedValue);
			} else if (cell.getValueType() == "STRING") {
				String formattedValue = format.formatDouble(Double.parseDouble((String) cell.getValue()), formatType);
				cell.setFormattedValue(formattedValue);
			}
		}
	}

	public boolean isShowParent() {
		return queryStatus.isShowParent();
	}

	public void setShowParent(boolean showParent) {
		queryStatus.setShowParent(showParent);
	}

	public String getHead() {
		return queryStatus.getHead();
	}

	public void setHead(String head) {
		queryStatus.setHead(head);
	}

	public String getTail() {
		return queryStatus.getTail();
	}

	public void setTail(String tail) {
		queryStatus.setTail(tail);
	}

	public boolean isCompressRow() {
		return queryStatus.isCompressRow();
	}

	public void setCompressRow(boolean isCompressRow) {
		queryStatus.setCompressRow(isCompressRow);
	}

	public boolean isCompressColumn() {
		return queryStatus.isCompressColumn();
	}

	public void setCompressColumn(boolean isCompressColumn) {
		queryStatus.setCompressColumn(isCompressColumn);
	}

	public List<CustomMember> getUsedCustomMembers() {
		return queryStatus.getUsedCustomMembers();
	}

	public List<NamedSet> getUsedNamedSets() {
		return queryStatus.getUsedNamedSets();
	}

	public void updateUsedCustomMember(CustomMember cilentCustomMember) {

		// Rebuilds a used custom member's formula with its new solve order. Parameter values are
		// kept, because the parameters are unregistered and registered again.
		CustomMember usedCustomMember = getUsedCustomMemberById(cilentCustomMember.getId());
		usedCustomMember.setSolveOrder(cilentCustomMember.getSolveOrder());
		// The old formula is dropped first, since the new one has the same unique name.
		dropCustomMember(usedCustomMember.getUniqueName());
		// Values of OLAP parameters are saved as clones before the parameters are unregistered.
		List<IParameter> olapParams = new ArrayList<IParameter>();
		for (IParameter param : this.getOutputParamemters()) {
			if (param instanceof OutputOlapParameter) {
				OutputOlapParameter apParam = (OutputOlapParameter) param;
				olapParams.add(apParam.clone());
			}
		}
		// Unregisters the parameters the define registered, then parseMDXDefine registers them
		// again with fresh defaults.
		processRemoveParam(usedCustomMember.getMdxDefine());
		String mdxDefine = parseMDXDefine(usedCustomMember.getMdxDefine());

		// The saved clones are copied onto the parameters with the same ids, which brings the
		// user's values back.
		if (olapParams != null && !olapParams.isEmpty()) {
			List<IParameter> pList = queryStatus.getOutputParameters();
			for (Iterator iterator = pList.iterator(); iterator.hasNext();) {
				IParameter parameter = (IParameter) iterator.next();
				if (parameter instanceof OutputOlapParameter) {
					for (IParameter param : olapParams) {
						if (parameter.getId().equals(param.getId())) {
							((OutputOlapParameter) parameter).copy((OutputOlapParameter) param);
						}
					}
				}
			}
		}

		// Same quoting rule as createCustomMember: quoted unless it starts or ends with a quote.
		if (!mdxDefine.startsWith("'") && !mdxDefine.endsWith("'")) {
			mdxDefine = "'" + mdxDefine + "'";
		}
		if (!StringUtil.isNullOrEmpty(usedCustomMember.getSolveOrder())) {
			int solveOrder = 1;
			try {
				solveOrder = Integer.parseInt(usedCustomMember.getSolveOrder());
			} catch (Exception e) {
			}
			mdxDefine += ", SOLVE_ORDER = " + solveOrder;
		}
		// Declared again under the same unique name with the used member's alias as caption.
		this.createCustomMember(usedCustomMember.getHierarchyName(), usedCustomMember.getParentName(), usedCustomMember.getName(), mdxDefine, usedCustomMember.getAlias());
	}

	public CustomMember getUsedCustomMemberById(String id) {
		for (CustomMember customMember : getUsedCustomMembers()) {
			if (customMember.getId().equals(id)) {
				return customMember;
			}
		}
		return null;
	}

	public void reloadWarnings() {
		warningHelper.reloadWarnings(getId());
	}

	// 参数布局：每行3个参数，不足的位置用EMPTY占位
	public String getParamLayout() {
		// Returns the parameter layout as JSON rows of cells. The first time, three cells per row
		// are built, padded with EMPTY. Later calls reconcile the stored layout with the current
		// parameters and store the result.
		if (StringUtil.isNullOrEmpty(queryStatus.paramLayout)) {
			List<IParameter> paramList = this.getOutputParamemters();
			JSONArray row = new JSONArray();
			JSONArray layout = new JSONArray();
			int count = 0;
			JSONObject cell;
			for (Iterator<IParameter> it = paramList.iterator(); it.hasNext();) {
				cell = new JSONObject();
				IParameter param = it.next();
				cell.put("id", param.getId());
				cell.put("name", StringUtil.isNullOrEmpty(param.getAlias()) ? param.getName() : param.getAlias());
				cell.put("colspan", 1);
				row.put(cell);
				// Every third parameter closes a row: four parameters give [p1, p2, p3] and [p4,
				// EMPTY, EMPTY].
				if (++count % 3 == 0) {
					layout.put(row);
					row = new JSONArray();
				}
			}
			// An unfinished last row is padded to three cells with EMPTY.
			if (!row.isEmpty()) {
				int len = row.length();
				for (int k = len; k < 3; k++) {
					cell = new JSONObject();
					cell.put("id", "EMPTY");
					cell.put("name", "&nbsp;");
					cell.put("colspan", 1);
					row.put(cell);
				}
				layout.put(row);
			} else if (layout.isEmpty()) {
				// With no parameters the layout is one empty row.
				layout.put(new JSONArray());
			}
			queryStatus.paramLayout = layout.toString();
			return layout.toString();
		} else {
			// Stored cells that no longer match a parameter become EMPTY; dice parameters may be
			// matched by hierarchy label and given their current id.
			JSONArray layout = JSONArray.fromString(queryStatus.paramLayout);
			List<IParameter> paramList = this.getOutputParamemters();
			for (int i = 0; i < layout.length(); i++) {
				JSONArray row = layout.getJSONArray(i);
				for (int j = 0; j < row.length(); j++) {
					JSONObject cell = row.getJSONObject(j);
					String id = cell.getString("id");
					// Placeholder cells stay as they are.
					if (id.equals("EMPTY")) {
						continue;
					}
					boolean have = false;
					for (Iterator<IParameter> it = paramList.iterator(); it.hasNext();) {
						IParameter param = it.next();
						if (id.equals(param.getId())) {
							have = true;
							break;
						} else if (id.startsWith("_BOF_Dice_CustomerMember_") && !id.endsWith("_") && (param instanceof OutputOlapParameter)) {
							// An old dice parameter cell id ending in the hierarchy label is
							// matched by label and gets the current parameter id.
							JSONObject compDefine = JSONObject.fromString(((OutputOlapParameter) param).getComponentDefine());
							String hierDefineStr = compDefine.has("hierarchy") ? compDefine.getString("hierarchy") : null;
							if (hierDefineStr == null) {
								continue;
							}
							JSONObject hierDefine = JSONObject.fromString(hierDefineStr);
							String hierId = hierDefine.getString("id");
							String hierName = OlapDAOFactory.getDimensionHierarchyDAO().load(hierId).getName();
							XMLA_Hierarchy hier = olapModel.lookupHierByUName(hierName);
							// The label form is "_BOF_Dice_CustomerMember_" followed by the
							// hierarchy label.
							if (("_BOF_Dice_CustomerMember_" + hier.getLabel()).equals(id)) {
								cell.put("id", param.getId());
								have = true;
								break;
							}
						}
					}
					// Cells that match no parameter become placeholders.
					if (!have) {
						cell.put("id", "EMPTY");
						cell.put("name", "&nbsp;");
						cell.put("colspan", 1);
					}
				}
			}
			// Any parameter not yet in the layout is added next.
			for (Iterator<IParameter> it = paramList.iterator(); it.hasNext();) {
				IParameter param = it.next();
				boolean have = false;
				for (int i = 0; i < layout.length(); i++) {
					JSONArray row = layout.getJSONArray(i);
					for (int j = 0; j < row.length(); j++) {
						JSONObject cell = row.getJSONObject(j);
						String id = cell.getString("id");
						if (id.equals(param.getId())) {
							have = true;
							break;
						}
					}
					if (have) {
						break;
					}
				}
				if (!have) {
					// New parameters go into the last row, or a new row when the layout is empty.
					JSONArray row = layout.length() == 0 ? new JSONArray() : layout.getJSONArray(layout.length() - 1);
					boolean add = false;
					// Scans the last row from the end for the last real cell and puts the
					// parameter into the EMPTY cell right after it.
					for (int i = row.length() - 1; i >= 0; i--) {
						JSONObject cell = row.getJSONObject(i);
						String id = cell.getString("id");
						// A full last row (last cell not EMPTY) ends the scan, so a new row is
						// needed.
						if (!id.equals("EMPTY") && i == row.length() - 1) {
							break;
						}
						if (id.equals("EMPTY") || i == row.length() - 1) {
							continue;
						}
						// For the row [p1, EMPTY, EMPTY] the scan stops at p1 and fills the cell
						// after it, giving [p1, new, EMPTY].
						cell = row.getJSONObject(i + 1);
						cell.put("id", param.getId());
						cell.put("name", StringUtil.isNullOrEmpty(param.getAlias()) ? param.getName() : param.getAlias());
						cell.put("colspan", 1);
						add = true;
						break;
					}
					// A row of only EMPTY cells also gets a new row.
					if (!add) {
						JSONArray newRow = new JSONArray();
						JSONObject cell = new JSONObject();
						cell.put("id", param.getId());
						cell.put("name", StringUtil.isNullOrEmpty(param.getAlias()) ? param.getName() : param.getAlias());
						cell.put("colspan", 1);
						newRow.put(cell);
						// The new row is padded to the width of the last row, or is one cell wide
						// when the layout was empty.
						for (int i = 1; i < row.length(); i++) {
							JSONObject emptyCell = new JSONObject();
							emptyCell.put("id", "EMPTY");
							emptyCell.put("name", "&nbsp;");
							emptyCell.put("colspan", 1);
							newRow.put(emptyCell);
						}
						layout.put(newRow);
					}
				}
			}
			queryStatus.paramLayout = layout.toString();
			return layout.toString();
		}
	}

	public void setParamLayout(String paramLayout) {
		queryStatus.paramLayout = paramLayout;
	}

	public Result getResult() {
		return result;
	}

	public void setOutputParamInfo(String paramId, String propertyName, String propertyValue) {
		// Sets one JavaBeans property on a registered parameter by name, converting the value
		// text.
		IParameter param = queryStatus.searchParameter(paramId);
		invokeObjSetProperty(param, propertyName, propertyValue);
	}

	private void invokeObjSetProperty(Object obj, String propertyName, String propertyValue) {
		try {
			// The property must have a write method on the parameter's runtime class, or an
			// introspection error is raised.
			PropertyDescriptor p = new PropertyDescriptor(propertyName, obj.getClass());
			Class clz = p.getPropertyType();
			// Enum properties take the constant name.
			if (clz.isEnum()) {
				p.getWriteMethod().invoke(obj, Enum.valueOf(clz, propertyValue));
			} else if (clz.equals(boolean.class)) {
				// Only primitive boolean is parsed; anything but "true", in any case, becomes
				// false.
				p.getWriteMethod().invoke(obj, Boolean.parseBoolean(propertyValue));
			} else {
				// Any other property receives the text as is, so only setters that accept a String
				// work; others fail and are wrapped with the property name.
				p.getWriteMethod().invoke(obj, propertyValue);
			}
		} catch (IntrospectionException e) {
			throw new BOFException(OlapErrorCode.OLAPQUERY_SET_PROP_ERROR, e).setDetail(propertyName);
		} catch (IllegalArgumentException e) {
			throw new BOFException(OlapErrorCode.OLAPQUERY_SET_PROP_ERROR, e).setDetail(propertyName);
		} catch (IllegalAccessException e) {
			throw new BOFException(OlapErrorCode.OLAPQUERY_SET_PROP_ERROR, e).setDetail(propertyName);
		} catch (InvocationTargetException e) {
			throw new BOFException(OlapErrorCode.OLAPQUERY_SET_PROP_ERROR, e).setDetail(propertyName);
		}
	}


	public void setAutoRefresh(Boolean autoRefresh) {
		queryStatus.setAutoRefresh(autoRefresh);
	}

	public boolean getAutoRefresh() {
		return queryStatus.getAutoRefresh();
	}

	/**
	 * Records the current state as a new undo step after the current one, dropping any later
	 * (redo) steps. An unchanged state is not recorded twice.
	 */
	public void saveStepStatus() {
		// 得到即将保存的状态
		QueryStepStatus currentStepStatus = getCurrentStepStatus();
		// Compared with the step the user is on; equality is decided by QueryStepStatus.
		if (currentStep > 0) {
			// 如果和上次的状态是相同的，则不重复保存
			QueryStepStatus lastStepStatus = this.queryStepStatusList.get(currentStep - 1);
			if (lastStepStatus.equals(currentStepStatus)) {
				return;
			}
		}

		// 如果已经满了5步，则删除第一步，否则的话，删除编辑中的步和已有步之间的历史
		if (currentStep == stepAllowCount) {
			// At the limit the oldest step goes and the position moves back one, so the new step
			// becomes step 5.
			queryStepStatusList.remove(0);
			currentStep--;
		} else {
			// Steps after the current one are dropped: with 5 steps at step 3, steps 4 and 5 go
			// and the new step becomes step 4.
			while (getStepCount() > currentStep) {
				queryStepStatusList.remove(getStepCount() - 1);
			}
		}

		// The new step becomes the current one.
		queryStepStatusList.add(currentStepStatus);
		currentStep++;
	}

	@SuppressWarnings("unchecked")
	public QueryStepStatus getCurrentStepStatus() {
		// 得到当前状态，并返回
		QueryStepStatus queryStepStatus = new QueryStepStatus();
		// The memo XML describes the axes; the fields below hold what the memo does not.
		queryStepStatus.setMemoXML(memoToXml());
		// The lists are copied, while the member and set objects in them are shared.
		queryStepStatus.setUsedCustomMembers(new ArrayList(queryStatus.getUsedCustomMembers()));
		queryStepStatus.setUsedNamedSets(new ArrayList(queryStatus.getUsedNamedSets()));
		queryStepStatus.setPaging(queryStatus.isPaging());
		queryStepStatus.setPageRows(queryStatus.getPageRows());
		queryStepStatus.setStartIndex(queryStatus.getStartIndex());
		List<IParameter> params = queryStatus.getOutputParameters();
		List<IParameter> newParams = new ArrayList<IParameter>();
		// 保证参数不是同一个，保证保存的参数值不会因为改变当前选择的值而修改到保存的值
		for (IParameter p : params) {
			// OLAP parameters are cloned; other parameter types are shared with the live state.
			if (p instanceof OutputOlapParameter) {
				newParams.add(((OutputOlapParameter) p).clone());
			} else {
				newParams.add(p);
			}
		}
		queryStepStatus.setOutputParameters(newParams);
		// Dice selections are stored as MDX text, so gotoStep can place them again.
		List<String> diceExpList = new ArrayList<String>();
		OlapQueryAxisDefine diceDefinne = getCurrentQueryState().getDice();
		if (diceDefinne != null) {
			List<HierarchyDefine> hiers = diceDefinne.getHierarchys();
			for (HierarchyDefine hier : hiers) {
				for (Selection sel : hier.getSelections()) {
					diceExpList.add(sel.getMdx());
				}
			}
		}
		queryStepStatus.getDiceExpList().addAll(diceExpList);
		queryStepStatus.setSorting(isSorting());
		queryStepStatus.setSortMode(getSortMode());
		queryStepStatus.setSortPosMembers(getSortPosMembers());
		queryStepStatus.setGridFilters(new ArrayList<GridFilter>(getGridFilters()));

		// For each chart that is not a base chart, the current map code is recorded.
		List<String> chartClientIdList = getQueryStatus().getChartClientIdList();
		for (String chartClientId : chartClientIdList) {
			if (OlapQueryService.getInstance().getChartService().getChartDefine(chartClientId) instanceof IBaseChartDefine) {
				continue;
			}

			String mapCode = OlapQueryService.getInstance().getChartService().getCurrentMapCode(chartClientId);
			if (mapCode != null) {
				queryStepStatus.getCurrentMapCode().put(chartClientId, mapCode);
			}
		}

		return queryStepStatus;
	}

	public int getStepCount() {
		return queryStepStatusList.size();
	}

	public int getStepAllowCount() {
		return stepAllowCount;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public void gotoStep(int currentStep) {
		// Steps are counted from 1; values outside 1 to getStepCount raise OLAP_OUT_OF_STEP.
		if (currentStep < 1 || currentStep > getStepCount()) {
			throw new BOFException(OlapErrorCode.OLAP_OUT_OF_STEP);
		}
		// 得到当前要保存的状态
		this.currentStep = currentStep;
		QueryStepStatus queryStepStatus = queryStepStatusList.get(currentStep - 1);
		// The step's memo replaces the current one and is applied to the model further below.
		memo = loadMemoFromXml(queryStepStatus.getMemoXML());

		// 还原已经保存的全局自定义成员
		List<CustomMember> oldCustomMembers = new ArrayList<CustomMember>(queryStatus.getUsedCustomMembers());
		// Used members are removed through removeUsedCustomMember, which also drops their formulas
		// and parameters, and the step's list is declared again.
		for (CustomMember oldCustomMember : oldCustomMembers) {
			removeUsedCustomMember(oldCustomMember.getId());
		}
		// The step's members are added and then declared by initUsedCustomMembers.
		queryStatus.getUsedCustomMembers().addAll(new ArrayList(queryStepStatus.getUsedCustomMembers()));
		// Its list of failed expressions is not used here.
		initUsedCustomMembers(queryStatus);

		// 还原已经保存的全局命名集
		List<NamedSet> oldNamedSets = new ArrayList<NamedSet>(queryStatus.getUsedNamedSets());
		for (NamedSet oldNamedSet : oldNamedSets) {
			removeUsedNamedSet(oldNamedSet.getId());
		}
		queryStatus.getUsedNamedSets().addAll(new ArrayList(queryStepStatus.getUsedNamedSets()));
		initUsedNamedSets(queryStatus);

		// 还原分页属性
		setPaging(queryStepStatus.isPaging());
		// Rows are set before the start index, since setPageRows recomputes the start and
		// setStartIndex then sets the saved one.
		setPageRows(queryStepStatus.getPageRows());
		setStartIndex(queryStepStatus.getStartIndex());

		// The model is restored from the step's memo, and the dice selections it holds are read
		// back next.
		updateQuaxsFromMemo();
		// Current dice selections are removed and the step's are placed again, so dice members and
		// parameters are rebuilt.
		List<String> oldDiceExpList = new ArrayList<String>();
		OlapQueryAxisDefine diceDefinne = getCurrentQueryState().getDice();
		if (diceDefinne != null) {
			List<HierarchyDefine> hiers = diceDefinne.getHierarchys();
			for (HierarchyDefine hier : hiers) {
				for (Selection sel : hier.getSelections()) {
					oldDiceExpList.add(sel.getMdx());
				}
			}
		}
		String[] oldDiceExpArray = oldDiceExpList.toArray(new String[oldDiceExpList.size()]);
		// Dice parameters of member-set type are registered before placement, so placement creates
		// members for them instead of parameter calls.
		Set<String> usingMemberSet = ((PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice"))
				.getHierarchiesUsingMemberSet();

		// 还原过滤 1. 删除搜索工具选择过的
		removeMembersFromDice(oldDiceExpArray);

		// 还原过滤 2. 重新应用在qs中的俩中搜索選擇
		List<String> diceExpList = queryStepStatus.getDiceExpList();

		// The step's parameters are scanned here to mark the member-set hierarchies.
		List<IParameter> paramList = queryStepStatus.getOutputParameters();
		for (IParameter p : paramList) {
			if (p instanceof OutputOlapParameter) {
				OutputOlapParameter newParam = ((OutputOlapParameter) p).clone();
				// Only dice member parameters of type "MemberSet" are registered.
				if (p.getId().startsWith("_BOF_Dice_CustomerMember_") && newParam.getType().equals("MemberSet")) {
					usingMemberSet.add(p.getId());
				}
			}
		}
		// null dimension and hierarchy place all saved dice expressions at once.
		placeMembersOnDice(null, null, diceExpList.toArray(new String[diceExpList.size()]));

		// 还原参数还原过滤，因为搜索工具使用了当前参数，所以放到最后，避免被搜索工具重置
		List<IParameter> newParamList = new ArrayList<IParameter>();
		// Parameters are restored last; dice placement uses the current parameters and would
		// otherwise reset them.
		getParameterPanel().getParams().clear();

		for (IParameter p : paramList) {
			if (p instanceof OutputOlapParameter) {
				OutputOlapParameter newParam = ((OutputOlapParameter) p).clone();
				getParameterPanel().addParameter(newParam);
				newParamList.add(newParam);
			} else {
				getParameterPanel().addParameter(p);
				newParamList.add(p);
			}
		}
		// QueryStatus gets the same parameter objects that were added to the panel.
		queryStatus.setOutputParameters(newParamList);

		// 还原排序
		sort(queryStepStatus.isSorting(), 0, queryStepStatus.getSortMode(), queryStepStatus.getSortPosMembers());
		// Sort and grid filters are restored after the axes.
		getQueryStatus().getGridFilters().clear();
		getQueryStatus().getGridFilters().addAll(new ArrayList(queryStepStatus.getGridFilters()));

		try {
			// Charts are switched back to their saved maps; charts no longer present and base
			// charts are skipped.
			for (String chartClientId : queryStepStatus.getCurrentMapCode().keySet()) {
				if (OlapQueryService.getInstance().getChartService().getChartDefine(chartClientId) == null) {
					continue;
				}
				if (OlapQueryService.getInstance().getChartService().getChartDefine(chartClientId) instanceof IBaseChartDefine) {
					continue;
				}
				OlapQueryService.getInstance().getChartService().changeToMap(chartClientId, queryStepStatus.getCurrentMapCode().get(chartClientId));
			}
		} catch (Exception e) {
			// A failure while switching maps is logged and does not undo the step.
			log.warn(e);
		}
	}

	/**
	 * Reads a memo from bean XML in UTF-8; an I/O failure raises OLAP_QUERY_INIT_ERROR.
	 */
	private XMLA_Memento loadMemoFromXml(String xml) {
		InputStream is = null;
		XMLDecoder d = null;
		XMLA_Memento xml_memo = null;
		try {
			is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			// The decoder rebuilds the memo that memoToXml wrote.
			d = new XMLDecoder(is);
			xml_memo = (XMLA_Memento) d.readObject();
			d.close();
			return xml_memo;
		} catch (IOException e) {

			throw new BOFException(OlapErrorCode.OLAP_QUERY_INIT_ERROR, e);
		} finally {
			// Both streams are closed again quietly; errors on close are ignored.
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				d.close();
			} catch (Exception e) {
			}

		}
	}

	public QueryStatus getQueryStatus() {
		return queryStatus;
	}

	public void setViewSetting(String viewSetting) {
		queryStatus.setViewSetting(viewSetting);
	}

	public String getViewSetting() {
		return queryStatus.getViewSetting();
	}

	public int getSortMode() {
		XMLA_SortRank sortRank = (XMLA_SortRank) olapModel.getExtension("sortRank");
		sortRank.getSortMode();
		sortRank.isSorting();
		sortRank.getSortPosMembers();
		return sortRank.getSortMode();
	}

	public boolean isSorting() {
		XMLA_SortRank sortRank = (XMLA_SortRank) olapModel.getExtension("sortRank");
		return sortRank.isSorting();
	}

	public String[] getSortPosMembers() {
		XMLA_SortRank sortRank = (XMLA_SortRank) olapModel.getExtension("sortRank");
		// Unique names of the sort position members, or null when no position is set.
		com.tonbeller.jpivot.olap.model.Member[] memberArray = sortRank.getSortPosMembers();
		if (memberArray == null) {
			return null;
		}
		String[] members = new String[memberArray.length];
		for (int i = 0; i < memberArray.length; i++) {
			XMLA_Member xmlaMember = (XMLA_Member) memberArray[i];
			members[i] = xmlaMember.getUniqueName();
		}
		return members;
	}
	
	public boolean getConfigUseDefaultValue(){
		// A missing setting counts as false; any value other than "true", ignoring case, is false.
		String useDefaultValue = ConfigService.getInstance().getConfigValue(SysParams.OLAPPARAMETER_DEFAULT);
		return Boolean.valueOf(useDefaultValue==null?"false":useDefaultValue);
	}
	
	public void reloadGlobalNamedSet(){
		loadGlobalNamedSet();
	}
	
	public void reloadGlobalCustomMember(){
		loadGlobalCustomMember();
	}
	
	public void setFilterEnable(String filterId,boolean enable){
		Filter filter = getFilter(filterId);
		if(filter != null){
			filter.setEnable(enable);
		}
	}
	
	public NamedSet getUsedNamedSetById(String id){
		for (NamedSet namedSet : queryStatus.getUsedNamedSets()) {
			if (namedSet.getId().equals(id)) {
				return namedSet;
			}
		}
		return null;
	}
	
	public boolean getOlapParamDefault(){
		String value = ConfigService.getInstance()
				.getConfigValue(SysParams.OLAPPARAMETER_DEFAULT);
		value = value == null ? "false" : value;
		// Same setting and rule as getConfigUseDefaultValue.
		return Boolean.valueOf(value);
	}	
	
	public boolean isDirty() {

		if (olapQuery == null) {
			// A query that was never saved counts as changed once its MDX, compared ignoring case,
			// differs from an empty select on the cube.
			String defaultMdx = "select  from [" + cube.getName() + "]";
			if (!StringUtil.equalsIgnoreCase(defaultMdx, olapModel.getCurrentMdx())) {
				return true;
			}
			return false;
		} else {
			// A stored query is compared by its memo XML and its define XML against the database
			// record.
			OlapQuery dbOlapQuery = OlapDAOFactory.getOlapQueryDAO().load(olapQuery.getId());
			// 查看是否MEMO方式有改变
			if (!StringUtil.equals(dbOlapQuery.getContent(), memoToXml())) {
				// The memo is compared first, since it changes with any axis or slicer change.
				return true;
			}

			// 查看QuaxsDefine
			queryStatus.setQueryDefine(getCurrentQueryState());
			// Writing the current definition into QueryStatus is a side effect of this check.
			if (!StringUtil.equals(dbOlapQuery.getDefine(), XmlUtility.save(queryStatus.toXmlNode()))) {
				return true;
			}
			return false;
		}
	}

	public List<String> getErrorList() {
		return errorList;
	}

	public void clearErrorList() {
		errorList.clear();
	}

	public XMLA_Model getOlapModel() {
		return this.olapModel;
	}

	public boolean isShowGridButton() {
		return queryStatus.isShowGridButton();
	}

	public void setShowGridButton(boolean showGridButton) {
		queryStatus.setShowGridButton(showGridButton);
	}

	public void addGridFilter(String[] memberPath, GridFilter girdFilter) {
		// 先删掉，因为要更新
		Iterator<GridFilter> it = queryStatus.getGridFilters().iterator();
		while (it.hasNext()) {
			GridFilter memoryFilter = it.next();
			// A filter on the same member path, compared element by element, is replaced.
			if (Arrays.equals(memoryFilter.getMemberPath(), memberPath)) {
				it.remove();
				break;
			}
		}

		// A null filter only removes the one on that path.
		if (null != girdFilter) {
			queryStatus.getGridFilters().add(girdFilter);
		}
	}

	public List<GridFilter> getGridFilters() {
		return queryStatus.getGridFilters();
	}

	public GridFilter getGridFilterByMemberPath(String[] memberPath) {
		for (GridFilter memoryFilter : queryStatus.getGridFilters()) {
			// Member paths are compared element by element.
			if (Arrays.equals(memoryFilter.getMemberPath(), memberPath)) {
				return memoryFilter;
			}
		}
		return null;

	}

	public List<IParameter> getTempParams() {
		return tempParams;
	}

	public boolean isAxis0UsedHierarchize() {
		return queryStatus.isAxis0UsedHierarchize();
	}

	public void setAxis0UsedHierarchize(boolean isAxis0UsedHierarchize) {
		queryStatus.setAxis0UsedHierarchize(isAxis0UsedHierarchize);
	}

	public boolean isAxis1UsedHierarchize() {
		return queryStatus.isAxis1UsedHierarchize();
	}

	public void setAxis1UsedHierarchize(boolean isAxis1UsedHierarchize) {
		queryStatus.setAxis1UsedHierarchize(isAxis1UsedHierarchize);
	}

	public List<MemberPropertySetting> getMemPropSettings() {
		return queryStatus.getMemPropSettings();
	}

	public void setMemPropSettings(List<MemberPropertySetting> memPropSettings) {
		queryStatus.setMemPropSettings(memPropSettings);
	}

	public void setGlobalCustomMemberAlias(String customMemberId, String customMemberAlias) {
		// The alias is recorded in QueryStatus and, if the member is used, also applied to the
		// used copy, the cached member caption and a matching dice parameter.
		queryStatus.setGlobalCustomMemberAlias(customMemberId, customMemberAlias);
		CustomMember usedCustomMember = getUsedCustomMemberById(customMemberId);
		if (usedCustomMember != null) {
			usedCustomMember.setAlias(customMemberAlias);

			// The member is renamed in place in the cache, so results show the new caption.
			XMLA_Member xm = (XMLA_Member) olapModel.lookupMemberByUName(usedCustomMember.getUniqueName());
			if (xm != null) {
				xm.setCaption(customMemberAlias);
			}

			// Cached results are cleared, since they hold the old caption.
			CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
			// Hierarchy "[Product]" gives "_BOF_Dice_CustomerMember__Product_", the name of that
			// hierarchy's dice parameter.
			String paramName = "_BOF_Dice_CustomerMember_"
					+ usedCustomMember.getHierarchyName().replace('[', '_').replace(']', '_').replace('.', '_');
			OutputOlapParameter p = (OutputOlapParameter) getOutputParameterById(paramName);
			if (p != null) {
				p.setCurrentDisplayValue(customMemberAlias);
			}
		}
	}

	public Map<CustomMember, String> getModifiedGlobalCustomMemberAliasMap() {
		return queryStatus.getModifiedGlobalCustomMemberAliasMap();
	}

	public String getClientConfig() {
		return queryStatus.getClientConfig();
	}

	public void setClientConfig(String clientSetting) {
		queryStatus.setClientConfig(clientSetting);
	}

	public String getChartAlign() {
		return queryStatus.getChartAlign();
	}

	public void setChartAlign(String chartAlign) {
		queryStatus.setChartAlign(chartAlign);
	}

	public TableDefine getTableDefine() {
		return queryStatus.getTableDefine();
	}

	public void setTableDefine(TableDefine tableDefine) {
		queryStatus.setTableDefine(tableDefine);
	}

	public void addFunction(AbstractFunction func) {
		// contains relies on the function's equals, so an equal function is not added twice.
		if (!queryStatus.getFunctionList().contains(func)) {
			queryStatus.getFunctionList().add(func);
		}
	}

	public void removeFunctionByHierarchy(String hierarchyName) {
		// Walks backwards so removal does not skip entries; every function on the hierarchy is
		// removed.
		for (int i = queryStatus.getFunctionList().size() - 1; i >= 0; i--) {
			AbstractFunction func = queryStatus.getFunctionList().get(i);
			if (func.getHierarchyName().equals(hierarchyName)) {
				queryStatus.getFunctionList().remove(i);
			}
		}
	}

	public List<AbstractFunction> getAllFunction() {
		return queryStatus.getFunctionList();
	}

	public boolean isAlignCenter() {
		return queryStatus.isAlignCenter();
	}

	public void setAlignCenter(boolean alignCenter) {
		queryStatus.setAlignCenter(alignCenter);
	}

	public boolean isViewAutoRefresh() {
		return queryStatus.isViewAutoRefresh();
	}

	public void setViewAutoRefresh(boolean viewAutoRefresh) {
		queryStatus.setViewAutoRefresh(viewAutoRefresh);
	}

	public boolean isDiscoverAutoRefresh() {
		return queryStatus.isDiscoverAutoRefresh();
	}

	public void setDiscoverAutoRefresh(boolean discoverAutoRefresh) {
		queryStatus.setDiscoverAutoRefresh(discoverAutoRefresh);
	}

	public List<Formula> getFormulasByHierarchyName(String hierarchyName) {
		List<Formula> formulas = new ArrayList<Formula>();
		for (Formula f : olapModel.getPQuery().getFormulas()) {
			// Formulas without a hierarchy are skipped; the hierarchy name is compared ignoring
			// case.
			if (f.getHierarchy() != null && StringUtil.equalsIgnoreCase(hierarchyName, f.getHierarchy().getUniqueName())) {
				formulas.add(f);
			}
		}
		return formulas;
	}

	public String getWarningAlign() {
		return queryStatus.getWarningAlign();
	}

	public void setWarningAlign(String warningAlign) {
		queryStatus.setWarningAlign(warningAlign);
	}

	public boolean isFrozenColumnHeader() {
		return queryStatus.isFrozenColumnHeader();
	}

	public void setFrozenColumnHeader(boolean frozenColumnHeader) {
		queryStatus.setFrozenColumnHeader(frozenColumnHeader);
	}

	public boolean isFrozenRowHeader() {
		return queryStatus.isFrozenRowHeader();
	}

	public void setFrozenRowHeader(boolean frozenRowHeader) {
		queryStatus.setFrozenRowHeader(frozenRowHeader);
	}
}
