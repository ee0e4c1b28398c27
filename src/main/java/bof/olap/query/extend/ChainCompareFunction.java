/*
 * Computes a period-over-period ratio for one member: the value at the current time member divided
 * by the value one period back, with every other axis hierarchy held at its current member. param
 * holds the member's unique name and the time hierarchy's unique name. toXML and fromXML persist
 * both, and fromJSONObject reads both from JSON. isValidate keeps the function only while the
 * member is referenced and the time hierarchy is on an axis, and getPropertys formats the result
 * as a percentage.
 */
package bof.olap.query.extend;

import bof.net.sf.json.JSONObject;
import bof.olap.query.OlapQueryBO;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChainCompareFunction extends AbstractFunction {
	
	public static final String FUNCTIONTYPE="ChainCompare";
	
	OlapQueryBO bo;

	/**
	 * Index 0 is the member unique name passed to bo.getMember; index 1 is the time hierarchy
	 * unique name passed to lookupHierByUName.
	 */
	Object[] param;
	
	public ChainCompareFunction(OlapQueryBO bo,Object[] param){
		this.bo=bo;
		this.param=param;
	}
	
	@Override
	public Exp getSetExp(List<String[]> otherFuncList) {
		// This function yields only a calculated member, never a set.
		return null;
	}

	@Override
	public Exp getMemberExp(List<String[]> otherFuncList) {
		XMLA_Model olapModel=bo.getOlapModel();
		String memberName=(String)param[0];
		XMLA_Member member=(XMLA_Member)bo.getMember(memberName);
		XMLA_Hierarchy hierarchy=(XMLA_Hierarchy)member.getHierarchy();

		String timeHierarchyName=(String)param[1];
		XMLA_Hierarchy timeHierarchy=olapModel.lookupHierByUName(timeHierarchyName);
		
		XMLA_QuaxUti util=new XMLA_QuaxUti();
		
		Exp timePrevMemberExp=null;
		
		List<Object> currentValueList=new ArrayList<Object>();
		List<Object> prevValueList=new ArrayList<Object>();
		int len=olapModel.getQueryAdapter().getQuaxes().length;
		// Walks every hierarchy on every axis except the member's own. The time hierarchy adds
		// CurrentMember to the current tuple and ParallelPeriod(CurrentMember.level, 1,
		// CurrentMember) to the previous tuple. Any other hierarchy adds its CurrentMember to
		// both, so the two tuples differ only in time.
		for(int quaxIndex=0;quaxIndex<len;quaxIndex++){
			Quax quax=olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers=quax.getHiers();
			if (hiers==null){//if no hierarchy in quax, directly exit;
				return null;
			}
			for(int i=0;i<hiers.length;i++){
				XMLA_Hierarchy xmlaHierarchy=(XMLA_Hierarchy)hiers[i];
				if (!xmlaHierarchy.equals(hierarchy)){
					if (xmlaHierarchy.equals(timeHierarchy)){
						Object current=util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, QuaxUti.FUNTYPE_PROPERTY);
						Object parallelPeriod=util.createFunCall("level", new Object[]{current}, QuaxUti.FUNTYPE_PROPERTY);
						parallelPeriod=util.createFunCall("ParallelPeriod", new Object[]{parallelPeriod,Literal.create(1),current}, QuaxUti.FUNTYPE_FUNCTION);
						currentValueList.add(current);
						prevValueList.add(parallelPeriod);
						timePrevMemberExp=(Exp)parallelPeriod;
					}else{
						Object current=util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, QuaxUti.FUNTYPE_PROPERTY);
						currentValueList.add(current);
						prevValueList.add(current);
					}
				}
			}
		}
		
		// With no other axis hierarchies, or with the time hierarchy absent from the axes, there
		// is nothing to compare, so null is returned.
		if (currentValueList.size()==0){
			return null;
		}
		if (timePrevMemberExp==null){
			return null;
		}
		// The member goes last. Axes holding Time and Region with member Sales give
		// (Time.CurrentMember, Region.CurrentMember, Sales) divided by (ParallelPeriod(...),
		// Region.CurrentMember, Sales).
		Object[] currentValueObjectList=new Object[currentValueList.size() + 1];
		for(int i=0;i<currentValueList.size();i++){
			currentValueObjectList[i]=currentValueList.get(i);
		}
		currentValueObjectList[currentValueObjectList.length - 1]=member;
		Object currentObject=util.createFunCall("()", currentValueObjectList, 2);
		
		Object[] prevValueObjectList=new Object[prevValueList.size() + 1];
		for(int i=0;i<currentValueList.size();i++){
			prevValueObjectList[i]=prevValueList.get(i);
		}
		prevValueObjectList[prevValueObjectList.length - 1]=member;
		Object prevObject=util.createFunCall("()",prevValueObjectList, 2);
		
		Object rtn=util.createFunCall("/", new Object[]{currentObject,prevObject}, QuaxUti.FUNTYPE_INFIX);
		
		// When the parallel-period member is null, as when no earlier period exists, the cell is
		// null instead of the ratio.
		Object condiction=util.createFunCall("IS", new Object[]{timePrevMemberExp,Literal.createSymbol("null")}, QuaxUti.FUNTYPE_INFIX);
		rtn=util.createFunCall("IIF", new Object[]{condiction,Literal.createSymbol("null"),rtn}, QuaxUti.FUNTYPE_FUNCTION);
		
		// The result is then blanked wherever another function's member is current on a different
		// hierarchy.
		rtn=this.exceptOtherFunction(olapModel, hierarchy, util, (Exp)rtn, otherFuncList);
		
		return (Exp)rtn;
	}

	@Override
	public boolean isValidate() {
		XMLA_Model olapModel=bo.getOlapModel();		
		//check if this member in current axis;
		String memberName=(String)param[0];
		XMLA_Member member=null;
		// A lookup that throws is treated like a missing member and removes the function.
		try{
			member=(XMLA_Member)bo.getMember(memberName);
		}catch(Exception e){
		}
		if (member==null){
			return false;
		}
		XMLA_Hierarchy hierarchy=(XMLA_Hierarchy)member.getHierarchy();

		String timeHierarchyName=(String)param[1];
		XMLA_Hierarchy timeHierarchy=olapModel.lookupHierByUName(timeHierarchyName);
		
		int timeAxis=-1;
		
		boolean findFlag=false;
		boolean findHierarchy=false;
		int len=olapModel.getQueryAdapter().getQuaxes().length;
		for(int quaxIndex=0;quaxIndex<len;quaxIndex++){
			Quax quax=olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers=quax.getHiers();
			if (hiers==null){//if no hierarchy in quax, directly exit;
				return false;
			}
			for(int i=0;i<hiers.length;i++){
				XMLA_Hierarchy xmlaHierarchy=(XMLA_Hierarchy)hiers[i];
				// For the member's own hierarchy, checks whether the axis expression mentions the
				// member; an expression the utility cannot handle counts as not found. The time
				// hierarchy's axis index is recorded so its absence can be detected.
				if (xmlaHierarchy.equals(hierarchy)){
					findHierarchy=true;
					XMLA_QuaxUti util=new XMLA_QuaxUti();
					Exp exp=(Exp)quax.genExp(false);
					try{
						findFlag=util.isMemberInFunCall(exp, member);
					}catch(Quax.CannotHandleException e){
						findFlag=false;
					}
				}else if (xmlaHierarchy.equals(timeHierarchy)){
					timeAxis=quaxIndex;
				}
			}
		}
		if (!findHierarchy){//同维度不在轴上，则删除;
			return false;
		}
		
		// check this member in formulas now;
		// 不在轴上，计算量？在轴上，之前已经计算；
		if (!findFlag){
			// A member that is not on its axis still keeps the function if a formula references
			// it.
			try{
				findFlag=olapModel.isMemberInFormulasExp(member);
			}catch(Exception e){
				findFlag=false;
			}
		}
		
		// Valid only when the member is found on its axis or in a formula and the time hierarchy
		// sits on some axis.
		return (findFlag && timeAxis!=-1);
	}
	
	@Override
	public Element toXML(Document doc) {
		Element node=super.toXML(doc);
		
		String memberName=(String)param[0];
		node.setAttribute("memberName", memberName);
		
		String timeHierarchyName=(String)param[1];
		node.setAttribute("timeHierarchyName", timeHierarchyName);
		
		return node;
	}
	
	public static ChainCompareFunction fromXML(OlapQueryBO bo,Element node){
		String memberName=node.getAttribute("memberName");
		String timeHierarchyName=node.getAttribute("timeHierarchyName");
		ChainCompareFunction func=new ChainCompareFunction(bo,new Object[]{memberName,timeHierarchyName});
		func.loadFromXML(node);
		return func;
	}
	
	public static ChainCompareFunction fromJSONObject(OlapQueryBO bo,JSONObject jobj){
		Object memberName=jobj.get("memberName");
		Object timeHierarchyName=jobj.get("timeHierarchyName");
		ChainCompareFunction func=new ChainCompareFunction(bo,new Object[]{memberName,timeHierarchyName});
		// Only name, hierarchy name and caption, dimension name and function name are set here.
		// Caption, data type, format type and solve order stay null, so getPropertys falls back to
		// solve order 50.
		func.setName((String)jobj.get("name"));
		func.setHierarchyName((String)jobj.get("hierarchyName"));
		func.setHierarchyCaption((String)jobj.get("hierarchyCaption"));
		func.setDimensionName((String)jobj.get("dimemsionName"));
		func.setFunctionName((String)jobj.get("functionName"));
		return func;
	}
	
	public List<MemberProperty> getPropertys(){
		List<MemberProperty> rtn=super.getPropertys();
		// Appended after the SOLVE_ORDER entry from the base class.
		rtn.add(new MemberProperty("FORMAT_STRING", Literal.createString("'Percent'")));
		return rtn;
	}

}
