package bof.olap.query.extend;

import bof.net.sf.json.JSONObject;
import bof.olap.query.OlapQueryBO;

import com.tonbeller.jpivot.olap.mdxparse.Exp;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The "Kibbee" extend function. What it computes is not known, so it yields no expression and is
 * never valid: the query leaves it out. Its definition (param memberName) is kept and saved.
 */
public class KibbeeFunction extends MemberValueFunction {

	public KibbeeFunction(OlapQueryBO bo) {
		super(bo, "memberName");
	}

	@Override
	public Exp getMemberExp(List<String[]> otherFuncList) {
		return null;
	}

	@Override
	public Exp getSetExp(List<String[]> otherFuncList) {
		return null;
	}

	@Override
	public boolean isValidate() {
		return false;
	}

	public static KibbeeFunction fromXML(OlapQueryBO bo, Element node) {
		return new KibbeeFunction(bo).load(node);
	}

	public static KibbeeFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {
		return new KibbeeFunction(bo).load(jobj);
	}
}
