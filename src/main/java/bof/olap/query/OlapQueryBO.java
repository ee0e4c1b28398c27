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

/**
 * Holds one cube's XMLA model together with per-query state. Each execute changes the model
 * temporarily and undoes those changes before returning.
 */
public class OlapQueryBO implements IOlapQueryBO {
	private static Logger log = Logger.getLogger(OlapQueryBO.class);

	private Cube cube;
	private OlapQuery olapQuery = null;
	private XMLA_Model olapModel;

	private WarningHelper warningHelper = new WarningHelper();
	private Result result;
    private String currentMdx;

	OlapQueryDefine queryDefine = new OlapQueryDefine();

	XMLA_Memento memo = null;
	private List<IParameter> tempParams = new ArrayList<IParameter>();
	private com.tonbeller.jpivot.olap.model.Axis[] axes = null;
	public static final String ELEMENT_OLAPREPORT = "olapreport";

	private Map<String, String> paramsValue = new HashMap<String, String>();

	private List<CustomMember> customMembers = new ArrayList<CustomMember>();
	private List<CustomMember> globalCustomMembers = new ArrayList<CustomMember>();

	private QueryStatus queryStatus = new QueryStatus(this);
	private List<NamedSet> namedSets =new ArrayList<NamedSet>();
	private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();
	
	private IParameterPanel parameterPanel=null;

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public void setParameterPanel(IParameterPanel parameterPanel) {
		this.parameterPanel = parameterPanel;
	}

	private List<QueryStepStatus> queryStepStatusList = new ArrayList<QueryStepStatus>(); 
    private List<String> errorList = new ArrayList<String>();// 错误表

    private List<SubtotalInfo> useSubTotalInfoList = new ArrayList<SubtotalInfo>();
    private List<AbstractFunction> useFunctionList = new ArrayList<AbstractFunction>();
    private int stepAllowCount = 5;
    private int currentStep = 0;
    private List<String> delHierList = new ArrayList<String>();
    private SimpleReportBO reportBO;
    private BusinessViewBO viewBO;

