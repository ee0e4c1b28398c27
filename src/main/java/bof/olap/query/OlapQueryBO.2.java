package bof.olap.query;

import bof.BOFException;
import bof.olap.OlapErrorCode;
import bof.olap.meta.CustomMember;
import bof.olap.meta.NamedSet;
import bof.olap.query.navi.PlaceExpressionsOnAxes;
import bof.olap.query.navi.PlaceExpressionsOnDice;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.Selection;
import bof.olap.query.querydefine.SelectionType;
import bof.param.IParameterPanel;
import bof.util.StringUtil;
import com.galtanor.expression.MemberSetValue;
import com.galtanor.expression.MemberValue;
import com.galtanor.expression.MultiValue;
import com.galtanor.expression.NumValue;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.StrValue;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.navi.SortRank;
import com.tonbeller.jpivot.olap.query.DrillExpandMemberExt;
import com.tonbeller.jpivot.olap.query.DrillReplaceExt;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Position;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OlapQueryBO implements IOlapQueryBO {

	private XMLA_Model olapModel;

	private String currentMdx;

	OlapQueryDefine queryDefine = new OlapQueryDefine();

	private com.tonbeller.jpivot.olap.model.Axis[] axes = null;

	private IParameterPanel parameterPanel;

	private Map<String, String> paramsValue = new HashMap<String, String>();

	private QueryStatus queryStatus = new QueryStatus(this);

	public void setParameterValues() throws OlapException {
		olapModel.getPQuery().afterParse();
		Map<String, ParamValue> paramsValue = parameterPanel.getParamValues();
		for (Map.Entry<String, Parameter> entry : olapModel.getPQuery()
				.getParaMap().entrySet()) {
			String key = entry.getKey();
			Parameter param = entry.getValue();
			if (key.startsWith("_BOF_AutoParam_SelectedMembers_")) {
				// The key's remainder after the prefix is matched against hierarchy unique names.
				// The parameter receives the MDX for that hierarchy's current set; if several
				// quaxes hold a matching hierarchy, the last one visited wins.
				String hierName = key.substring("_BOF_AutoParam_SelectedMembers_".length());
				for (Quax quax : olapModel.getQueryAdapter().getQuaxes()) {
					int len = quax.getHiers().length;
					for (int i = 0; i < len; i++) {
						if (((XMLA_Hierarchy) quax.getHiers()[i]).getUniqueName()
								.equals(hierName)) {
							Exp dimExp = (Exp) quax.genExpForDim(i);
							String mdx = dimExp.toMdx();
							param.setOValue(mdx);
						}
					}
				}
			} else {
				ParamValue value = paramsValue.get(key);
				if (value != null) {
					if ((Object) value instanceof StrValue) {
						String str = ((StrValue) (Object) value).getValue();
						if (str != null) {
							// The first and last characters are cut off, so the string must have
							// at least two characters. For example, a 7-character value keeps
							// indexes 1 to 5.
							param.setOValue(str.substring(1, str.length() - 1));
						}
					} else if ((Object) value instanceof NumValue) {
						param.setOValue(((NumValue) (Object) value).getValue());
					} else if ((Object) value instanceof MultiValue) {
						param.setOValue(((MultiValue) (Object) value).getValue());
					} else if (value instanceof MemberValue
							|| value instanceof MemberSetValue) {
						param.setOValue(value);
					} else {
						// Any ParamValue type not handled above is rejected with the value's text
						// as detail.
						throw new BOFException(
								OlapErrorCode.EXPR_PARAME_NULL_VALUE)
								.setDetail(value.toString());
					}
				}
			}
		}
	}

	private Exp cloneExp(Exp exp) {
		if (exp == null)
			return null;
		Exp cloneExp;

		// Members, hierarchies, dimensions and levels are shared by reference. Every other
		// expression is cloned, so editing the copy leaves the original tree unchanged.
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
		try {
			// The memo is rebuilt from the quaxes of the newly parsed MDX. A parse failure
			// surfaces as OLAP_QUERY_MDX_ERROR.
			olapModel.setUserMdx(mdx);
			updateMemoFromQuaxs();
		} catch (OlapException e) {
			throw new BOFException(OlapErrorCode.OLAP_QUERY_MDX_ERROR, e);
		}
	}

	public void close() {
		olapModel.destroy();
	}

	public void drillDown(String memberName) {
		// Quaxes are refreshed from the memo before drilling so the drill works on the stored
		// query. The memo is rewritten afterwards from the changed quaxes.
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillReplaceExt drillReplaceExt = ((DrillReplaceExt) olapModel
				.getExtension("drillReplace"));
		drillReplaceExt.drillDown(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
		// When the changed hierarchy lies on axis 0, the old positions no longer hold. Grid
		// filters are cleared and any active sort is switched off.
		int axisOrdinal = olapModel.getQueryAdapter()
				.findQuax(member.getLevel().getHierarchy()).getOrdinal();
		if (axisOrdinal == 0) {
			queryStatus.getGridFilters().clear();
			if (isSorting()) {
				sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
		// Named sets and custom members no longer referenced by the new query state are dropped
		// from the used lists.
		synsNameSet(queryDefine, queryStatus);
		synsCustomMembers(queryDefine, queryStatus);

	}

	private void synsNameSet(OlapQueryDefine queryDefine, QueryStatus queryStatus) {
		java.util.List<NamedSet> namedSetList = queryStatus.getUsedNamedSets();
		java.util.List<String> ids = new ArrayList<String>();
		for (NamedSet namedSet : namedSetList) {
			boolean exist = isNamedSetInOlapQueryDefine(namedSet, queryDefine);
			if (!exist) {
				ids.add(namedSet.getId());
			}
		}
		
		// Ids are gathered first and removed only after the scan, which keeps removal out of the
		// loop over the used named sets.
		for (String id : ids) {
			removeUsedNamedSet(id);
		}

	}

	private boolean isNamedSetInOlapQueryDefine(NamedSet namedSet,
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
							SelectionType.FUNCALL_NAMEDSET)) {
						String mdx = selection.getMdx();
						int len = mdx.length();
						// The enclosing first and last characters of the selection MDX are dropped
						// before comparing with the set name. For example, "[Top10]" (length 7)
						// gives substring(1, 6), which is "Top10".
						if (mdx.substring(1, len - 1).equals(namedSet.getName())) {
							return true;
						}
					}
				}
			}

		}
		return false;
	}

	private void synsCustomMembers(OlapQueryDefine queryDefine,
			QueryStatus queryStatus) {
		java.util.List<CustomMember> namedSetList = queryStatus
				.getUsedCustomMembers();
		java.util.List<String> ids = new ArrayList<String>();
		for (CustomMember customMember : namedSetList) {
			boolean exist = isCustomMemberInOlapQueryDefine(customMember,
					queryDefine);
			if (!exist) {
				ids.add(customMember.getId());
			}
		}
		
		// Removal is deferred until after the scan, as in synsNameSet.
		for (String id : ids) {
			removeUsedCustomMember(id);
		}

	}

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
						int len = mdx.length();
						// Custom members are matched by the full selection MDX, without stripping
						// any characters.
						if (mdx.equals(customMember.getUniqueName())) {
							return true;
						}
					}
				}
			}

		}
		return false;
	}

	public com.tonbeller.jpivot.olap.model.Member getMember(String memberName) {
		com.tonbeller.jpivot.olap.model.Member member = olapModel.lookupMemberByUName(memberName);
		// The member is not yet known to the model, so it is retrieved and looked up again. The
		// result can still be null if the retrieval did not register it.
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

	private com.tonbeller.jpivot.olap.model.Level getLevel(String levelName) {
		com.tonbeller.jpivot.olap.model.Level oLevel = olapModel.lookupLevelByUName(levelName);
		return oLevel;
	}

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

	public void expandMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) olapModel
				.getExtension("drillExpandMember");
		drillExpandMemberExt.expand(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	public void collapseMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) olapModel
				.getExtension("drillExpandMember");
		drillExpandMemberExt.collapse(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	public void expandPosition(String[] memberPath) {
		updateQuaxsFromMemo();
		// The array holds one member per path element, in the same order as memberPath.
		com.tonbeller.jpivot.olap.model.Member[] members = new com.tonbeller.jpivot.olap.model.Member[memberPath.length];
		for (int i = 0; i < members.length; i++) {
			members[i] = getMember(memberPath[i]);
		}
		olapModel.getQueryAdapter().expand(members);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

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

	public void sort(boolean sorting, int axis, int sortMode,
			String[] memberPath) {

		try {
			placeSubtotalInfosOnAxis();

			// With fewer than two result axes there is nothing to rank against. The finally block
			// still removes the subtotal infos placed above.
			if (axes == null || axes.length <= 1)
				return;
			updateQuaxsFromMemo();
			SortRank sortRank = (SortRank) olapModel.getExtension("sortRank");
			if (sorting) {
				try {
					sortRank.setSortMode(sortMode);
					XMLA_Position sortPos = new XMLA_Position(axis);
					com.tonbeller.jpivot.olap.model.Member[] members = new XMLA_Member[memberPath.length];
					for (int i = 0; i < members.length; i++) {
						members[i] = getMember(memberPath[i]);
					}
					sortPos.setMembers(members);
					sortRank.setSorting(true);
					// The member path names a position on the given axis, and the ranking is
					// applied to the other axis. For example, with axis 0 the positions of axes[1]
					// are reordered by the values at that position.
					sortRank.sort(axes[(axis == 0 ? 1 : 0)], sortPos);
				} catch (OlapException e) {
					throw new BOFException(OlapErrorCode.OLAP_QUERY_SORT_ERROR,
							e);
				}
			} else {
				sortRank.setSorting(false);
			}
			updateMemoFromQuaxs();
		} finally {
			// subtotal infos are only kept on the axis while sorting
			removeSubtotalInfosFromAxis();
		}

	}

	public void drillLevel(String memberName, String levelName,
			boolean thisMemberOnly) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		com.tonbeller.jpivot.olap.model.Level level = getLevel(levelName);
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

	public void placeMembersOnAxisWithOutClear(int axis, String dimensionName,
			String hierarchyName, String[] expList) {
		String[] newExpList = createFormulaByExpList(expList);
		// Duplicates are dropped while the first-occurrence order is kept.
		List<String> temp = new ArrayList<String>();
		for (String newExp : newExpList) {
			if (temp.indexOf(newExp) < 0)
				temp.add(newExp);
		}

		String[] addExpArray = (String[]) temp.toArray(new String[temp.size()]);

		OlapQueryDefine queryDefine = getCurrentQueryState();
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		OlapQueryAxisDefine dice = queryDefine.getDice();
		if (axisList == null)
			axisList = new ArrayList<OlapQueryAxisDefine>();
		if (dice != null) {
			// When a dice exists, the axis list is padded to two entries so the dice always sits
			// at index 2. The loop below relies on that: index 2 means the dice, and 0 and 1 mean
			// the query axes.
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
					// If the hierarchy already sits on a different axis, the new expressions go to
					// that existing axis (or to the dice when i is 2) rather than to the requested
					// one. The method then returns early, so the requested axis is left unchanged.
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

		updateQuaxsFromMemo();
		PlaceExpressionsOnAxes placeExpressionsOnAxesExt = (PlaceExpressionsOnAxes) olapModel
				.getExtension("expressionsOnAxes");
		placeExpressionsOnAxesExt.addExpressionsToAxis(axis, dimensionName,
				hierarchyName, addExpArray); 
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	public void placeMembersOnAxis(int axis, String dimensionName,
			String hierarchyName, String[] expList) {
		placeMembersOnAxisWithOutClear(axis, dimensionName, hierarchyName,
				expList);
		// Only changes to axis 0 reset the grid filters and any active sort.
		if (axis == 0) {
			queryStatus.getGridFilters().clear();
			if (isSorting()) {
				sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
	}

	public void removeMembersFromAxisWithOutClear(int axis,
			String dimensionName, String hierarchyName, String[] expList) {
		updateQuaxsFromMemo();
		PlaceExpressionsOnAxes placeExpressionsOnAxesExt = (PlaceExpressionsOnAxes) olapModel
				.getExtension("expressionsOnAxes");

		placeExpressionsOnAxesExt.removeExpressionsFromAxis(axis, dimensionName,
				hierarchyName, expList);
		// The query state is captured before the formulas for expList are removed, and the memo is
		// updated afterwards.
		queryDefine = getCurrentQueryState();
		removeFormulaByExpList(expList);
		updateMemoFromQuaxs();
	}

	public void removeMembersFromAxis(int axis, String dimensionName,
			String hierarchyName, String[] expList) {
		removeMembersFromAxisWithOutClear(axis, dimensionName, hierarchyName,
				expList);
		// Same reset rule as placeMembersOnAxis: only axis 0 clears grid filters and sorting.
		if (axis == 0) {
			queryStatus.getGridFilters().clear();
			if (isSorting()) {
				sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
	}

	public String getMdx() {
		return currentMdx;
	}

	public void placeMembersOnDice(String dimensionName,
			String hierarchyName, String[] expList) {
		placeMembersOnDiceStub(dimensionName, hierarchyName, expList, true);
	}
	public void placeMembersOnDiceStub(String dimensionName,
			String hierarchyName, String[] expList, boolean updateQuaxs) {
		String[] newExpList = createFormulaByExpList(expList);
		// The set drops duplicates but does not keep the order of expList.
		Set<String> temp = new HashSet<String>(Arrays.asList(newExpList));

		String[] addExpArray = (String[])temp.toArray(new String[]{});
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
					// A hierarchy already on axis 0 or 1 gets its expressions on that axis instead
					// of the dice, and the method returns early. A hierarchy already on the dice
					// falls through and is placed below.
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

		// Passing false skips both syncing the quaxes from the memo and writing the new state
		// back. The caller then has to do both.
		if (updateQuaxs)
			updateQuaxsFromMemo();

		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel
				.getExtension("expressionsOnDice");
		placeExpressionsOnDice.place(expList, this);

		if (updateQuaxs) {
			queryDefine = getCurrentQueryState();
			updateMemoFromQuaxs();
		}
	}

}
