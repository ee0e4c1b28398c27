/*
 * Builds the MDX for a share-of-parent calculated member from two saved parameters, the value
 * member's name and the base hierarchy's unique name, which are resolved against the model on each
 * call. getMemberExp and isValidate apply the same isOnAxes check, so getMemberExp returns null
 * whenever isValidate is false. getPropertys adds a percent format to the base class's properties.
 */
package bof.olap.query.extend;

import bof.net.sf.json.JSONObject;
import bof.olap.query.OlapQueryBO;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Calculated member giving the share of a member's value in its parent's value along a hierarchy
 * on the axes: current tuple / the tuple with that hierarchy's CurrentMember.Parent, null at the
 * top, shown as a percentage. Params: memberName, baseHierarchyName.
 */
public class ProportionFunction extends MemberValueFunction {

	public ProportionFunction(OlapQueryBO bo) {
		super(bo, "memberName", "baseHierarchyName");
	}

	@Override
	public Exp getSetExp(List<String[]> otherFuncList) {
		return null;
	}

	@Override
	public Exp getMemberExp(List<String[]> otherFuncList) {
		XMLA_Member member = getValueMember();
		XMLA_Hierarchy base = bo.getOlapModel().lookupHierByUName(params[1]);
		// Null when the member cannot be resolved, the base hierarchy is unknown or the same as
		// the member's, or either one is off the axes.
		if (!isOnAxes(member, base))
			return null;
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Object current = util.createFunCall("CurrentMember", new Object[] { base }, QuaxUti.FUNTYPE_PROPERTY);
		Object parent = util.createFunCall("Parent", new Object[] { current }, QuaxUti.FUNTYPE_PROPERTY);
		// The numerator keeps every slot at CurrentMember, while the denominator swaps only the
		// base hierarchy's slot for its Parent, so a city's cell is divided by its region's.
		Object rtn = util.createFunCall("/", new Object[] { currentTuple(util, member, null, null),
				currentTuple(util, member, base, parent) }, QuaxUti.FUNTYPE_INFIX);
		// Parent is null for a top member, so IIF yields null there instead of dividing by a
		// missing tuple.
		Object condition = util.createFunCall("IS", new Object[] { parent, Literal.createSymbol("null") }, QuaxUti.FUNTYPE_INFIX);
		rtn = util.createFunCall("IIF", new Object[] { condition, Literal.createSymbol("null"), rtn }, QuaxUti.FUNTYPE_FUNCTION);
		return exceptOtherFunction(bo.getOlapModel(), (XMLA_Hierarchy) member.getHierarchy(), util, (Exp) rtn,
				otherFuncList);
	}

	@Override
	public boolean isValidate() {
		return isOnAxes(getValueMember(), bo.getOlapModel().lookupHierByUName(params[1]));
	}

	public List<MemberProperty> getPropertys() {
		List<MemberProperty> rtn = super.getPropertys();
		rtn.add(new MemberProperty("FORMAT_STRING", Literal.createString("'Percent'")));
		return rtn;
	}

	public static ProportionFunction fromXML(OlapQueryBO bo, Element node) {
		return new ProportionFunction(bo).load(node);
	}

	public static ProportionFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {
		return new ProportionFunction(bo).load(jobj);
	}
}
