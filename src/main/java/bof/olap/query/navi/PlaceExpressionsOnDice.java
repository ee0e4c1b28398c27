/*
 * Keeps a list of dice expressions parsed from MDX strings and turns it into the slicer of the
 * current XMLA query, one tuple entry per hierarchy. place and removeMembers edit that list and
 * then call setSlicer. setSlicer first drops the old dice formulas and parameters, then creates an
 * output parameter for each hierarchy through createOutputParameter. It also saves the axis state
 * before the rebuild and restores it afterwards. hierarchiesUsingMemberSet records which dice
 * parameters take a member set rather than a single member, and resetparamsValues and
 * resetParamType rebuild or switch that state later.
 */
package bof.olap.query.navi;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.meta.Cube;
import bof.olap.meta.Dimension;
import bof.olap.meta.DimensionHierarchy;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.query.OlapQueryBO;
import bof.olap.query.QueryDefineUtil;
import bof.olap.query.QueryStatus;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.util.StringUtil;

import com.galtanor.config.ConfigService;
import com.galtanor.expression.MemberSetValue;
import com.galtanor.expression.MemberValue;
import com.galtanor.util.ComponentType;
import com.galtanor.util.ParamExprType;
import com.galtanor.util.SysParams;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_ChangeSlicer;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QueryAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Put the defined(which is defined through MetadataTree) members on a new axis(Dice).
 * This class is used to control the slicer and the according parameters.
 */
public class PlaceExpressionsOnDice extends XMLA_ChangeSlicer {

	/**
	 * Returns the live set, so callers see and may change the same ids that setSlicer reads;
	 * entries are dice parameter ids, not hierarchy names.
	 */
	public Set<String> getHierarchiesUsingMemberSet() {
		return hierarchiesUsingMemberSet;
	}

	private static final Logger log = Logger.getLogger(PlaceExpressionsOnDice.class);

	/**
	 * Component id given to every instance by the constructor.
	 */
	public static final String ID = "expressionsOnDice";

	/**
	 * names of the dice parameters that use a member set.
	 */
	private Set<String> hierarchiesUsingMemberSet = new HashSet<String>();
	
	/**
	 * Shared parser used by parseExpList and by parts of resetparamsValues; setSlicer and
	 * resetParamType create their own.
	 */
	private ExpParser expParser = new ExpParser();

	/**
	 * the members which defined through MetadataTree.
	 */
	private List<Exp> currentExpList = new ArrayList<Exp>();
	public PlaceExpressionsOnDice() {
		setId(ID);
	}


	/**
	 * parse mdx define to java object.
	 */
	private Exp[] parseExpList(String[] expList) {
		// Each string is resolved through the model's MDX helper, so the result has the same
		// length and order as the input.
		XMLA_Model xmlaModel = (XMLA_Model) getModel();
		Exp[] parsedExpList = new Exp[expList.length];
		for (int i = 0; i < expList.length; i++) {
			Exp exp = this.expParser.resolve(expList[i], xmlaModel.getMdxExpHelper());
			parsedExpList[i] = exp;
		}
		return parsedExpList;
	}

	public void place(String[] expList, OlapQueryBO olapQueryBO) {

		Exp[] newExpList = parseExpList(expList);
		for (int i = 0; i < newExpList.length; i++) {
			// Duplicates are dropped by Exp.equals, so placing the same member twice leaves one
			// entry.
			if (!this.currentExpList.contains(newExpList[i])) {
				this.currentExpList.add(newExpList[i]);
			}
		}
		setSlicer(olapQueryBO);
	}
	public void removeMembers(String[] expList, OlapQueryBO olapQueryBO) {
		Exp[] removeExpList = parseExpList(expList);
		// Walks backwards so that removing index i does not shift entries that are still to be
		// visited; the inner break stops after the first match for each entry.
		for(int i=this.currentExpList.size()-1;i>=0;i--){
			Exp m = this.currentExpList.get(i);
			for(int j=0;j<removeExpList.length;j++){
				if(m.equals(removeExpList[j])){
					this.currentExpList.remove(i);
					break;
				}
			}
		}
		setSlicer(olapQueryBO);
	}

