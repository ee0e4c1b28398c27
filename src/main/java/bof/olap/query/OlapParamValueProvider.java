/*
 * Answers a parameter panel's requests for the candidate (standby) and default values of OLAP
 * output parameters. It turns each parameter's stored definition (MDX text, a JSON constant list
 * or a member tree) into an MDX query, runs it against the parameter's cube, and reads the unique
 * name, caption and child count of each first-axis member. getDefaultMdx builds a second query
 * from the standby definition, and executeMdx runs it only when the first query gives no usable
 * rows. When a parameter's id starts with the dice custom-member prefix and it has an owning
 * OlapQueryBO, that query's calculated members and formulas go first in a WITH clause so the
 * parameter's MDX can name them. The panel passed to init is the only field, and
 * getRelatedOutputParameterIdList reads it to find parameters that refer to a given one.
 */
package bof.olap.query;

import bof.BOFException;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.OlapErrorCode;
import bof.olap.OlapQueryService;
import bof.olap.expression.ExpressionBuilder;
import bof.olap.expression.ExpressionUtil;
import bof.olap.expression.ast.CustomMemberNode;
import bof.olap.expression.ast.ExpressionNode;
import bof.olap.expression.ast.NamedSetNode;
import bof.olap.expression.ast.Node;
import bof.olap.meta.Cube;
import bof.olap.meta.CustomMember;
import bof.olap.meta.Filter;
import bof.olap.meta.FilterBO;
import bof.olap.meta.HierarchyPurviewFilterBO;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.query.extend.AbstractFunction;
import bof.param.IParamValueProvider;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.util.JSONUtil;
import bof.util.StringUtil;

import com.galtanor.util.ParamExprType;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Tree browsing and keyword search return null here, so values reach callers only through the
 * standby, search and default-value methods.
 */
public class OlapParamValueProvider implements IParamValueProvider {

	private final static Logger log = Logger.getLogger(OlapParamValueProvider.class);

	/**
	 * Set by init. getRelatedOutputParameterIdList dereferences it, so init must run before that
	 * call.
	 */
	private IParameterPanel panel = null;

	public OlapParamValueProvider() {
	}

	public void close() {
	}

	public void init(IParameterPanel parameterPanel) {
		this.panel = parameterPanel;
	}

	/**
	 * Always null: this provider serves no tree root values.
	 */
	public ArrayList<ArrayList<String>> getParamRootValue(IParameter param) {
		return null;
	}

