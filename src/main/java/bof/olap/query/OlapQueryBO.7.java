package bof.olap.query;

import bof.BOFException;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.OlapErrorCode;
import bof.olap.expression.ExpressionBuilder;
import bof.olap.expression.ExpressionUtil;
import bof.olap.expression.ast.ExpressionNode;
import bof.olap.expression.ast.Node;
import bof.olap.meta.CustomMember;
import bof.olap.meta.DimensionHierarchy;
import bof.olap.meta.Filter;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.Selection;
import bof.olap.util.NamedSetType;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.report.SimpleReportBO;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.ParamExprType;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An OlapQueryBO represents a single olap query.
 */
public class OlapQueryBO implements IOlapQueryBO {
	private OlapQuery olapQuery = null;
	private XMLA_Model olapModel;
	private List<IParameter> tempParams = new ArrayList<IParameter>();

	// These are the query's working state.
	private QueryStatus queryStatus = new QueryStatus(this);
	// All the global named sets in this olap query
	private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();
	
	private IParameterPanel parameterPanel;
	private SimpleReportBO reportBO;
	private BusinessViewBO viewBO;
	
	private Set<String> tpParams = new HashSet<String>();
	
	/**
	 * Registers a relational parameter. On the first use of a parameter this rebuilds one shared
	 * business view whose text query names every such parameter seen so far. That way the view's
	 * output parameters always cover all of them.
	 */
	private void createOltpParameter(Node childNode) {
		com.galtanor.repository.Parameter param = (com.galtanor.repository.Parameter) GaltaNorDAOFactory.getParameterDAO().load(childNode.getText());
		if (param == null) {
			throw new BOFException(OlapErrorCode.META_PARAM_NOT_EXIST).setDetail(childNode.getText());
		}
		ReportParameterBO rpBO = getReportParameterBOByOrignalParamId(childNode.getText());
		if (rpBO!= null) {
			// Use counter keyed by report parameter id. A repeat use only raises the count (1
			// becomes 2) and returns early, so the view is rebuilt only the first time a parameter
			// is seen.
			Integer timeInt = (Integer) queryStatus.getParameterUsedTimeMap().get(rpBO.getId());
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
		// Entries from the previous report are dropped from the panel and the query status before
		// the rebuild, so no stale parameters from the old view stay behind.
		if (reportBO != null) {
			List<OutputParameter> params = viewBO.getOutputParameters();
			for (OutputParameter outParam : params) {
				ReportParameterBO parameterBO = reportBO.createReportParam();
				parameterBO.setId(outParam.getId());
				parameterBO.setAlias(outParam.getAlias());
				parameterBO.getDataSource().getName();
				// The panel holds each report parameter under two keys: its original child id and
				// its own id (see the two puts below). Removing by the child key gives back the
				// entry, whose id key is then removed as well.
				IParameter old = (IParameter) getParameterPanel().getParams().remove(outParam.getChildren().get(0));
				if (old != null) {
					getParameterPanel().getParams().remove(old.getId());
					queryStatus.removeOutputParameter(old.getId());
				}
			}
			reportBO.close();
			MetaDataRuntimeContext.getMetaDataRuntimeContext().businessViewPool.remove(viewBO.getId());
		}
		// The view id is generated once and reused, so each rebuilt view replaces the previous one
		// under the same pool key.
		if (queryStatus.getOltpViewId() == null) {
			queryStatus.setOltpViewId(UUIDGenerator.generate());
		}
		viewBO = new BusinessViewBO(queryStatus.getOltpViewId(), true);
		MetaDataRuntimeContext.getMetaDataRuntimeContext().businessViewPool.put(viewBO.getId(), viewBO);
		tpParams.add(childNode.getText());
		// With tpParams {a, b} this yields "select 1 from t where ^P_a^=0 and ^P_b^=0 and 1=1".
		// The set is unordered, so the order of the conditions is not fixed.
		StringBuilder sql = new StringBuilder("select 1 from t where ");
		for (String str : tpParams) {
			sql.append("^P_").append(str).append("^=0 and ");
		}
		// Closes the trailing "and " left by the loop, and keeps the query valid when there is
		// only one condition.
		sql.append("1=1");
		viewBO.createTextQuery(sql.toString());
		reportBO = new SimpleReportBO();
		reportBO.setParameterPanel(getParameterPanel());
		reportBO.setBusinessViewId(viewBO.getId());
		List<OutputParameter> params = viewBO.getOutputParameters();
		for (OutputParameter outParam : params) {
			ReportParameterBO parameterBO = reportBO.createReportParam();
			parameterBO.setId(outParam.getId());
			parameterBO.setAlias(outParam.getAlias());
			parameterBO.getDataSource().getName();
			String defaultValue = parameterBO.getReferencedParameter().getDefaultValue();
			if (!StringUtil.isNullOrEmpty(defaultValue)) {
				// The default value must be a JSON array of arrays, and only the first pair is
				// used. For example, [["x","y"]] gives setValue("x", "y").
				JSONArray jarray = JSONArray.fromString(defaultValue);
				List<List<String>> values = (List<List<String>>) JSONArray.toList(jarray);
				parameterBO.setValue(values.get(0).get(0), values.get(0).get(1));
			}
			getParameterPanel().getParams().put(outParam.getChildren().get(0), parameterBO);
			getParameterPanel().getParams().put(parameterBO.getId(), parameterBO);
			queryStatus.addOutputParameter(parameterBO);
		}
	}
	
	/**
	 * Registers an olap parameter. The panel and model steps below run only when
	 * addOutputParameter returns false.
	 */
	private void createOlapParameter(Node childNode) {
		OlapParameter param = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(childNode.getText());
		if (param == null) {
			throw new BOFException(OlapErrorCode.META_PARAM_NOT_EXIST).setDetail(childNode.getText());
		}
		OutputOlapParameter outputParam = new OutputOlapParameter(this, param);
		outputParam.setUseDefaultValue(getOlapParamDefault());
		if (!queryStatus.addOutputParameter(outputParam)) {
			if (param.getDefaultType() == ParamExprType.MDX) {
				parseMDXDefine(param.getDefaultValue());
			}
			if (param.getStandbyType() == ParamExprType.MDX) {
				// The standby value is a JSON object, and its MDX is read from the "value" key.
				JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
				parseMDXDefine(jobj.getString("value"));
			}
			parameterPanel.addParameter(outputParam);
			// A model parameter is created, and its current value taken from the default, only
			// when none exists under this id yet. A value already held by the model is therefore
			// never reset here.
			Parameter p = (Parameter) olapModel.getPQuery().getParaMap().get(outputParam.getId());
			if (p == null) {
				p = new Parameter(outputParam.getId(), 3, 0);
				olapModel.getPQuery().getParaMap().put(outputParam.getId(), p);
				parameterPanel.setParamCurrentValueFromDefaultValue(outputParam);
			}
		}
	}
	
	/**
	 * remove the used custom members with the id, dropping them and their parameters
	 */
	public void removeUsedCustomMember(String id) {
		// Drops every used custom member with this id, not just the first. Iterator.remove keeps
		// the loop free of ConcurrentModificationException.
		Iterator<CustomMember> it = queryStatus.getUsedCustomMembers().iterator();
		while (it.hasNext()) {
			CustomMember customMember = it.next();
			if (customMember.getId().equals(id)) {
				dropCustomMember(customMember.getUniqueName());
				// Also releases the parameters referenced by the member's MDX.
				processRemoveParam(customMember.getMdxDefine());
				it.remove();
			}
		}
	}
	
	private ReportParameterBO getReportParameterBOByOrignalParamId(String paramId) {
		List<IParameter> plist = getOutputParamemters();		
		for (IParameter parameter : plist) {
			if (parameter instanceof ReportParameterBO) {
				ReportParameterBO rpb = (ReportParameterBO) parameter;				
				OutputParameter op = (OutputParameter) rpb.getReferencedParameter();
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
	
	/**
	 * Walks the nodes of an MDX expression and releases whatever they registered. This mirrors the
	 * creation steps for each node type.
	 */
	private void processRemoveParam(String mdxDefine) {
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		for (Node childNode : childNodes) {
			String paramId = childNode.getText();
			switch (childNode.getNodeType()) {
				case FUNCTION:
					String name = childNode.getText().trim();
					if (name.equals("GetSelectedMembers")) {
						// The first argument has its outer delimiters stripped. For example,
						// "[Product]" becomes "Product", which gives the key
						// "_BOF_AutoParam_SelectedMembers_Product".
						String mdx = childNode.getFirstChild().getFirstChild().toMdxString().trim();
						String pName = mdx.substring(1, mdx.length()-1);
						olapModel.getPQuery().getParaMap().remove("_BOF_AutoParam_SelectedMembers_" + pName);
					}
					break;
				case APPARAM:
					OlapParameter param = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(paramId);
					// Cleanup, including recursion into MDX-typed default and standby definitions,
					// happens only when the parameter was actually removed from the output list.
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
						parameterPanel.removeParameter(paramId);
						olapModel.getPQuery().getParaMap().remove(paramId);
					}
					break;
				case PARAM:
					ReportParameterBO rpBO = getReportParameterBOByOrignalParamId(paramId);
					if (queryStatus.removeOutputParameter(rpBO.getId())) {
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
		// Global sets are searched before local ones, so a global set wins when both share a name.
		allNamedSet.addAll(globalNamedSets);
		allNamedSet.addAll(getNamedSets());
		for (NamedSet namedSet : allNamedSet) {
			// A unique name is the set name in brackets: "Top10" is matched as "[Top10]".
			String uniqueName = "[" + namedSet.getName() + "]";
			if (uniqueName.equals(name)) {
				// Global sets are refreshed from storage on every lookup. A set deleted there
				// raises an error carrying its alias.
				if (namedSet.getType() == NamedSetType.GLOBAL) {
					NamedSet dbNamedSet = (NamedSet) OlapDAOFactory.getNamedSetDAO().load(namedSet.getId());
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
		queryStatus.getUsedNamedSets().add(namedSet);
	}
	
	/**
	 * Declare the named set in the query
	 * 
	 * @param namedSet
	 */
	public void createNamedSet(NamedSet namedSet) {
		// The set is declared under its bracketed name, the same form that getNamedSetByName
		// matches.
		String name = "[" + namedSet.getName() + "]";
		String mdxDefine = parseMDXDefine(namedSet.getMdxDefine());
		createNamedSet(namedSet.getHierarchyName(), name, mdxDefine);
	}
	
	/**
	 * remove the used named sets with the id, dropping them and their parameters
	 */
	public void removeUsedNamedSet(String id) {
		// Drops every used named set with this id, then releases the parameters its MDX
		// referenced.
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
		return queryStatus.getOutputParameters();
	}
	
	/**
	 * return the output parameter with specific paramId
	 * 
	 * @param paramId
	 * @return output parameter
	 */
	public IParameter getOutputParameterById(String paramId) {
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
			if (StringUtil.equals(filter.getName(), clientFilter.getName())) {
				throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientFilter.getName());
			} else if (StringUtil.equals(filter.getAlias(), clientFilter.getAlias())) {
				throw new BOFException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientFilter.getAlias());
			}
		}
		// Any id supplied by the client is replaced, so filter ids stay unique within the query.
		clientFilter.setId(UUIDGenerator.generate());
		getFilters().add(clientFilter);
	}
	
	/**
	 * Updates a filter in the query
	 * 
	 * @param clientFilter The filter, whose ID selects the filter to update
	 */
	public void updateFilter(Filter clientFilter) {
		// Unknown ids are ignored. The name and id are not copied, so the uniqueness kept by
		// addFilter still holds.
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
		// Removes only the first match, which is enough because addFilter assigns unique ids.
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
		// Returns null when no stored query is attached. getName and getAlias have no such guard.
		if (olapQuery == null) {
			return null;
		}
		return olapQuery.getId();
	}
	
	public String getName() {
		return olapQuery.getName();
	}
	
	public String getAlias() {
		return olapQuery.getAlias();
	}
	
	/**
	 * Groups enabled filters by hierarchy name. If a hierarchy id cannot be loaded, the raw id is
	 * used as the key instead.
	 */
	private Map<String, List<Filter>> getReportFilterMap() {
		Map<String, List<Filter>> hirarchyFilterMap = new HashMap<String, List<Filter>>();
		for (Filter filter : getFilters()) {
			if (!filter.isEnable()) {
				continue;
			}
			String hirarchyId = filter.getHierarchy();
			DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO().load(hirarchyId);
			String hirarchyName;
			if (hierarchy != null) {
				hirarchyName = hierarchy.getName();
			} else {
				hirarchyName = hirarchyId;
			}
			List<Filter> filterList = hirarchyFilterMap.get(hirarchyName);
			if (filterList == null) {
				filterList = new ArrayList<Filter>();
				hirarchyFilterMap.put(hirarchyName, filterList);
			}
			filterList.add(filter);
		}
		return hirarchyFilterMap;
	}
	
	/**
	 * Replaces the members on an axis. Axis 2 is the dice; any other value indexes the axis list.
	 * A missing or out-of-range axis leaves nothing to remove. The order is: save state, remove
	 * old members, place new ones, sync dice parameters, restore state.
	 */
	private void resetMembersOnAxis2(int axis, List<HierarchyDefine> hierarchyDefines, boolean dealState) {
		OlapQueryDefine queryDefine = getCurrentQueryState();
		OlapQueryAxisDefine axisDefine;
		if (axis == 2) {
			if (queryDefine.getDice() != null) {
				// Works on a clone, because the removals below change the live axis definition
				// while its hierarchies are being iterated.
				axisDefine = (OlapQueryAxisDefine) queryDefine.getDice().clone();
			} else {
				axisDefine = null;
			}
		} else {
			if (queryDefine.getAxisList() != null) {
				if (axis < queryDefine.getAxisList().size()) {
					axisDefine = (OlapQueryAxisDefine) ((OlapQueryAxisDefine) queryDefine.getAxisList().get(axis)).clone();
				} else {
					axisDefine = null;
				}
			} else {
				axisDefine = null;
			}
		}
		Map<String, String> customMemberSolveOrderMap = new HashMap<String, String>();
		if (dealState) {
			//save current params and custom member solve orders
			saveAxisState(tempParams, customMemberSolveOrderMap);
		}
		List<HierarchyDefine> oldHierarchyDefines = new ArrayList<HierarchyDefine>();
		if (axisDefine != null) {
			// Captures the old hierarchies from a separate clone before removal, for comparison
			// once the new members are placed.
			oldHierarchyDefines = (List<HierarchyDefine>) ((OlapQueryAxisDefine) axisDefine.clone()).getHierarchys();
			for (HierarchyDefine hierarchy : axisDefine.getHierarchys()) {
				removeHierarchyDefineFromAxis(axis, hierarchy);
			}
		}
		for (HierarchyDefine hierarchy : hierarchyDefines) {
			String dimensionName = hierarchy.getDimensionName();
			String hierarchyName = hierarchy.getName();
			List<String> expList = new ArrayList<String>();
			for (Selection selection : hierarchy.getSelections()) {
				expList.add(selection.getMdx());
			}
			String[] expArray = expList.toArray(new String[expList.size()]);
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
				IParameter param = it.next();
				if (param.getId().startsWith("_BOF_Dice_CustomerMember_")
						&& param instanceof OutputOlapParameter) {
					OutputOlapParameter olapParam = (OutputOlapParameter) param;
					JSONObject cdefine = JSONObject.fromString(olapParam.getComponentDefine());
					String hierarchy = cdefine.getString("hierarchy");
					JSONObject hObj = JSONObject.fromString(hierarchy);
					String hierId = hObj.getString("id");
					// The hierarchy id must contain '['. The short name starts there, so
					// "x.[Time]" gives "[Time]".
					String shortId = hierId.substring(hierId.indexOf('['));
					HierarchyDefine oldHierDefine = getHierarchyDefineByName(oldHierarchyDefines, shortId);
					HierarchyDefine newHierDefine = getHierarchyDefineByName(hierarchyDefines, shortId);
					// Only when the hierarchy is on the axis both before and after, and has
					// changed, is the freshly computed standby value copied into the saved clone.
					// This keeps the restore below from reverting it.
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
			restoreAxisState(tempParams, customMemberSolveOrderMap);
			// tempParams is a field reused by every call, so it is cleared to let the next call
			// start empty.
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
		resetMembersOnAxis2(axis, hierarchyDefines, true);
	}
	
	/**
	 * Remove the specific HierarchyDefine from the specific axis.
	 * 
	 * @param axis
	 * @param hierarchy
	 */
	public void removeHierarchyDefineFromAxis(int axis, HierarchyDefine hierarchy) {
		String dimensionName = hierarchy.getDimensionName();
		String hierarchyName = hierarchy.getName();
		List<String> expList = new ArrayList<String>();
		for (Selection selection : hierarchy.getSelections()) {
			expList.add(selection.getMdx());
		}
		String[] expArray = expList.toArray(new String[expList.size()]);
		// Dice members are removed by expression alone. The dimension and hierarchy names are only
		// passed for other axes.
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
		for (IParameter param : getOutputParamemters()) {
			if (param instanceof OutputOlapParameter) {
				OutputOlapParameter apParam = (OutputOlapParameter) param;
				params.add(apParam.clone());
			} else if (param instanceof ReportParameterBO) {
				ReportParameterBO rp = (ReportParameterBO) param;
				params.add(rp.clone());
			}
		}
		for (CustomMember customMember : getUsedCustomMembers()) {
			customMemberSolveOrderMap.put(customMember.getId(), customMember.getSolveOrder());
		}
	}
	


}
