package bof.olap.query;

import bof.olap.query.navi.PlaceExpressionsOnDice;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.Selection;
import bof.olap.query.querydefine.SelectionType;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Identifier;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Query definitions: made from the model's current quaxes and dice, and written to / read from
 * the &lt;QueryDefine&gt; element of the saved report state as
 * &lt;Axis&gt;&lt;Hierarchy name dimensionName&gt;&lt;Selection mdx caption type/&gt;...&lt;/Hierarchy&gt;...&lt;/Axis&gt;...
 * and &lt;Dice&gt; with the same content.
 */
public class QueryDefineUtil {
	private static final String AXIS = "Axis", DICE = "Dice", HIERARCHY = "Hierarchy", SELECTION = "Selection";

	private QueryDefineUtil() {
	}

	/**
	 * A fresh definition of the model's current layout: one axis define per quax in ordinal order,
	 * one hierarchy define per hierarchy on it with the expressions placed for it, and the members
	 * placed on the dice grouped by hierarchy (null when there are none).
	 */
	public static OlapQueryDefine genQueryDefineFromModel(OlapQueryBO bo, XMLA_Model model) {
		OlapQueryDefine define = new OlapQueryDefine();
		for (Quax quax : model.getQueryAdapter().getQuaxes()) {
			OlapQueryAxisDefine axis = new OlapQueryAxisDefine();
			Hierarchy[] hiers = quax.getHiers();
			for (int i = 0; hiers != null && i < hiers.length; i++) {
				HierarchyDefine hier = newHierarchyDefine((XMLA_Hierarchy) hiers[i]);
				Object exp = quax.genExpForDim(i);
				if (exp instanceof Exp)
					addSelections(hier.getSelections(), (Exp) exp);
				axis.getHierarchys().add(hier);
			}
			define.getAxisList().add(axis);
		}
		PlaceExpressionsOnDice dice = (PlaceExpressionsOnDice) model.getExtension(PlaceExpressionsOnDice.ID);
		if (dice != null && !dice.getCurrentExpList().isEmpty()) {
			Map<XMLA_Hierarchy, HierarchyDefine> hiers = new LinkedHashMap<XMLA_Hierarchy, HierarchyDefine>();
			for (Exp exp : dice.getCurrentExpList()) {
				XMLA_Hierarchy h = null;
				if (exp instanceof XMLA_Member)
					h = (XMLA_Hierarchy) ((XMLA_Member) exp).getHierarchy();
				else if (exp instanceof FunCall)
					h = getFunCallHierarchy((FunCall) exp);
				if (h == null)
					continue;
				HierarchyDefine hier = hiers.get(h);
				if (hier == null) {
					hier = newHierarchyDefine(h);
					hiers.put(h, hier);
				}
				hier.getSelections().add(toSelection(exp));
			}
			OlapQueryAxisDefine diceDefine = new OlapQueryAxisDefine();
			diceDefine.getHierarchys().addAll(hiers.values());
			define.setDice(diceDefine);
		}
		return define;
	}

	/** The expressions of a set made of braces and unions, each as a selection. */
	private static void addSelections(List<Selection> list, Exp exp) {
		if (exp instanceof FunCall && (((FunCall) exp).isCallTo("{}") || ((FunCall) exp).isCallTo("union"))) {
			for (Exp arg : ((FunCall) exp).getArgs())
				addSelections(list, arg);
		} else {
			list.add(toSelection(exp));
		}
	}

	private static HierarchyDefine newHierarchyDefine(XMLA_Hierarchy h) {
		HierarchyDefine hier = new HierarchyDefine();
		hier.setName(h.getUniqueName());
		Object dim = h.getDimension();
		if (dim instanceof XMLA_Dimension)
			hier.setDimensionName(((XMLA_Dimension) dim).getUniqueName());
		return hier;
	}

	private static Selection toSelection(Exp exp) {
		if (exp instanceof XMLA_Member) {
			XMLA_Member m = (XMLA_Member) exp;
			return new Selection(m.getUniqueName(), m.getLabel(), m.isCalculated() ? SelectionType.CUSTOM_XMLA_MEMBER
					: SelectionType.XMLA_MEMBER);
		}
		String mdx = exp.toMdx();
		SelectionType type = SelectionType.OTHER;
		if (exp instanceof FunCall)
			type = ((FunCall) exp).isCallTo("<NamedSet>") ? SelectionType.FUNCALL_NAMEDSET : SelectionType.FUNCALL;
		else if (exp instanceof Identifier && ((Identifier) exp).getParts().length == 1)
			// a name that is no metadata object: a named set
			type = SelectionType.FUNCALL_NAMEDSET;
		return new Selection(mdx, mdx, type);
	}

