/*
 * Works out which other resources a catalog element depends on, and returns those ids with the
 * element's content and full catalog path in a RefResource. accept decides from the type name
 * whether the element is handled here. getResource then loads the element the way its type needs
 * and gathers ids: cube and data source ids read directly, parameters, custom members and named
 * sets used by an opened report, ids named in the report's macro script, and ids parsed out of MDX
 * or expression text. getIdsFromMdxDefine walks a parsed expression tree. getIdsFromText asks the
 * expression service and falls back to regex scanning when that service throws a BOFException.
 */
package bof.olap;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.macro.IMacroService;
import bof.metadata.IReference;
import bof.metadata.assist.RefResource;
import bof.net.sf.json.JSONObject;
import bof.olap.expression.ExpressionBuilder;
import bof.olap.expression.ExpressionUtil;
import bof.olap.expression.ast.APParamNode;
import bof.olap.expression.ast.CustomMemberNode;
import bof.olap.expression.ast.ExpressionNode;
import bof.olap.expression.ast.FunctionNode;
import bof.olap.expression.ast.NamedSetNode;
import bof.olap.expression.ast.Node;
import bof.olap.expression.ast.ParamNode;
import bof.olap.meta.Cube;
import bof.olap.meta.CustomMember;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OlapQuery;
import bof.olap.query.OlapQueryBO;
import bof.param.IParameter;
import bof.param.IParameterPanel;