	/**
	 * set the slicer according to the current expression list.
	 * add the slicer into the pquery and refresh it to output a new mdx.
	 */
	private void setSlicer(OlapQueryBO olapQueryBO) {
		
		// saveAxisState fills these two containers; they are handed back to restoreAxisState after
		// the slicer is rebuilt, and tempParams is also read below to detect member-set
		// parameters.
		List<IParameter> tempParams = new ArrayList<IParameter>();

		Map<String,String> customMemberSolveOrderMap=new HashMap<String,String>();
		olapQueryBO.saveAxisState(tempParams,customMemberSolveOrderMap);

		Exp[] exps = new Exp[currentExpList.size()];
		currentExpList.toArray(exps);

		XMLA_Model model = (XMLA_Model) getModel();
		XMLA_QueryAdapter adapter=model.getQueryAdapter();
		ParsedQuery pq=adapter.getParsedQuery();
		for(Formula formula:pq.getFormulas()){
			// Only formulas created by this class carry this prefix; each one is removed together
			// with the parameter of the same name, so the loop below can recreate them from
			// scratch.
			if(formula.getLastName().startsWith("[_BOF_Dice_CustomerMember_")){
				//删除与formula相关的参数
				pq.removeFormula(formula.getUniqeName());
				//Dice的分组hierarchy上新增筛选成员时，有DICECustomerMember项,去掉这一项,注意formula的maxname去掉方括号作为参数名称
				String pid=formula.getLastName().substring(1,formula.getLastName().length()-1);
				olapQueryBO.getParameterPanel().removeParameter(pid);
				olapQueryBO.getQueryStatus().removeOutputParameter(pid);
				pq.getParaMap().remove(pid);
				// Dropping the id here means member-set status is decided again below from the
				// saved parameters.
				this.hierarchiesUsingMemberSet.remove(pid);
			}
		}
		Exp slicer = pq.getSlicer();
		if (slicer != null && slicer instanceof FunCall) {
			//slicer的参数中包含Parameter,移除多余参数
			FunCall call = (FunCall) slicer;
			for(Exp exp : call.getArgs()){
				if(exp instanceof FunCall){
					FunCall param = (FunCall) exp;
					if(param.isCallTo("Parameter")){
						// The first argument of a Parameter call is its name literal; that name is
						// used to remove the parameter from the panel, the query status and the
						// parsed query.
						Literal eName = (Literal) param.getArgs()[0];
						String paraName = eName.stringValue();
						olapQueryBO.getParameterPanel().removeParameter(paraName);
						olapQueryBO.getQueryStatus().removeOutputParameter(paraName);
						pq.getParaMap().remove(paraName);
					}
				}
			}
		}
		// An empty list removes the slicer completely instead of leaving an empty tuple.
		if (exps.length == 0) {
			pq.setSlicer(null);
		} else {

			/**
			 * put the CustomMember exps into each hierarchy.
			 */
			Map<Hierarchy, Set<Exp>> hierarchies = new HashMap<Hierarchy, Set<Exp>>();
			// Groups expressions by hierarchy; LinkedHashSet keeps the order of first insertion
			// and drops repeats. FunCalls without a resolvable hierarchy are logged and skipped,
			// and expressions of other types are ignored, so neither takes a tuple slot.
			for (int i = 0; i < exps.length; i++) {
				if (exps[i] instanceof XMLA_Member) {
					XMLA_Member mem = (XMLA_Member) exps[i];
					Set<Exp> mems = hierarchies.get(mem.getHierarchy());
					if (mems == null) {
						mems = new LinkedHashSet<Exp>();
						hierarchies.put(mem.getHierarchy(), mems);
					}
					mems.add(mem);
				} else if (exps[i] instanceof FunCall) {
					FunCall call = (FunCall) exps[i];
					XMLA_Hierarchy hierarchy = QueryDefineUtil.getFunCallHierarchy(call);
					if (hierarchy == null) {
						log.warn("Can't get hierarchy from '" + call.toMdx() + "'");
					} else {
						Set<Exp> mems = hierarchies.get(hierarchy);
						if (mems == null) {
							mems = new LinkedHashSet<Exp>();
							hierarchies.put(hierarchy, mems);
						}
						mems.add(call);
					}
				}
			}
			/*
			 * create one slicer member per hierarchy and combine them into a tuple.
			 */
			Exp[] slicerMembers = new Exp[hierarchies.size()];
			// Position in slicerMembers; every branch below fills exactly one slot per hierarchy.
			int index = 0;
			ExpParser parser = new ExpParser();
			// Tuple order follows HashMap iteration, not the order in which members were placed.
			for (Map.Entry<Hierarchy, Set<Exp>> entry : hierarchies.entrySet()) {
				XMLA_Hierarchy hierarchy = (XMLA_Hierarchy) entry.getKey();
				Set<Exp> mems = entry.getValue();
				// For example, a hierarchy named "[Geo].[Region]" becomes
				// "_BOF_Dice_CustomerMember__Geo___Region_" once each bracket and dot is turned
				// into an underscore.
				String paramName = "_BOF_Dice_CustomerMember_"+hierarchy.getUniqueName().replace('[', '_').replace(']', '_').replace('.', '_');
				// A lone member whose unique name contains the filter-dice marker is put into the
				// tuple directly, and no parameter is made for that hierarchy.
				if(mems.size()==1){
					boolean flag = false;
					for(Exp m:mems){
						if(m instanceof XMLA_Member){
							XMLA_Member member = (XMLA_Member) m;
							//如果mems中已经存在交叉钻取条件，则不再使用parameter.
							if(member.getUniqueName().indexOf("[_BOF_FilterDice_Member")!=-1){
								slicerMembers[index++] = member;
								flag = true;
							}
						}
					}
					if(flag){
						continue;
					}
				}
				// A saved output parameter with this id and type "MemberSet" keeps the hierarchy
				// in member-set form across the rebuild.
				for(IParameter msParam:tempParams){
					if(msParam instanceof OutputOlapParameter){
						OutputOlapParameter oop = (OutputOlapParameter)msParam;
						if(oop.getId().equals(paramName)){
							if(oop.getType().equals("MemberSet")){
								if(!this.hierarchiesUsingMemberSet.contains(paramName)){
									this.hierarchiesUsingMemberSet.add(paramName);
								}
							}
						}
					}
				}
				// When saveAxisState returned no parameters, the query's own temp params are
				// checked the same way.
				if(tempParams==null||tempParams.isEmpty()){
					for(IParameter msParam:olapQueryBO.getTempParams()){
						if(msParam instanceof OutputOlapParameter){
							OutputOlapParameter oop = (OutputOlapParameter)msParam;
							if(oop.getId().equals(paramName)){
								if(oop.getType().equals("MemberSet")){
									if(!this.hierarchiesUsingMemberSet.contains(paramName)){
										this.hierarchiesUsingMemberSet.add(paramName);
									}
								}
							}
						}
					}
				}
				// Member-set form: the tuple holds a calculated member named after the parameter,
				// defined as Sum({Parameter("name")}), so the slicer aggregates all chosen
				// members.
				if (this.hierarchiesUsingMemberSet.contains(paramName)) {
					// MemberSet only need to add a custom formula
					String memName = hierarchy.getUniqueName() + ".[" + paramName + "]";
					Formula f = parser.parseCustomMember(memName, "Sum({Parameter(\"" + paramName + "\")})");
					pq.addFormula(f);
					// Reuses the model's member for this name if one exists, otherwise builds a
					// calculated XMLA_Member on the same hierarchy.
					XMLA_Member m = (XMLA_Member) model.lookupMemberByUName(memName);
					if (m == null) {
						m = new XMLA_Member(model, memName, hierarchy.getLabel(), hierarchy, null, true);
					}

					createOutputParameter(olapQueryBO, paramName, hierarchy, mems, true);

					// BOF-OLAP wrap the formula in Braces and Sum, adjust it to make consistent
					f.setHierarchy(hierarchy);
					FunCall sumExp = (FunCall) f.getExp();
					sumExp.setHierarchy(hierarchy);
					FunCall bracesFunCall = (FunCall) sumExp.getArgs()[0];
					FunCall paramFunCall = (FunCall) bracesFunCall.getArgs()[0];
					paramFunCall.setPQuery(pq);
					slicerMembers[index++] = m;
				} else {
					// a single member is passed through a parameter
					FunCall param = new FunCall("Parameter", new Exp[] { Literal.createString("\"" + paramName + "\"") }, FunCall.TypeFunction);
					createOutputParameter(olapQueryBO, paramName, hierarchy, mems, false);
					param.setPQuery(pq);
					param.setHierarchy(hierarchy);
					slicerMembers[index++] = param;
				}

			}
			// The "()" call joins one entry per hierarchy into the slicer tuple.
			FunCall f = new FunCall("()", slicerMembers, FunCall.TypeParentheses);
			pq.setSlicer(f);
		}
		olapQueryBO.restoreAxisState(tempParams,customMemberSolveOrderMap);
		// Re-enables quax handling on the adapter; the model change event is fired afterwards so
		// listeners pick up the new MDX.
		model.getQueryAdapter().setUseQuax(true);

		model.fireModelChanged();
	}
	public void createOutputParameter(OlapQueryBO olapQueryBO,String paramName, XMLA_Hierarchy hierarchy, Set<Exp> exps,boolean isMemberSet) {
		
		// The model, parsed query, status and panel are all taken from olapQueryBO, so this
		// parameter goes into that query's state.
		XMLA_Model model=olapQueryBO.getOlapModel();
		ParsedQuery pq=model.getPQuery();
		QueryStatus status=olapQueryBO.getQueryStatus();
		IParameterPanel panel=olapQueryBO.getParameterPanel();
		Map<String,Parameter> paramMap=pq.getParaMap();
		
		// Marks the hierarchy as on the dice, with its unique name as both key and value.
		status.getHierarchiesOnDice().put(hierarchy.getUniqueName(), hierarchy.getUniqueName());
		//-----------------------------------------设置静态参数基本信息---------------------------------------//
		OutputOlapParameter p= new OutputOlapParameter(olapQueryBO);
		// A missing config value counts as "false", so default values are then off.
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAPPARAMETER_DEFAULT);
		value = value == null ? "false" : value;
		p.setUseDefaultValue(Boolean.parseBoolean(value));
		p.setDisplay(true);
		p.setPublicParam(false);
		p.setComponentType(ComponentType.OLAPMEMBERPARAM);
		p.setDisplayType(ComponentType.OLAPMEMBERPARAM.name());
		if(isMemberSet){
			p.setType("MemberSet");
		}else{
			p.setType("Member");
		}
		/*
		 * just find the first matching dimension, because we only need it to initialize the Hierarchy object
		 */
		JSONObject compDefineJson = new JSONObject();
		JSONObject hierarchyJson = new JSONObject();
			
