// Replaces JPivot: the result of an XMLA Execute (multidimensional, tuple format).
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.Result;

/** Axes (slicer excluded) with members taken from the model's cache, and all cells row-major. */
public class XMLA_Result implements Result {
	private final XMLA_Axis[] axes;
	private final List<XMLA_Cell> cells;

	XMLA_Result(XMLA_Model model, Element root) {
		List<XMLA_Axis> al = new ArrayList<XMLA_Axis>();
		Element axesEl = XMLA_SOAP.first(root, "Axes");
		int n = 1;
		for (Element ax : XMLA_SOAP.children(axesEl, "Axis")) {
			String name = ax.getAttribute("name");
			if ("SlicerAxis".equals(name))
				continue;
			XMLA_Axis axis = new XMLA_Axis(al.size(), name);
			for (Element tuple : XMLA_SOAP.children(XMLA_SOAP.first(ax, "Tuples"), "Tuple")) {
				List<Element> mems = XMLA_SOAP.children(tuple, "Member");
				Member[] ms = new Member[mems.size()];
				for (int i = 0; i < ms.length; i++)
					ms[i] = model.resultMember(mems.get(i), mems.get(i).getAttribute("Hierarchy"));
				XMLA_Position p = new XMLA_Position(axis.getOrdinal());
				p.setMembers(ms);
				axis.positions.add(p);
			}
			n *= axis.positions.size();
			al.add(axis);
		}
		axes = al.toArray(new XMLA_Axis[al.size()]);
		cells = new ArrayList<XMLA_Cell>(n);
		for (int i = 0; i < n; i++)
			cells.add(new XMLA_Cell());
		for (Element c : XMLA_SOAP.children(XMLA_SOAP.first(root, "CellData"), "Cell")) {
			int ord = Integer.parseInt(c.getAttribute("CellOrdinal").trim());
			if (ord < 0 || ord >= n)
				continue;
			XMLA_Cell cell = cells.get(ord);
			for (Element v : XMLA_SOAP.children(c, "Value"))
				cell.value = value(v);
			cell.formattedValue = XMLA_SOAP.text(c, "FmtValue");
			if (cell.formattedValue == null && cell.value != null)
				cell.formattedValue = cell.value.toString();
		}
	}

	private static Object value(Element v) {
		String type = v.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
		String t = v.getTextContent();
		if ("true".equals(v.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")))
			return null;
		int c = type.indexOf(':');
		type = c >= 0 ? type.substring(c + 1) : type;
		try {
			switch (type) {
			case "int": case "long": case "short": case "integer": case "unsignedInt": case "unsignedShort": case "byte":
				return Long.valueOf(t.trim());
			case "double": case "decimal": case "float":
				return Double.valueOf(t.trim());
			default:
				return t;
			}
		} catch (NumberFormatException e) {
			return t;
		}
	}

	public Axis[] getAxes() {
		return axes;
	}

	public List getCells() {
		return cells;
	}
}
