/*
 * Rewrites an MDX axis expression so that the one hierarchy the Filter names is narrowed by
 * member, attribute or measure-value conditions. filterExprWithHiers walks the expression and
 * descends into function arguments until it reaches a part that holds only the filter's hierarchy.
 * It hands that part to filterMemberExpr, filterAttributeExpr or filterMeasureValueExpr according
 * to the filter type, and each of these wraps it in Filter, Intersect, TopCount or BottomCount.
 * The caller then lets the hierarchy's subtotal and custom members back in, either by widening the
 * Filter condition or by appending them in braces. The subtotal list, the custom-function list and
 * the two compression flags should be set before filtering, because they decide which members are
 * exempt and which axes drop empty members.
 */
package bof.olap.meta;

import bof.olap.query.extend.AbstractFunction;
import bof.olap.query.querydefine.SubtotalInfo;
import bof.olap.util.OlapDataSourceType;
import bof.olap.util.OperatorType;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 此BO将对一行或一列（hier）进行过滤，每进行一次过滤，将重写mdx的filter函数
 */
@SuppressWarnings("unchecked")
public class FilterBO {
	/**
	 * Supplies the filter type, the operator, the target hierarchy id, the level, the property,
	 * the measure and the one or two bound values (define1, define2) that every builder reads.
	 */
	private Filter filter;
	/**
	 * Resolved unique name of the filtered hierarchy, refreshed at the start of each
	 * filterExprWithHiers call; expressions on any other hierarchy pass through unchanged.
	 */
	private String hierarchyName;
	/**
	 * Data source type of the cube that owns the hierarchy, recorded as a side effect of
	 * getHierarchyName when the hierarchy is found.
	 */
	private OlapDataSourceType dataSourceType;
	/**
	 * A subtotal whose hierarchy matches is exempt from filtering; it is addressed as
	 * <hierarchy>.[BOF_Subtotal_<name>].
	 */
	private List<SubtotalInfo> subtotalInfos;
	/**
	 * Custom members that are exempt from filtering and ranking; each one on the filtered
	 * hierarchy is addressed as <hierarchy>.[<expMemberName>].
	 */
	private List<AbstractFunction> functionList;
	/**
	 * Together with isCompressColumn, decides whether filterNotEmpty inspects query axis 0 (this
	 * flag) and axis 1 (the next flag).
	 */
	private boolean isCompressRow=false;//是否为行压缩
	private boolean isCompressColumn=false;//是否为列压缩
	
	public List<AbstractFunction> getFunctionList() {
		return functionList;
	}

	public void setFunctionList(List<AbstractFunction> functionList) {
		this.functionList = functionList;
	}

	public FilterBO(Filter filter){
		this.filter=filter;
	}
	
	/**
	 * 过滤一行或一列
	 * @param model
	 * @param expr
	 * @return
	 * @throws OlapException
	 */
	public Exp filterExpr(XMLA_Model model,Exp expr) throws OlapException{
		// Passes no extra hierarchies, so a measure-value filter compares the bare measure rather
		// than a tuple that holds other hierarchies' default members.
		return this.filterExprWithHiers(model, expr, null);
	}
	
