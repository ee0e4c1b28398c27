/*
 * Restricts which members of one OLAP hierarchy the current user may see, either by wrapping an
 * MDX set expression in a Filter call or by building a Sum dice expression. Stored purview filter
 * rows are parsed into FilterItem entries keyed by role id, and each hierarchy's instance is
 * cached by hierarchy id, with a shared sentinel for hierarchies without rows. Query-time methods
 * first check the item stored under the null key, which applies whatever the user's roles, and
 * then the items of each role the current user holds. Subtree items restrict by level and member,
 * expression items apply configured MDX, and mapping items match member keys, names or properties
 * against the user's department values or a user property.
 */
package bof.olap.meta;

import bof.BOFException;
import bof.cache.Cache;
import bof.cache.CacheBuilderFactory;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.OlapErrorCode;
import bof.olap.OlapMetadataService;
import bof.olap.expression.ast.UserPropNode;
import bof.olap.query.OlapQueryBO;
import bof.olap.query.navi.ExpParser;
import bof.olap.util.HierarchyPuviewFilterType;
import bof.user.IDepartment;
import bof.user.IRole;
import bof.user.IUser;
import bof.usermanager.IUserManagerModule;
import bof.util.StringUtil;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Level;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_MemberProp;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class HierarchyPurviewFilterBO {
	/**
	 * Sentinel cached for hierarchies with no filter rows, so later lookups skip the DAO; it is
	 * compared by identity and its fields stay null.
	 */
	private static HierarchyPurviewFilterBO NULL = new HierarchyPurviewFilterBO();
	/**
	 * Keyed by hierarchy id; filterChange removes an entry so the next lookup rebuilds it from the
	 * DAO.
	 */
	private static Cache<String, HierarchyPurviewFilterBO> cache = CacheBuilderFactory.createCacheBuilder()
			.createCache("HierarchyPurviewFilterBO");
	
	private static Logger log = Logger.getLogger(OlapQueryBO.class);
	private DimensionHierarchy hierarchy;
	/**
	 * Rows passed to the constructor; when built from getFiltersByCubeId this list can hold rows
	 * of other hierarchies of the same cube.
	 */
	private List<HierarchyPurviewFilter> filters;
	
	/**
	 * Parsed form of one filter row; which fields are set depends on type: SUBTREE fills levels
	 * and members, EXPR fills excludeRoles, rootMDX and filterMDX, MAPPING fills member and group
	 * plus the optional property names and excludeRoles; the rest stay null.
	 */
	public class FilterItem{
		HierarchyPuviewFilterType type;
		Set<String> excludeRoles;
		String rootMDX;
		String filterMDX;
		Set<String> levels;
		Set<String> members;
		String memberPropName;
		String userPropName;
		
		HierarchyPuviewFilterType.MappingMember member;
		HierarchyPuviewFilterType.MappingGroup group;
		
		public HierarchyPuviewFilterType getType() {
			return type;
		}
		public Set<String> getExcludeRoles() {
			return excludeRoles;
		}
		public String getRootMDX() {
			return rootMDX;
		}
		public String getFilterMDX() {
			return filterMDX;
		}
		public Set<String> getLevels() {
			return levels;
		}
		public Set<String> getMembers() {
			return members;
		}
		public HierarchyPuviewFilterType.MappingMember getMember() {
			return member;
		}
		public HierarchyPuviewFilterType.MappingGroup getGroup() {
			return group;
		}
	}
	/**
	 * A row whose role id is null is stored under the null key and is applied to every user before
	 * any role check; if two rows share a role id, the later row replaces the earlier one.
	 */
	private Map<String, FilterItem> filterItems; //key is roleId
	
	
	/**
	 * Returns null both when the DAO has no rows and when the sentinel is already cached, so
	 * callers treat null as "no restriction defined".
	 */
	public static HierarchyPurviewFilterBO getHierarchyPurviewFilterBO(String hierId){
		HierarchyPurviewFilterBO filterBO = cache.get(hierId);
		if(filterBO == NULL){
			return null;
		}
		if(filterBO != null){
			return filterBO;
		}
		List<HierarchyPurviewFilter> filters = OlapDAOFactory.getHierarchyPurviewFilterDAO().getByHierarchyID(hierId);
		if(filters == null || filters.size() == 0){
			cache.put(hierId, NULL);
			return null;
		}
		filterBO = new HierarchyPurviewFilterBO(hierId, filters);
		cache.put(hierId, filterBO);
		return filterBO;
	}
	
	/**
	 * Builds a map keyed by hierarchy name for every filter row of the cube; returns null when the
	 * cube has no rows, and several rows of one hierarchy end on the same key, the last put
	 * winning.
	 */
	public static Map<String, HierarchyPurviewFilterBO> getFiltersByCubeId(String cubeId){
		List<HierarchyPurviewFilter>  filters = OlapDAOFactory.getHierarchyPurviewFilterDAO().getByCubeID(cubeId);
		if(filters == null || filters.size() == 0){
			return null;
		}
		Map<String, HierarchyPurviewFilterBO> map = new HashMap<String, HierarchyPurviewFilterBO>();
		for(HierarchyPurviewFilter filter : filters){
			// The cache is read with the row's own id here, while the store below uses the
			// hierarchy id.
			HierarchyPurviewFilterBO filterBO = cache.get(filter.getId());
			if(filterBO == NULL){
				continue;
			}
			if(filterBO == null){
				// The whole cube list is passed in; the constructor keeps only the rows whose
				// hierarchy id matches.
				filterBO = new HierarchyPurviewFilterBO(filter.getHierarchy().getId(), filters);
				cache.put(filter.getHierarchy().getId(), filterBO);
			}
			map.put(filter.getHierarchy().getName(), filterBO);
		}
		return map;
	}
	public static void filterChange(String hierarchyId){
		cache.remove(hierarchyId);
	}
	
	/**
	 * With a null list, hierarchy and filterItems stay null and the instance carries no items.
	 */
	private HierarchyPurviewFilterBO(String hierId, List<HierarchyPurviewFilter> filters){
		this.filters = filters;
		if(this.filters == null){
			return;
		}
		hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(hierId);
		filterItems = new HashMap<String, FilterItem>(filters.size());
		for(HierarchyPurviewFilter filter : filters){
			// Rows of other hierarchies are skipped, so one cube-wide list can feed each
			// hierarchy's instance.
			if(filter.getHierarchy().getId().equals(hierId)){
				filterItems.put(filter.getRoleId(), buildFilterItem(filter));
			}
		}
	}
	private HierarchyPurviewFilterBO(){ }
	
	/**
	 * Parses the row's JSON expression according to its type; types other than the three handled
	 * ones carry only the type.
	 */
	private FilterItem buildFilterItem(HierarchyPurviewFilter filter){
		FilterItem item = new FilterItem();
		item.type = filter.getType();
		JSONArray jarray;
		JSONObject jobj;
		switch(item.type){
		case SUBTREE:
			// Expects an array of objects, each with "level" and "member" strings, flattened into
			// two sets, so pairing is lost: two entries with levels L1, L2 and members m1, m2 give
			// levels {L1, L2} and members {m1, m2}.
			jarray = JSONArray.fromString(filter.getExpr());
			item.levels = new HashSet<String>();
			item.members = new HashSet<String>();
			for(int i = 0, len = jarray.length(); i < len; i++){
				JSONObject jobj1 = jarray.getJSONObject(i);
				item.levels.add(jobj1.getString("level"));
				item.members.add(jobj1.getString("member"));
			}			
			break;
		case EXPR:
			jobj = JSONObject.fromString(filter.getExpr());
			jarray = jobj.getJSONArray("excludeRoles");
			item.excludeRoles = new HashSet<String>();
			
			for(int i = 0, len = jarray.length(); i < len; i++){
				item.excludeRoles.add(jarray.getString(i));
			}
			
			item.rootMDX = jobj.getString("rootMDX");
			item.filterMDX = jobj.getString("filterMDX");
			break;
		case MAPPING:
			jobj = JSONObject.fromString(filter.getExpr());
			// Enum valueOf throws IllegalArgumentException when the stored string matches no
			// constant.
			item.member = HierarchyPuviewFilterType.MappingMember.valueOf(jobj.getString("member"));
			item.group = HierarchyPuviewFilterType.MappingGroup.valueOf(jobj.getString("group"));
			if(jobj.has("userPropName")){
				item.userPropName = jobj.getString("userPropName");
			}
			if(jobj.has("memberPropName")){
				item.memberPropName = jobj.getString("memberPropName");
			}
			if(jobj.has("excludeRoles")){
				jarray = jobj.getJSONArray("excludeRoles");
				item.excludeRoles = new HashSet<String>();
				
				for(int i = 0, len = jarray.length(); i < len; i++){
					item.excludeRoles.add(jarray.getString(i));
				}
			}
			
			break;
		default:
		}
		
		return item;
	}
	
	
	/**
	 * Returns expr unchanged for admins, for an ALL item, for excluded roles, and whenever any one
	 * role of the user lacks an item or has ALL, so a single unrestricted role lifts the filter.
	 * Otherwise subtree members and levels from the null-key item and all role items are unioned
	 * and passed to buildFilterExpr.
	 */
	public Exp filterExpr(XMLA_Model model, Exp expr) throws OlapException{
		IUser user = OlapMetadataService.getInstance().getStateModule().getCurrentUser();
		
		//users of ADMINS group have all rights.
		if(OlapMetadataService.getInstance().getUserManagerModule().isCurrentUserAdmin()){
			return expr;
		}
		List<? extends IRole> roles = OlapMetadataService.getInstance().getUserManagerModule().getAllRolesOfUser(user.getId());
		Set<String> filterMemberList = new HashSet<String>();
		Set<String> filterLevelList = new HashSet<String>();
		
		// The null-key item is checked first; EXPR and MAPPING items here decide the result alone,
		// while a subtree item only seeds the sets the role loop adds to.
		FilterItem item = filterItems.get(null);
		
		if(item != null){
			if(item.type == HierarchyPuviewFilterType.ALL){
				return expr;
			} else if(item.type == HierarchyPuviewFilterType.MAPPING){
				if(isExcludeItem(item)){
					return expr;
				}				
				return filterMapping(item, model, expr);
			} else if(item.type == HierarchyPuviewFilterType.EXPR){
				if(isExcludeItem(item)){
					return expr;
				}
				// The OlapQueryBO is given this hierarchy's cube before parseMDXDefine turns the
				// stored filterMDX into the text that buildFilterMdx parses.
				OlapQueryBO bo = new OlapQueryBO();
				bo.setCube(this.hierarchy.getDimension().getCube());
				return buildFilterMdx(model, expr, bo.parseMDXDefine(item.filterMDX));
			} else {
				filterMemberList.addAll(item.members);
				filterLevelList.addAll(item.levels);
			}
		}
		for(IRole role : roles){						
			// A role whose id is "ADMINS" grants the unfiltered expression even when the admin
			// check above was false.
			if(role.getId().equals("ADMINS")){
				return expr;
			} 
			
			item = filterItems.get(role.getId());
			if(item == null){
				return expr;
			} else if(item.type == HierarchyPuviewFilterType.ALL){
				return expr;
			} else {
				filterMemberList.addAll(item.members);
				filterLevelList.addAll(item.levels);
			}
		}
		
		// An empty level set, for example a user with no roles and no null-key item, leaves the
		// expression unfiltered.
		if(filterLevelList.size() == 0){
			return expr;
		}
		
		return buildFilterExpr(model, expr, filterLevelList, filterMemberList);
	}
	
	/**
	 * Picks the member attribute to compare: MEMBER_KEY uses UniqueName, MEMBER_NAME uses Name,
	 * MEMBER_PROP the configured member property. getMappingGroupList throws when no values are
	 * found, so an empty mapping raises an error instead of hiding or showing everything.
	 */
	private Exp filterMapping(FilterItem item, XMLA_Model model, Exp expr) throws OlapException{
		List<String> list = getMappingGroupList(item);
		switch(item.getMember()){
		case MEMBER_KEY:
			
			return buildMappingFilterExpr(model, expr, "UniqueName", list);
		case MEMBER_NAME:			
			return buildMappingFilterExpr(model, expr, "Name", list);
		case MEMBER_PROP:			
			return buildMappingFilterExpr(model, expr, item.memberPropName, list);
		}
		
		return expr;
	}
	
	/**
	 * Returns the MDX text of the mapped member set wrapped in braces, paged by from and count
	 * through Subset; a count of Integer.MAX_VALUE returns the whole set, and null is returned
	 * when the member mapping is none of the three handled values.
	 */
	public String getMappingExpr(FilterItem item, XMLA_Model m, int from, int count){
		List<String> list = getMappingGroupList(item);
		switch(item.getMember()){
		case MEMBER_KEY:			
			Exp exp = this.getMappingExpByProp(m, "UniqueName", list, from, count);
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			exp = (Exp)util.createFunCall("{}", new Object[]{exp}, QuaxUti.FUNTYPE_BRACES);
			return exp.toMdx();
		case MEMBER_NAME:			
			exp = this.getMappingExpByProp(m, "Name", list, from, count);
			util = new XMLA_QuaxUti();
			exp = (Exp)util.createFunCall("{}", new Object[]{exp}, QuaxUti.FUNTYPE_BRACES);
			return exp.toMdx();
		case MEMBER_PROP:			
			exp = this.getMappingExpByProp(m, item.memberPropName, list, from, count);
			util = new XMLA_QuaxUti();
			exp = (Exp)util.createFunCall("{}", new Object[]{exp}, QuaxUti.FUNTYPE_BRACES);
			return exp.toMdx();
		}
		return null;
	}
	/*
	 * Builds the set of hierarchy members whose property matches one of the given values,
	 * leaving out members that are descendants of another matching member.
	 * A count of Integer.MAX_VALUE returns the whole set, otherwise a Subset of it.
	 */
	private Exp getMappingExpByProp(XMLA_Model model, String propName, List<String> filterPropValueList, int from, int count){		
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(this.hierarchy.getName());
		
		Exp current =  new FunCall("CurrentMember", new Exp[]{xmlaHierarchy}, FunCall.TypeProperty);
		Exp propertiesCondition = null;
		Exp temp, cond;
		
		// UniqueName and Name are read as intrinsic properties of the current member; values ["A",
		// "B"] give (CurrentMember.Name = "A") Or (CurrentMember.Name = "B").
		if(propName.toUpperCase().equals("UNIQUENAME") || propName.toUpperCase().equals("NAME")){
			Exp properties = new FunCall(propName, new Exp[]{current}, FunCall.TypeProperty); 
			propertiesCondition = null;
			for(String filterValue : filterPropValueList){
				temp = (Exp)util.createFunCall("=", new Object[]{properties, Literal.createString("\"" + filterValue + "\"")}, QuaxUti.FUNTYPE_INFIX);
				if(propertiesCondition == null){
					propertiesCondition = temp;
				}else{  
					propertiesCondition = (Exp)util.createFunCall("Or", new Object[]{propertiesCondition, temp}, QuaxUti.FUNTYPE_INFIX);
				}
			}
			cond = propertiesCondition;
		} else {
			// Other properties go through Properties("name"); the IsError guard maps members where
			// reading the property fails to 0, so they never match, and the final test is
			// IIF(IsError(p), 0, IIF(match, 1, 0)) = 1.
			Exp properties = new FunCall("Properties", new Exp[]{current, Literal.createString("\"" + propName + "\"")}, FunCall.TypeMethod);
			Exp isError = new FunCall("IsError", new Exp[]{properties}, FunCall.TypeFunction);
			propertiesCondition = null;
			for(String filterValue : filterPropValueList){
				temp = new FunCall("=", new Exp[]{properties, Literal.createString("\"" + filterValue + "\"")}, FunCall.TypeInfix);
				if(propertiesCondition == null){
					propertiesCondition = temp;
				}else{
					propertiesCondition = new FunCall("Or", new Exp[]{propertiesCondition, temp}, FunCall.TypeInfix);
				}
			}
			Exp iif = new FunCall("IIF", new Exp[]{propertiesCondition, Literal.create(1), Literal.create(0)}, FunCall.TypeFunction);
			iif = new FunCall("IIF", new Exp[]{isError, Literal.create(0), iif}, FunCall.TypeFunction);
			cond = new FunCall("=", new Exp[]{iif, Literal.create(1)}, FunCall.TypeInfix);
		}
		// The default candidate set is every member of the hierarchy.
		Exp allMembers = new FunCall("AllMembers", new Exp[]{xmlaHierarchy}, FunCall.TypeProperty);
		Level[] levels = xmlaHierarchy.getLevels();
		List<XMLA_Level> levelsList = new ArrayList<XMLA_Level>();
		// Collects the levels that declare a member property with exactly this name, compared by
		// StringUtil.equals.
		for (Level level : levels) {
			XMLA_Level xmlaLevel = (XMLA_Level) level;
			Map<String, XMLA_MemberProp> props = xmlaLevel.getProps();
			Iterator<String> it = props.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				XMLA_MemberProp prop = props.get(key);
				if (StringUtil.equals(prop.getName(), propName)) {
					levelsList.add(xmlaLevel);
					break;
				}
			}
			
		}

		// When such levels exist, candidates narrow to the union of their AllMembers sets, so
		// levels without the property are not tested.
		if (levelsList.size() > 0) {
			Exp exp[] = new Exp[levelsList.size()];
			for (int i = 0; i < levelsList.size(); i++) {
				exp[i] = new FunCall("AllMembers",
						new Exp[] { levelsList.get(i) }, FunCall.TypeProperty);
			}
			allMembers = new FunCall("{}", exp, FunCall.TypeBraces);
		}
		
		// Generate collects every strict descendant of each match, and Except removes them,
		// keeping only topmost matches: matches {X, Y under X, Z} become {X, Z}.
		Exp filter = new FunCall("Filter", new Exp[]{allMembers, cond}, FunCall.TypeFunction);
		Exp descendants = new FunCall("Descendants", new Exp[]{current}, FunCall.TypeFunction);
		Exp braces = new FunCall("{}", new Exp[]{current}, FunCall.TypeBraces);
		Exp secondExcept = new FunCall("Except", new Exp[]{descendants, braces}, FunCall.TypeFunction);
		Exp generate = new FunCall("Generate", new Exp[]{filter, secondExcept}, FunCall.TypeFunction);
		Exp except = new FunCall("Except", new Exp[]{filter, generate}, FunCall.TypeFunction);
		
		// Integer.MAX_VALUE is the sentinel for no paging.
		if (count == Integer.MAX_VALUE)
			return except;
		
		// Subset takes a zero-based start and a maximum number of members.
		return new FunCall("Subset", new Exp[]{except, Literal.create(from), Literal.create(count)}, FunCall.TypeFunction);
	}
	/**
	 * Returns the values the current user is matched on: one per department of the user for the
	 * group modes, or the single MDX string of the named user property for USER_PROP, added only
	 * when non-null. An empty result throws with the hierarchy alias, so a user without
	 * departments gets an error.
	 */
	private List<String> getMappingGroupList(FilterItem item){
		List<String> list =  new ArrayList<String>();
		
		List<? extends IDepartment> groups;
		switch(item.getGroup()){
		case GROUP_ID:			
			groups = OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfCurrentUser();
			for(IDepartment g : groups){
				list.add(g.getOrgId());
			}
			break;
		case GROUP_NAME:
			groups = OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfCurrentUser();
			for(IDepartment g : groups){
				list.add(g.getName());
			}
			break;
		case GROUP_ALIAS:
			groups = OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfCurrentUser();
			for(IDepartment g : groups){
				list.add(g.getAlias());
			}
			break;
		case GROUP_DESC:			
			groups = OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfCurrentUser();
			for(IDepartment g : groups){
				list.add(g.getDesc());
			}			
			break;
		case USER_PROP:
			UserPropNode node = new UserPropNode();
			node.setText(item.userPropName);
			String value = node.toMdxString();
			if(value != null)
				list.add(value);
			break;
		}
		if(list.size() == 0){
			throw new BOFException(OlapErrorCode.OLAP_QUERY_PURVIEW_ERROR).setDetail("Hierarchy [" + hierarchy.getAlias() + "] has no purview!");
		}
		return list;
	}
	
	/**
	 * Keeps tuples of expr where the parsed filterMDX condition holds or the hierarchy's current
	 * member is calculated.
	 */
	private Exp buildFilterMdx(XMLA_Model model, Exp expr, String filterMDX){
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		ExpParser parser = new ExpParser();
		Exp filterSecond = parser.parse(filterMDX);
		XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(this.hierarchy.getName());
		
		Object current =  util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, QuaxUti.FUNTYPE_PROPERTY);	
		Object currentSet = util.createFunCall("{}", new Object[]{current}, QuaxUti.FUNTYPE_BRACES);
		// Extract, StripCalculatedMembers and Intersect leave the current member only if it is not
		// calculated, so Count = 0 marks a calculated member, which then passes the filter
		// regardless of filterMDX.
		Object exceptCustom = util.createFunCall("Extract", new Object[]{currentSet, xmlaHierarchy}, QuaxUti.FUNTYPE_FUNCTION);
		exceptCustom = util.createFunCall("StripCalculatedMembers", new Object[]{exceptCustom}, QuaxUti.FUNTYPE_FUNCTION);
		exceptCustom = util.createFunCall("Intersect", new Object[]{currentSet, exceptCustom}, QuaxUti.FUNTYPE_FUNCTION);
		exceptCustom = util.createFunCall("Count", new Object[]{exceptCustom}, QuaxUti.FUNTYPE_FUNCTION);
		exceptCustom = util.createFunCall("=", new Object[]{exceptCustom, Literal.create(0)}, QuaxUti.FUNTYPE_INFIX);
		
		filterSecond = (Exp)util.createFunCall("OR", new Object[]{exceptCustom, filterSecond}, QuaxUti.FUNTYPE_INFIX);
		return (Exp)util.createFunCall("Filter", new Object[]{expr, filterSecond}, QuaxUti.FUNTYPE_FUNCTION);
	}
	/**
	 * Returns null to mean no restriction, under the same precedence as filterExpr: admin, ALL,
	 * excluded roles, or any role without an item or with ALL. EXPR resolves Sum({rootMDX})
	 * through the model's helper, MAPPING uses getMappingDiceExpr, and subtree items sum their
	 * collected members.
	 */
	public Exp getDiceExpr(XMLA_Model model) throws OlapException{
		IUser user = OlapMetadataService.getInstance().getStateModule().getCurrentUser();
		
		//users of ADMINS group have all rights.
		if(OlapMetadataService.getInstance().getUserManagerModule().isAdmin(user.getId())){
			return null;
		}
		List<? extends IRole> roles = OlapMetadataService.getInstance().getUserManagerModule().getAllRolesOfUser(user.getId());
		Set<String> filterMemberList = new HashSet<String>();
		Set<String> filterLevelList = new HashSet<String>();
		
		FilterItem item = filterItems.get(null);
		
		if(item != null){
			if(item.type == HierarchyPuviewFilterType.ALL){
				return null;
			} else if(item.type == HierarchyPuviewFilterType.EXPR){
				if(isExcludeItem(item)){
					return null;
				}
				ExpParser parser = new ExpParser();
				return parser.resolve("Sum({" + item.rootMDX + "})", model.getMdxExpHelper());
			} else if(item.type == HierarchyPuviewFilterType.MAPPING){
				if(isExcludeItem(item)){
					return null;
				}				
				return getMappingDiceExpr(model, item);
			} else {
				filterMemberList.addAll(item.members);
				filterLevelList.addAll(item.levels);
			}
		}
		for(IRole role : roles){
			item = filterItems.get(role.getId());
			if(item == null){
				return null;
			} else if(item.type == HierarchyPuviewFilterType.ALL){
				return null;
			} else {
				filterMemberList.addAll(item.members);
				filterLevelList.addAll(item.levels);
			}
		}
		
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		List<Object> members = new ArrayList<Object>();
		
		for(String memName : filterMemberList){
			com.tonbeller.jpivot.olap.model.Member member = model.lookupMemberByUName(memName);
			// A member not yet loaded in the model is fetched with retrieveMember and looked up
			// again by its unique name.
			if(member == null){//lazy loading
				model.retrieveMember(memName);
				
				member = model.lookupMemberByUName(memName);
			}
			members.add(util.objForMember(member));
		}
		
		// Members {m1, m2} give Sum({m1, m2}).
		Object sumBraces = util.createFunCall("{}", members.toArray(), QuaxUti.FUNTYPE_BRACES);
		
		return (Exp)util.createFunCall("Sum", new Object[]{sumBraces}, QuaxUti.FUNTYPE_FUNCTION);
	}
	/**
	 * Builds a Sum over the members mapped to the current user's groups.
	 * @param model
	 * @param item
	 * @return the dice expression, or null for an unknown member mapping
	 */
	private Exp getMappingDiceExpr(XMLA_Model model, FilterItem item){
		List<String> list = getMappingGroupList(item);
		switch(item.getMember()){
		case MEMBER_KEY:			
			// A count of Integer.MAX_VALUE makes getMappingExpByProp skip Subset, so the full set
			// of topmost matches is wrapped in braces and summed.
			Exp exp = this.getMappingExpByProp(model, "UniqueName", list, 0, Integer.MAX_VALUE);
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			exp = (Exp)util.createFunCall("{}", new Object[]{exp}, QuaxUti.FUNTYPE_BRACES);
			exp = (Exp)util.createFunCall("Sum", new Object[]{exp}, QuaxUti.FUNTYPE_FUNCTION);
			return exp;
		case MEMBER_NAME:			
			exp = getMappingExpByProp(model, "Name", list, 0, Integer.MAX_VALUE);
			util = new XMLA_QuaxUti();
			exp = (Exp)util.createFunCall("{}", new Object[]{exp}, QuaxUti.FUNTYPE_BRACES);
			exp = (Exp)util.createFunCall("Sum", new Object[]{exp}, QuaxUti.FUNTYPE_FUNCTION);
			return exp;
		case MEMBER_PROP:			
			exp = getMappingExpByProp(model,  item.memberPropName, list, 0, Integer.MAX_VALUE); 
			util = new XMLA_QuaxUti();
			exp = (Exp)util.createFunCall("{}", new Object[]{exp}, QuaxUti.FUNTYPE_BRACES);
			exp = (Exp)util.createFunCall("Sum", new Object[]{exp}, QuaxUti.FUNTYPE_FUNCTION);			
			return exp;			
		}
		return null;
	}
	
	
	/**
	 * Keeps tuples whose current member has, at one of the restricted levels, an ancestor among
	 * the allowed members, plus any tuple whose current member is calculated. With levels
	 * {Country} and members {France}, a city in France has Ancestor at Country equal to France, so
	 * Count of the Intersect is 1 and the tuple stays.
	 */
	private Exp buildFilterExpr(XMLA_Model model, Exp expr, Set<String> filterLevelList, Set<String> filterMemberList) throws OlapException{
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		
		// Throws instead of building an empty ancestor set; filterExpr returns early before
		// reaching this with no levels.
		if(filterLevelList.size() == 0){
			throw new BOFException(OlapErrorCode.OLAP_QUERY_PURVIEW_ERROR).setDetail("levels' is zero");
		}

		XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(this.hierarchy.getName());
		
		
		Object current =  util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, QuaxUti.FUNTYPE_PROPERTY);		
		List<Object> ancestors = new ArrayList<Object>();
		
		for(String level : filterLevelList){
			// Each level unique name must resolve in the model; one Ancestor call per level is
			// built into the first set.
			XMLA_Level xmlaLevel = (XMLA_Level)model.lookupLevelByUName(level);
			Object ancestor = util.createFunCall("Ancestor", new Object[]{current, xmlaLevel}, QuaxUti.FUNTYPE_FUNCTION);
			ancestors.add(ancestor);
		}
		Object intersectFirst = util.createFunCall("{}", ancestors.toArray(), QuaxUti.FUNTYPE_BRACES);
		
		List<Object> members = new ArrayList<Object>();
		
		for(String memName : filterMemberList){
			com.tonbeller.jpivot.olap.model.Member member = model.lookupMemberByUName(memName);
			// A member not yet loaded in the model is fetched with retrieveMember and looked up
			// again by its unique name.
			if(member == null){//lazy loading
				model.retrieveMember(memName);
				
				member = model.lookupMemberByUName(memName);
			}
			members.add(util.objForMember(member));
		}
		
		Object intersectSecond = util.createFunCall("{}", members.toArray(), QuaxUti.FUNTYPE_BRACES);
		Object intersect = util.createFunCall("Intersect", new Object[]{intersectFirst, intersectSecond}, QuaxUti.FUNTYPE_FUNCTION);
		Object count = util.createFunCall("Count", new Object[]{intersect}, QuaxUti.FUNTYPE_FUNCTION);
		Object filterSecond = util.createFunCall(">", new Object[]{count, Literal.create(0)}, QuaxUti.FUNTYPE_INFIX);
		Object currentSet = util.createFunCall("{}", new Object[]{current}, QuaxUti.FUNTYPE_BRACES);
		// Count = 0 here marks a calculated current member, which passes the filter, as in
		// buildFilterMdx.
		Object exceptCustom = util.createFunCall("Extract", new Object[]{currentSet, xmlaHierarchy}, QuaxUti.FUNTYPE_FUNCTION);
		exceptCustom = util.createFunCall("StripCalculatedMembers", new Object[]{exceptCustom}, QuaxUti.FUNTYPE_FUNCTION);
		exceptCustom = util.createFunCall("Intersect", new Object[]{currentSet, exceptCustom}, QuaxUti.FUNTYPE_FUNCTION);
		exceptCustom = util.createFunCall("Count", new Object[]{exceptCustom}, QuaxUti.FUNTYPE_FUNCTION);
		exceptCustom = util.createFunCall("=", new Object[]{exceptCustom, Literal.create(0)}, QuaxUti.FUNTYPE_INFIX);
		
		filterSecond = util.createFunCall("OR", new Object[]{exceptCustom, filterSecond}, QuaxUti.FUNTYPE_INFIX);
		
		return (Exp)util.createFunCall("Filter", new Object[]{expr, filterSecond}, QuaxUti.FUNTYPE_FUNCTION);
	}
	
	/**
	 * Keeps tuples whose current member is calculated, or where the member itself or any of its
	 * ancestors matches one of the values, so whole subtrees under matched members stay visible.
	 */
	private Exp buildMappingFilterExpr(XMLA_Model model, Exp expr, String propName, List<String> filterPropValueList) throws OlapException{
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(this.hierarchy.getName());
		
		Object current =  util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, QuaxUti.FUNTYPE_PROPERTY);
		Object currentSet = util.createFunCall("{}", new Object[]{current}, QuaxUti.FUNTYPE_BRACES);
		Object stripCalculatedMembers = util.createFunCall("StripCalculatedMembers", new Object[]{currentSet}, QuaxUti.FUNTYPE_FUNCTION);
		Object count = util.createFunCall("Count", new Object[]{stripCalculatedMembers}, QuaxUti.FUNTYPE_FUNCTION);
		Object firstCond = util.createFunCall("=", new Object[]{count, Literal.create(0)}, QuaxUti.FUNTYPE_INFIX);
		// Ascendants includes the member itself, so a direct match also counts.
		Exp filterSecondExp = new FunCall("Ascendants", new Exp[]{(Exp)current}, FunCall.TypeFunction);
		Object filterSecondCond;
		
		Object propertiesCondition = null;
		// Same comparison forms as getMappingExpByProp: intrinsic UniqueName or Name directly,
		// others via Properties with an IsError guard that maps errors to 0.
		if(propName.toUpperCase().equals("UNIQUENAME") || propName.toUpperCase().equals("NAME")){
			Exp properties = new FunCall(propName, new Exp[]{(Exp)current}, FunCall.TypeProperty); 
			propertiesCondition = null;
			for(String filterValue : filterPropValueList){
				Object temp = util.createFunCall("=", new Object[]{properties, Literal.createString("\"" + filterValue + "\"")}, QuaxUti.FUNTYPE_INFIX);
				if(propertiesCondition == null){
					propertiesCondition = temp;
				}else{
					propertiesCondition = util.createFunCall("Or", new Object[]{propertiesCondition, temp}, QuaxUti.FUNTYPE_INFIX);
				}
			}
			filterSecondCond = propertiesCondition;
		} else {
			Exp properties = new FunCall("Properties",new Exp[]{(Exp)current, Literal.createString("\"" + propName + "\"")}, FunCall.TypeMethod); 
			Exp isError = new FunCall("IsError", new Exp[]{properties}, FunCall.TypeFunction);
			propertiesCondition = null;
			for(String filterValue : filterPropValueList){
				Object temp = util.createFunCall("=", new Object[]{properties, Literal.createString("\"" + filterValue + "\"")}, QuaxUti.FUNTYPE_INFIX);
				if(propertiesCondition == null){
					propertiesCondition = temp;
				}else{
					propertiesCondition = util.createFunCall("Or", new Object[]{propertiesCondition, temp}, QuaxUti.FUNTYPE_INFIX);
				}
			}
			// The Or chain is wrapped in a "()" call before it is placed inside IIF.
			propertiesCondition = new FunCall("()", new Exp[]{(Exp)propertiesCondition}, 5);
			Exp propertiesIIF = new FunCall("IIF",new Exp[]{(Exp)propertiesCondition, Literal.create(1), Literal.create(0)}, FunCall.TypeFunction); 
			filterSecondCond = util.createFunCall("IIF", new Object[]{isError, Literal.create(0), propertiesIIF}, QuaxUti.FUNTYPE_FUNCTION);
			filterSecondCond = util.createFunCall("=", new Object[]{filterSecondCond, Literal.create(1)}, QuaxUti.FUNTYPE_INFIX);
		}
		
		Object filterSecond = util.createFunCall("Filter", new Object[]{filterSecondExp, filterSecondCond}, QuaxUti.FUNTYPE_FUNCTION);
		Object countSecond = util.createFunCall("Count", new Object[]{filterSecond}, QuaxUti.FUNTYPE_FUNCTION);
		// A member passes when at least one member of its ascendant chain satisfies the condition.
		Object secondCond = util.createFunCall(">", new Object[]{countSecond, Literal.create(0)}, QuaxUti.FUNTYPE_INFIX);
		Object filterCond = util.createFunCall("Or", new Object[]{firstCond, secondCond}, QuaxUti.FUNTYPE_INFIX);		
		
		return (Exp)util.createFunCall("Filter", new Object[]{expr, filterCond}, QuaxUti.FUNTYPE_FUNCTION);
	}
	/**
	 * Returns the items restricting the current user, keyed by role id with the null key for the
	 * shared item, or null when the user is unrestricted. A null-key EXPR or MAPPING item is
	 * returned alone unless excluded, while a subtree item is kept and role items are added; an
	 * "ADMINS" role, a role without an item, or an ALL item gives null.
	 */
	public Map<String, FilterItem> getMatchedFilterItemsMap(){
		Map<String, FilterItem> result = new HashMap<String, FilterItem>();
		IUser user = OlapMetadataService.getInstance().getStateModule().getCurrentUser();
		List<? extends IRole> roles = OlapMetadataService.getInstance().getUserManagerModule().getAllRolesOfUser(user.getId());							
		FilterItem item = filterItems.get(null);
		if(item != null){
			if(item.type == HierarchyPuviewFilterType.ALL){
				return null;
			} 
			result.put(null, item);
			if(item.type == HierarchyPuviewFilterType.EXPR){
				if(this.isExcludeItem(item)){
					return null;
				} else {
					return result;
				}
			} else if(item.type == HierarchyPuviewFilterType.MAPPING){
				if(this.isExcludeItem(item)){
					return null;
				} else {
					return result;
				}
			}
		}
		for(IRole role : roles){						
			if(role.getId().equals("ADMINS")){
				return null;
			} 
			
			item = filterItems.get(role.getId());
			if(item == null){
				return null;
			} else if(item.type == HierarchyPuviewFilterType.ALL){
				return null;
			} else {
				result.put(role.getId(), item);
			}
		}
		if(result.size() == 0){
			return null;
		}
		return result;
	}
	/**
	 * True for admins or when any role of the current user is listed in the item's excludeRoles;
	 * items without excludeRoles only exclude admins.
	 */
	public boolean isExcludeItem(FilterItem item){
		IUserManagerModule userManagerModule = OlapMetadataService.getInstance().getUserManagerModule();
		List<? extends IRole> roles = userManagerModule.getAllRolesOfUser(userManagerModule.getCurrentUser().getId());
		if(userManagerModule.isCurrentUserAdmin()){
			return true;
		}
		for(IRole role : roles){
			// mapping filters may be defined without excludeRoles
			if(item.excludeRoles != null && item.excludeRoles.contains(role.getId())){
				return true;
			}
		}
		return false;
	}
}
