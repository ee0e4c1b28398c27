package bof.olap.query;

import bof.BOFException;
import bof.catalogtree.PurviewType;
import bof.olap.OlapErrorCode;
import bof.olap.OlapMetadataService;
import bof.olap.meta.Cube;
import bof.olap.meta.CustomMember;
import bof.olap.meta.Filter;
import bof.olap.meta.FilterBO;
import bof.olap.meta.HierarchyPurviewFilterBO;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.WarningBO;
import bof.olap.query.extend.AbstractFunction;
import bof.olap.query.navi.ExpParser;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.SubtotalInfo;
import bof.olap.util.AggregationType;
import bof.util.StringUtil;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OlapQueryBO implements IOlapQueryBO {
	private static Logger log = Logger.getLogger(OlapQueryBO.class);

	private Cube cube;

	private OlapQuery olapQuery = null;

	private XMLA_Model olapModel;

	private WarningHelper warningHelper = new WarningHelper();

	
	/************************** OLAP无用属性 *******************************************************/
	/**
	 * 对象内容对于前台无用的状态
	 */
	OlapQueryDefine queryDefine = new OlapQueryDefine();

	private QueryStatus queryStatus = new QueryStatus(this);

	private List<SubtotalInfo> useSubTotalInfoList = new ArrayList<SubtotalInfo>();

	private List<AbstractFunction> useFunctionList = new ArrayList<AbstractFunction>();

	/***************************************************************************/


	/***************** 定制区域 *******/
	public void update() {
		// Write access is checked before any state is copied or stored.
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(olapQuery.getId(), PurviewType.WRITE);

		// The model state must be copied into olapQuery before it is stored. Warnings are then
		// saved under the same id.
		updateOlapQueryFromModel();

		OlapDAOFactory.getOlapQueryDAO().update(olapQuery);
		warningHelper.saveWarnings(olapQuery.getId());
	}

	/* 此方法的作用是给实现另存为
	 *  (non-Javadoc)
	 * @see bof.olap.query.IOlapQueryBO#overwrite(java.lang.String, java.lang.String)
	 */
	public void overwrite(String reportId, String desc) {
		// Access is checked on the target report, whose stored record then replaces the current
		// olapQuery.
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(reportId, PurviewType.WRITE);

		//从数据库中读取当前选择的
		olapQuery = OlapDAOFactory.getOlapQueryDAO().load(reportId);
		olapQuery.setDesc(desc);

		// Custom members and named sets are taken over before the model state is copied.
		updateCustomMembers();
		updateNamedSets();
		updateOlapQueryFromModel();
		
		// Keeps queryStatus pointing at the same OlapQuery as this object.
		if(queryStatus != null){
			queryStatus.setOlapQuery(olapQuery);
		}
	}

	public OlapQuery getOlapQuery() {
		return olapQuery;
	}

	public void setOlapQuery(OlapQuery olapQuery) {
		this.olapQuery = olapQuery;
		// Keeps queryStatus pointing at the same OlapQuery as this object.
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
		String uniqueName = null;
		// With no parent the member hangs under the hierarchy. For example, "[Time]" and "X" give
		// "[Time].[X]".
		if(StringUtil.isNullOrEmpty(parentName)){
			uniqueName = hierarchyName + ".[" + memberName + "]";
		}else{
			uniqueName = parentName + ".[" + memberName + "]";
		}
		
		// The formula must be registered before createXMLA_Member, which throws when none is
		// found.
		this.createFormula(uniqueName, memberDefine);
		//将中文别名修改
		for (Map.Entry<CustomMember, String> entry : queryStatus.getModifiedGlobalCustomMemberAliasMap().entrySet()) {
			if(entry.getKey().getUniqueName().equals(uniqueName)){
				memberCaption = entry.getValue();
				break;
			}
		}
		createXMLA_Member(hierarchyName, parentName, uniqueName, memberCaption);
		return uniqueName;
	}
	
	/**
	 * 以表达式定义创建计算成员
	 * @return 返回计算成员唯一名
	 */
	public String createCustomMember(String hierarchyName, String parentName, String memberName, 
			Exp memberDefine, String memberCaption, MemberProperty[] propertys){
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
		this.removeFormula(memberName);
		this.removeXMLA_Member(memberName);
		// The cached result is cleared so the next execute reflects the removal.
		olapModel.setResultNull();
	}
	
	/**
	 * 创建计算成员对象
	 * @param memberName 计算成员唯一名
	 * @return
	 */
	private XMLA_Member createXMLA_Member(String hierarchyName, String parentName, String memberName, String memberCaption){
		boolean isCalc = olapModel.isMemberInFormulas(memberName);
		if(!isCalc){
			throw new RuntimeException("TODO: no formula found");
		}

		XMLA_Hierarchy hierarchy = null;
		XMLA_Member parentMember = null;
		XMLA_Level level = null;
		try {
			// Lookup failures are swallowed, so hierarchy may stay null. Without a parent, level
			// stays null.
			if(!StringUtil.isNullOrEmpty(parentName)){
				parentMember = olapModel.getMdxExpHelper().getMemberByUName(parentName);
			}
			hierarchy = olapModel.getMdxExpHelper().getHierarchyByUName(hierarchyName);
		} catch (OlapException e) {
			// 找不到层次或上级成员时继续
		}
		
		// 计算成员放在上级成员的下一层级
		if(parentMember != null){
			for (int i = 0; i < hierarchy.getLevels().length; i++) {
				com.tonbeller.jpivot.olap.model.Level hierLevel = hierarchy.getLevels()[i];
				// The member goes one level below its parent, or on the parent's level if the
				// parent is on the last level.
				if(hierLevel.equals(parentMember.getLevel())){
					if(i == hierarchy.getLevels().length - 1){
						level = (XMLA_Level) hierarchy.getLevels()[i];
					}else{
						level = (XMLA_Level) hierarchy.getLevels()[i + 1];
					}
				}
			}
		}
		
		XMLA_Member member = new XMLA_Member(olapModel, memberName, memberCaption, hierarchy, level, isCalc);
		return member;
	}
	
	/**
	 * 删除计算成员
	 * @param memberName
	 */
	private void removeXMLA_Member(String memberName){
		XMLA_Member member;
		try {
			member = 
				(XMLA_Member)olapModel.getMdxExpHelper().getMemberByUName(memberName);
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
		ExpParser expParser = new ExpParser();
		Formula formula = expParser.parseCustomMember(memberName, memberDefine);
		olapModel.getPQuery().addFormula(formula);
		return formula;
	}
	
	private Formula createFormula(String memberName, Exp memberDefine, MemberProperty[] propertys){
		// The split pattern is a regular expression, so the dot matches any character after a
		// closing bracket. For example, "[Time].[Q1]" splits into "[Time" and "[Q1]", and the loop
		// restores the missing bracket.
		String[] names = memberName.split("].");
		// 很简陋的做法,估计有错
		for(int i = 0; i < names.length; i++){
			if(!names[i].endsWith("]")) names[i] = names[i]+"]";
		}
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
	
	public void dropNamedSet(String setName){
		this.removeNamedSetFormula(setName);
		// The cached result is cleared so the next execute reflects the removal.
		olapModel.setResultNull();
	}
	
	/************************** warning start *******************************************************/
	public WarningBO createWarning(WarningBO clientWarningBO) {

		// 预防重名 name属性和alias属性都不能重复
		for (WarningBO warning : getWarnings()) {
			if (StringUtil.equals(warning.getName(), clientWarningBO.getName())) {
				throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientWarningBO.getName());
			}
			if (StringUtil.equals(warning.getAlias(), clientWarningBO.getAlias())) {
				throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientWarningBO.getAlias());
			}
		}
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
	
	/**
	 * Keeps the current page when the page size changes. For example, start 45 with 20 rows is
	 * page 2, and with 10 rows the start becomes 20. With an old size of 0 the index resets to
	 * page 0, which avoids dividing by zero.
	 */
	public void setPageRows(int rows){
		int pageIndex = 0;
		if(queryStatus.getPageRows() != 0){
			pageIndex = queryStatus.getStartIndex() / queryStatus.getPageRows();
		}
		queryStatus.setPageRows(rows);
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
	
	/**
	 * Pushes the paging state to the model. Every paging setter calls this, so the two stay in
	 * step.
	 */
	public void synPagingParam(){
		olapModel.setPaging(isPaging());
		olapModel.setPageRows(getPageRows());
		olapModel.setStartIndex(getStartIndex());
	}
	
	public Result directToPage(int n){
		this.xModelStateReset();
		// Pages are numbered from 1. For example, page 3 with 20 rows starts at 40. The model is
		// reset first so that execute queries again.
		queryStatus.setStartIndex(getPageRows() * (n - 1));
		synPagingParam();
		return this.execute();
	}
	
	private void xModelStateReset(){
		olapModel.setResultNull();
		olapModel.getQueryAdapter().setUseQuax(true);
	}
	
	/******************** column compress start ****************************************/
	
	private Quax getQuaxByHierUniqueName(String hierUniqueName){
		// If the hierarchy appears on several quaxes, the last one wins. Throws when none holds
		// it, unlike getQuaxOrdinalByHierUniqueName, which returns -1.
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
	
	private Exp genExpForHir(String hierUniqueName){
		Quax quax = getQuaxByHierUniqueName(hierUniqueName);
		for (int i = 0; i < quax.getHiers().length; i++) {
			if(((XMLA_Hierarchy)quax.getHiers()[i]).getUniqueName().equals(hierUniqueName)){
				return (Exp)quax.genExpForDim(i);
			}
		}
		return null;
	}
	
	private String genSubtotalInfoDefine(String hierUniqueName, String calType, String exceptMemberList){
		XMLA_QuaxUti uti = (XMLA_QuaxUti)getQuaxByHierUniqueName(hierUniqueName).getUti();
		Exp expHir = genExpForHir(hierUniqueName);
		// A single member is wrapped into a set. Otherwise the generated subtotal and function
		// members in exceptMemberList are removed, so an aggregate does not include itself or its
		// siblings.
		if(expHir instanceof XMLA_Member){
			expHir = (Exp)uti.createFunCall("{}", new Object[]{expHir}, 2);
		}else{
			Exp tempExp = (Exp)uti.createFunCall("{}", 
					new Object[]{Literal.createString(exceptMemberList)},
					2);
			expHir = (Exp)uti.createFunCall("EXCEPT", new Object[]{expHir, tempExp}, 0);
		}
		// If filtering fails, the error is logged and the unfiltered expression is used.
		try {
			expHir = addFilter(hierUniqueName, expHir);
		} catch (OlapException e) {
			log.error(e);
		}
		// For SUM, each member of the set is replaced by its highest ancestor that is also in the
		// set (HIERARCHIZE puts parents first, HEAD keeps the first). GENERATE collects these, so
		// a child is not added again when its parent is already counted.
		if(calType.equalsIgnoreCase("SUM")){
			Literal lit = Literal.createString(hierUniqueName + ".CURRENTMEMBER");
			Exp exp = (Exp)uti.createFunCall("ASCENDANTS", new Object[]{lit}, 0);
			exp = (Exp)uti.createFunCall("INTERSECT", new Object[]{expHir, exp}, 0);
			exp = (Exp)uti.createFunCall("HIERARCHIZE", new Object[]{exp}, 0);
			exp = (Exp)uti.createFunCall("HEAD", new Object[]{exp}, 0);
			exp = (Exp)uti.createFunCall("GENERATE", new Object[]{expHir, exp}, 0);
			exp = (Exp)uti.createFunCall(calType, new Object[]{exp}, 0);
			return exp.toMdx();
		}else{
			Exp exp = (Exp)uti.createFunCall(calType, new Object[]{expHir}, 0);
			return exp.toMdx();
		}
	}

	/**
	 * The purview filter is applied first, then each report filter in order. Each report filter
	 * gets the hierarchies on the axes other than this one. A null purview map is tolerated, but
	 * the report filter map is used without a null check.
	 */
	public Exp addFilter(String hierUniqueName, Exp exp) throws OlapException {
		Exp filterExp = exp;
		Map<String, HierarchyPurviewFilterBO> purviewFilterMap = HierarchyPurviewFilterBO.getFiltersByCubeId(cube.getId());
		Map<String, List<Filter>> reportFilterMap = getReportFilterMap();

		HierarchyPurviewFilterBO purviewFilter = null;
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
				filterExp = filterBO.filterExprWithHiers(olapModel, filterExp, hiers);
			}
		}
		return filterExp;
	}
	
	private void createSubtotalInfoMember(String hirUniqueName, AggregationType calType, String calMemName, String exceptMemberList, String solveOrder){
		String memberDefine = genSubtotalInfoDefine(hirUniqueName, calType.toString(), exceptMemberList);
		// 判断成员是否含solveOrder属性
		if (!StringUtil.isNullOrEmpty(solveOrder)) {
			try {
				int solveOrderNum = 1;
				solveOrderNum = Integer.parseInt(solveOrder);
				memberDefine = memberDefine + ", SOLVE_ORDER = " + solveOrderNum;
			} catch (Exception e) {
				// do nothing
			}
		}
		// The member sits directly under the hierarchy, and its caption is the plain name.
		createCustomMember(hirUniqueName, "", "BOF_Subtotal_" + calMemName, memberDefine, calMemName);
	}
	
	/**
	 * 此方法实现了小计和虚拟列功能
	 */
	private void placeSubtotalInfosOnAxis(){
		//在此判断小计和虚拟列的维度层次是否存在
		useSubTotalInfoList.clear();
		useFunctionList.clear();
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = (SubtotalInfo) queryStatus.getSubtotalInfos().get(i);
			String hierUniqueName = sti.getHierUniqueName();
			int ordinal = getQuaxOrdinalByHierUniqueName(hierUniqueName);
			if (ordinal != -1) {
				// This must match the name createSubtotalInfoMember builds: hierarchy +
				// ".[BOF_Subtotal_" + name + "]".
				String uniqueName = hierUniqueName + ".[" + "BOF_Subtotal_" + sti.getName() + "]";
				if (map.containsKey(hierUniqueName)) {
					String exp = map.get(hierUniqueName);
					exp = exp + "," + uniqueName;
					map.put(hierUniqueName, exp);
				} else
					map.put(hierUniqueName, uniqueName);
			}
		}
		
		List funcList = new ArrayList();
		for (AbstractFunction func : queryStatus.getFunctionList()) {
			int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal != -1 && func.isValidate()) {
				String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
				funcList.add(new String[] { func.getHierarchyName(), uniqueName });
				if (map.containsKey(func.getHierarchyName())) {
					String exp = map.get(func.getHierarchyName());
					exp = exp + "," + uniqueName;
					map.put(func.getHierarchyName(), exp);
				} else
					map.put(func.getHierarchyName(), uniqueName);

				Exp exp = func.getSetExp(null);
				if (exp != null) {
					String setName = "[" + func.getExpSetName() + "]";
					// A named set is added only once per name, even if several functions yield it.
					if (!olapModel.getPQuery().isContainFormula(setName)) {
						ExpParser expParser = new ExpParser();
						Formula formula = expParser.parseNamedSet(setName, exp.toMdx());
						olapModel.getPQuery().addFormula(formula);
					}
				}
			}
		}
		
		for (AbstractFunction func : queryStatus.getFunctionList()) {
			int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal != -1 && func.isValidate()) {
				List<String[]> exceptList = new ArrayList<String[]>();
				for (String key : map.keySet()) {
					String members = map.get(key);
					// This splits the comma-joined list built above back into single names. For
					// example, "[H].[A],[H].[B]" becomes "[H].[A" plus a restored "]", and
					// "[H].[B]". The last piece keeps its own bracket.
					if (members.indexOf("],") == -1) {
						exceptList.add(new String[] { key, members });
					} else {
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
					this.createCustomMember(func.getHierarchyName(), "", func.getExpMemberName(), exp, func.getCaption(), propertys);
				} else {
					for (int i = 0; i < funcList.size(); i++) {
						String[] obj = (String[]) funcList.get(i);
						// Drops the function whose member expression was null, so funcList holds
						// only created members.
						if (obj[0].equals(func.getHierarchyName()) && obj[1].equals(func.getHierarchyName() + ".[" + func.getExpMemberName() + "]")) {
							funcList.remove(i);
						}
					}
				}
			}
		}
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = (SubtotalInfo) queryStatus.getSubtotalInfos().get(i);
			int ordinal = getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
			if (ordinal != -1) {
				// The excluded list for this hierarchy also contains this subtotal's own name, so
				// the subtotal is left out of its own set.
				this.createSubtotalInfoMember(sti.getHierUniqueName(), sti.getCalculateType(), sti.getName(), map.get(sti.getHierUniqueName()), sti.getSolveOrder());
			}
		}
		for (AbstractFunction func : queryStatus.getFunctionList()) {
			int ordinal = getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal != -1 && func.isValidate()) {
				this.placeMembersOnAxisWithOutClear(ordinal, func.getDimensionName(), func.getHierarchyName(), new String[] { func.getHierarchyName() + ".[" + func.getExpMemberName() + "]" });
				this.useFunctionList.add(func);
			}
		}
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = (SubtotalInfo) queryStatus.getSubtotalInfos().get(i);
			int ordinal = getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
			if (ordinal != -1) {
				this.placeMembersOnAxisWithOutClear(ordinal, sti.getDimensionName(), sti.getHierUniqueName(), new String[] { sti.getHierUniqueName() + ".[" + "BOF_Subtotal_" + sti.getName() + "]" });
				this.useSubTotalInfoList.add(sti);
			}
		}
	}
	
	/******************* column compress end *******************************************/
	
}
