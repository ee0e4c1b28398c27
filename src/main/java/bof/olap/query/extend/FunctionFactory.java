/*
 * Rebuilds a saved function from an XML element or a JSON object by matching its function name
 * against five known types and calling that subclass's static factory. A null input, or a name
 * that matches none of the five, yields null.
 */
package bof.olap.query.extend;

import bof.net.sf.json.JSONObject;
import bof.olap.query.OlapQueryBO;

import org.w3c.dom.Element;

public class FunctionFactory {
	
	public static AbstractFunction fromXML(OlapQueryBO bo,Element node){
		AbstractFunction func=null;
		if (node!=null){
			// Reads the FunctionName attribute that AbstractFunction.toXML writes; DOM returns ""
			// when it is absent, which matches no type.
			String functionName=node.getAttribute("FunctionName");
			if (functionName.equals("Proportion")){
				func=ProportionFunction.fromXML(bo,node);
			}else if (functionName.equals("Rank")){
				func=RankFunction.fromXML(bo,node);
			}else if (functionName.equals("PrevValue")){
				func=PrevValueFunction.fromXML(bo,node);
			}else if (functionName.equals(ChainCompareFunction.FUNCTIONTYPE)){
				func=ChainCompareFunction.fromXML(bo, node);
			}else if (functionName.equals("Kibbee")){
				func=KibbeeFunction.fromXML(bo, node);
			}
		}
		return func;
	}
	
	public static AbstractFunction fromJSONObject(OlapQueryBO bo,JSONObject jobj){
		AbstractFunction func=null;
		if (jobj!=null){
			// The JSON form uses the lower-case functionName key instead.
			String functionName=(String)jobj.get("functionName");
			if (functionName.equals("Proportion")){
				func=ProportionFunction.fromJSONObject(bo,jobj);
			}else if (functionName.equals("Rank")){
				func=RankFunction.fromJSONObject(bo,jobj);
			}else if (functionName.equals("PrevValue")){
				func=PrevValueFunction.fromJSONObject(bo,jobj);
			}else if (functionName.equals(ChainCompareFunction.FUNCTIONTYPE)){
				func=ChainCompareFunction.fromJSONObject(bo, jobj);
			}else if (functionName.equals("Kibbee")){
				func=KibbeeFunction.fromJSONObject(bo, jobj);
			}
		}
		return func;
	}

}