	public ArrayList<ArrayList<String>> getParamChildValue(IParameter param, String parentField,
			String parentId) {
		return null;
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(IParameter param) {
		// The filter is null, so executeMdx skips the SubSet paging and the from and size of 0
		// have no effect.
		return searchOlapParamValue(param, null, 0, 0);
	}

	/**
	 * Builds the fallback query that the default-value methods pass on as mdx2, from the standby
	 * definition. Returns null for an empty MDX definition, an empty constant list or any other
	 * standby type, and executeMdx then adds its placeholder row instead.
	 */
	private String getDefaultMdx(OutputOlapParameter olapParam) {
		switch (olapParam.getStandbyType()) {
		case MDX:{
			String mdx = olapParam.getStandbyValue();
			if (StringUtil.isNullOrEmpty(mdx)) {
				return null;
			}
			// The standby MDX is stored as a JSON object whose "value" key holds the query text.
			JSONObject jobj = JSONObject.fromString(mdx);
			mdx = jobj.getString("value");
			OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
			if(null == thisBo){
				return mdx;
			}
			try {
				// Parameter values are applied to the owning query before its formulas and
				// function list are read. A failure is rethrown as a BOFException with the
				// query-parameter error code.
				thisBo.setParameterValues();
			} catch (OlapException e1) {
				throw new BOFException(OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e1);
			}
			// For example, a valid function on [Region] with expMemberName Total, plus one
			// formula, gives "with MEMBER [Region].[Total] AS '1' <formula mdx> " followed by the
			// parameter's MDX.
			if(olapParam.getId().startsWith("_BOF_Dice_CustomerMember_")
					&& (thisBo.getOlapModel().getPQuery().getFormulas().length > 0
							|| thisBo.getQueryStatus().getFunctionList().size() > 0)){
				StringBuilder buff = new StringBuilder();
				for(AbstractFunction func : thisBo.getQueryStatus().getFunctionList()){
		        	int ordinal = thisBo.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
		        	// A function whose hierarchy is on no axis of the owning query (ordinal -1),
		        	// or that is not valid, adds no member.
		        	if(ordinal == -1 || !func.isValidate()){
		        		continue;
		        	}
		        	String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
					// "with " is written once, before the first definition, whether that comes
					// from a function or a formula.
					if(buff.length() == 0){
						buff.append("with ");	
					}
					// Each member gets the constant expression '1', so its name has a definition
					// that later MDX can refer to.
					buff.append("MEMBER ").append(uniqueName).append(" AS '1' ");
		        }
				for(Formula f : thisBo.getOlapModel().getPQuery().getFormulas()){
					if(buff.length() == 0){
						buff.append("with ");	
					}
					buff.append(f.toMdx()).append(' ');
				}
				buff.append(mdx);
				mdx = buff.toString();
			}
			return mdx;
		}
		case CONSTLIST:
		{
			String jsonConst = olapParam.getStandbyValue();
			JSONObject jobj = JSONObject.fromString(jsonConst);
			// Each row's first cell is a member unique name. Rows [[Region].[East], East] and
			// [[Region].[West], West] on cube Sales give "select {[Region].[East],[Region].[West]}
			// on columns from [Sales]".
			ArrayList<ArrayList<String>> rtn = toTwoDimArrayList(jobj.getString("value"));
			if(rtn != null && rtn.size() > 0){
				Cube cube = OlapDAOFactory.getCubeDAO().load(olapParam.getCube().getId());
				StringBuilder buff = new StringBuilder();
				buff.append("select {");
				for(ArrayList<String> memberInfo : rtn){
					buff.append(memberInfo.get(0)).append(",");
				}
				// Removes the trailing comma. The list was checked to be non-empty, so there is
				// always one to remove.
				buff.deleteCharAt(buff.length()-1);
				buff.append("} on columns from [").append(cube.getName()).append("]");
				return buff.toString();
			}else{
				return null;
			}
		}
		case MEMBERTREE:{
			Cube cube = OlapDAOFactory.getCubeDAO().load(olapParam.getCube().getId());
			// The component definition holds a "hierarchy" entry that is itself JSON text with an
			// "id". The short id is the id from its first '[' onward, so "x.[Region]" becomes
			// "[Region]".
			JSONObject cdefine = JSONObject.fromString(olapParam.getComponentDefine());
			String hierarchy = cdefine.getString("hierarchy");
			JSONObject hObj = JSONObject.fromString(hierarchy);
			String hierId = hObj.getString("id");
			String shortId = hierId.substring(hierId.indexOf('['));
			return "select {^F_GetUserAccessibleMembers('"+shortId+"','Self')^} on columns from ["+cube.getName()+"]";
		}
		default:
			return null;
		}
	}

	/**
	 * Returns rows of [unique name, caption, child count], or null when the default definition is
	 * empty, gives no constant rows, or has another type. The fallback query is built first, from
	 * the standby definition, before the default type is examined.
	 */
	public ArrayList<ArrayList<String>> getOlapParamDefaultValue(IParameter param) {
		OutputOlapParameter olapParam = (OutputOlapParameter) param;
		String mdx2 = getDefaultMdx(olapParam);
		switch(olapParam.getDefaultType()){
			case MDX:{
				// Unlike the standby MDX, the default MDX is stored as plain query text, not
				// wrapped in JSON.
				String mdx = olapParam.getDefaultValue();
				if(StringUtil.isNullOrEmpty(mdx)){
					return null;
				}
				
				OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
				if(null == thisBo){
					// Without an owning query there are no formulas to add, so the MDX runs as
					// stored.
					return executeMdx(olapParam, mdx, mdx2);
				}
				try {
					thisBo.setParameterValues();
				} catch (OlapException e1) {
					throw new BOFException(OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e1);
				}
				
				if(olapParam.getId().startsWith("_BOF_Dice_CustomerMember_")
						&& (thisBo.getOlapModel().getPQuery().getFormulas().length > 0
								|| thisBo.getQueryStatus().getFunctionList().size() > 0)){
					StringBuilder buff = new StringBuilder();
					for(AbstractFunction func : thisBo.getQueryStatus().getFunctionList()){
			        	int ordinal = thisBo.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			        	if(ordinal == -1 || !func.isValidate()){
			        		continue;
			        	}
			        	String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
						if(buff.length() == 0){
							buff.append("with ");	
						}
						buff.append("MEMBER ").append(uniqueName).append(" AS '1' ");
			        }
					for(Formula f : thisBo.getOlapModel().getPQuery().getFormulas()){
						if(buff.length() == 0){
							buff.append("with ");	
						}
						buff.append(f.toMdx()).append(' ');
					}
					buff.append(mdx);
					mdx = buff.toString();
				}
				return executeMdx(olapParam, mdx, mdx2);
			}
			case CONSTLIST:{
				String jsonConst = olapParam.getDefaultValue();
				// The default constant list is a bare JSON array of rows, whereas the standby list
				// sits under a "value" key.
				ArrayList<ArrayList<String>> list = toTwoDimArrayList(jsonConst);
				if(list.size() != 0){
					Cube cube = OlapDAOFactory.getCubeDAO().load(olapParam.getCube().getId());
					OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
					StringBuilder buff = new StringBuilder();
					// Only formulas whose unique name equals the first cell of some row go into
					// the WITH clause. With formulas [X] and [Y] and the single row [[X]], the
					// query becomes "with <[X] mdx> select {[X]} on columns from [cube]".
					if(olapParam.getId().startsWith("_BOF_Dice_CustomerMember_")
							&& thisBo.getOlapModel().getPQuery().getFormulas().length > 0){
						List<Formula> fList = new ArrayList<Formula>(); 
						for(Formula f : thisBo.getOlapModel().getPQuery().getFormulas()){
							String fName =  f.getUniqeName();
							for(ArrayList<String> memberInfo : list){
								if(StringUtil.equals(memberInfo.get(0), fName)){
									fList.add(f);
									break;
								}
							}
						}
						if(fList.size() > 0){
							buff.append("with ");
							for(Formula f : fList){
								buff.append(f.toMdx()).append(' ');
							}
						}
					}
					buff.append("select {");
					for(ArrayList<String> memberInfo : list){
						buff.append(memberInfo.get(0)).append(",");
					}
					buff.deleteCharAt(buff.length()-1);
					buff.append("} on columns from [").append(cube.getName()).append("]");
					String mdx = buff.toString();
					return executeMdx(olapParam, mdx, mdx2);
				}else{
					return null;
				}
				
			}
			default:{
				return null;
			}
		}
	}

	/**
	 * Same dispatch as getOlapParamDefaultValue, but returns only the first row. Calls here pass
	 * no filter, so executeMdx never returns an empty list. The first row is then a member row, an
	 * empty row when the result has no axis or no positions, or ["[NULL]","[NULL]"].
	 */
	public ArrayList<String> getParamDefaultValue(IParameter param) {
		OutputOlapParameter olapParam = (OutputOlapParameter)param;
		String mdx2 = getDefaultMdx(olapParam);
		switch(olapParam.getDefaultType()){
			case MDX:{
				String mdx = olapParam.getDefaultValue();
				if(StringUtil.isNullOrEmpty(mdx)){
					return null;
				}
				OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
				if(null == thisBo){
					return executeMdx(olapParam, mdx, mdx2).get(0);
				}
				try {
					thisBo.setParameterValues();
				} catch (OlapException e1) {
					throw new BOFException(OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e1);
				}
				
				if(olapParam.getId().startsWith("_BOF_Dice_CustomerMember_")
						&& (thisBo.getOlapModel().getPQuery().getFormulas().length > 0
								|| thisBo.getQueryStatus().getFunctionList().size() > 0)){
					StringBuilder buff = new StringBuilder();
					for(AbstractFunction func : thisBo.getQueryStatus().getFunctionList()){
			        	int ordinal = thisBo.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			        	if(ordinal == -1 || !func.isValidate()){
			        		continue;
			        	}
			        	String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
						if(buff.length() == 0){
							buff.append("with ");	
						}
						buff.append("MEMBER ").append(uniqueName).append(" AS '1' ");
			        }
					for(Formula f : thisBo.getOlapModel().getPQuery().getFormulas()){
						if(buff.length() == 0){
							buff.append("with ");	
						}
						buff.append(f.toMdx()).append(' ');
					}
					buff.append(mdx);
					mdx = buff.toString();
				}
				return executeMdx(olapParam, mdx, mdx2).get(0);
			}
			case CONSTLIST:{
				String jsonConst = olapParam.getDefaultValue();
				ArrayList<ArrayList<String>> list = toTwoDimArrayList(jsonConst);

				if (list.size() == 0) {
					return null;
				}

				Cube cube = OlapDAOFactory.getCubeDAO().load(olapParam.getCube().getId());
				StringBuilder buff = new StringBuilder();
				OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
				// Unlike getOlapParamDefaultValue, every formula of the owning query goes into the
				// WITH clause, not just the selected ones.
				if(olapParam.getId().startsWith("_BOF_Dice_CustomerMember_")
						&& thisBo.getOlapModel().getPQuery().getFormulas().length > 0){
					buff.append("with ");
					for(Formula f : thisBo.getOlapModel().getPQuery().getFormulas()){
						buff.append(f.toMdx()).append(' ');
					}
				}
				buff.append("select {");
				for(ArrayList<String> memberInfo : list){
					buff.append(memberInfo.get(0)).append(",");
				}
				buff.deleteCharAt(buff.length()-1);
				buff.append("} on columns from [").append(cube.getName()).append("]");
				String mdx = buff.toString();
				return executeMdx(olapParam, mdx, mdx2).get(0);
			}
			default:
				return null;
		}
	}

	/*
	 * 获取olap项目派生参数
	 */
	public List<String> getRelatedOutputParameterIdList(IParameter parameter) {
		// Collects the ids of the output OLAP parameters on the panel whose default or standby MDX
		// refers to the given parameter, either directly or through a parameter they refer to.
		List<String> ret = new ArrayList<String>();
		OutputOlapParameter p = (OutputOlapParameter) parameter;
		Map<String, IParameter> params = panel.getParams();
		for(IParameter param : params.values()){
			if(param instanceof OutputOlapParameter && isReferenceTo((OutputOlapParameter)param, p)){
				ret.add(param.getId());
			}
		}
		return ret;
	}
	
	/**
	 * 判断param是否引用了p
	 * @param param
	 * @param p
	 * @return
	 */
	private boolean isReferenceTo(OutputOlapParameter param, OutputOlapParameter p) {
		// The default MDX is checked as stored text. The standby MDX must first be taken from the
		// "value" key of its JSON wrapper.
		if(param.getDefaultType() == ParamExprType.MDX){
			if(isMDXReferenceTo(param.getDefaultValue(), p)){
				return true;
			}
		}
		if(param.getStandbyType() == ParamExprType.MDX){
			JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
			String mdx = jobj.getString("value");
			if(isMDXReferenceTo(mdx, p)){
				return true;
			}
			// For a dice custom-member parameter, a formula counts as a reference when its unique
			// name occurs anywhere in the standby MDX text and its expression holds a Parameter
			// call that names p.
			OlapQueryBO thisBo = (OlapQueryBO) param._getOlapQueryBO();
			if(null != thisBo && param.getId().startsWith("_BOF_Dice_CustomerMember_")
					&& thisBo.getOlapModel().getPQuery().getFormulas().length > 0){
				for(Formula f : thisBo.getOlapModel().getPQuery().getFormulas()){
					if(mdx.indexOf(f.getUniqeName()) != -1){
						if(isParamInFormula(p, f.getExp()))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 分析表达式中是否用到了参数p
	 * @param p
	 * @param exp
	 * @return
	 */
	private boolean isParamInFormula(OutputOlapParameter p, Exp exp){
		// Only FunCall nodes are walked; literal and other argument types are not examined. The
		// first argument of a Parameter call matches when its MDX is the id, bare or in double
		// quotes, so id P1 matches both P1 and "P1".
		if(exp instanceof FunCall){
			FunCall f = (FunCall) exp;
			if(f.isCallTo("Parameter")){
				Exp arg = f.getArgs()[0];
				return p.getId().equals(arg.toMdx()) || ("\""+p.getId()+"\"").equals(arg.toMdx());
			}else{
				for(Exp arg : f.getArgs()){
					if(arg instanceof FunCall){
						if(isParamInFormula(p, arg))return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 判断表达式mdx是否引用了参数p,或引用的参数引用了p
	 * @param mdx
	 * @param p
	 * @return
	 */
	private boolean isMDXReferenceTo(String mdx, OutputOlapParameter p) {
		// Parses the MDX into expression nodes. For each APPARAM node, the parameter named by the
		// node's text is loaded, and the check succeeds if that parameter is p or, through
		// isReferenceTo, refers to p itself.
		ExpressionNode node = ExpressionBuilder.parseExpression(mdx);
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		for(Node childNode : childNodes){
			switch(childNode.getNodeType()){
			case APPARAM:{
				OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(childNode.getText());
				if(param != null && param.getId().equals(p.getId())){
					return true;
				}
				OutputOlapParameter outputParam = new OutputOlapParameter(param);
				if(isReferenceTo(outputParam,p)){
					return true;
				}
				break;
			}
			case CUSTOMMEMBER:{
				CustomMemberNode cmNode = (CustomMemberNode) childNode;
				break;
			}
			case NAMEDSET:{
				NamedSetNode namedSetNode = (NamedSetNode) childNode;
				break;
			}
			}
		}
		return false;
	}

	private List<Node> parseExpressionNode(Node node){
		List<Node> nodeList = new ArrayList<Node>();
		if(node==null){
			return nodeList;
		}
		
		switch(node.getNodeType()){
		case APPARAM:
		case PARAM:
		case TEXT:
		case USER_PROP:{
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		}
		case EXPRESSION:
		case FUNCTION_PARAM:{
			nodeList.addAll(parseExpressionNode(node.getFirstChild()));
			break;
		}
		case FUNCTION:{
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		}
		case PARAM_IGNORE_AREA:{
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getFirstChild()));
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
		}
		}
		return nodeList;
	}

	/**
	 * Every cell is read as a string. Rows may have different lengths, and an empty array or an
	 * empty text gives an empty list.
	 */
	private ArrayList<ArrayList<String>> toTwoDimArrayList(String jsonConst)
	{
		JSONArray json = StringUtil.isNullOrEmpty(jsonConst) ? new JSONArray() : new JSONArray(jsonConst);
		if (json == null) {
			return null;
		}

		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		// Rows are added in array order, and each cell is added in order within its row.
		for (int i = 0; i < json.length(); i++) {
			JSONArray row = json.getJSONArray(i);
			ArrayList<String> rowdata = new ArrayList<String>();
			data.add(rowdata);
			for (int j = 0; j < row.length(); j++) {
				rowdata.add(row.getString(j));
			}
		}
		return data;
	}

	private ArrayList<ArrayList<String>> executeMdx(OutputOlapParameter olapParam, String mdx, String mdx2) {
		// Passes no filter and zero paging, so the query runs as given.
		return executeMdx(olapParam, mdx, mdx2,null,0,0);
	}

	/**
	 * For "MemberSet", rows [[Region].[East], East] and [[Region].[West], West] give the value
	 * ["[Region].[East]","[Region].[West]"] and the display "East,West". For "Member", only the
	 * first row is used. Nothing changes when there are no default rows, or only the empty row of
	 * an empty axis.
	 */
	public void setParamCurrentValueFromDefaultValue(IParameter param) {
		OutputOlapParameter olapParam = (OutputOlapParameter) param;
		ArrayList<ArrayList<String>> values = getOlapParamDefaultValue(param);
		if(values != null && values.size() > 0 && values.get(0).size() > 0){
			String paramValue = null;
			String paramDisplayValue = "";
			if (olapParam.getType().equals("MemberSet")) {
				List<String> l = new ArrayList<String>();
				for (int i = 0; i < values.size(); i++) {
					l.add(values.get(i).get(0));
					// The second cell of each row is the caption. A fallback ["[NULL]","[NULL]"]
					// row gives the value ["[NULL]"] and the display "[NULL]".
					paramDisplayValue += values.get(i).get(1) + ",";
				}
				paramDisplayValue = paramDisplayValue.substring(0, paramDisplayValue.length()-1);
				paramValue = JSONArray.fromCollection(l).toString();
			} else if (olapParam.getType().equals("Member")) {
				paramValue = values.get(0).get(0);
				paramDisplayValue = values.get(0).get(1);
			}
			olapParam.setCurrentValue(paramValue.toString());
			olapParam.setCurrentDisplayValue(paramDisplayValue);
		}
	}

	public ArrayList<ArrayList<String>> searchTreeParamValueByKeyword(
			IParameter param, String parentField, String keyword) {
		// Always null: keyword search over trees is not offered by this provider.
		return null;
	}

	@Override
	public ArrayList<ArrayList<String>> searchOlapParamValue(IParameter param,Object filter, int from, int size) {
		// The filter is JSON text describing a Filter; from and size then page the filtered member
		// set. No fallback query is passed, so an MDX definition that yields only skipped members
		// returns the ["[NULL]","[NULL]"] row.
		OutputOlapParameter olapParam = (OutputOlapParameter)param;
		switch(olapParam.getStandbyType()){
			case MDX:{
				String mdx = olapParam.getStandbyValue();
				if(StringUtil.isNullOrEmpty(mdx)){
					return null;
				}
				JSONObject jobj = JSONObject.fromString(mdx);
				mdx = jobj.getString("value");
				OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
				if(null == thisBo){
					return executeMdx(olapParam, mdx, null, filter, from, size);
				}
				try {
					thisBo.setParameterValues();
				} catch (OlapException e1) {
					throw new BOFException(OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e1);
				}
				if(olapParam.getId().startsWith("_BOF_Dice_CustomerMember_")
						&& (thisBo.getOlapModel().getPQuery().getFormulas().length > 0
								|| thisBo.getQueryStatus().getFunctionList().size() > 0)){
					StringBuilder buff = new StringBuilder();
					for(AbstractFunction func : thisBo.getQueryStatus().getFunctionList()){
			        	int ordinal = thisBo.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			        	if(ordinal == -1 || !func.isValidate()){
			        		continue;
			        	}
			        	String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
						if(buff.length() == 0){
							buff.append("with ");	
						}
						buff.append("MEMBER ").append(uniqueName).append(" AS '1' ");
			        }
					for(Formula f : thisBo.getOlapModel().getPQuery().getFormulas()){
						if(buff.length() == 0){
							buff.append("with ");	
						}
						buff.append(f.toMdx()).append(' ');
					}
					buff.append(mdx);
					mdx = buff.toString();
				}
				return executeMdx(olapParam, mdx, null,filter, from ,size);
			}
			case CONSTLIST:{
				String jsonConst = olapParam.getStandbyValue();
				JSONObject jobj = JSONObject.fromString(jsonConst);
				// An empty constant list is returned as that empty list. A non-empty list runs
				// without the filter or paging.
				ArrayList<ArrayList<String>> rtn = toTwoDimArrayList(jobj.getString("value"));
				if(rtn != null && rtn.size() > 0){
					Cube cube = OlapDAOFactory.getCubeDAO().load(olapParam.getCube().getId());
					StringBuilder buff = new StringBuilder();
					buff.append("select {");
					for(ArrayList<String> memberInfo : rtn){
						buff.append(memberInfo.get(0)).append(",");
					}
					buff.deleteCharAt(buff.length()-1);
					buff.append("} on columns from [").append(cube.getName()).append("]");
					String mdx = buff.toString();
					return executeMdx(olapParam, mdx, null);
				}else{
					return rtn;
				}
			}
			case MEMBERTREE:{
				// Member trees give no candidate list here, unlike getDefaultMdx, which does build
				// a query for them.
				return null;
			}
			default:{
				return null;
			}	
		}
	}

	private ArrayList<ArrayList<String>> executeMdx(OutputOlapParameter olapParam, String mdx, String mdx2, Object filter, int from, int size)
	{
		// Each returned row is [unique name, caption, child count as decimal text].
		ArrayList<ArrayList<String>> returnList = new ArrayList<ArrayList<String>>();
		// Placeholder row, added when neither the main query nor the fallback gives a member.
		ArrayList<String> nullRtn = new ArrayList<String>();
		nullRtn.add("[NULL]");
		nullRtn.add("[NULL]");

		Cube cube = OlapDAOFactory.getCubeDAO().load(olapParam.getCube().getId());
		// A fresh query on the parameter's cube is made on each call. It uses the owning query's
		// panel when there is one; otherwise it opens a panel that this method closes on each
		// return path.
		OlapQueryBO query = new OlapQueryBO();
		query.setCube(cube);
		query.init(cube);
		OlapQueryBO bo =(OlapQueryBO)olapParam._getOlapQueryBO();
		IParameterPanel panel = bo == null ? OlapQueryService.getInstance().getParameterPanelService().openParameterPanel() : bo.getParameterPanel();
		query.setParameterPanel(panel);
		// The main MDX goes through parseSimpleMDXDefine, while the fallback further down goes
		// through parseMDXDefine.
		query.setMdx(query.parseSimpleMDXDefine(mdx));

		// Only a String filter is applied. If the JSON conversion throws IllegalAccessException,
		// apFilter stays null and the query runs unfiltered and unpaged.
		if(filter!=null&&filter instanceof String){
			Filter apFilter =null;
			try {
				apFilter = (Filter)JSONUtil.jsonToObject(JSONObject.fromString ((String)filter), Filter.class,  Filter.class);
			} catch (IllegalAccessException e) {
			}
			if(apFilter!=null){
			try {
				query.setParameterValues();
			} catch (OlapException e) {
				throw new BOFException(OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
			}
			// The expression on the first axis of the parsed query is the set that the filter
			// narrows.
			Exp rootExp = query.getOlapModel().getPQuery().getAxes()[0].getExp();
			String standbyValue = olapParam.getStandbyValue();
			if (StringUtil.isNullOrEmpty(standbyValue)) {
				if(bo==null)
					panel.close();
				query.close();
				return null;
			}
			JSONObject jobj = JSONObject.fromString(standbyValue);
			// The standby JSON must carry an isDisplayChild flag.
			boolean isDisplayChild = jobj.getBoolean("isDisplayChild");
			if(isDisplayChild){
				//当rootExp 为某个层级或MemberTree时，增加Descendants(rootExp)方法获取当前层级下的所有Member，实现过滤
				XMLA_QuaxUti util = new XMLA_QuaxUti();
				rootExp = (Exp) util.createFunCall("Descendants", new Object[]{rootExp},QuaxUti.FUNTYPE_FUNCTION);	
			}
			FilterBO filterBO = new FilterBO(apFilter);
			try {
				Exp filterExp = filterBO.filterExprDirect(query.getOlapModel(),rootExp);
				// MDX SubSet takes a zero-based start, so from 20 and size 10 select the 21st to
				// 30th members of the filtered set.
				String newMdx = "select SubSet("+filterExp.toMdx() 
						+","+from 
						+","+size
						+") on columns from [" 
						+ query.getCube().getName() + "]";
				query.setMdx(newMdx);
			} catch (OlapException e) {
				throw new BOFException(OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
			}
			}
		}
		Result result = query.execute();
		// Quax use is switched on after the first execution; the re-execution and the fallback
		// below run with it on.
		query.getOlapModel().getQueryAdapter().setUseQuax(true);
		// No axis, or no position on the first axis, returns one empty row without trying the
		// fallback. setParamCurrentValueFromDefaultValue treats that row as no value.
		if (result.getAxes().length == 0) {
			ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
			ret.add(new ArrayList<String>());
			if(bo==null)
				panel.close();
			query.close();
			return ret;
		}
		
		if (result.getAxes()[0].getPositions().size() == 0) {
			ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
			ret.add(new ArrayList<String>());
			if(bo==null)
				panel.close();
			query.close();
			return ret;
		}

		//如果当前项目属性置为根节点为具体的层级，则加上用户权限
        JSONObject cdefine = JSONObject.fromString(olapParam.getComponentDefine());
        String hierarchy = cdefine.getString("hierarchy");
		JSONObject hObj = JSONObject.fromString(hierarchy);
		String hierId = hObj.getString("id");
		String shortId = hierId.substring(hierId.indexOf('['));
		// When the cube's purview filters contain the hierarchy's short id, the query runs again
		// and the new result replaces the first.
		Map<String, HierarchyPurviewFilterBO> purviewFilterMap = HierarchyPurviewFilterBO.getFiltersByCubeId(cube.getId());
		if(purviewFilterMap!=null && purviewFilterMap.containsKey(shortId)){
			result = query.execute();
		}
		
		IAxis[] axes = result.getAxes();
		// A result read after the purview re-execution must still have an axis; otherwise the
		// error names the main MDX.
		if ((axes == null) || (axes.length == 0)) {
			throw new BOFException(OlapErrorCode.EXECUTE_SCRIPT_ERROR).setDetail("'"+mdx+"' has no axis ");
		}

		IAxis axis = axes[0];
		List<IPosition> positions = axis.getPositions();

		for (IPosition position : positions) {
			IMember[] members = position.getMembers();
			if ((members == null) || (members.length == 0)) {
				throw new BOFException(OlapErrorCode.EXECUTE_SCRIPT_ERROR).setDetail("'"+mdx+"' has no member on position ");
			}

			// Only the first member of each position is read, so a position that crosses several
			// hierarchies gives one row.
			IMember member = members[0];
			// Members whose caption starts with the dice custom-member prefix are left out. If
			// every member is left out, the fallback query is tried.
			if (member.getCaption().startsWith("_BOF_Dice_CustomerMember_")) {
				continue;
			}
			ArrayList<String> l = new ArrayList<String>();
			returnList.add(l);
			l.add(member.getUniqueName());

			String caption = member.getCaption();
			// With an owning query, a global custom member's caption is replaced by its alias from
			// the modified-alias map, matched on unique name, and the first match is used.
			if(bo != null){
				//动态参数执行时才会存在bo，此时需要考虑修改过后的displayName
				for(Map.Entry<CustomMember,String> entry : bo.getQueryStatus().getModifiedGlobalCustomMemberAliasMap().entrySet()){
					if(entry.getKey().getUniqueName().equals(member.getUniqueName())){
						caption = entry.getValue();
						break;
					}
				}
				l.add(caption);
			}else{
				l.add(member.getCaption());
			}
			// The third cell is the member's child count, written as decimal text.
			l.add(Long.toString(member.getChildrenCardinality()));
		}

		// Example: a default MDX that selects only dice-prefixed members, with a constant standby
		// list, falls back to the standby "select {...}" query and returns those members instead.
		if (returnList.isEmpty()) {
			if (mdx2 != null) {
				try {
					// The fallback query is run before and after quax use is set, and the second
					// result is read. Any exception is swallowed, and the finally block still adds
					// the placeholder row if nothing was collected.
					query.setMdx(query.parseMDXDefine(mdx2));
					result = query.execute();
					query.getOlapModel().getQueryAdapter().setUseQuax(true);
					result = query.execute();
					axes = result.getAxes();
					axis = axes[0];
					positions = axis.getPositions();

					for (IPosition position : positions) {
						IMember[] members = position.getMembers();
						IMember member = members[0];
						if (member.getCaption().startsWith("_BOF_Dice_CustomerMember_")) {
							continue;
						}
						ArrayList<String> l = new ArrayList<String>();
						returnList.add(l);
						l.add(member.getUniqueName());

						String caption = member.getCaption();
						if(bo != null){
							//动态参数执行时才会存在bo，此时需要考虑修改过后的displayName
							for(Map.Entry<CustomMember,String> entry : bo.getQueryStatus().getModifiedGlobalCustomMemberAliasMap().entrySet()){
								if(entry.getKey().getUniqueName().equals(member.getUniqueName())){
									caption = entry.getValue();
									break;
								}
							}
							l.add(caption);
						}else{
							l.add(member.getCaption());
						}
						l.add(Long.toString(member.getChildrenCardinality()));
					}
				} catch (Exception e) {
				} finally {
					if (returnList.isEmpty()) {
						returnList.add(nullRtn);
					}
				}
			} else
				returnList.add(nullRtn);
		}

		// Only a panel opened by this method is closed; a panel that belongs to the owning query
		// is left open.
		if(bo==null)
			panel.close();
		query.close();

		return returnList;
	}
}
