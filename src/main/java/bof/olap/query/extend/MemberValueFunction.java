package bof.olap.query.extend;

import bof.net.sf.json.JSONObject;
import bof.olap.query.OlapQueryBO;

import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the extend functions that compute over the value of one member (param "memberName",
 * usually a measure) in the cells of the query. The parameters are kept by name and round-trip
 * through the XML attributes and JSON keys of the same names.
 */
public abstract class MemberValueFunction extends AbstractFunction {

	OlapQueryBO bo;

	final String[] paramNames;

	final String[] params;

	MemberValueFunction(OlapQueryBO bo, String... paramNames) {
		this.bo = bo;
		this.paramNames = paramNames;
		this.params = new String[paramNames.length];
	}

	/** The member whose value is computed; null when it cannot be resolved. */
	XMLA_Member getValueMember() {
		try {
			return (XMLA_Member) bo.getMember(params[0]);
		} catch (Exception e) {
			return null;
		}
	}

	/** The ordinal of the axis holding the hierarchy, -1 when none does. */
	int getAxis(Hierarchy hierarchy) {
		Quax[] quaxes = bo.getOlapModel().getQueryAdapter().getQuaxes();
		for (int i = 0; i < quaxes.length; i++) {
			for (Hierarchy h : quaxes[i].getHiers()) {
				if (h.equals(hierarchy))
					return i;
			}
		}
		return -1;
	}

	/**
	 * The tuple (h.CurrentMember, ..., member) over the hierarchies of all axes but the member's
	 * own, with the slot of hierarchy replaced by replacement (when not null).
	 */
	Object currentTuple(XMLA_QuaxUti util, XMLA_Member member, Hierarchy hierarchy, Object replacement) {
		List<Object> list = new ArrayList<Object>();
		for (Quax quax : bo.getOlapModel().getQueryAdapter().getQuaxes()) {
			for (Hierarchy h : quax.getHiers()) {
				if (h.equals(member.getHierarchy()))
					continue;
				list.add(replacement != null && h.equals(hierarchy) ? replacement
						: util.createFunCall("CurrentMember", new Object[] { h }, QuaxUti.FUNTYPE_PROPERTY));
			}
		}
		list.add(member);
		return util.createFunCall("()", list.toArray(), QuaxUti.FUNTYPE_TUPLE);
	}

	/** The member's hierarchy and hierarchy are both on an axis, and differ. */
	boolean isOnAxes(XMLA_Member member, XMLA_Hierarchy hierarchy) {
		return member != null && hierarchy != null && !hierarchy.equals(member.getHierarchy())
				&& getAxis(member.getHierarchy()) >= 0 && getAxis(hierarchy) >= 0;
	}

	@Override
	public Element toXML(Document doc) {
		Element node = super.toXML(doc);
		for (int i = 0; i < params.length; i++) {
			node.setAttribute(paramNames[i], params[i] == null ? "" : params[i]);
		}
		return node;
	}

	<T extends MemberValueFunction> T load(Element node) {
		for (int i = 0; i < params.length; i++) {
			params[i] = node.getAttribute(paramNames[i]);
		}
		loadFromXML(node);
		@SuppressWarnings("unchecked")
		T t = (T) this;
		return t;
	}

	/** Reads the parameters and name, hierarchyName, hierarchyCaption, dimemsionName, functionName. */
	<T extends MemberValueFunction> T load(JSONObject jobj) {
		for (int i = 0; i < params.length; i++) {
			params[i] = (String) jobj.get(paramNames[i]);
		}
		setName((String) jobj.get("name"));
		setHierarchyName((String) jobj.get("hierarchyName"));
		setHierarchyCaption((String) jobj.get("hierarchyCaption"));
		setDimensionName((String) jobj.get("dimemsionName"));
		setFunctionName((String) jobj.get("functionName"));
		@SuppressWarnings("unchecked")
		T t = (T) this;
		return t;
	}
}