	/**
	 * 对于测量值过滤会带上其它纬度的条件
	 * @param model 模型
	 * @param expr 当前要过滤的表达式
	 * @param hiers 其它可能带上的纬度
	 * @return
	 * @throws OlapException
	 */
	public Exp filterExprWithHiers(XMLA_Model model,Exp expr,List<String> hiers) throws OlapException{
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		// Resolved first because the match test below and the recursive filterExpr calls depend on
		// it; each call to getHierarchyName performs a fresh DAO load.
		this.hierarchyName=getHierarchyName();
		//如果是FunCall且只含一个纬度，这里我们要把这个纬度取出来
		
		XMLA_Hierarchy hier=null;
		if(expr instanceof FunCall)
		{
			FunCall f = (FunCall) expr;
			
			// Hierarchies are gathered from the whole tree and deduplicated, so a set such as
			// {[Time].[2020], [Time].[2021]} counts as one hierarchy and is filtered as a whole.
			List<XMLA_Hierarchy> hierarchies = new ArrayList(getHierarchies(expr));
			if (hierarchies.size() == 1) // 如果函数里只有一个维度
				hier = hierarchies.get(0);
			else if (hierarchies.size() >= 2) {
				Exp[] args = f.getArgs();

				// Only Filter's set argument is descended into; its second argument is the
				// condition, not a set to narrow.
				if (f.isCallTo("Filter"))
					// Filter函数只过滤第一个参数
					args[0] = filterExpr(model, args[0]);
				else {// 非Filter函数
					for (int i = 0; i < args.length; i++)
						args[i] = filterExpr(model, args[i]);
				}
			}
			else
				return expr;// 如果函数中没有纬度就不用过滤，直接返回
		}
		// A bare member supplies its own hierarchy; a level or hierarchy standing alone leaves
		// hier null and is returned unchanged.
		if(expr instanceof XMLA_Member)
		{
			XMLA_Member m = (XMLA_Member)expr;
			hier = (XMLA_Hierarchy)m.getHierarchy();
		}
		
		if(hier==null)
			return expr;
		else if(hier.getUniqueName().equals(this.hierarchyName)){
			Exp returnExp = null;
			switch(filter.getFilterType())
			{
			case MEMBER:
				returnExp=this.filterMemberExpr(model, expr);
				break;
			case ATTRIBUTE:
				returnExp=this.filterAttributeExpr(model, expr);
				break;
			case MEASUREVALUE:
				//测量值过滤会把其它纬度也带上，放到新的过滤条件中
				returnExp = this.filterMeasureValueExpr(model, expr,hiers);
				break;
			default:
				returnExp=expr;
			}
			//处理subtotal和定制成员

			if(returnExp instanceof FunCall&&((FunCall)returnExp).isCallTo("Filter")){
				//最基本的过滤
				Exp[] args = ((FunCall)returnExp).getArgs();
				// Taken from the Filter call's argument array and written back at the end, so the
				// returned FunCall itself carries the widened test.
				Exp condition=args[1];				
				//subtotal不受过滤条件影响
				List<String> exceptMembers=new ArrayList<String>();
				if(this.subtotalInfos != null){
					for(SubtotalInfo info : this.subtotalInfos){
						if(info.getHierUniqueName().equals(hier.getUniqueName())){
							// Example: a subtotal named Total on [Region] yields
							// [Region].[BOF_Subtotal_Total].
							String uniqueName=hier.getUniqueName()+".[BOF_Subtotal_"+info.getName()+"]";
							exceptMembers.add(uniqueName);
						}
					}
				}
				//定制成员不受过滤条件影响
				if(this.functionList != null){
					for(AbstractFunction func : this.functionList){
						if(func.getHierarchyName().equals(hier.getUniqueName())){
							String uniqueName=func.getHierarchyName()+".["+func.getExpMemberName()+"]";
							exceptMembers.add(uniqueName);
						}
					}
				}
				// Each exempt name adds one OR clause; with base condition C and names n1 and n2
				// the result is ((C or uniquename = n1) or uniquename = n2), where uniquename is
				// read from the current member.
				for(String uniqueName : exceptMembers){
					XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(this.getHierarchyName());
					FunCall currentMember = new FunCall("CurrentMember", new Exp[] {xmlaHierarchy}, FunCall.TypeProperty);
					Exp currentName = (Exp) util.createFunCall("uniquename", new Object[]{currentMember}, QuaxUti.FUNTYPE_PROPERTY);
					// quoteString doubles embedded quotes so that the name stays a single MDX
					// string literal.
					Exp nameExp = Literal.createString(quoteString(uniqueName));
					Exp condition2 = (Exp) util.createFunCall("=", new Exp[] {currentName,nameExp}, QuaxUti.FUNTYPE_INFIX);
					condition = (Exp) util.createFunCall("or", new Exp[]{condition,condition2}, QuaxUti.FUNTYPE_INFIX);
				}
				args[1]=condition;
				System.out.println("returnExp=="+returnExp.toMdx());
			}
			else{
				// Each match nests one more brace level: R becomes {R, s1}, and a following custom
				// member makes it {{R, s1}, f1}.
				if(this.subtotalInfos != null){
					for(SubtotalInfo info : this.subtotalInfos){
						if(info.getHierUniqueName().equals(hier.getUniqueName())){
							String uniqueName=hier.getUniqueName()+".[BOF_Subtotal_"+info.getName()+"]";
							XMLA_Member mem=(XMLA_Member)model.lookupMemberByUName(uniqueName);
							returnExp=new FunCall( "{}", new Exp[] { returnExp, mem }, FunCall.TypeBraces);
						}
					}
				}
				if(this.functionList != null){
					for(AbstractFunction func : this.functionList){
						if(func.getHierarchyName().equals(hier.getUniqueName())){
							String uniqueName=func.getHierarchyName()+".["+func.getExpMemberName()+"]";
							XMLA_Member mem=(XMLA_Member)model.lookupMemberByUName(uniqueName);
							returnExp=new FunCall( "{}", new Exp[] { returnExp, mem }, FunCall.TypeBraces);
						}
					}
				}
			}
			return returnExp;
		}
		else
			return expr;
	}
	
