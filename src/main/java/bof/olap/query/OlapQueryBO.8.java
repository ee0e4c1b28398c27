package bof.olap.query;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.meta.CustomMember;
import bof.olap.meta.DimensionHierarchy;
import bof.olap.meta.MemberFormatter;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.param.IParameter;
import bof.util.StringUtil;
import bof.util.ValueType;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.report.ReportParameterBO;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OlapQueryBO implements IOlapQueryBO {

	private static Logger log = Logger.getLogger(OlapQueryBO.class);

	private XMLA_Model olapModel;

	private WarningHelper warningHelper = new WarningHelper();

	private Result result;

	private List<IParameter> tempParams = new ArrayList<IParameter>();

	private QueryStatus queryStatus = new QueryStatus(this);

	@Override
	public void restoreAxisState(List<IParameter> params, Map<String, String> customMemberSolveOrderMap) {

		// Solve orders saved before the axis change are put back; rebuilding the used member
		// through updateUsedCustomMember recreates it with the new SOLVE_ORDER. Members with no
		// saved or an empty saved value keep their current order.
		for (CustomMember customMember : getUsedCustomMembers()) {
			String solveOrder = customMemberSolveOrderMap.get(customMember.getId());
			if (!StringUtil.isNullOrEmpty(solveOrder)) {
				customMember.setSolveOrder(solveOrder);
				updateUsedCustomMember((CustomMember) customMember.clone());
			}
		}

		// A null or empty saved list leaves every current output parameter as it is.
		if (params != null && !params.isEmpty()) {
			List<IParameter> pList = queryStatus.getOutputParameters();
			for (Iterator iterator = pList.iterator(); iterator.hasNext();) {
				IParameter parameter = (IParameter) iterator.next();
				for (IParameter param : params) {
					if (parameter instanceof OutputOlapParameter && param instanceof OutputOlapParameter) {
						if (parameter.getId().equals(param.getId())) {
							// A parameter marked as updated takes the whole saved state. Any other
							// takes back only its current value and display value.
							if (queryStatus.containsByUpdatedOlapParam(param.getId())) {
								((OutputOlapParameter) parameter).copy((OutputOlapParameter) param);
								break;
							} else {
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
						// Report parameters match the saved one by its name text, not by id. The
						// first match ends the inner search.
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

		List<IParameter> tempParams = new ArrayList<IParameter>();
		Map<String, String> customMemberSolveOrderMap = new HashMap<String, String>();
		// State is saved before the move and restored after it, because re-laying members on the
		// target axis rebuilds the parameters and custom members.
		saveAxisState(tempParams, customMemberSolveOrderMap);
		removeHierarchyDefineFromAxis(sourceAxis, hierarchy);
		resetMembersOnAxis2(targetAxis, hierarchyDefines, false);
		restoreAxisState(tempParams, customMemberSolveOrderMap);
	}

	public void updateCustomMember(CustomMember cilentCustomMember) {

		CustomMember memoryCustomMember = getCustomMember(cilentCustomMember.getId());
		// Keep the old definition so processRemoveParam can drop the parameters that belonged to
		// it after the new definition is set.
		String oldMdxDefine = memoryCustomMember.getMdxDefine();
		memoryCustomMember.setAlias(cilentCustomMember.getAlias());
		memoryCustomMember.setDesc(cilentCustomMember.getDesc());
		memoryCustomMember.setMdxDefine(cilentCustomMember.getMdxDefine());
		memoryCustomMember.setComponentDefine(cilentCustomMember.getComponentDefine());
		// Only a member in use in the query is dropped and recreated. An unused one only has its
		// stored fields changed.
		if (getUsedCustomMemberById(memoryCustomMember.getId()) != null) {
			CustomMember usedCustomMember = getUsedCustomMemberById(memoryCustomMember.getId());
			usedCustomMember.setMdxDefine(memoryCustomMember.getMdxDefine());
			usedCustomMember.setComponentDefine(memoryCustomMember.getComponentDefine());
			dropCustomMember(memoryCustomMember.getUniqueName());
			processRemoveParam(oldMdxDefine);
			createCustomMember(memoryCustomMember);
		}
	}

	public void updateNamedSet(NamedSet cilentNamedSet) {

		NamedSet memoryNamedSet = getNamedSet(cilentNamedSet.getId());
		String uniqueName = "[" + memoryNamedSet.getName() + "]";
		// Read before setMdxDefine, for the same reason as in updateCustomMember.
		String oldMdxDefine = memoryNamedSet.getMdxDefine();
		memoryNamedSet.setAlias(cilentNamedSet.getAlias());
		memoryNamedSet.setDesc(cilentNamedSet.getDesc());
		memoryNamedSet.setMdxDefine(cilentNamedSet.getMdxDefine());
		if (getUsedNamedSetById(memoryNamedSet.getId()) != null) {
			dropNamedSet(uniqueName);
			processRemoveParam(oldMdxDefine);
			createNamedSet(memoryNamedSet);
		}
	}

	@Override
	public void formattingResult(Result result, List<MemberFormatter> memberFormatters, String hierarchyName) {
		IAxis[] axis = result.getAxes();
		IAxis columnAxis = null;
		IAxis rowAxis = null;
		int columns = 0;
		int rows = 0;
		if (axis.length > 0) {
			columnAxis = axis[0];
			columns = columnAxis.getPositions().size();
		}
		if (axis.length > 1) {
			rowAxis = axis[1];
			rows = rowAxis.getPositions().size();
		}

		Map<String, MemberFormatter> mapMemberObj = new HashMap<String, MemberFormatter>();
		for (Iterator<MemberFormatter> it = memberFormatters.iterator(); it.hasNext();) {
			MemberFormatter obj = it.next();
			mapMemberObj.put(obj.getMemberName(), obj);
		}

		boolean userDefault = true;
		// userDefault stays true only when the hierarchy appears on neither the column axis nor
		// the row axis.
		if (columnAxis != null) {
			List<IPosition> columnPositions = columnAxis.getPositions();
			// 先判断column(轴0)上是否有当前维度，如果无，才使用默认格式成员
			for (int i = 0; i < columnPositions.size(); i++) {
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

		List<ICell> listCell = result.getCells();
		for (int i = 0; i < listCell.size(); i++) {
			ICell cell = listCell.get(i);

			MemberFormatter mf = null;
			if (columnAxis != null) {
				// Cells are row-major with `columns` cells per row. With 3 columns, cell 7 is
				// column 7 % 3 = 1 and row 7 / 3 = 2.
				int column = i % columns;
				List<IPosition> columnPositions = columnAxis.getPositions();
				// 确定列轴上是哪些成员
				IPosition columnPosition = columnPositions.get(column);
				IMember[] members = columnPosition.getMembers();
				for (int j = 0; j < members.length; j++) {
					if (mapMemberObj.containsKey(members[j].getUniqueName())) {
						MemberFormatter temp = mapMemberObj.get(members[j].getUniqueName());
						mf = chooseFormatter(memberFormatters, mf, temp);
					}
				}
			}
			if (rowAxis != null) {
				int row = i / columns;
				List<IPosition> rowPositions = rowAxis.getPositions();
				// 确定行轴上是哪些成员
				IPosition rowPosition = rowPositions.get(row);
				IMember[] members = rowPosition.getMembers();
				for (int j = 0; j < members.length; j++) {
					if (mapMemberObj.containsKey(members[j].getUniqueName())) {
						MemberFormatter temp = mapMemberObj.get(members[j].getUniqueName());
						mf = chooseFormatter(memberFormatters, mf, temp);
					}
				}
			}

			List<IParameter> params = this.getOutputParamemters();
			List<MemberFormatter> list = new ArrayList<MemberFormatter>();
			for (IParameter param : params) {
				// For dice custom-member parameters, the formatter is looked up by the parameter's
				// current value rather than by an axis member.
				if (param.getId().indexOf("_BOF_Dice_CustomerMember") >= 0) {
					OutputOlapParameter apParam = (OutputOlapParameter) param;
					String componentDefine = apParam.getComponentDefine();
					JSONObject jObj = JSONObject.fromString(componentDefine);
					JSONObject hierObj = JSONObject.fromString(jObj.getString("hierarchy"));
					MemberFormatter temp = mapMemberObj.get(apParam.getCurrentValue());
					mf = chooseFormatter(memberFormatters, mf, temp);
				}
			}

			// The "defaultMember" formatter is used only when no member matched and the hierarchy
			// is on neither axis.
			if (userDefault && mf == null) {
				mf = mapMemberObj.get("defaultMember");
			}

			if (mf != null) {
				try {
					// A failure to format one cell is logged, and the remaining cells are still
					// formatted.
					formattingCell(cell, mf);
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * Of two candidates, the one later in the formatter list wins. If either is null, the other is
	 * returned.
	 */
	private MemberFormatter chooseFormatter(List<MemberFormatter> objList, MemberFormatter obj1, MemberFormatter obj2) {
		if (obj1 == null) {
			return obj2;
		}
		if (obj2 == null) {
			return obj1;
		}
		if (objList.indexOf(obj1) < objList.indexOf(obj2)) {
			return obj2;
		} else {
			return obj1;
		}
	}

	@SuppressWarnings("unchecked")
	private void formattingCell(ICell cell, MemberFormatter mf) {
		// Cells with no value keep their formatted value as it is. Data types other than STRING,
		// INTEGER and DOUBLE are left unformatted too.
		if (cell.getValue() == null) {
			return;
		}
		String dataType = mf.getDataType();
		String formatType = mf.getFormatType();
		DataFormatBO format = new DataFormatBO();
		if (dataType.equals(ValueType.STRING.name())) {
			String formattedValue = format.formatString(cell.getValue().toString(), formatType);
			cell.setFormattedValue(formattedValue);
		} else if (dataType.equals(ValueType.INTEGER.name())) {
			if (cell.getValueType() == "LONG") {
				// Integer format truncates through intValue, so 3.9 becomes 3. A STRING value that
				// doesn't parse throws, and the caller logs it.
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

		CustomMember usedCustomMember = getUsedCustomMemberById(cilentCustomMember.getId());
		usedCustomMember.setSolveOrder(cilentCustomMember.getSolveOrder());
		dropCustomMember(usedCustomMember.getUniqueName());
		// Clones are taken before processRemoveParam. Their values are then copied back onto the
		// parameters with the same id that are still present afterwards.
		List<IParameter> olapParams = new ArrayList<IParameter>();
		for (IParameter param : this.getOutputParamemters()) {
			if (param instanceof OutputOlapParameter) {
				OutputOlapParameter apParam = (OutputOlapParameter) param;
				olapParams.add(apParam.clone());
			}
		}
		processRemoveParam(usedCustomMember.getMdxDefine());
		String mdxDefine = parseMDXDefine(usedCustomMember.getMdxDefine());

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

		// The definition is quoted only when it neither starts nor ends with a quote. For example,
		// a+b with solve order "2" gives 'a+b', SOLVE_ORDER = 2.
		if (!mdxDefine.startsWith("'") && !mdxDefine.endsWith("'")) {
			mdxDefine = "'" + mdxDefine + "'";
		}
		if (!StringUtil.isNullOrEmpty(usedCustomMember.getSolveOrder())) {
			// A solve order that doesn't parse falls back to 1.
			int solveOrder = 1;
			try {
				solveOrder = Integer.parseInt(usedCustomMember.getSolveOrder());
			} catch (Exception e) {
			}
			mdxDefine += ", SOLVE_ORDER = " + solveOrder;
		}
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
		// The layout is built once and cached in queryStatus.paramLayout. Later calls fit the
		// cached layout to the current parameters.
		if (StringUtil.isNullOrEmpty(queryStatus.paramLayout)) {
			List<IParameter> paramList = this.getOutputParamemters();
			JSONArray ja = new JSONArray();
			JSONArray ja2 = new JSONArray();
			int count = 0;
			JSONObject jo;
			for (Iterator<IParameter> it = paramList.iterator(); it.hasNext();) {
				jo = new JSONObject();
				IParameter param = it.next();
				jo.put("id", param.getId());
				jo.put("name", StringUtil.isNullOrEmpty(param.getAlias()) ? param.getName() : param.getAlias());
				jo.put("colspan", 1);
				ja.put(jo);
				// With 4 parameters this gives [[p1,p2,p3],[p4,EMPTY,EMPTY]].
				if (++count % 3 == 0) {
					ja2.put(ja);
					ja = new JSONArray();
				}
			}
			if (!ja.isEmpty()) {
				int len = ja.length();
				for (int k = len; k < 3; k++) {
					jo = new JSONObject();
					jo.put("id", "EMPTY");
					jo.put("name", "&nbsp;");
					jo.put("colspan", 1);
					ja.put(jo);
				}
				ja2.put(ja);
			} else if (ja2.isEmpty()) {
				ja2.put(new JSONArray());
			}
			queryStatus.paramLayout = ja2.toString();
			return ja2.toString();
		} else {
			JSONArray a = JSONArray.fromString(queryStatus.paramLayout);
			List<IParameter> paramList = this.getOutputParamemters();
			for (int i = 0; i < a.length(); i++) {
				JSONArray b = a.getJSONArray(i);
				for (int j = 0; j < b.length(); j++) {
					JSONObject p = b.getJSONObject(j);
					String id = p.getString("id");
					if (id.equals("EMPTY")) {
						continue;
					}
					boolean have = false;
					for (Iterator<IParameter> it = paramList.iterator(); it.hasNext();) {
						JSONObject jo = new JSONObject();
						IParameter param = it.next();
						if (id.equals(param.getId())) {
							have = true;
							break;
						} else if (id.startsWith("_BOF_Dice_CustomerMember_") && !id.endsWith("_") && (param instanceof OutputOlapParameter)) {
							JSONObject compDefine = JSONObject.fromString(((OutputOlapParameter) param).getComponentDefine());
							String hierDefineStr = compDefine.has("hierarchy") ? compDefine.getString("hierarchy") : null;
							if (hierDefineStr == null) {
								continue;
							}
							JSONObject hierDefine = JSONObject.fromString(hierDefineStr);
							String hierId = hierDefine.getString("id");
							String hierName = ((DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO().load(hierId)).getName();
							XMLA_Hierarchy hier = olapModel.lookupHierByUName(hierName);
							if (("_BOF_Dice_CustomerMember_" + hier.getLabel()).equals(id)) {
								p.put("id", param.getId());
								have = true;
								break;
							}
						}
					}
					// Cells whose parameter no longer exists become EMPTY, so the grid keeps its
					// shape.
					if (!have) {
						p.put("id", "EMPTY");
						p.put("name", "&nbsp;");
						p.put("colspan", 1);
					}
				}
			}
			// Parameters missing from the cached layout are added to the end.
			for (Iterator<IParameter> it = paramList.iterator(); it.hasNext();) {
				IParameter param = it.next();
				boolean have = false;
				for (int i = 0; i < a.length(); i++) {
					JSONArray b = a.getJSONArray(i);
					for (int j = 0; j < b.length(); j++) {
						JSONObject p = b.getJSONObject(j);
						String id = p.getString("id");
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
					JSONArray b = a.length() == 0 ? new JSONArray() : a.getJSONArray(a.length() - 1);
					boolean add = false;
					for (int i = b.length() - 1; i >= 0; i--) {
						JSONObject p = b.getJSONObject(i);
						String id = p.getString("id");
						// If the last cell of the last row is taken, the parameter goes to a new
						// row.
						if (!id.equals("EMPTY") && i == b.length() - 1) {
							break;
						}
						if (id.equals("EMPTY") || i == b.length() - 1) {
							continue;
						}
						// Otherwise it goes into the slot just after the rightmost taken cell. A
						// row that is all EMPTY gets no slot filled and falls through to a new
						// row.
						p = b.getJSONObject(i + 1);
						p.put("id", param.getId());
						p.put("name", StringUtil.isNullOrEmpty(param.getAlias()) ? param.getName() : param.getAlias());
						p.put("colspan", 1);
						add = true;
						break;
					}
					if (!add) {
						JSONArray ja = new JSONArray();
						JSONObject jo = new JSONObject();
						jo.put("id", param.getId());
						jo.put("name", StringUtil.isNullOrEmpty(param.getAlias()) ? param.getName() : param.getAlias());
						jo.put("colspan", 1);
						ja.put(jo);
						// The new row is padded with EMPTY to the width of the last row. When the
						// layout has no rows, the new row holds only the parameter.
						for (int i = 1; i < b.length(); i++) {
							JSONObject ep = new JSONObject();
							ep.put("id", "EMPTY");
							ep.put("name", "&nbsp;");
							ep.put("colspan", 1);
							ja.put(ep);
						}
						a.put(ja);
					}
				}
			}
			queryStatus.paramLayout = a.toString();
			return a.toString();
		}
	}

	public void setParamLayout(String paramLayout) {
		queryStatus.paramLayout = paramLayout;
	}

	public Result getResult() {
		return result;
	}

	public void setOutputParamInfo(String paramId, String propertyName, String propertyValue) {
		IParameter param = queryStatus.searchParameter(paramId);
		invokeObjSetProperty(param, propertyName, propertyValue);
	}
}