		// Reloads the cube and looks for the first dimension whose name equals the hierarchy's
		// dimension unique name; the break after the inner loop stops at that dimension even when
		// none of its hierarchies match, leaving hierarchyJson empty.
		Cube cube = OlapDAOFactory.getCubeDAO().load(olapQueryBO.getCube().getId());
		search:for (Dimension dim : cube.getDims()) {
			if (dim.getName().equals(hierarchy.getDimension().getUniqueName())) {
				for (DimensionHierarchy hier : dim.getHierarchies()) {
					if (hier.getName().equals(hierarchy.getUniqueName())) {
						hierarchyJson.put("id", hier.getId());
						String alias = hier.getAlias();
						if (StringUtil.isNullOrEmpty(alias)) {
							alias = hier.getName();
						}
						hierarchyJson.put("name", alias);
						break search;
					}
				}
				break;
			}
		}
		// The hierarchy JSON is stored as a string inside compDefineJson, which is why
		// resetparamsValues parses "hierarchy" a second time.
		compDefineJson.put("hierarchy", hierarchyJson.toString());
		p.setComponentDefine(compDefineJson.toString());
		p.setMultSelect(false);
		
		p.setId(paramName);
		p.setCube(cube);
		p.setDisplayWidth(150);
		p.setName(paramName);
		p.setAlias(hierarchy.getCaption());
		List<String> values=new ArrayList<String>();
		StringBuilder standByValue=new StringBuilder();
		String defaultValue=null;
		String defaultAlias=null;
		// The first expression becomes the default: members supply unique name and caption, while
		// FunCalls use their MDX text for both.
		for(Exp m:exps){
			if(m instanceof XMLA_Member){
				XMLA_Member xm=(XMLA_Member)m;
				if(defaultValue==null){
					defaultValue=xm.getUniqueName();
					defaultAlias=xm.getCaption();
				}
				standByValue.append(xm.getUniqueName()).append(',');
				values.add(xm.getUniqueName());
			}else if(m instanceof FunCall){
				FunCall fc=(FunCall)m;
				String mdx=fc.toMdx();
				if(defaultValue==null){
					defaultValue=mdx;
					defaultAlias=mdx;
				}
				standByValue.append(mdx).append(',');
				values.add(mdx);
			}
		}
		// Trims the trailing comma; with no usable expressions the list stays empty.
		if(standByValue.length()>0){
			standByValue.setLength(standByValue.length()-1);
		}
		p.setStandbyType(ParamExprType.MDX);
		JSONObject standByJSON = new JSONObject();
		// For example, [Geo].[East] and [Geo].[West] on cube Sales give "select
		// {[Geo].[East],[Geo].[West]} on columns from [Sales]".
		standByJSON.put("value", "select {"+standByValue.toString()+"} on columns from ["+cube.getName() +"]");
		p.setStandbyValue(standByJSON.toString());
		p.setDefaultType(ParamExprType.MDX);
		// Head keeps only the first member, so the default is "select Head({[Geo].[East]}) on
		// columns from [Sales]" in the same example.
		p.setDefaultValue("select Head({"+defaultValue+"}) on columns from ["+ cube.getName() + "]");
		//---------------------------------------------把参数放入参数面板、解析参数----------------------------------------//
		panel.addParameter(p);
		status.addOutputParameter(p);
		// Reuses an existing query parameter of this id, otherwise registers a new member-type
		// one.
		Parameter pqParam=paramMap.get(p.getId());
		if(pqParam==null){
			pqParam = new Parameter(p.getId(),Parameter.TYPE_MEMBER,2); 
			paramMap.put(p.getId(), pqParam);
		}
		// A member set starts with a single entry: the first expression, or the hierarchy's
		// DefaultMember when there was none; the value is stored as a JSON array string such as
		// ["[Geo].[East]"].
		if(isMemberSet){
			List<String> set=new ArrayList<String>();
			if(defaultValue==null){
				set.add(hierarchy.getUniqueName()+".DefaultMember");
			}else{
				set.add(defaultValue);
			}
			MemberSetValue setValue =  new MemberSetValue(set);
			pqParam.setOValue(setValue);
			p.setValue(JSONArray.fromCollection(set).toString(),defaultAlias);
		}else{
			// A single member falls back to "<hierarchy>.DefaultMember" in the same way.
			if(defaultValue==null){
				defaultValue=hierarchy.getUniqueName()+".DefaultMember";
			}
			MemberValue memberValue = new MemberValue(defaultValue);
			pqParam.setOValue(memberValue);
			p.setValue(defaultValue,defaultAlias);
		}
		//--------------------------------------根据RC、Touch传回的默认值，设置参数固定值----------------------------------//
		//若参数是只与定义中的成员的值，并不是真正从数据库的角度读取出来的定义
		//RC与Touch传回的默认值是真正根据Mdx语句从数据库中选择出来的值的集合，是比定义中的值更真实更全面的集合，所以就优先采用Rc、Touch传回的默认值，否则采用标准值
		if ((exps != null) && (exps.size() > 0)) {
			//获取Rc第一次传回的参数默认值
			ArrayList<String> defaultValues = panel.getParamDefaultValue(p.getId());
			// Values the panel already holds for this id take precedence: index 0 becomes the
			// current value (wrapped in a one-element JSON array for MemberSet) and index 1 the
			// display text.
			if ((defaultValues != null) && (defaultValues.size() > 0)) {
				String paramValue = null;
				if (p.getType().equals("MemberSet")) {
					List<String> l = new ArrayList<String>();
					l.add(defaultValues.get(0));
					paramValue = JSONArray.fromCollection(l).toString();
				} else if (p.getType().equals("Member")) {
					paramValue = defaultValues.get(0);
				}
				p.setCurrentValue(paramValue.toString());
				p.setCurrentDisplayValue(defaultValues.get(1));
			}
		}
	}
	/**
	 * Returns the live list that place, removeMembers and resetparamsValues change.
	 */
	public List<Exp> getCurrentExpList() {
		return currentExpList;
	}
	

	/**
	 * rebuild the current dice expressions from the standby definitions of the output parameters.
	 * @param olapQueryBO
	 * @param olapModel
	 * @param outputOlapParameters
	 */
	public void resetparamsValues(OlapQueryBO olapQueryBO,XMLA_Model olapModel,List<IParameter> outputOlapParameters) {
		// Only query parameters with the dice prefix are rebuilt; each is matched to the output
		// parameter whose id equals its name.
		Map<String, Parameter> paramMap = olapModel.getPQuery().getParaMap();
		Iterator<Map.Entry<String, Parameter>> iter = paramMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Parameter> entry = iter.next();
			String key = entry.getKey();
			if (key.startsWith("_BOF_Dice_CustomerMember_")) {
				Parameter p = entry.getValue();
				OutputOlapParameter output = null;
				for (IParameter out : outputOlapParameters) {
					if ((out instanceof OutputOlapParameter) && (out.getId().equals(p.getName()))) {
						output = (OutputOlapParameter) out;
						break;
					}
				}

				ExpParser parser = new ExpParser();
				// Rebuilds the expression list from the parameter's standby definition; each case
				// appends to currentExpList and does not clear it.
				switch (output.getStandbyType()) {
				// CONSTLIST standby holds a JSON array of arrays whose first element is the member
				// MDX; an empty value string falls back to the hierarchy's default member.
				case CONSTLIST:
					JSONObject jb = JSONObject.fromString(output.getStandbyValue());
					String arrayStr = jb.getString("value");
					if (arrayStr.length() == 0) {
						JSONObject cdefine = JSONObject.fromString(output.getComponentDefine());
						String hierarchy = cdefine.getString("hierarchy");
						JSONObject hObj = JSONObject.fromString(hierarchy);
						String hierId = hObj.getString("id");
						// Keeps the id from its first bracket on, for example "x[Geo]" gives
						// "[Geo]".
						String shortId = hierId.substring(hierId.indexOf('['));

						Exp argExp = this.expParser.resolve(shortId + ".DefaultMember", olapModel.getMdxExpHelper());
						currentExpList.add(argExp);
						break;
					}
					JSONArray array = JSONArray.fromString(arrayStr);
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONArray array2 = JSONArray.fromString(array.getString(i));
						currentExpList.add(parser.resolve(array2.getString(0), olapModel.getMdxExpHelper()));
					}
					break;
				// MDX standby is run in a temporary query on the same cube, and the expression on
				// its first axis supplies the members, each re-resolved against this model.
				case MDX:
					JSONObject jobj = JSONObject.fromString(output.getStandbyValue());
					String mdx = jobj.getString("value");

					OlapQueryBO newQuery = new OlapQueryBO();
					newQuery.setCube(olapQueryBO.getCube());
					newQuery.init(olapQueryBO.getCube());
					newQuery.setMdx(newQuery.parseMDXDefine(mdx));
					Exp exp = newQuery.getOlapModel().getPQuery().getAxes()[0].getExp();
					try {
						if (exp instanceof FunCall) {
							FunCall call = (FunCall) exp;
							// An empty set such as "{}" yields the default member instead; a
							// non-FunCall axis expression adds nothing.
							if (call.getArgs().length == 0) {
								JSONObject cdefine = JSONObject.fromString(output.getComponentDefine());
								String hierarchy = cdefine.getString("hierarchy");
								JSONObject hObj = JSONObject.fromString(hierarchy);
								String hierId = hObj.getString("id");
								String shortId = hierId.substring(hierId.indexOf('['));

								Exp argExp = this.expParser.resolve(shortId + ".DefaultMember",
										olapModel.getMdxExpHelper());
								currentExpList.add(argExp);
							} else {
								for (Exp arg : call.getArgs()) {
									Exp argExp = this.expParser.resolve(arg.toMdx(), olapModel.getMdxExpHelper());
									currentExpList.add(argExp);
								}
							}
						}
					} catch (Exception e) {
						// Any failure while resolving falls back to the hierarchy's default
						// member.
						JSONObject cdefine = JSONObject.fromString(output.getComponentDefine());
						String hierarchy = cdefine.getString("hierarchy");
						JSONObject hObj = JSONObject.fromString(hierarchy);
						String hierId = hObj.getString("id");
						String shortId = hierId.substring(hierId.indexOf('['));

						Exp argExp = this.expParser.resolve(shortId + ".DefaultMember", olapModel.getMdxExpHelper());
						currentExpList.add(argExp);
					}
					// The temporary query is closed after the try block, whichever path ran.
					newQuery.close();
					break;
				// A member-tree standby always starts from the hierarchy's default member.
				case MEMBERTREE:
					JSONObject cdefine = JSONObject.fromString(output.getComponentDefine());
					String hierarchy = cdefine.getString("hierarchy");
					JSONObject hObj = JSONObject.fromString(hierarchy);
					String hierId = hObj.getString("id");
					String shortId = hierId.substring(hierId.indexOf('['));

					Exp argExp = this.expParser.resolve(shortId + ".DefaultMember", olapModel.getMdxExpHelper());
					currentExpList.add(argExp);
					break;
				}
				
				// Brings hierarchiesUsingMemberSet in line with each parameter's stored type.
				if(output.getType().equals("MemberSet"))
				{
					this.hierarchiesUsingMemberSet.add(key);
				}
				else{
					this.hierarchiesUsingMemberSet.remove(key);
				}
			}
		}
		
	}

	/*
	 * switch a dice parameter between member and member set form, updating the according formula and slicer.
	 */
	public void resetParamType(OlapQueryBO olapQuery, OlapParameter param) {

		XMLA_Model model = olapQuery.getOlapModel();
		ParsedQuery pq=model.getPQuery();
		Exp exp=pq.getSlicer();
        // Switching to MemberSet adds the Sum({Parameter}) formula and swaps the matching
        // Parameter call in the slicer tuple for the calculated member.
        if(param.getType().equals("MemberSet"))
        {
        	ExpParser parser = new ExpParser();
        	String paramName=param.getId(); 
        	JSONObject jDefine=JSONObject.fromString(param.getComponentDefine());
        	JSONObject jHierarchy = JSONObject.fromString(jDefine.getString("hierarchy"));
    		// The hierarchy is loaded by the id stored in the component define, and its name is
    		// used as the unique name to match.
    		DimensionHierarchy hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(jHierarchy.getString("id"));
        	String memName = hierarchy.getName() + ".[" + paramName + "]";
        	Formula f = parser.parseCustomMember(memName, "Sum({Parameter(\"" + paramName + "\")})");
    		pq.addFormula(f);
        	if(exp!=null&&exp instanceof FunCall){
        		FunCall call=(FunCall)exp;
        		for(int i=0;i<call.getArgs().length;i++)
        		{
        			Exp arg=call.getArgs()[i];
        			if(arg instanceof FunCall){
        				FunCall argCall=(FunCall)arg;
        				XMLA_Hierarchy hier=null;
        				// Short-circuit evaluation calls getFunCallHierarchy only for Parameter
        				// calls, and the hierarchy it returns is kept in hier for the new member.
        				if(	argCall.isCallTo("Parameter")&&	(hier = QueryDefineUtil.getFunCallHierarchy(argCall)).getUniqueName().equals(hierarchy.getName())){
        					XMLA_Member m = (XMLA_Member) model.lookupMemberByUName(memName);
    						if (m == null) {
    							m = new XMLA_Member(olapQuery.getOlapModel(), memName, hier.getLabel(), hier, null, true);
    						}
        					
        					FunCall sumExp = (FunCall) f.getExp();
    	            		FunCall bracesFunCall = (FunCall) sumExp.getArgs()[0];
    	            		FunCall paramFunCall = (FunCall) bracesFunCall.getArgs()[0];
    	            		paramFunCall.setPQuery(pq);
    	            		paramFunCall.setHierarchy(hier);
    	            		// Writes the member into the array returned by getArgs; the break
    	            		// limits the swap to the first matching argument.
    	            		call.getArgs()[i]=m;
    	            		break;
        				}
        			}
        		}
        	}
    		this.hierarchiesUsingMemberSet.add(param.getId());
        }else{
        	// Switching back to Member removes the formula and turns the calculated member for
        	// this hierarchy back into a Parameter call.
        	String paramName=param.getId(); 
        	JSONObject jDefine=JSONObject.fromString(param.getComponentDefine());
        	JSONObject jHierarchy = JSONObject.fromString(jDefine.getString("hierarchy"));
    		DimensionHierarchy hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(jHierarchy.getString("id"));
        	String memName = hierarchy.getName() + ".[" + paramName + "]";
        	pq.removeFormula(memName);
        	if(exp!=null&&exp instanceof FunCall){
        		FunCall call=(FunCall)exp;
        		for(int i=0;i<call.getArgs().length;i++)
        		{
        			Exp arg=call.getArgs()[i];
        			// Only member arguments are checked; the calculated member added in the
        			// MemberSet branch is one of these.
        			if(arg instanceof XMLA_Member){
        				XMLA_Member m=(XMLA_Member)arg;
        				XMLA_Hierarchy hier=(XMLA_Hierarchy)m.getHierarchy();
        				if(hier.getUniqueName().equals(hierarchy.getName())){
            	        	FunCall paramCall = new FunCall("Parameter", new Exp[] { Literal.createString("\"" + paramName + "\"") }, FunCall.TypeFunction);
            	    		paramCall.setPQuery(pq);
            	    		paramCall.setHierarchy(hier);
            	    		call.getArgs()[i]=paramCall;
            	    		break;
        				}
        			}
        		}
        	}
        	this.hierarchiesUsingMemberSet.remove(param.getId());
        }
	}
}