	/**
	 * 过滤测量值
	 * @param model 模型
	 * @param expr 当前Filter的前的所有对象（纬度或者分组）
	 * @param hiers 上一次Filter过滤之后的所有纬度（分组对象）
	 * @return
	 * @throws OlapException
	 */
	private Exp filterMeasureValueExpr(XMLA_Model model,Exp expr,List<String> hiers) throws OlapException
	{
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		//过滤的基本MDX表达式
		model.retrieveMember(this.filter.getMeasureName());
		Object measureExp = model.lookupMemberByUName(this.filter.getMeasureName());
		Object measureMember;
		// Without other hierarchies the measure is compared alone; otherwise it becomes the tuple
		// (measure, h1.DefaultMember, ...), so the value is read at each listed hierarchy's
		// default member.
		if (hiers == null || hiers.size() == 0) {
			measureMember = measureExp;
		} else {
			//带上当前所有（级）对象
			List<Object> objList = new ArrayList();
			objList.add(measureExp);
			for (String hierName : hiers) {
				Hierarchy hier = model.lookupHierByUName(hierName);
				// The measure's own hierarchy is skipped because a tuple can hold only one member
				// per hierarchy; the cast needs the looked-up measure to be an XMLA_Member.
				if(!hier.equals(((XMLA_Member)measureExp).getHierarchy())){					
					Object defaultMember = util.createFunCall("DefaultMember", new Object[]{hier}, QuaxUti.FUNTYPE_PROPERTY);
					objList.add(defaultMember);
				}
			}
			Object[] objs = objList.toArray();
			measureMember = util.createFunCall("()", objs, QuaxUti.FUNTYPE_TUPLE);
		}
		String define=this.filter.getDefine1();
		Exp returnExp;
		Object filterExp;
		Object filterConditionExp;
		switch(this.filter.getOperatorType())
		{
		// Builds Filter(expr, measure op value); for example, GREATERTHAN with define1 "100" keeps
		// the members whose measure exceeds 100.
		case EQUAL:
		case GREATERTHAN:
		case LESSTHAN:
			String operator; 
			if(this.filter.getOperatorType()==OperatorType.EQUAL)
				operator="=";
			else if(this.filter.getOperatorType()==OperatorType.GREATERTHAN)
				operator=">";
			else
				operator="<";
			// define1 must be number text such as "10.5"; an empty value throws NumberFormatException.
			filterConditionExp=util.createFunCall(operator, new Object[]{measureMember,Literal.create(Double.parseDouble(define))},QuaxUti.FUNTYPE_INFIX);
			filterExp=util.createFunCall("Filter", new Object[]{expr,filterConditionExp},QuaxUti.FUNTYPE_FUNCTION);
			returnExp=(Exp)filterExp;
			break;
		case BETWEEN:
			//between实际为value>define and value<define2
			Object andPartOne = util.createFunCall(">", new Object[]{measureMember,Literal.create(Double.parseDouble(define))},QuaxUti.FUNTYPE_INFIX);
			// define2 is parsed too, so both bounds must be numeric text; with bounds 10 and 20 a
			// value of 15 passes, while 10 and 20 themselves fail.
			Object andPartTwo = util.createFunCall("<", new Object[]{measureMember,Literal.create(Double.parseDouble(this.filter.getDefine2()))},QuaxUti.FUNTYPE_INFIX);
			filterConditionExp = util.createFunCall("and", new Object[]{andPartOne,andPartTwo},QuaxUti.FUNTYPE_INFIX);
			
			filterExp=util.createFunCall("Filter", new Object[]{expr,filterConditionExp},QuaxUti.FUNTYPE_FUNCTION);
			returnExp=(Exp)filterExp;
			break;
			
		case TOPN:
		case BOTTOMN:
			//TopCount(expr,int,measureMember)
			//构造TopCount
			String functionName;
			if(this.filter.getOperatorType()==OperatorType.TOPN)
				functionName="TopCount";
			else
				functionName="BottomCount";

			//处理subtotal和定制成员
			if(expr instanceof FunCall && ((FunCall) expr).isCallTo("Hierarchize")){
				expr = ((FunCall) expr).getArgs()[0];
			}
			//subtotal内不参加排名
			if(this.subtotalInfos != null){
				for(SubtotalInfo info : this.subtotalInfos){
					if(info.getHierUniqueName().equals(this.getHierarchyName())){
						String uniqueName=this.getHierarchyName()+".[BOF_Subtotal_"+info.getName()+"]";
						XMLA_Member mem=(XMLA_Member)model.lookupMemberByUName(uniqueName);
						FunCall call=new FunCall( "{}", new Exp[] { mem }, FunCall.TypeBraces);
						expr=new FunCall( "Except", new Exp[] { expr, call }, FunCall.TypeFunction);
					}
				}
			}
			//定制成员不参加排名
			if(this.functionList != null){
				for(AbstractFunction func : this.functionList){
					if(func.getHierarchyName().equals(this.getHierarchyName())){
						String uniqueName=func.getHierarchyName()+".["+func.getExpMemberName()+"]";
						XMLA_Member mem=(XMLA_Member)model.lookupMemberByUName(uniqueName);
						FunCall call=new FunCall( "{}", new Exp[] { mem }, FunCall.TypeBraces);
						expr=new FunCall( "Except", new Exp[] { expr, call }, FunCall.TypeFunction);
					}
				}
			}
            // Empty members are dropped before ranking only when the hierarchy sits on an axis
            // that filterNotEmpty inspects.
            expr = this.filterNotEmpty(model, expr);
			// define1 is parsed as an integer count, so "5" gives TopCount(set, 5, measureMember);
			// text that is not an integer throws NumberFormatException.
			filterExp=util.createFunCall(functionName, new Object[]{expr,Literal.create(Integer.parseInt(this.filter.getDefine1())),measureMember},QuaxUti.FUNTYPE_FUNCTION);
			returnExp=(Exp)filterExp;
			break;
			
		default:
			returnExp=expr;	
		}
		return returnExp;
	}
	
