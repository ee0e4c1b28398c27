/*
 * Describes a user-defined calculated member for an OLAP query. This base class holds the
 * function's descriptive fields, writes them to and reads them from an "ExtendFunction" XML
 * element, and supplies helpers that blank or filter an MDX expression wherever members owned by
 * other functions are current. Subclasses implement isValidate, which returns false when the
 * function should be removed, and getMemberExp or getSetExp to build its expression. getPropertys
 * and getExpMemberName supply the solve order and the member name that go with that expression.
 * Equality and hashing use only the concrete class and the name.
 */
package bof.olap.query.extend;

import bof.olap.meta.MemberFormatter;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractFunction {

	/**
	 * Attribute names written by toXML and read back by loadFromXML; renaming one stops previously
	 * saved elements from restoring that field.
	 */
	public static final String NAMETAG="Name";
	public static final String CAPTIONTAG="Caption";
	public static final String FUNCTIONTAG="FunctionName";
	public static final String DATATYPETAG="DataType";
	public static final String FORMATTAG="FormatType";
	public static final String DIMENSIONTAG="DimensionName";
	public static final String HIERARCHYTAG="HierarchyName";
	public static final String HIERARCHYCAPTIONTAG="HierarchyCaption";
	public static final String SOLVEORDERTAG="SOLVEORDER";
	/**
	 * Solve order used by getPropertys when the stored text is missing or is not an integer.
	 */
	public static final int DEFAULTSOLVEORDER=50;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		// A null or empty caption falls back to the name, so the empty attribute left by
		// loadFromXML still yields a usable caption.
		return (caption==null || "".equals(caption))?name:caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}
	
	public String getHierarchyCaption() {
		return hierarchyCaption;
	}

	public void setHierarchyCaption(String hierarchyCaption) {
		this.hierarchyCaption = hierarchyCaption;
	}

	public String getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(String solveOrder) {
		this.solveOrder = solveOrder;
	}

	public MemberFormatter getMemberFormatter(){
		return null;
	}

	String name=null;

	String caption=null;

	String functionName=null;

	String dataType=null;

	String formatType=null;

	/**
	 * Kept as text so it round-trips through XML unchanged; it is parsed only in getPropertys.
	 */
	String solveOrder=null;
	
	String dimensionName=null;
	
	String hierarchyName=null;
	
	String hierarchyCaption=null;
	
	public abstract Exp getMemberExp(List<String[]> otherFuncList);
	public abstract Exp getSetExp(List<String[]> otherFuncList);

	public List<MemberProperty> getPropertys(){
		List<MemberProperty> rtn=new ArrayList<MemberProperty>();
		int solveOrderNum=AbstractFunction.DEFAULTSOLVEORDER;
		// If parsing throws (null, "" or "abc"), the catch returns the list, but finally runs
		// first and adds SOLVE_ORDER with the default, giving [SOLVE_ORDER=50]; "10" gives
		// [SOLVE_ORDER=10]. Either way the list holds exactly this one entry before subclasses
		// extend it.
		try{
			solveOrderNum=Integer.parseInt(this.getSolveOrder());
		}catch(Exception e){
			return rtn;
		}finally{
			rtn.add(new MemberProperty("SOLVE_ORDER", Literal.create(solveOrderNum)));
		}
		return rtn;
	}
	
	public String getExpSetName(){
		return "BOF_Func_AllSet";
	}
	public String getExpMemberName(){
		// Name "Growth" gives "BOF_Func_Growth"; since equals also keys on the name, two equal
		// functions map to the same member name.
		return "BOF_Func_"+getName();
	}
	
	/**
	 * check if the function valid or not;
	 * returns false if this function should be removed.
	 */
	public abstract boolean isValidate();
	
	public Element toXML(Document doc){
		Element function=doc.createElement("ExtendFunction");
		// The caption goes through getCaption, so a blank caption is written as the name; the
		// function, data type, format and solve-order attributes are written as "" when null.
		function.setAttribute(NAMETAG,this.getName());
		function.setAttribute(CAPTIONTAG,this.getCaption());
		function.setAttribute(FUNCTIONTAG,(getFunctionName()==null)?"":getFunctionName());
		function.setAttribute(DATATYPETAG,(getDataType()==null)?"":getDataType());
		function.setAttribute(FORMATTAG,(getFormatType()==null)?"":getFormatType());
		function.setAttribute(DIMENSIONTAG,getDimensionName());
		function.setAttribute(HIERARCHYTAG,getHierarchyName());
		function.setAttribute(HIERARCHYCAPTIONTAG,getHierarchyCaption());
		function.setAttribute(SOLVEORDERTAG,(getSolveOrder()==null)?"":getSolveOrder());

		return function;
	}
	
	public void loadFromXML(Element node){
		// DOM getAttribute returns "" for an absent attribute, so restored fields are empty
		// strings rather than null; a null node leaves the object unchanged.
		if (node!=null){
			this.setName(node.getAttribute(NAMETAG));
			this.setCaption(node.getAttribute(CAPTIONTAG));
			this.setFunctionName(node.getAttribute(FUNCTIONTAG));
			this.setDataType(node.getAttribute(DATATYPETAG));
			this.setFormatType(node.getAttribute(FORMATTAG));
			this.setDimensionName(node.getAttribute(DIMENSIONTAG));
			this.setHierarchyName(node.getAttribute(HIERARCHYTAG));
			this.setHierarchyCaption(node.getAttribute(HIERARCHYCAPTIONTAG));
			this.setSolveOrder(node.getAttribute(SOLVEORDERTAG));
		}
	}
	
	/**
	 * Each otherFuncList entry is read as {hierarchy unique name, member unique name}. Entries on
	 * this function's own hierarchy are skipped, and every other entry wraps the expression as
	 * IIF(H.CurrentMember.UniqueName = "M", null, exp), so the cell is empty wherever another
	 * function's member is current. Later entries end up outermost.
	 */
	protected Exp exceptOtherFunction(XMLA_Model olapModel,XMLA_Hierarchy hierarchy,XMLA_QuaxUti util,Exp exp,List<String[]>otherFuncList){
		Object rtn=exp;
		for(String[] funcInfo:otherFuncList){
			if (!funcInfo[0].equals(hierarchy.getUniqueName())){
				Object condiction=util.createFunCall("CurrentMember", new Object[]{olapModel.lookupHierByUName(funcInfo[0])}, QuaxUti.FUNTYPE_PROPERTY);
				condiction=util.createFunCall("UniqueName", new Object[]{condiction}, QuaxUti.FUNTYPE_PROPERTY);
				// Double quotes in the member name are doubled before the name is wrapped in
				// double quotes.
				condiction=util.createFunCall("=", new Object[]{condiction,Literal.createString("\""+funcInfo[1].replaceAll("\"", "\"\"")+"\"")}, QuaxUti.FUNTYPE_INFIX);
				rtn=util.createFunCall("IIF", new Object[]{condiction,Literal.createSymbol("null"),rtn}, QuaxUti.FUNTYPE_FUNCTION);
			}
		}
		return (Exp)rtn;
	}
	
	/**
	 * Uses the same entry layout for sets: each entry on a different hierarchy wraps the set as
	 * Filter(exp, H.CurrentMember.UniqueName <> "M"). Two such entries give Filter(Filter(exp,
	 * c1), c2).
	 */
	protected Exp filterOtherFunction(XMLA_Model olapModel,XMLA_Hierarchy hierarchy,XMLA_QuaxUti util,Exp exp,List<String[]>otherFuncList){
		Object rtn=exp;
		for(String[] funcInfo:otherFuncList){
			if (!funcInfo[0].equals(hierarchy.getUniqueName())){
				Object condiction=util.createFunCall("CurrentMember", new Object[]{olapModel.lookupHierByUName(funcInfo[0])}, QuaxUti.FUNTYPE_PROPERTY);
				condiction=util.createFunCall("UniqueName", new Object[]{condiction}, QuaxUti.FUNTYPE_PROPERTY);
				condiction=util.createFunCall("<>", new Object[]{condiction,Literal.createString("\""+funcInfo[1].replaceAll("\"", "\"\"")+"\"")}, QuaxUti.FUNTYPE_INFIX);
				rtn=util.createFunCall("Filter", new Object[]{rtn,condiction}, QuaxUti.FUNTYPE_FUNCTION);
			}
		}
		return (Exp)rtn;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractFunction other = (AbstractFunction) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}	

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

}
