/*
 * Turns a list of grid filters into an MDX expression wrapped around a given set expression, using
 * jpivot's XMLA function-call helpers. Comparison filters become infix conditions on a member or
 * tuple resolved through OlapQueryBO. These conditions are joined with AND and applied in one
 * Filter call. TOPN and BOTTOMN filters are then wrapped around that result one after another.
 */
package bof.olap.meta;

import bof.olap.query.OlapQueryBO;
import bof.util.StringUtil;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

public class GridFilterBO {

	private List<GridFilter> girdFilters;

	public GridFilterBO(List<GridFilter> gfs) {
		girdFilters = gfs;
	}

	/**
	 * Maps operator ids to MDX infix operators; getOperator scans these pairs in order.
	 */
	private String[][] operatorPairArray = { { "EQUAL", "=" },
			{ "NOTEQUAL", "<>" }, { "GREATERTHAN", ">" },
			{ "GREATEREQUAL", ">=" }, { "LESSTHAN", "<" },
			{ "LESSEQUAL", "<=" } };

	/**
	 * For filters A (GREATERTHAN 100), B (LESSTHAN 500) and C (TOPN 10) on set S, the result is
	 * TopCount(Filter(S, (A) AND (B)), 10, m). With no filters, expr is returned unchanged.
	 */
	public Exp filterExpr(OlapQueryBO queryBO, XMLA_Model model, Exp expr)
			throws OlapException {

		List<Exp> expList = new ArrayList<Exp>();
		List<GridFilter> topNAndBottomNFilters = new ArrayList<GridFilter>();
		for (GridFilter filter : girdFilters) {
			if(StringUtil.equals("TOPN", filter.getOperator1())){
				topNAndBottomNFilters.add(filter);
				continue;
			}else if(StringUtil.equals("BOTTOMN", filter.getOperator1())){
				topNAndBottomNFilters.add(filter);
				continue;
			}
			Exp exp = filterExpr(queryBO, model, filter);
			expList.add(exp);
		}
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Exp returnExp = expr;
		if (expList.size() > 0) {
			Exp condition = buildAndCondition(expList);
			returnExp = (Exp) util.createFunCall("Filter",
					new Object[] { expr, condition }, QuaxUti.FUNTYPE_FUNCTION);
		}
		// Each ranking filter wraps the previous result, so list order sets the nesting and the
		// last filter is outermost.
		if(topNAndBottomNFilters.size() > 0){
			for(GridFilter filter:topNAndBottomNFilters){
				returnExp = filterTopNAndBottomNExpr(queryBO, model, filter, returnExp);
			}
		}
		return returnExp;
	}

	/**
	 * A value ending in % selects the Percent form with the sign stripped, so "10%" gives
	 * TopPercent(expr, 10, m) and "10" gives TopCount. Any operator other than TOPN takes the
	 * Bottom branch. The value is parsed as an integer.
	 */
	private Exp filterTopNAndBottomNExpr(OlapQueryBO queryBO, XMLA_Model model,
			GridFilter columnFilter, Exp expr) throws OlapException{
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Exp membersExp = null;
		String functionName = null;
		String value = columnFilter.getValue1();
		if(StringUtil.equals("TOPN", columnFilter.getOperator1())){
			if(value.endsWith("%")){
				functionName = "TopPercent";
				value = value.substring(0,value.length()-1);
			}else{
				functionName = "TopCount";
			}
		}else{
			if(columnFilter.getValue1().endsWith("%")){
				functionName = "BottomPercent";
				value = value.substring(0,value.length()-1);
			}else{
				functionName = "BottomCount";
			}
		}
		
		membersExp = buildMemberExp(queryBO, columnFilter.getMemberPath());
		
		return (Exp) util
				.createFunCall(
						functionName,
						new Object[] { expr, Literal.create(Integer.parseInt(value)), membersExp },
						QuaxUti.FUNTYPE_FUNCTION);
	}

	/**
	 * Resolves each path entry to a member through queryBO. Two or more members become a
	 * parenthesised tuple; exactly one is used as is. The path must hold at least one entry.
	 */
	private Exp buildMemberExp(OlapQueryBO queryBO,String[] memberPath) {
		Member[] filterMembers = new XMLA_Member[memberPath.length];
		for (int i = 0; i < memberPath.length; i++) {
			filterMembers[i] = queryBO.getMember(memberPath[i]);
		}

		Exp membersExp = null;
		if (filterMembers.length > 1) {
			membersExp = new FunCall("()", (XMLA_Member[]) filterMembers, FunCall.TypeParentheses);
		} else {
			membersExp = (XMLA_Member) filterMembers[0];
		}
		return membersExp;
	}

	/**
	 * Expects a non-empty list. A single expression is returned bare. Otherwise each expression is
	 * parenthesised and folded left with AND, e.g. three expressions give ((a) AND (b)) AND (c).
	 */
	private Exp buildAndCondition(List<Exp> expList) {
		Exp returnExp = expList.get(0);
		if (expList.size() == 1) {
			return returnExp;
		}
		returnExp = new FunCall("()", new Exp[] { returnExp },
				FunCall.TypeParentheses);

		for (int i = 1; i < expList.size(); i++) {
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			Exp exp = new FunCall("()", new Exp[] { expList.get(i) },
					FunCall.TypeParentheses);
			returnExp = (Exp) util.createFunCall("AND", new Object[] {
					returnExp, exp }, QuaxUti.FUNTYPE_INFIX);
		}
		return returnExp;
	}

	/**
	 * Builds "member op value1". When operator2 is set, it builds a second comparison on the same
	 * member and joins the two with the group type as the infix function, e.g. m > 100 AND m <
	 * 500. Both values are parsed as doubles.
	 */
	private Exp filterExpr(OlapQueryBO queryBO, XMLA_Model model,
			GridFilter columnFilter) throws OlapException {
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Exp membersExp = null;
		membersExp = buildMemberExp(queryBO, columnFilter.getMemberPath());

		String operator1 = getOperator(columnFilter.getOperator1());
		double value1 = Double.parseDouble(columnFilter.getValue1());
		
		Exp conditionPartOne = (Exp) util.createFunCall(operator1, new Object[] {
				membersExp, Literal.create(value1) }, QuaxUti.FUNTYPE_INFIX);
		Exp condition = null;
		if (StringUtil.isNullOrEmpty(columnFilter.getOperator2())) {
			condition = conditionPartOne;
		} else {
			String operator2 = getOperator(columnFilter.getOperator2());
			double value2 = Double.parseDouble(columnFilter.getValue2());
			Exp conditionPartTwo = (Exp) util.createFunCall(operator2, new Object[] {
					membersExp, Literal.create(value2) }, QuaxUti.FUNTYPE_INFIX);
			
			condition = (Exp) util.createFunCall(columnFilter.getGroupType(), new Object[] {
					conditionPartOne,conditionPartTwo }, QuaxUti.FUNTYPE_INFIX);
		}
		return condition;
	}

	/**
	 * An id that matches no pair falls back to "=".
	 */
	private String getOperator(String id) {
		for (String[] operatorPair : operatorPairArray) {
			if (StringUtil.equals(operatorPair[0],id)) {
				return operatorPair[1];
			}
		}
		return "=";
	}
}
