package bof.olap.query.extend;

import bof.net.sf.json.JSONObject;
import bof.olap.query.OlapQueryBO;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Calculated member giving the rank of the current position among the positions of the other
 * axis (the one not holding the member's hierarchy), by the member's value:
 * Rank((h.CurrentMember, ...), Filter([BOF_Func_AllSet], no other function member), member). The
 * positions are the named set made from getSetExp. Param: memberName.
 */
public class RankFunction extends MemberValueFunction {

	public RankFunction(OlapQueryBO bo) {
		super(bo, "memberName");
	}

	/** The axis to rank on, null when there is none. */
	private Quax getRankQuax(XMLA_Member member) {
		if (member == null)
			return null;
		int own = getAxis(member.getHierarchy());
		Quax[] quaxes = bo.getOlapModel().getQueryAdapter().getQuaxes();
		if (own < 0)
			return null;
		for (int i = 0; i < quaxes.length; i++) {
			if (i != own && quaxes[i].getHiers().length > 0)
				return quaxes[i];
		}
		return null;
	}

	/** The set of the positions to rank among: the other axis' expression. */
	@Override
	public Exp getSetExp(List<String[]> otherFuncList) {
		Quax quax = getRankQuax(getValueMember());
		return quax == null ? null : (Exp) quax.genExp(false);
	}

	@Override
	public Exp getMemberExp(List<String[]> otherFuncList) {
		XMLA_Member member = getValueMember();
		Quax quax = getRankQuax(member);
		if (quax == null)
			return null;
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Hierarchy[] hiers = quax.getHiers();
		Object[] tuple = new Object[hiers.length];
		for (int i = 0; i < hiers.length; i++) {
			tuple[i] = util.createFunCall("CurrentMember", new Object[] { hiers[i] }, QuaxUti.FUNTYPE_PROPERTY);
		}
		Exp set = filterOtherFunction(bo.getOlapModel(), (XMLA_Hierarchy) member.getHierarchy(), util,
				Literal.createString("[" + getExpSetName() + "]"), otherFuncList);
		Object rtn = util.createFunCall("Rank", new Object[] { util.createFunCall("()", tuple, QuaxUti.FUNTYPE_TUPLE), set, member }, QuaxUti.FUNTYPE_FUNCTION);
		return exceptOtherFunction(bo.getOlapModel(), (XMLA_Hierarchy) member.getHierarchy(), util, (Exp) rtn,
				otherFuncList);
	}

	/** The member's hierarchy is on an axis and another axis holds hierarchies. */
	@Override
	public boolean isValidate() {
		return getRankQuax(getValueMember()) != null;
	}

	public static RankFunction fromXML(OlapQueryBO bo, Element node) {
		return new RankFunction(bo).load(node);
	}

	public static RankFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {
		return new RankFunction(bo).load(jobj);
	}
}