	public void init(Cube cube) throws BOFException {
		try {
			this.cube = cube;
			// config.xml is resolved relative to the package of XMLA_Model.
			URL configURL = XMLA_Model.class
					.getResource("config.xml");
			olapModel = (XMLA_Model) ModelFactory.instance(configURL);
			olapModel.addExtension(new PlaceExpressionsOnAxes());
			olapModel.addExtension(new PlaceExpressionsOnDice());
			ConnectionInfo connInfo = cube.getDataSource().toConnectionInfo();
			olapModel.setUri(connInfo.getUrl());
			olapModel.setUser(connInfo.getUserName());
			olapModel.setPassword(connInfo.getPassword());
			olapModel.setCatalog(connInfo.getCatalog());
			olapModel.setDataSource(connInfo.getXmlDataSource());
			// The initial query selects from the cube with no axes, so initialize can run before
			// any layout exists.
			olapModel.setMdxQuery("select from [" + cube.getName() + "]");
			olapModel.setDsId(cube.getDataSource().getId());
			olapModel.initialize();
			// 加载成员别名
			for (MemberSetting memberSetting : OlapMetadataService
					.getInstance().getMemberSettingByCubeId(cube.getId())) {
				try {
					String uniqueName = memberSetting.getName();
					String caption = memberSetting.getAlias();
					// A member whose lookup fails keeps its caption. Only that alias is skipped,
					// and the other aliases still load.
					olapModel.retrieveMember(uniqueName);// 先让模型查询本节点的名字，然后再在MAP中替换掉
					XMLA_Member member = (XMLA_Member) olapModel
							.lookupMemberByUName(uniqueName);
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
			// Any failure during setup, including a missing data source connection, surfaces as an
			// init error.
			throw new BOFException(OlapErrorCode.OLAP_QUERY_INIT_ERROR, ex);
		}
	}

	public Result execute() throws BOFException {

		Map<TreeNode, Exp> treeExpMap = new HashMap<TreeNode, Exp>();
        Exp gridOldExp = null;
		// The grid filters are copied before subtotals are placed. The list is refilled from this
		// copy right after, and again in finally, so whatever subtotal placement does to it does
		// not persist.
		List<GridFilter> gridFilter = new ArrayList<GridFilter>(this.getGridFilters());
        try {
            // 处理参数
            setParameterValues();
            // 先设置好轴再加其他东西
            placeSubtotalInfosOnAxis();// 分类汇总
            this.getGridFilters().clear();
            this.getGridFilters().addAll(gridFilter);
            if (olapModel.getQueryAdapter().getQuaxes().length >= 1) {
				Quax quax = olapModel.getQueryAdapter().getQuaxes()[0];
				quax.setUsedHierarchize(isAxis0UsedHierarchize());
				// This clears any reference left on the root before expressions are generated for
				// this run.
				if(quax.getPosTreeRoot()!=null) {
					quax.getPosTreeRoot().setReference(null);
				}
			}
			if (olapModel.getQueryAdapter().getQuaxes().length >= 2) {
				Quax quax = olapModel.getQueryAdapter().getQuaxes()[1];
				quax.setUsedHierarchize(isAxis1UsedHierarchize());
				if(quax.getPosTreeRoot()!=null) {
					quax.getPosTreeRoot().setReference(null);
				}
			}
            Map<String, HierarchyPurviewFilterBO> purviewFilterMap = HierarchyPurviewFilterBO.getFiltersByCubeId(cube
                    .getId());
            // 获取过滤参数
            Map<String, List<Filter>> reportFilterMap = getReportFilterMap();

			if (purviewFilterMap != null || reportFilterMap.size() != 0) {
				if (purviewFilterMap != null) {
					// This copy receives the removals below. The map returned by
					// getFiltersByCubeId is never changed by this method.
					purviewFilterMap = new HashMap<String, HierarchyPurviewFilterBO>(purviewFilterMap);
				}
				boolean quaxHiersNull = false;
				// If any axis has no hierarchies, leftover dice members are not cleared here and
				// no new ones are added at the dice step. Filters still apply to the axes that
				// have hierarchies.
				for (int quaxIndex = 0, len = olapModel.getQueryAdapter().getQuaxes().length; quaxIndex < len; quaxIndex++) {
					Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
					com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = quax.getHiers();
					if (hiers == null) {
						quaxHiersNull = true;
						break;
					}
				}

				if (!quaxHiersNull) {
					for (Formula formula : olapModel.getPQuery().getFormulas()) {
						// This removes dice members left by an earlier run before new ones are
						// added.
						if (formula.getLastName().startsWith("_BOF_FilterDice_Member_")) {
							olapModel.getPQuery().removeFormula(formula.getUniqeName());
							removeMembersFromDice(new String[] { formula.getUniqeName() });
							XMLA_Member mem = (XMLA_Member) olapModel.lookupMemberByUName(formula.getUniqeName());
							olapModel.removeMember(mem);
						}
					}
				}

				for (int quaxIndex = 0, len = olapModel.getQueryAdapter().getQuaxes().length; quaxIndex < len; quaxIndex++) {
					Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
					com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = quax.getHiers();
					// 本行或本列上没有维度
					if (hiers == null) {
						continue;
					}

					// 正在排序的轴不做层次化
					TreeNode root = quax.getPosTreeRoot();
					int iQuaxToSort = -1;
					Extension sortExt = olapModel.getExtension("sortRank");
					SortRankBase sortMan = (sortExt==null ? null :
						(SortRankBase) sortExt);
					if (sortMan!=null)
						iQuaxToSort = sortMan.activeQuaxToSort();

					boolean doHierarchize = false;
					if (quax.isHierarchizeNeeded() && quaxIndex!=iQuaxToSort)
						doHierarchize = true;

					// The unfiltered expression is cloned and keyed by the tree root. The finally
					// block sets it back as the root reference, which undoes the filter wrapping.
					Exp rootExp = (Exp) quax.genExp(doHierarchize);
					Exp oldRootExp = cloneExp((Exp) rootExp);
					treeExpMap.put(root, oldRootExp);
					for (int i = 0; i < hiers.length; i++) {
						XMLA_Hierarchy xmlaHier = (XMLA_Hierarchy) hiers[i];
						HierarchyPurviewFilterBO purviewFilter = null;
						if (purviewFilterMap != null) {
							// Entries are removed rather than read. After the axis loop, the map
							// holds only purview filters for hierarchies that are not on any axis.
							// Those go to the dice further down.
							purviewFilter = purviewFilterMap.remove(xmlaHier.getUniqueName());
						}

						List<Filter> reportFilterList = reportFilterMap.get(xmlaHier.getUniqueName());

                        if (purviewFilter == null && reportFilterList == null) {
                            continue;
                        }
                Exp exp = (Exp) quax.genExp(doHierarchize);
				cloneExp(exp);

                        // Filters wrap one another: the purview filter comes first, then each
                        // report filter in list order, each taking the previous output.
                        Exp filterExp = exp;
                        if (purviewFilter != null) {
                            filterExp = purviewFilter.filterExpr(olapModel, filterExp);
                        }
						if (reportFilterList != null) {
							for (Filter reportFilter : reportFilterList) {
								FilterBO filterBO = new FilterBO(reportFilter);
								filterBO.setSubtotalInfos(queryStatus.getSubtotalInfos());
								filterBO.setFunctionList(queryStatus.getFunctionList());
								filterBO.setCompressColumn(queryStatus.isCompressColumn());
								filterBO.setCompressRow(queryStatus.isCompressRow());
								filterExp = filterBO.filterExpr(olapModel, filterExp);
							}
						}
						root.setReference(filterExp);
					}
				}

				// 如果维度数据权限对应的维度在切片器中被占用,则维度数据权限无效
				if (purviewFilterMap != null && olapModel.getPQuery().getSlicer() != null) {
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

				if (!quaxHiersNull && purviewFilterMap != null) {
					// The parameter map is snapshotted before formulas and dice members are added,
					// and its entries are written back afterwards. Any parameter that existed
					// before this step is still present.
					Map<String, Parameter> map = new HashMap<String, Parameter>(olapModel.getPQuery().getParaMap());
					for (Map.Entry<String, HierarchyPurviewFilterBO> entry : purviewFilterMap.entrySet()) {
						Exp exp = entry.getValue().getDiceExpr(olapModel);
						if (exp != null) {
							String hierName = entry.getKey();
							// The UUID keeps each calculated member name unique within a run. The
							// fixed prefix is the only thing the cleanup loops match on, so it
							// must stay in step with them.
							String memberCaption = "_BOF_FilterDice_Member_" + UUIDGenerator.generate();
							// With hierName "[Time]", for example, this gives
							// "[Time].[_BOF_FilterDice_Member_" plus the UUID plus "]".
							String memberName = hierName + ".[" + memberCaption + "]";

							olapModel.getPQuery().addFormula(new String[] { hierName, memberCaption }, exp,
									new MemberProperty[0]);
							createXMLA_Member(hierName, null, memberName, memberCaption);
							placeMembersOnDiceStub(null, hierName, new String[] { memberName }, false);
						}
					}
					olapModel.getPQuery().getParaMap().putAll(map);
				}
			}

			// 是否压缩空
			for (QueryAxis axis : olapModel.getPQuery().getAxes()) {
				// Axis names are compared case-insensitively. Axes other than columns and rows
				// keep their NON EMPTY setting.
				if (axis.getName().equalsIgnoreCase("columns")) {
					axis.setNonEmpty(queryStatus.isCompressColumn());
				} else if (axis.getName().equalsIgnoreCase("rows")) {
					axis.setNonEmpty(queryStatus.isCompressRow());
				}
			}

            // 处理表格过滤条件
            if (getGridFilters().size() > 0) {
                int quaxesLength = olapModel.getQueryAdapter().getQuaxes().length;
                /**
                 * 仅支持二维表格时表格过滤
                 */
                if (quaxesLength == 2) {
                    // 获取Y轴树根
                    Quax rowQuax = olapModel.getQueryAdapter().getQuaxes()[1];
                    com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = rowQuax.getHiers();
                    if (hiers != null) {
                        TreeNode root = rowQuax.getPosTreeRoot();
                        int iQuaxToSort = -1;
                        Extension sortExt = olapModel.getExtension("sortRank");
                        SortRankBase sortMan = (sortExt == null ? null : (SortRankBase) sortExt);
                        if (sortMan != null) {
                            iQuaxToSort = sortMan.activeQuaxToSort();
                        }
                        boolean doHierarchize = false;
                        // The axis currently being sorted is never hierarchized, so the sort order
                        // is kept.
                        if (rowQuax.isHierarchizeNeeded() && 1 != iQuaxToSort) {
                            doHierarchize = true;
                        }
                        // 先生成一个普通的Exp树
                        rowQuax.genExp(doHierarchize);
                        Exp rootExp = (Exp) rowQuax.genExp(doHierarchize);
                        //获取到table过滤的Exp对象，为执行后的时候设置回原状使用
                        gridOldExp = cloneExp(rootExp);
                        Exp filterExp = new GridFilterBO(getGridFilters()).filterExpr(this, olapModel, rootExp);
                        root.setReference(filterExp);
                    }
                }

            }

			com.tonbeller.jpivot.olap.model.Result jpResult = olapModel.getResult();
			axes = jpResult.getAxes();
			Result result = new Result(jpResult);
			CubeFormatter formatter = OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(cube.getId());
			if (formatter != null) {
				List<String> hierarchyPart = StringUtil.split(formatter.getHierarchy(), ".");
				// Index 3 requires the formatter hierarchy to split into at least four
				// dot-separated parts. Otherwise the resulting IndexOutOfBoundsException is not an
				// OlapException, so it escapes without being wrapped.
				formattingResult(result, formatter.getMemberFormatters(), hierarchyPart.get(3));
			}


			List<MemberFormatter> usedCustomMemberFormatters = getUsedCustomMemberFormatters();
			if (usedCustomMemberFormatters.size() > 0) {
				formattingResult(result, usedCustomMemberFormatters, null);
			}

			IMacroService macroService = OlapQueryService.getInstance().getMacroService();
			List<String> scripts = new ArrayList<String>();
			List<WarningBO> warns = this.getWarnings();
			for (WarningBO warn : warns) {
				// Disabled warnings produce no script.
				if (!warn.isDisable()) {
					scripts.add(warn.toScript());
				}
			}
			// The result is stored before the macro fires, so warning scripts can reach it through
			// this object.
			this.result = result;
			macroService.fire(this, ResourceType.olapQuery.toString(), "onWarning", new Object[] { result }, scripts,
					false);
			return result;
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.OLAP_QUERY_EXECUTE_ERROR, ex);
		} finally {
			// The cleanup below depends on this order. The MDX is read first, while the temporary
			// dice members and filter expressions are still in place. Then the temporary
			// `_BOF_FilterDice_Member_` formulas are dropped, the axis roots are put back to their
			// unfiltered expressions, and the cached result is cleared. This runs on success and
			// on failure, so the next execute starts from the same model state.
			currentMdx = olapModel.getCurrentMdx();	
			// 移除临时加入切块的权限过滤成员
			for (Formula formula : olapModel.getPQuery().getFormulas()) {
				if (formula.getLastName().startsWith("_BOF_FilterDice_Member_")) {
					olapModel.getPQuery().removeFormula(formula.getUniqeName());
					removeMembersFromDice(new String[] { formula.getUniqeName() });
					XMLA_Member mem = (XMLA_Member) olapModel.lookupMemberByUName(formula.getUniqeName());
					olapModel.removeMember(mem);
				}
			}
			// 还原表达式	
			if (gridOldExp != null) {
				Quax rowQuax = olapModel.getQueryAdapter().getQuaxes()[1];
				rowQuax.getPosTreeRoot().setReference(gridOldExp);
			}
			Iterator<TreeNode> it = treeExpMap.keySet().iterator();
			while(it.hasNext()){
				TreeNode root = it.next();				
			    Exp exp = treeExpMap.get(root);
                root.setReference(exp);
			}
            removeSubtotalInfosFromAxis();
            this.getGridFilters().clear();
            this.getGridFilters().addAll(gridFilter);
            olapModel.clearResult();
		}
	}

	/**
	 * 获取使用过的自定义成员、分类汇总和函数成员的格式化设置
	 */
	private List<MemberFormatter> getUsedCustomMemberFormatters() {
		// Collects formatters in this order: custom members, subtotals, function members, then
		// subtotals again. They are then ordered by solve order.
		List<MemberFormatter> memberFormatters = new ArrayList<MemberFormatter>();
		for (CustomMember cm : getUsedCustomMembers()) {
			String componentDefine = cm.getComponentDefine();
			// Custom members with no component definition, or with neither a data type nor a
			// format type, get no formatter.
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

		for (SubtotalInfo info : useSubTotalInfoList) {
			if (StringUtil.isNullOrEmpty(info.getDataType()) && StringUtil.isNullOrEmpty(info.getFormatType())) {
				continue;
			}

			MemberFormatter formatter = new MemberFormatter();
			// A subtotal named "Sum" on "[Product]", for example, formats the member
			// "[Product].[BOF_Subtotal_Sum]".
			formatter.setMemberName(info.getHierUniqueName() + ".[" + "BOF_Subtotal_"
					+ info.getName() + "]");
			formatter.setDataType(info.getDataType());
			formatter.setFormatType(info.getFormatType());
			formatter.setSolveOrder(info.getSolveOrder());
			memberFormatters.add(formatter);
		}

		// Function members always get a formatter, even when both the data type and the format
		// type are empty.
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
		Arrays.sort(formatters, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				MemberFormatter info1 = (MemberFormatter) arg0;
				MemberFormatter info2 = (MemberFormatter) arg1;
				// A solve order that is missing or not numeric counts as 1. For example, "5", "x"
				// and "2" sort as x(1), 2, 5. Arrays.sort on objects is stable, so equal orders
				// keep their collection order.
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
		// The returned list is fixed-size and backed by the array, so callers cannot add or remove
		// entries.
		memberFormatters = Arrays.asList(formatters);
		return memberFormatters;
	}

}
