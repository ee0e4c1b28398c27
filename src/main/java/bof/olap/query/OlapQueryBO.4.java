package bof.olap.query;

import bof.BOFException;
import bof.catalogtree.PurviewType;
import bof.olap.OlapErrorCode;
import bof.olap.OlapMetadataService;
import bof.olap.meta.Cube;
import bof.olap.meta.CustomMember;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OlapQuery;
import bof.olap.query.navi.PlaceExpressionsOnDice;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.Selection;
import bof.olap.util.CustomMemberType;
import bof.olap.util.NamedSetType;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.util.StringUtil;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Quax;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_QueryAdapter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OlapQueryBO implements IOlapQueryBO {

	private Cube cube;
	private OlapQuery olapQuery = null;
	private XMLA_Model olapModel;
	private WarningHelper warningHelper = new WarningHelper();
	OlapQueryDefine queryDefine = new OlapQueryDefine();
	XMLA_Memento memo;
	private com.tonbeller.jpivot.olap.model.Axis[] axes = null;
	private List<CustomMember> globalCustomMembers = new ArrayList<CustomMember>();
	private QueryStatus queryStatus = new QueryStatus(this);
	private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();
	private IParameterPanel parameterPanel;
	private List<String> errorList = new ArrayList<String>();
	private List<String> delHierList = new ArrayList<String>();

	/**
	 * Appends one new axis after the existing ones. The ordinal must equal the current quax count:
	 * with 2 quaxes only ordinal 2 is accepted, and any other value throws.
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
		// The new quax is built from the parsed query axis at the same ordinal, so that axis must
		// already exist in the query.
		QueryAxis[] axis = olapModel.getPQuery().getAxes();
		XMLA_Quax quax = new XMLA_Quax(axisOrdinal, axis[axisOrdinal], olapModel);
		// Registering the adapter as listener lets later changes to this quax reach the adapter.
		quax.addChangeListener((XMLA_QueryAdapter) olapModel.getQueryAdapter());
		quax.setUti(new XMLA_QuaxUti());
		quax.init(new ArrayList<String>());
		newAxes[axes.length] = quax;
		olapModel.getQueryAdapter().setQuaxes(newAxes);
	}

	/**
	 * The order matters. Quaxes are first restored from the memo, the members are removed, and the
	 * state is read again before formulas are dropped. The memo is written last so the removal is
	 * kept.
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
	 * Returns only the expressions that raised no BOFException. Each failure is recorded as
	 * "code:detail" and the expression is left out. Every error code gets the same text. Other
	 * exceptions propagate.
	 */
	private String[] createFormulaByExpList(String[] expList) {
		List<String> newExpList = new ArrayList<String>();
		for (String exp : expList) {
			try {
				// One expression may match both a custom member and a named set. Both are then
				// created, and ones already in use are not created again.
				CustomMember customMember = getCustomMemberByName(exp);
				if (customMember != null && getUsedCustomMemberByUniqueName(exp) == null) {
					// A custom member added this way always gets solve order "1".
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
				continue;
			}
			newExpList.add(exp);
		}
		return newExpList.toArray(new String[newExpList.size()]);
	}

	/**
	 * Steps depend on each other. The custom members and named sets must be loaded before the used
	 * ones are resolved by id. The memo must be loaded before quaxes are restored from it.
	 * Parameters are reset only after that restore.
	 */
	public void open(String id) {
		// 判断用户对此查询是否有访问权限
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(id, PurviewType.REF);

		// 获取olapQuery对象
		this.olapQuery = loadOlapQuery(id);
		this.memo = loadMemoFromXml(olapQuery.getContent());
		// 从XML加载查询状态
		this.queryStatus = loadQueryStatusFromXml(olapQuery);
		this.warningHelper.loadWarnings(id);
		// Access to the query does not imply access to its cube, so the cube is checked on its
		// own.
		if (!OlapMetadataService.getInstance().getCatalogTreeModule().isAccessible(olapQuery.getCubeId(), PurviewType.REF)) {
			throw new BOFException(OlapErrorCode.OLAP_QUERY_NO_PURVIEW_VIEW_CUBE).setDetail(olapQuery.getCubeId());
		}
		this.cube = loadCube(olapQuery);
		this.init(cube);

		this.loadCustomMembers(id);

		this.loadNamedSets(id);

		// The lists returned here hold expressions that are removed near the end, after the query
		// has been rebuilt.
		List<String> removeCustomMemberExpList = initUsedCustomMembers(queryStatus);
		List<String> removeNamedSetExpList = initUsedNamedSets(queryStatus);

		boolean success = updateQuaxsFromMemo();

		queryStatus.resetParamsValue();

		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice");

		placeExpressionsOnDice.resetparamsValues(this, olapModel, queryStatus.getOutputParameters());

		// 获取上次保存时dice上存在的自定义成员数
		int diceCount = 0;
		// Counts the dice custom members saved with the query, so the count can be compared with
		// the hierarchies now using member sets on the dice.
		for (Formula f : olapModel.getPQuery().getFormulas()) {
			if (f.getLastName().startsWith("_BOF_Dice_CustomerMember_")) {
				diceCount++;
			}
		}
		// 如果不等于当前dice上的自定义成员数，需要重新按照当前cube中层次的所属的维度来设置变量的维度的类型。
		if (placeExpressionsOnDice.getHierarchiesUsingMemberSet().size() != diceCount) {
			for (IParameter param : parameterPanel.getParams().values()) {
				if (param instanceof OlapParameter) placeExpressionsOnDice.resetParamType(this, (OlapParameter) param);
			}
			// 移除全部公式后按唯一名去重重新添加
			Formula[] fs = olapModel.getPQuery().getFormulas();
			Set<String> fsNames = new HashSet<String>();
			for (Formula f : fs) {
				olapModel.getPQuery().removeFormula(f.getUniqeName());
			}
			for (Formula f : fs) {
				if (fsNames.add(f.getUniqeName())) olapModel.getPQuery().addFormula(f);
			}
			updateMemoFromQuaxs();
		}

		// 删除使用出错的表达式
		for (String exp : removeCustomMemberExpList) {
			this.removeExpFromQuery(exp);
		}
		for (String exp : removeNamedSetExpList) {
			this.removeExpFromQuery(exp);
		}

		// 从memo更新失败时，按保存的查询定义重新放置层次结构，无法放置的层次被删除并提示
		if (!success && queryStatus.getQueryDefine() != null) {
			OlapQueryDefine dbQueryDefine = queryStatus.getQueryDefine();
			OlapQueryDefine currentQueryDefine = getCurrentQueryState();
			if (dbQueryDefine.getAxisList() != null) {
				// An axis is placed again when the current query has no axes, has fewer axes, or
				// has a different hierarchy count on that axis. An axis with the same count is
				// left as it is.
				for (int i = 0; i < dbQueryDefine.getAxisList().size(); i++) {
					OlapQueryAxisDefine axisDefine = dbQueryDefine.getAxisList().get(i);
					if (currentQueryDefine.getAxisList() == null) {
						placeHierDefineOnAxis(i, axisDefine.getHierarchys());
					} else if (i >= currentQueryDefine.getAxisList().size()) {
						placeHierDefineOnAxis(i, axisDefine.getHierarchys());
					} else if (i < currentQueryDefine.getAxisList().size()) {
						OlapQueryAxisDefine currentAxisDefine = (OlapQueryAxisDefine) currentQueryDefine.getAxisList().get(i);
						if (currentAxisDefine.getHierarchys().size() != axisDefine.getHierarchys().size()) {
							placeHierDefineOnAxis(i, axisDefine.getHierarchys());
						}
					}
				}
			}
			// The dropped hierarchy names are joined into one message, for example A and B give
			// "...A，B。...". The list is cleared so later calls do not repeat them.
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
	 * If placing a hierarchy fails, its name is recorded and the quaxes are restored from the
	 * memo, so no partial placement is kept. The remaining hierarchies are still tried.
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
				delHierList.add(hierarchyName);
				updateQuaxsFromMemo();
			}
		}
	}

	/**
	 * Builds a list in which indexes 0 and 1 are axes and index 2 is the dice. Missing axes are
	 * padded with empty ones, so with one axis a single empty axis is added and the dice lands at
	 * index 2.
	 */
	private void removeExpFromQuery(String exp) {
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
			axisList.add(dice);
		}
		for (int i = 0; i < axisList.size(); i++) {
			List<HierarchyDefine> hierarchyDefines = axisList.get(i).getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierarchyDefines) {
				for (Selection selection : hierarchyDefine.getSelections()) {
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

	/**
	 * For each non-local used named set whose global alias has changed, "[old alias]" is rewritten
	 * to "[new alias]". Only the first hierarchy with a matching name is handled.
	 */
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
						// Outside index 2, the old member is removed, the used set is dropped, and
						// the hierarchy is placed again with the rewritten selections.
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

	public NamedSet getGlobalNamedSet(String id) {
		for (NamedSet namedSet : this.globalNamedSets) {
			if (namedSet.getId().equals(id)) {
				return namedSet;
			}
		}
		return null;
	}

	/**
	 * This works like updateUsedNamedSetDefine, but matches on unique name. The new name is the
	 * parent name, or the hierarchy name when there is no parent, plus ".[name]". For example,
	 * hierarchy "[Time]" and name "Q5" give "[Time].[Q5]".
	 */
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
	 * Each used member is refreshed from its current definition before it is created. A member
	 * that no longer exists is reported and queued for removal, but creation is still tried with
	 * the stored definition.
	 */
	public List<String> initUsedCustomMembers(QueryStatus queryStatus) {
		List<String> removeExpList = new ArrayList<String>();
		for (CustomMember usedCustomMember : queryStatus.getUsedCustomMembers()) {
			CustomMember customMember = getCustomMemberById(usedCustomMember.getId());
			if (customMember != null) {
				usedCustomMember.setComponentDefine(customMember.getComponentDefine());
				usedCustomMember.setAlias(customMember.getAlias());
				usedCustomMember.setMdxDefine(customMember.getMdxDefine());
			} else {
				errorList.add(OlapErrorCode.CUSTOMMEMBER_NOT_EXIST_AUTO_REMOVE + ":\n" + usedCustomMember.getAlias());
				removeExpList.add(usedCustomMember.getUniqueName());
			}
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
				// When creation fails, a placeholder with formula "null" is created so the
				// expression still resolves until open removes it. A member can be queued twice.
				this.createCustomMember(usedCustomMember.getHierarchyName(), usedCustomMember.getParentName(), usedCustomMember.getName(), "null", usedCustomMember.getAlias());
				removeExpList.add(usedCustomMember.getUniqueName());
			}
		}
		return removeExpList;
	}

	/**
	 * Global members are searched first, so a global member wins over a local one with the same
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

	public CustomMember getGlobalCustomMember(String id) {
		for (CustomMember customMember : this.globalCustomMembers) {
			if (customMember.getId().equals(id)) {
				return customMember;
			}
		}
		return null;
	}

	/**
	 * Works like initUsedCustomMembers. Expressions are queued as "[" + name + "]", and a failed
	 * set is replaced with the empty set "{null}".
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
				this.createNamedSet(usedNamedSet.getHierarchyName(), name, "{null}");
				removeExpList.add(name);
			}
		}
		return removeExpList;
	}

	/**
	 * Global sets are searched first, so a global set wins over a local one with the same id.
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

}