	/**
	 * 维度过滤
	 * @param model
	 * @param expr
	 * @return
	 * @throws OlapException
	 */
	private Exp filterMemberExpr(XMLA_Model model,Exp expr) throws OlapException
	{
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Exp returnExp;
		
		//基本表达式
		XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(this.getHierarchyName());
		// CurrentMember of the filter's hierarchy is the member under test inside Filter, and its
		// name feeds the name-based operators.
		Object current=util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, QuaxUti.FUNTYPE_PROPERTY);
		Object currentName = util.createFunCall("name", new Object[]{current},QuaxUti.FUNTYPE_PROPERTY);
		String operator;
		Object filterConditionExp;
		Object filterExp;
		
		//是否选择或不选择
		switch(this.filter.getOperatorType())
		{
		// Membership test: Count(Intersect({current}, {selected})) is 1 when the current member is
		// selected and 0 otherwise, so EQUAL keeps count <> 0 and NOTEQUAL keeps count = 0.
		case EQUAL:
		case NOTEQUAL:
			Object intersectPartOne=util.createFunCall("{}", new Object[]{current},QuaxUti.FUNTYPE_BRACES);
			List<Object> members = new ArrayList();
			// define1 holds unique names separated by commas and is split without trimming, so a
			// space after a comma becomes part of the next name.
			String[] memNames = filter.getDefine1().split(",");
			for(String memName : memNames){
				com.tonbeller.jpivot.olap.model.Member member = model.lookupMemberByUName(memName);
		        // A member the lookup cannot find is retrieved once and then looked up again.
		        if (member == null) {
		              model.retrieveMember(memName);
		              member = model.lookupMemberByUName(memName);
		        }
		        members.add(util.objForMember(member));
			}
			Object intersectPartTwo=util.createFunCall("{}", members.toArray(),QuaxUti.FUNTYPE_BRACES);
			Object intersect=util.createFunCall("Intersect", new Object[]{intersectPartOne,intersectPartTwo},QuaxUti.FUNTYPE_FUNCTION);
			//用Count判断当前成员是否在所选成员之中
			Object count=util.createFunCall("Count", new Object[]{intersect},QuaxUti.FUNTYPE_FUNCTION);
			if(this.filter.getOperatorType()==OperatorType.EQUAL)
				operator="<>";
			else
				operator="=";
			filterConditionExp=util.createFunCall(operator, new Object[]{count,Literal.create(0)},QuaxUti.FUNTYPE_INFIX);
			filterExp=util.createFunCall("Filter", new Object[]{expr,filterConditionExp},QuaxUti.FUNTYPE_FUNCTION);
			returnExp=(Exp)filterExp;
			break;
		case TOPN:
		case BOTTOMN:
			//TopCount(expr,int)
			//构造TopCount
			String functionName;
			if(this.filter.getOperatorType()==OperatorType.TOPN)
				functionName="TopCount";
			else
				functionName="BottomCount";
			
			//如果是Hierarchize，则取其中的参数即可
			if(expr instanceof FunCall && ((FunCall) expr).isCallTo("Hierarchize")){
				expr = ((FunCall) expr).getArgs()[0];
			}
			// Subtotal and custom members are removed first and empty members next, so neither
			// kind occupies one of the N places; here no ranking value is passed to the function.
			expr = this.filterTopBottomCountCalMember(model, expr);
			expr = this.filterNotEmpty(model, expr);
			// define1 must be integer text, as in the measure branch.
			filterExp=util.createFunCall(functionName, new Object[]{expr,Literal.create(Integer.parseInt(this.filter.getDefine1()))},QuaxUti.FUNTYPE_FUNCTION);
			returnExp=(Exp)filterExp;
			break;
			
		// Both sides go through LCase, so the comparison ignores case: define1 "Beijing" matches a
		// member named BEIJING.
		case MEMBERNAMEEQUAL:
		case MEMBERNAMENOTEQUAL:
			if(this.filter.getOperatorType()==OperatorType.MEMBERNAMENOTEQUAL)
				operator="<>";
			else
				operator="=";
			Object lCaseCurrentName=util.createFunCall("LCase",new Object[]{currentName},QuaxUti.FUNTYPE_FUNCTION);
			Object memberName=Literal.createString(quoteString(this.filter.getDefine1()));
			Object lCaseMemberName=util.createFunCall("LCase",new Object[]{memberName},QuaxUti.FUNTYPE_FUNCTION);

			filterConditionExp=util.createFunCall(operator, new Object[]{lCaseCurrentName,lCaseMemberName},QuaxUti.FUNTYPE_INFIX);
			filterExp=util.createFunCall("Filter", new Object[]{expr,filterConditionExp},QuaxUti.FUNTYPE_FUNCTION);
			returnExp=(Exp)filterExp;
			break;

		// InStr gives the 1-based position of define1 in the lower-cased name, or 0 when it is
		// absent, so CONTAIN tests <> 0 and STARTWITH tests = 1; the name "Beijing" searched for
		// "bei" gives 1 and passes both.
		case CONTAIN:
		case STARTWITH:
			lCaseCurrentName=util.createFunCall("LCase",new Object[]{currentName},QuaxUti.FUNTYPE_FUNCTION);
			memberName=Literal.createString(quoteString(this.filter.getDefine1()));
			lCaseMemberName=util.createFunCall("LCase",new Object[]{memberName},QuaxUti.FUNTYPE_FUNCTION);
			
			Object inStr=util.createFunCall("InStr",new Object[]{lCaseCurrentName,lCaseMemberName},QuaxUti.FUNTYPE_FUNCTION);
			if(this.filter.getOperatorType()==OperatorType.CONTAIN)
			{
				filterConditionExp=util.createFunCall("<>", new Object[]{inStr,Literal.create(0)},QuaxUti.FUNTYPE_INFIX);
			}
			else
			{
				filterConditionExp=util.createFunCall("=", new Object[]{inStr,Literal.create(1)},QuaxUti.FUNTYPE_INFIX);
			}
			filterExp=util.createFunCall("Filter", new Object[]{expr,filterConditionExp},QuaxUti.FUNTYPE_FUNCTION);
			returnExp=(Exp)filterExp;
			break;
		default:
			returnExp=expr;
		}
		return returnExp;
	}
	
	/**
	 * 从集合中排除subtotal和定制成员，使其不参加topcount,bottomcount排名
	 * @param model
	 * @param expr
	 * @return
	 */
	private Exp filterTopBottomCountCalMember(XMLA_Model model, Exp expr){
		// Each matching entry wraps the set in one more Except, as in Except(Except(S,
		// {subtotal}), {custom}); with no matches the set is returned as given.
		Exp returnExp = expr;
		//subtotal内不参加排名
		if(this.subtotalInfos != null){
			for(SubtotalInfo info : this.subtotalInfos){
				if(info.getHierUniqueName().equals(this.getHierarchyName())){
					String uniqueName=this.getHierarchyName()+".[BOF_Subtotal_"+info.getName()+"]";
					XMLA_Member mem=(XMLA_Member)model.lookupMemberByUName(uniqueName);
					FunCall call=new FunCall( "{}", new Exp[] { mem }, FunCall.TypeBraces);
					returnExp=new FunCall( "Except", new Exp[] { returnExp, call }, FunCall.TypeFunction);
				}
			}
		}
		//定制成员不参加排名
		if(this.functionList != null){
			for(AbstractFunction func : this.functionList){
				if(func.getHierarchyName().equals(this.getHierarchyName())){
					String uniqueName=func.getHierarchyName()+".["+func.getExpMemberName()+"]";
					XMLA_Member mem=(XMLA_Member)model.lookupMemberByUName(uniqueName);
					FunCall call=new FunCall( "{}", new Exp[] { mem }, FunCall.TypeBraces);
					returnExp=new FunCall( "Except", new Exp[] { returnExp, call }, FunCall.TypeFunction);
				}
			}
		}
		return returnExp;
	}
	
	/**
	 * 当前纬度位于压缩的轴（或其它轴）上时，过滤掉其中的空成员
	 * @param model
	 * @param expr
	 * @return
	 */
	private Exp filterNotEmpty(XMLA_Model model, Exp expr){
		Exp returnExp = expr;        
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		
		// Scans every query axis for the filter's hierarchy; a match wraps the input set in
		// Filter(expr, Not IsEmpty(CurrentMember)).
		XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(this.getHierarchyName());
		Object current=util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, QuaxUti.FUNTYPE_PROPERTY);
		for(int i=0;i<model.getQueryAdapter().getQuaxes().length; i++)
		{
			// Axis 0 is checked only when isCompressRow is set and axis 1 only when
			// isCompressColumn is set; axes from index 2 on are always checked.
			if((i!=0||isCompressRow())&&(i!=1||isCompressColumn()))
			{
				Quax quax = model.getQueryAdapter().getQuaxes()[i];
				Hierarchy[] hiers = quax.getHiers();
				for (Hierarchy hier : hiers) 
				{
					if(hier.equals(xmlaHierarchy))
					{
						Object isEmpty=util.createFunCall("IsEmpty", new Object[]{current}, QuaxUti.FUNTYPE_FUNCTION);
						Object not=new FunCall("Not", new Exp[] { (Exp)isEmpty }, FunCall.TypePrefix);
						// Built from the original expr rather than from returnExp, so several
						// matches still yield a single Filter layer.
						returnExp=(Exp)util.createFunCall("Filter", new Object[]{expr,not}, QuaxUti.FUNTYPE_FUNCTION);
					}
				}
			}
		}
	    return returnExp;
	}
	
	/**
	 * 获得当前所有纬度
	 * @param expr
	 * @return
	 */
	private Set<XMLA_Hierarchy> getHierarchies(Exp expr){
		// Recursive collector: named sets add their own hierarchy, members, levels and hierarchies
		// add theirs, the HashSet drops repeats, and any other expression adds nothing.
		Set<XMLA_Hierarchy> hierarchies = new HashSet();
		if(expr instanceof FunCall)
		{
			FunCall f = (FunCall) expr;
			// A named set is asked for its hierarchy directly, and its arguments are still
			// searched below.
			if(f.isCallTo("<NamedSet>"))
				hierarchies.add(f.getHierarchy());
			
			Exp[] args = f.getArgs();
			for (int i = 0; i < args.length; i++)
				hierarchies.addAll(getHierarchies(args[i]));
		}
		XMLA_Hierarchy hier=null;
		if(expr instanceof XMLA_Member)
		{
			XMLA_Member m = (XMLA_Member)expr;
			hier = (XMLA_Hierarchy)m.getHierarchy();
		}
		else if(expr instanceof XMLA_Level)
		{
			XMLA_Level l = (XMLA_Level)expr;
			hier = (XMLA_Hierarchy)l.getHierarchy();
		}
		else if(expr instanceof XMLA_Hierarchy)
		{
			hier = (XMLA_Hierarchy)expr;
		}
		
		if(hier!=null)
			hierarchies.add(hier);
		return hierarchies;
	}
	
	/**
	 * 获得过滤器指定的纬度名
	 * @return
	 */
	private String getHierarchyName() {
		String hierId = this.filter.getHierarchy();
		DimensionHierarchy hierarchy = OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierId);
		// When the DAO finds no hierarchy for this id, the id itself is returned and then compared
		// as if it were a unique name.
		if (hierarchy != null) {
			// Recorded only on a successful load; a failed load leaves the previous value in
			// place.
			this.dataSourceType = hierarchy.getDimension().getCube()
					.getDataSource().getType();
			return hierarchy.getName();
		}

		return hierId;
	}

	/**
	 * 属性过滤
	 * @param model
	 * @param expr
	 * @return
	 * @throws OlapException
	 */
	private Exp filterAttributeExpr(XMLA_Model model,Exp expr) throws OlapException
	{
		XMLA_QuaxUti util = new XMLA_QuaxUti();		

		//基本表达式（要过滤的属性）
		//定义properties对象
		XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(this.getHierarchyName());
		FunCall currentMember = new FunCall("CurrentMember", new Exp[] {xmlaHierarchy}, FunCall.TypeProperty);
		// Properties is built as a method call on CurrentMember, giving
		// currentMember.Properties("<propertyName>") for each tested member.
		Object properties = new FunCall("Properties", new Exp[]{currentMember,Literal.createString(quoteString(this.filter.getPropertyName()))},FunCall.TypeMethod);
		//定义members对象
		XMLA_Level level = (XMLA_Level)model.lookupLevelByUName(this.filter.getLevel());
		// The filter runs over every member of the configured level, and the Intersect with expr
		// that follows keeps only those members already in the axis set.
		Object members = util.createFunCall("Members", new Object[]{level},QuaxUti.FUNTYPE_PROPERTY);
		
		Exp returnExp;
		Object filterExp;
		Object filterConditionExp;

		//根据不同过滤设置定制表达式
		switch(this.filter.getOperatorType())
		{
		// Case-insensitive: both the property and define1 go through LCase.
		case EQUAL:
			Object lProperties = util.createFunCall("LCase", new Object[]{properties},QuaxUti.FUNTYPE_FUNCTION);
			Object compareValue = Literal.createString(quoteString(this.filter.getDefine1()));
			Object lCaseCompareValue = util.createFunCall("LCase", new Object[]{compareValue},QuaxUti.FUNTYPE_FUNCTION);
			filterConditionExp=util.createFunCall("=",new Object[]{lProperties,lCaseCompareValue},QuaxUti.FUNTYPE_INFIX);
			filterExp = util.createFunCall("Filter",new Object[]{members,filterConditionExp},QuaxUti.FUNTYPE_FUNCTION);
			returnExp = (Exp)util.createFunCall("Intersect", new Object[]{expr,filterExp},QuaxUti.FUNTYPE_FUNCTION);
			break;
		case GREATERTHAN:
		case LESSTHAN:
			Object filterConditionPartOneExp = util.createFunCall("CDbl", new Object[]{properties},QuaxUti.FUNTYPE_FUNCTION);
			Object filterConditionPartTwoExp = Literal.create(Double.parseDouble(this.filter.getDefine1()));
			String operator;
			if(this.filter.getOperatorType()==OperatorType.GREATERTHAN)
				operator=">";
			else
				operator="<";
			filterConditionExp=util.createFunCall(operator,new Object[]{filterConditionPartOneExp,filterConditionPartTwoExp},QuaxUti.FUNTYPE_INFIX);
			// IsNumeric is ANDed with the CDbl comparison, so a property value counts only when it
			// is numeric.
			Object IsNumericExp = util.createFunCall("IsNumeric", new Object[]{properties},QuaxUti.FUNTYPE_FUNCTION);
			Object andExp = util.createFunCall("and", new Object[]{IsNumericExp,filterConditionExp},QuaxUti.FUNTYPE_INFIX);
			filterExp = util.createFunCall("Filter",new Object[]{members,andExp},QuaxUti.FUNTYPE_FUNCTION);
			returnExp = (Exp)util.createFunCall("Intersect", new Object[]{expr,filterExp},QuaxUti.FUNTYPE_FUNCTION);
			break;
		case BETWEEN:
			//属性转为数值
			Object compareOneExp = util.createFunCall("StrToValue",new Object[]{properties},QuaxUti.FUNTYPE_FUNCTION);
			Object compareTwoExp = util.createFunCall("StrToValue",new Object[]{Literal.createString(quoteString(this.filter.getDefine1()))},QuaxUti.FUNTYPE_FUNCTION);
			Object compareThreeExp = util.createFunCall("StrToValue",new Object[]{Literal.createString(quoteString(this.filter.getDefine2()))},QuaxUti.FUNTYPE_FUNCTION);
			//两个AndPart
			Object andPartOneExp = util.createFunCall(">", new Object[]{compareOneExp,compareTwoExp},QuaxUti.FUNTYPE_INFIX);
			Object andPartTwoExp = util.createFunCall(">", new Object[]{compareThreeExp,compareOneExp},QuaxUti.FUNTYPE_INFIX);
			filterConditionExp = util.createFunCall("and", new Object[]{andPartOneExp,andPartTwoExp},QuaxUti.FUNTYPE_INFIX);
			filterExp = util.createFunCall("Filter", new Object[]{members,filterConditionExp},QuaxUti.FUNTYPE_FUNCTION);
			returnExp = (Exp)util.createFunCall("Intersect", new Object[]{expr,filterExp},QuaxUti.FUNTYPE_FUNCTION);
			break;
			
		case TOPN:
		case BOTTOMN:
			//TopCount(expr,int,properties)
			//构造TopCount
			String functionName;
			if(this.filter.getOperatorType()==OperatorType.TOPN)
				functionName="TopCount";
			else
				functionName="BottomCount";
			
			//如果是Hierarchize，则取其中的参数即可
			if(expr instanceof FunCall && ((FunCall) expr).isCallTo("Hierarchize")){
				expr = ((FunCall) expr).getArgs()[0];
			}

			// Ranking is limited to the level's members that are also in expr, with the property
			// value passed as the ranking argument.
			Object intersect = util.createFunCall("Intersect", new Object[]{expr,members}, QuaxUti.FUNTYPE_FUNCTION);
			filterExp = util.createFunCall(functionName, new Object[]{intersect,Literal.create(Integer.parseInt(this.filter.getDefine1())),properties},QuaxUti.FUNTYPE_FUNCTION);
			returnExp=(Exp)filterExp;
			break;
			
		case CONTAIN:
		case STARTWITH:
			// Unlike the member-name variant, no LCase is applied here, so this match is
			// case-sensitive; the 0 and 1 tests mean the same as before.
			Object inStr=util.createFunCall("InStr", new Object[]{properties,Literal.createString(quoteString(this.filter.getDefine1()))},QuaxUti.FUNTYPE_FUNCTION);
			if(this.filter.getOperatorType()==OperatorType.CONTAIN)
			{
				filterConditionExp=util.createFunCall("<>", new Object[]{inStr,Literal.create(0)},QuaxUti.FUNTYPE_INFIX);
			}
			else
			{
				filterConditionExp=util.createFunCall("=", new Object[]{inStr,Literal.create(1)},QuaxUti.FUNTYPE_INFIX);
			}
			filterExp=util.createFunCall("Filter", new Object[]{members,filterConditionExp},QuaxUti.FUNTYPE_FUNCTION);
			returnExp = (Exp)util.createFunCall("Intersect", new Object[]{expr,filterExp},QuaxUti.FUNTYPE_FUNCTION);
			break;
		default:
			returnExp=expr;
		}
		return returnExp;
	}

	/**
	 * 生成MDX字符串字面量，内部的双引号按MDX规则双写
	 * @param value
	 * @return
	 */
	private static String quoteString(String value) {
		// String.valueOf turns null into the text null; for example ab"c becomes "ab""c".
		return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}

	public List<SubtotalInfo> getSubtotalInfos() {
		return subtotalInfos;
	}

	public void setSubtotalInfos(List<SubtotalInfo> subtotalInfos) {
		this.subtotalInfos = subtotalInfos;
	}

	public boolean isCompressRow() {
		return isCompressRow;
	}

	public void setCompressRow(boolean isCompressRow) {
		this.isCompressRow = isCompressRow;
	}

	public boolean isCompressColumn() {
		return isCompressColumn;
	}

	public void setCompressColumn(boolean isCompressColumn) {
		this.isCompressColumn = isCompressColumn;
	}
	
	/**
	 * Dispatches on filter type like filterExprWithHiers but skips the hierarchy match and the
	 * subtotal and custom-member handling, and filters a measure value without other hierarchies;
	 * the builders resolve the hierarchy themselves through getHierarchyName.
	 */
	public Exp filterExprDirect(XMLA_Model model,Exp expr) throws OlapException{
		Exp returnExp ;
		switch(this.filter.getFilterType())
		{
		case MEMBER:
			returnExp=this.filterMemberExpr(model, expr);
			break;
		case ATTRIBUTE:
			returnExp=this.filterAttributeExpr(model, expr);
			break;
		case MEASUREVALUE:
			returnExp = this.filterMeasureValueExpr(model, expr,null);
			break;
		default:
			returnExp=expr;
		}
		return returnExp;

	}
	
}