	/**
	 * The hierarchy of a call: the one set on it, else that of its first argument that is (or
	 * contains) a member, level or hierarchy; null when there is none.
	 */
	public static XMLA_Hierarchy getFunCallHierarchy(FunCall call) {
		if (call.getHierarchy() != null)
			return call.getHierarchy();
		for (Exp arg : call.getArgs()) {
			XMLA_Hierarchy h = null;
			if (arg instanceof XMLA_Member)
				h = (XMLA_Hierarchy) ((XMLA_Member) arg).getHierarchy();
			else if (arg instanceof XMLA_Level)
				h = (XMLA_Hierarchy) ((XMLA_Level) arg).getHierarchy();
			else if (arg instanceof XMLA_Hierarchy)
				h = (XMLA_Hierarchy) arg;
			else if (arg instanceof FunCall)
				h = getFunCallHierarchy((FunCall) arg);
			if (h != null)
				return h;
		}
		return null;
	}

	/** Fills the (empty) &lt;QueryDefine&gt; element with the definition. */
	public static void defineToNode(Element queryDefineElement, OlapQueryDefine define) {
		if (define.getAxisList() != null) {
			for (OlapQueryAxisDefine axis : define.getAxisList())
				axisToNode(queryDefineElement, AXIS, axis);
		}
		if (define.getDice() != null)
			axisToNode(queryDefineElement, DICE, define.getDice());
	}

	private static void axisToNode(Element parent, String tag, OlapQueryAxisDefine axis) {
		Document doc = parent.getOwnerDocument();
		Element axisNode = doc.createElement(tag);
		parent.appendChild(axisNode);
		if (axis == null || axis.getHierarchys() == null)
			return;
		for (HierarchyDefine hier : axis.getHierarchys()) {
			Element hierNode = doc.createElement(HIERARCHY);
			axisNode.appendChild(hierNode);
			setAttr(hierNode, "name", hier.getName());
			setAttr(hierNode, "dimensionName", hier.getDimensionName());
			if (hier.getSelections() == null)
				continue;
			for (Selection s : hier.getSelections()) {
				Element sNode = doc.createElement(SELECTION);
				hierNode.appendChild(sNode);
				setAttr(sNode, "mdx", s.getMdx());
				setAttr(sNode, "caption", s.getCaption());
				setAttr(sNode, "type", s.getSelectionType() == null ? null : s.getSelectionType().name());
			}
		}
	}

	private static void setAttr(Element e, String name, String value) {
		if (value != null)
			e.setAttribute(name, value);
	}

	/** Reads a definition written by defineToNode; unknown content is skipped. */
	public static OlapQueryDefine nodeToDefine(Element queryDefineElement) {
		OlapQueryDefine define = new OlapQueryDefine();
		for (Element axisNode : children(queryDefineElement, null)) {
			OlapQueryAxisDefine axis = new OlapQueryAxisDefine();
			if (AXIS.equals(axisNode.getTagName()))
				define.getAxisList().add(axis);
			else if (DICE.equals(axisNode.getTagName()))
				define.setDice(axis);
			else
				continue;
			for (Element hierNode : children(axisNode, HIERARCHY)) {
				HierarchyDefine hier = new HierarchyDefine();
				hier.setName(attr(hierNode, "name"));
				hier.setDimensionName(attr(hierNode, "dimensionName"));
				for (Element sNode : children(hierNode, SELECTION)) {
					String type = attr(sNode, "type");
					SelectionType st = SelectionType.OTHER;
					try {
						if (type != null)
							st = SelectionType.valueOf(type);
					} catch (IllegalArgumentException e) {
					}
					hier.getSelections().add(new Selection(attr(sNode, "mdx"), attr(sNode, "caption"), st));
				}
				axis.getHierarchys().add(hier);
			}
		}
		return define;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** The child elements (of the tag, or all when tag is null). */
	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName())))
				list.add((Element) n);
		}
		return list;
	}
}
