package bof.olap.query;

import bof.BOFException;
import bof.cache.CacheBuilderFactory;
import bof.chart.chartdefine.IBaseChartDefine;
import bof.olap.OlapErrorCode;
import bof.olap.OlapQueryService;
import bof.olap.meta.Cube;
import bof.olap.meta.CustomMember;
import bof.olap.meta.Filter;
import bof.olap.meta.GridFilter;
import bof.olap.meta.MemberPropertySetting;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.meta.TableDefine;
import bof.olap.query.extend.AbstractFunction;
import bof.olap.query.navi.PlaceExpressionsOnDice;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.Selection;
import bof.param.IParameter;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import com.galtanor.config.ConfigService;
import com.galtanor.util.SysParams;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_SortRank;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class OlapQueryBO implements IOlapQueryBO {

	private static Logger log = Logger.getLogger(OlapQueryBO.class);
	private Cube cube;
	private OlapQuery olapQuery = null;
	private XMLA_Model olapModel;
	XMLA_Memento memo;
	private List<IParameter> tempParams = new ArrayList<IParameter>();
	private QueryStatus queryStatus = new QueryStatus(this);
	private List<QueryStepStatus> queryStepStatusList = new ArrayList<QueryStepStatus>();
	private List<String> errorList = new ArrayList<String>();
	/**
	 * Upper bound on stored snapshots. currentStep is the 1-based position of the active snapshot
	 * in queryStepStatusList, and 0 means nothing has been saved yet.
	 */
	private int stepAllowCount = 5;
	private int currentStep = 0;

	private void invokeObjSetProperty(Object obj, String propertyName, String propertyValue) {
		try {
			PropertyDescriptor p = new PropertyDescriptor(propertyName, obj.getClass());
			Class clz = p.getPropertyType();
			// Enum properties take the constant name. A primitive boolean is true only for "true",
			// ignoring case. Any other type receives the raw string.
			if (clz.isEnum()) {
				p.getWriteMethod().invoke(obj, Enum.valueOf(clz, propertyValue));
			} else if (clz.equals(boolean.class)) {
				p.getWriteMethod().invoke(obj, Boolean.parseBoolean(propertyValue));
			} else {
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

	public void saveStepStatus() {
		// 得到即将保存的状态
		QueryStepStatus currentStepStatus = getCurrentStepStatus();
		// A snapshot equal to the one at the current position is not stored, so repeated saves
		// without a change do not use up history slots.
		if (currentStep > 0) {
			// 如果和上次的状态是相同的，则不重复保存
			QueryStepStatus lastStepStatus = this.queryStepStatusList.get(currentStep - 1);
			if (lastStepStatus.equals(currentStepStatus)) {
				return;
			}
		}

		// 如果已经满了5步，则删除第一步，否则的话，删除编辑中的步和已有步之间的历史
		if (currentStep == stepAllowCount) {
			queryStepStatusList.remove(0);
			currentStep--;
		} else {
			// After gotoStep has moved back, the snapshots past the current position are discarded
			// before the new one is appended. For example, with 4 saved and currentStep 2, steps 3
			// and 4 are removed and the new state becomes step 3.
			while (getStepCount() > currentStep) {
				queryStepStatusList.remove(getStepCount() - 1);
			}
		}

		queryStepStatusList.add(currentStepStatus);
		currentStep++;
	}

	@SuppressWarnings("unchecked")
	public QueryStepStatus getCurrentStepStatus() {
		// 得到当前状态，并返回
		QueryStepStatus queryStepStatus = new QueryStepStatus();
		queryStepStatus.setMemoXML(memoToXml());
		// The lists and OutputOlapParameter values are copied so the snapshot does not change when
		// the live query status changes later. Parameters of other types are shared, not copied.
		queryStepStatus.setUsedCustomMembers(new ArrayList(queryStatus.getUsedCustomMembers()));
		queryStepStatus.setUsedNamedSets(new ArrayList(queryStatus.getUsedNamedSets()));
		queryStepStatus.setPaging(queryStatus.isPaging());
		queryStepStatus.setPageRows(queryStatus.getPageRows());
		queryStepStatus.setStartIndex(queryStatus.getStartIndex());
		List<IParameter> params = queryStatus.getOutputParameters();
		List<IParameter> newParams = new ArrayList<IParameter>();
		// 保证参数不是同一个，保证保存的参数值不会因为改变当前选择的值而修改到保存的值
		for (IParameter p : params) {
			if (p instanceof OutputOlapParameter) {
				newParams.add(((OutputOlapParameter) p).clone());
			} else {
				newParams.add(p);
			}
		}
		queryStepStatus.setOutputParameters(newParams);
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

		List<String> chartClientIdList = getQueryStatus().getChartClientIdList();
		// Only charts that are not IBaseChartDefine record a map code, and only when one is
		// currently set.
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
		// Steps are 1-based, so the valid range is 1 to getStepCount(). Position 0 cannot be
		// restored.
		if (currentStep < 1 || currentStep > getStepCount()) {
			throw new BOFException(OlapErrorCode.OLAP_OUT_OF_STEP);
		}
		// 得到当前要保存的状态
		this.currentStep = currentStep;
		QueryStepStatus queryStepStatus = queryStepStatusList.get(currentStep - 1);
		memo = loadMemoFromXml(queryStepStatus.getMemoXML());

		// 还原已经保存的全局自定义成员
		List<CustomMember> oldCustomMembers = new ArrayList<CustomMember>(queryStatus.getUsedCustomMembers());
		for (CustomMember oldCustomMember : oldCustomMembers) {
			removeUsedCustomMember(oldCustomMember.getId());
		}
		queryStatus.getUsedCustomMembers().addAll(new ArrayList(queryStepStatus.getUsedCustomMembers()));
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
		setPageRows(queryStepStatus.getPageRows());
		setStartIndex(queryStepStatus.getStartIndex());

		// The axes must be rebuilt from the restored memo first, so the dice read below reflects
		// the target step's axes before its selections are removed.
		updateQuaxsFromMemo();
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
		Set<String> usingMemberSet = ((PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice"))
				.getHierarchiesUsingMemberSet();

		// 还原过滤 1. 删除搜索工具选择过的
		removeMembersFromDice(oldDiceExpArray);

		// 还原过滤 2. 重新应用在qs中的俩中搜索選擇
		List<String> diceExpList = queryStepStatus.getDiceExpList();

		List<IParameter> paramList = queryStepStatus.getOutputParameters();
		// Parameters whose id has the "_BOF_Dice_CustomerMember_" prefix and type "MemberSet" are
		// registered in the dice extension's member set before the saved expressions are placed
		// back.
		for (IParameter p : paramList) {
			if (p instanceof OutputOlapParameter) {
				OutputOlapParameter newParam = ((OutputOlapParameter) p).clone();
				if (p.getId().startsWith("_BOF_Dice_CustomerMember_") && newParam.getType().equals("MemberSet")) {
					usingMemberSet.add(p.getId());
				}
			}
		}
		placeMembersOnDice(null, null, diceExpList.toArray(new String[diceExpList.size()]));

		// 还原参数还原过滤，因为搜索工具使用了当前参数，所以放到最后，避免被搜索工具重置
		List<IParameter> newParamList = new ArrayList<IParameter>();
		getParameterPanel().getParams().clear();

		// Clones are put on the panel, so later edits to the current parameters leave the stored
		// snapshot unchanged and the same step can be restored again.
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
		queryStatus.setOutputParameters(newParamList);

		// 还原排序
		sort(queryStepStatus.isSorting(), 0, queryStepStatus.getSortMode(), queryStepStatus.getSortPosMembers());
		getQueryStatus().getGridFilters().clear();
		getQueryStatus().getGridFilters().addAll(new ArrayList(queryStepStatus.getGridFilters()));

		// Map restoration failures are only logged. Grid, dice and parameters have already been
		// restored and stay in place.
		try {
			for (String chartClientId : queryStepStatus.getCurrentMapCode().keySet()) {
				// Charts no longer defined, or defined as IBaseChartDefine, have no map code to
				// restore.
				if (OlapQueryService.getInstance().getChartService().getChartDefine(chartClientId) == null) {
					continue;
				}
				if (OlapQueryService.getInstance().getChartService().getChartDefine(chartClientId) instanceof IBaseChartDefine) {
					continue;
				}
				OlapQueryService.getInstance().getChartService().changeToMap(chartClientId, (String) queryStepStatus.getCurrentMapCode().get(chartClientId));
			}
		} catch (Exception e) {
			log.warn(e);
		}
	}

	private XMLA_Memento loadMemoFromXml(String xml) {
		InputStream is = null;
		XMLDecoder d = null;
		XMLA_Memento xml_memo = null;
		try {
			is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			d = new XMLDecoder(is);
			xml_memo = (XMLA_Memento) d.readObject();
			d.close();
			return xml_memo;
		} catch (IOException e) {

			throw new BOFException(OlapErrorCode.OLAP_QUERY_INIT_ERROR, e);
		} finally {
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
		com.tonbeller.jpivot.olap.model.Member[] memberArray = sortRank.getSortPosMembers();
		// Null means no sort position is set. Otherwise the members' unique names are returned in
		// their original order.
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
		String useDefaultValue = ConfigService.getInstance().getConfigValue(SysParams.OLAPPARAMETER_DEFAULT);
		// A missing setting counts as false, and only "true", ignoring case, yields true.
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
		// An unknown filter id is ignored.
		if(filter != null){
			filter.setEnable(enable);
		}
	}
	
	public NamedSet getUsedNamedSetById(String id){
		// Returns the first used named set with this id, or null.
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
		return Boolean.valueOf(value);
	}	
	
	public boolean isDirty() {

		// An unsaved query counts as dirty once its MDX differs, ignoring case, from the empty
		// select on the cube.
		if (olapQuery == null) {
			String defaultMdx = "select  from [" + cube.getName() + "]";
			if (!StringUtil.equalsIgnoreCase(defaultMdx, olapModel.getCurrentMdx())) {
				return true;
			}
			return false;
		} else {
			OlapQuery dbOlapQuery = OlapDAOFactory.getOlapQueryDAO().load(olapQuery.getId());
			// 查看是否MEMO方式有改变
			if (!StringUtil.equals(dbOlapQuery.getContent(), memoToXml())) {
				return true;
			}

			// 查看QuaxsDefine
			queryStatus.setQueryDefine(getCurrentQueryState());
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
			if (Arrays.equals(memoryFilter.getMemberPath(), memberPath)) {
				it.remove();
				break;
			}
		}

		if (null != girdFilter) {
			queryStatus.getGridFilters().add(girdFilter);
		}
	}

	public List<GridFilter> getGridFilters() {
		return queryStatus.getGridFilters();
	}

	public GridFilter getGridFilterByMemberPath(String[] memberPath) {
		for (GridFilter memoryFilter : queryStatus.getGridFilters()) {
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
		queryStatus.setGlobalCustomMemberAlias(customMemberId, customMemberAlias);
		CustomMember usedCustomMember = getUsedCustomMemberById(customMemberId);
		if (usedCustomMember != null) {
			usedCustomMember.setAlias(customMemberAlias);

			XMLA_Member xm = (XMLA_Member) olapModel.lookupMemberByUName(usedCustomMember.getUniqueName());
			if (xm != null) {
				xm.setCaption(customMemberAlias);
			}

			// Cached model results are cleared so the next query shows the new caption.
			CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
			// The parameter id comes from the hierarchy name with brackets and dots replaced by
			// underscores. For example, "[Time].[Year]" becomes
			// "_BOF_Dice_CustomerMember__Time___Year_".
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
		// Functions already present, by equals, are not added again.
		if (!queryStatus.getFunctionList().contains(func)) {
			queryStatus.getFunctionList().add(func);
		}
	}

	public void removeFunctionByHierarchy(String hierarchyName) {
		// Iterating backwards keeps the remaining indexes valid while matching entries are
		// removed.
		for (int i = queryStatus.getFunctionList().size() - 1; i >= 0; i--) {
			AbstractFunction func = (AbstractFunction) queryStatus.getFunctionList().get(i);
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
			// Formulas without a hierarchy are skipped, and the hierarchy name match ignores case.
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