import com.galtanor.client.expression.ExpressionService;
import com.galtanor.client.expression.NodeData;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.ParamExprType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OlapQueryReference implements IReference {

	@Override
	public boolean accept(String type) {
		CatalogElementType elementType = null;
		try{			
			// A name that is not a CatalogElementType constant makes valueOf throw
			// IllegalArgumentException, which is caught so the method returns false.
			elementType = CatalogElementType.valueOf(type);
			switch (elementType) {
			case OLAP_REPORT:
			case OLAP_DATASOURCE:
			case OLAP_PARAM:
			case PARAM:
			case CUBE:
			case CUSTOMMEMBER:
			case NAMEDSET:
				return true;
			default:
				break;
			}
		}catch(IllegalArgumentException e){
		}
		return false;
	}

	@Override
	public RefResource getResource(ICatalogElement catalog) {
		// A null catalog or an unaccepted type gives null rather than an empty RefResource.
		if(catalog != null && accept(catalog.getType())){
			IMacroService macroService = OlapMetadataService.getInstance().getMacroService();
			CatalogElementType elementType = CatalogElementType.valueOf(catalog.getType());
			String id = catalog.getId();
			String path = OlapMetadataService.getInstance().getCatalogTreeModule().getCatalogElementFullPath(id);
			List<String> refIdList = new ArrayList<String>();
			// Only reports (their query content) and PARAM elements (their joined value texts) set
			// content; every other type returns null content.
			String content = null;
			switch (elementType) {
			case OLAP_REPORT:{
				OlapQuery query = OlapQueryBO.loadOlapQuery(catalog.getId());
				if(query != null){
					content = query.getContent();
					refIdList.add(query.getCubeId());
					//原组件中用到的成员，计算公式，参数等
					OlapQueryBO queryBO = new OlapQueryBO();
					// The panel is set before open() so the query opens with it. It is closed after
					// the macro ids are gathered, or when a step before throws.
					IParameterPanel parameterPanel = OlapQueryService.getInstance().getParameterPanelService().openParameterPanel();
					queryBO.setParameterPanel(parameterPanel);
					try {
						// The id lists below come from the opened query, so open must succeed
						// before any of them are read.
						queryBO.open(catalog.getId());
						List<IParameter> pList = queryBO.getOutputParamemters();
						for (IParameter p : pList) {
							refIdList.add(p.getId());
						}
						List<CustomMember> cList = queryBO.getUsedCustomMembers();
						for (CustomMember customMember : cList) {
							refIdList.add(customMember.getId());
						}
						List<NamedSet> nList = queryBO.getUsedNamedSets();
						for (NamedSet namedSet : nList) {
							refIdList.add(namedSet.getId());
						}					
						//原组件中的宏脚本
						String script = macroService.getMacroContentByResourceId(id);
						// Ids found in the report's macro script join the list, so resources
						// reached only through macros are also counted.
						List<String> resouceIds = macroService.getResourceIdsFromContent(script);
						refIdList.addAll(resouceIds);
					} finally {
						parameterPanel.close();
					}
				}
				break;
			}
			case OLAP_PARAM:{
				OlapParameter param = OlapMetadataService.getInstance().openOlapParameter(catalog.getId());
				if(param != null){
					String cubeId = param.getCube().getId();
					refIdList.add(cubeId);
					if(param.getDefaultType().equals(ParamExprType.MDX)){
						refIdList.addAll(getIdsFromMdxDefine(param.getDefaultValue()));
					}
					if(param.getStandbyType().equals(ParamExprType.MDX)){
						// The standby value is stored as a JSON object whose "value" field holds
						// the MDX, unlike the default value, which is the MDX itself.
						JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
						refIdList.addAll(getIdsFromMdxDefine(jobj.getString("value")));
					}
				}
				break;
			}
			case PARAM: {
				Parameter parameter = (Parameter)GaltaNorDAOFactory.getParameterDAO().load(catalog.getId());
				if(parameter != null){
					refIdList.add(parameter.getDataSource().getId());
					// The three texts are joined with no separator: standby "a", default null,
					// root "b" gives "ab". If all are null or blank, content becomes null and no
					// text parsing runs.
					content = "";
					String txt = parameter.getStandByValue();
					if(txt != null) content += txt;
					txt = parameter.getDefaultValue();
					if(txt != null) content += txt;
					txt = parameter.getRootValue();
					if(txt != null) content += txt;
					if("".equals(content.trim())) content = null;			
					if(content != null) refIdList.addAll(getIdsFromText(content));
				}
				break;
			}				
			case CUBE: {
				Cube cube = OlapMetadataService.getInstance().getCube(catalog.getId());
				if(cube != null){
					refIdList.add(cube.getDataSource().getId());					
				}
				break;
			}
			case CUSTOMMEMBER:{
				CustomMember cm = OlapMetadataService.getInstance().getCubeCustomMemberById(catalog.getId());
				if(cm != null){
					refIdList.add(cm.getCubeId());
					refIdList.addAll(getIdsFromMdxDefine(cm.getMdxDefine()));
				}
				break;
			}
			case NAMEDSET:{
				NamedSet ns = OlapMetadataService.getInstance().getCubeNamedSetById(catalog.getId());
				if(ns != null){
					refIdList.add(ns.getCubeId());
					refIdList.addAll(getIdsFromMdxDefine(ns.getMdxDefine()));
				}
				break;
			}
			// OLAP_DATASOURCE is accepted but lands here, so it yields an empty id list, null
			// content and just the path.
			default:
				break;
			}
			return new RefResource(refIdList, content, path);                                                        
		}
		return null;
	}

	/**
	 * Any exception while parsing or walking is swallowed. The caller then gets the ids collected
	 * before the failure, or an empty list if parsing itself failed. Function nodes add their text
	 * rather than an id.
	 */
	private List<String> getIdsFromMdxDefine(String mdx){
		List<String> result = new ArrayList<String>();
		if(mdx != null){
			try {
				ExpressionNode node = ExpressionBuilder.parseExpression(mdx);
				List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
				for (Node childNode : childNodes) {
					// Only parameter, custom member, named set and function nodes contribute; all
					// other node types are skipped.
					switch (childNode.getNodeType()) {
					case APPARAM: {
						APParamNode appNode = (APParamNode)childNode;
						result.add(appNode.getParamId());
						break;
					}
					case PARAM:{
						ParamNode pNode = (ParamNode)childNode;
						result.add(pNode.getParamId());
						break;
					}
					case CUSTOMMEMBER:{
						CustomMemberNode cmNode = (CustomMemberNode)childNode;
						String customMemberid = cmNode.getId();
						result.add(customMemberid);
						break;
					}
					case NAMEDSET:{
						NamedSetNode nsNode = (NamedSetNode)childNode;
						String nsId = nsNode.getId();
						result.add(nsId);
						break;
					}
					case FUNCTION: {
						FunctionNode fNode = (FunctionNode)childNode;
						result.add(fNode.getText());
						break;
					}
					default:
						break;
					}
				}
			}catch(Exception e){
			}
		}
		return result;
	}

	private List<String> getIdsFromText(String text){
		List<String> result = new ArrayList<String>();
		if(text != null){
			try{
				ArrayList<NodeData> datas = ExpressionService.getInstance().getExprNodeSequence(text);
				if(datas != null){
					for (NodeData data : datas) {
						// A node's id is preferred. A node with no id counts only when its type is
						// "FUNCTION" and it has a name, which is trimmed and prefixed, so " sum "
						// becomes "func_sum".
						if(data.getId() != null) 
							result.add(data.getId());
						else{						
							String dataName = data.getName();
							if(dataName != null && "FUNCTION".equals(data.getType()))
								result.add("func_" + dataName.trim());
						}
					}			
				}
			}catch (BOFException ex) {
				// Fallback scan for markers such as "^P_p01^": a caret, one of T, C, P, S or A, an
				// underscore, then the shortest non-space run up to the next caret, giving "p01".
				Matcher matcher = Pattern.compile("\\^[TCPSA]_([\\S^]+?)\\^").matcher(text);
				while(matcher.find()){
					result.add(matcher.group(1));
				}
				// Function markers like "^F_sum (" give "func_sum", the same form the service path
				// produces for function nodes.
				matcher = Pattern.compile("\\^F_([\\S]+?)\\s*\\(").matcher(text);
				while(matcher.find()){
					result.add("func_" + matcher.group(1));
				}
			}
		}
		return result;
	}
}
