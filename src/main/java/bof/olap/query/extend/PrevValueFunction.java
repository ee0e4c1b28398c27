package bof.olap.query.extend;

import bof.net.sf.json.JSONObject;
import bof.olap.query.OlapQueryBO;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Calculated member giving a member's value one period back on a time hierarchy: the current
 * tuple with the time slot replaced by ParallelPeriod(level, 1, current), null for the first period
 * of a level. Params: memberName, timeHierarchyName.
 */
public class PrevValueFunction extends MemberValueFunction {

	public PrevValueFunction(OlapQueryBO bo) {
		super(bo, "memberName", "timeHierarchyName");
	}

	@Override
	public Exp getSetExp(List<String[]> otherFuncList) {
		return null;
	}

	@Override
	public Exp getMemberExp(List<String[]> otherFuncList) {
		XMLA_Member member = getValueMember();
		XMLA_Hierarchy time = bo.getOlapModel().lookupHierByUName(params[1]);
		if (!isOnAxes(member, time))
			return null;
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Object current = util.createFunCall("CurrentMember", new Object[] { time }, QuaxUti.FUNTYPE_PROPERTY);
		Object level = util.createFunCall("Level", new Object[] { current }, QuaxUti.FUNTYPE_PROPERTY);
		Object prev = util.createFunCall("ParallelPeriod", new Object[] { level, Literal.create(1), current }, QuaxUti.FUNTYPE_FUNCTION);
		Object rtn = currentTuple(util, member, time, prev);
		Object condition = util.createFunCall("IS", new Object[] { prev, Literal.createSymbol("null") }, QuaxUti.FUNTYPE_INFIX);
		rtn = util.createFunCall("IIF", new Object[] { condition, Literal.createSymbol("null"), rtn }, QuaxUti.FUNTYPE_FUNCTION);
		return exceptOtherFunction(bo.getOlapModel(), (XMLA_Hierarchy) member.getHierarchy(), util, (Exp) rtn,
				otherFuncList);
	}

	/** Member and time hierarchy must both be on the axes (not the same hierarchy). */
	@Override
	public boolean isValidate() {
		return isOnAxes(getValueMember(), bo.getOlapModel().lookupHierByUName(params[1]));
	}

	public static PrevValueFunction fromXML(OlapQueryBO bo, Element node) {
		return new PrevValueFunction(bo).load(node);
	}

	public static PrevValueFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {
		return new PrevValueFunction(bo).load(jobj);
	}
}
