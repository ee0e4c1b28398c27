/*
 * Represents one cell of an OLAP grid. It wraps a data object with the cell's grid position, row
 * and column span, hierarchy details, indent and a string-to-string property map. The bofclass
 * string decides how data is read: "MEMBER" makes getUniqueName and isHasMenu use the member,
 * "DATA" makes getValue read the cell value, and any other value gives null or false. The text,
 * click and group methods cast non-null data to IRenderableText, so such data must implement it.
 * Both spans start at 1, and the inc methods add to them.
 */
package bof.olap.query.client;

import bof.olap.query.ICell;
import bof.olap.query.IMember;
import bof.olap.query.IRenderableText;
import bof.olap.query.IResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OlapTableCell implements Cloneable {
	public static final String MEMBER = "MEMBER";
	public static final String DATA = "DATA";
	public static final String HIERARCHY = "HIERARCHY";

	public Map<String, String> getPropsMap() {
		return propsMap;
	}

	public boolean isCanCollapse() {
		return canCollapse;
	}

	public void setCanCollapse(boolean canCollapse) {
		this.canCollapse = canCollapse;
	}

	private IResult result;
	private boolean rowHeader;
	private boolean isColumnHeaderLastRow;
	private int colSpan = 1;
	private int rowSpan = 1;
	private int colIndex;
	private int rowIndex;
	private int hierIndex;
	private int indent;
	private String bofclass;
	private String memberPath;
	private String hierName;
	private Object data;
	private boolean canCollapse;

	private boolean inCol;

	/**
	 * Entries are shown by getHtmlTextContent as "name:value" lines. Because this is a HashMap,
	 * the order of those lines is not fixed.
	 */
	private Map<String, String> propsMap = new HashMap<String, String>();

	public OlapTableCell(IResult result, Object data, int rowIndex,
			int colIndex) {
		this.result = result;
		this.data = data;
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
	}

	public boolean isRowHeader() {
		return rowHeader;
	}

	public void setRowHeader(boolean rowHeader) {
		this.rowHeader = rowHeader;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public void incColSpan() {
		colSpan++;
	}

	public void incColSpan(int delta) {
		colSpan += delta;
	}

	public void incRowSpan() {
		rowSpan++;
	}

	public void incRowSpan(int delta) {
		rowSpan += delta;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	/**
	 * For data "Sales" at row 2, column 3 with spans 1 and 2, this gives "Sales[2,3,1,2]". Null
	 * data prints as "null[...]" because the null is concatenated.
	 */
	public String toString() {
		return (data == null ? null : data.toString()) + "[" + rowIndex + ","
				+ colIndex + "," + rowSpan + "," + colSpan + "]";
	}

	public int getHierIndex() {
		return hierIndex;
	}

	public void setHierIndex(int hierIndex) {
		this.hierIndex = hierIndex;
	}

	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}

	public String getBofclass() {
		return bofclass;
	}

	public void setBofclass(String bofclass) {
		this.bofclass = bofclass;
	}

	/**
	 * The IMember cast happens only when bofclass is "MEMBER". In that case, data of any other
	 * type throws ClassCastException.
	 */
	public String getUniqueName() {
		if (bofclass != null && bofclass.equals("MEMBER"))
			return ((IMember) data).getUniqueName();
		return null;
	}

	/**
	 * Like getUniqueName, this casts to ICell only for "DATA" cells and otherwise returns null.
	 */
	public Object getValue() {
		if (bofclass != null && bofclass.equals("DATA"))
			return ((ICell) data).getValue();
		return null;
	}

	public Object getData() {
		return data;
	}

	public String getTextContent() {
		if (data == null) {
			return "";
		}
		return ((IRenderableText) data).getText();
	}

	/**
	 * With an empty property map this matches getTextContent. Otherwise it builds a borderless
	 * two-column table. The left cell holds the text and carries the bofclass, isClickable and
	 * isSubCell attributes, plus a clickable CSS class when the data reports itself clickable. The
	 * right cell lists the properties; for example, {a=1,b=2} yields "a:1<br>b:2" in map order.
	 */
	public String getHtmlTextContent() {
		if (data == null) {
			return "";
		}
		int propsCounts = this.getPropsMap().keySet().size();
		if (propsCounts == 0) {
			return ((IRenderableText) data).getText();
		} else {
			StringBuffer subTd = new StringBuffer();
			int i = 0;
			for (Iterator<String> it = this.getPropsMap().keySet().iterator(); it
					.hasNext();) {
				// The post-increment means the separator goes before every entry except the first.
				if (i++ != 0) {
					subTd.append("<br>");
				}

				String propName = it.next();
				subTd.append(propName);
				subTd.append(":");
				subTd.append(this.getPropsMap().get(propName));
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<table width=\"100%\" border=\"0\"");
			sb.append(" cellspacing=\"0\" cellpadding=\"0\"");
			sb.append(">");
			sb.append("<tr><td align=\"left\" ");
			if (isClickable()) {
				sb.append("class=\"olap-grid-clickable\" ");
			}
			sb.append("bofclass=\"" + this.getBofclass() + "\" ");
			sb.append("isClickable=\"" + this.isClickable() + "\" ");
			sb.append("isSubCell=\"true\" ");
			sb.append("style=\"width:50%;border: 0px #ffffff solid;font-weight:bold;\">");
			sb.append(((IRenderableText) data).getText());
			sb.append("</td><td align=\"left\" style=\"width:50%;border: 0px #ffffff solid;font-size:9pt;\">");
			sb.append(subTd.toString());
			sb.append("</td></tr>");
			sb.append("</table>");
			return sb.toString();
		}
	}

	public void setMemberPath(String memberPath) {
		this.memberPath = memberPath;
	}

	public String getMemberPath() {
		return memberPath;
	}

	public boolean isColumnHeaderLastRow() {
		return isColumnHeaderLastRow;
	}

	public void setColumnHeaderLastRow(boolean isColumnHeaderLastRow) {
		this.isColumnHeaderLastRow = isColumnHeaderLastRow;
	}

	public String getHierName() {
		return hierName;
	}

	public void setHierName(String hierName) {
		this.hierName = hierName;
	}

	public boolean isClickable() {
		if (data == null) {
			return false;
		}
		IRenderableText renderable = ((IRenderableText) data);
		return renderable.isClickable();
	}

	public String getGroupName() {
		if (data == null) {
			return "";
		}
		IRenderableText renderable = ((IRenderableText) data);
		return renderable.getGroupName();
	}

	/**
	 * This defaults to true, but isHasMenu reports it only for MEMBER cells.
	 */
	boolean hasMenu = true;

	public boolean isHasMenu() {
		if (bofclass != null && bofclass.equals("MEMBER"))
			return hasMenu;
		return false;
	}

	public void setHasMenu(boolean hasMenu) {
		this.hasMenu = hasMenu;
	}

	/**
	 * Copies position, spans, bofclass, collapse flag, hierarchy fields, indent, member path and
	 * both header flags, and shares the same result and data references. propsMap, hasMenu and
	 * inCol are not copied, so the clone starts with an empty map, hasMenu true and inCol false.
	 */
	public Object clone() {
		OlapTableCell cloneObj = new OlapTableCell(result, this.getData(),
				this.getRowIndex(), this.getColIndex());
		cloneObj.setBofclass(this.getBofclass());
		cloneObj.setCanCollapse(this.isCanCollapse());
		cloneObj.setColSpan(this.getColSpan());
		cloneObj.setHierIndex(this.getHierIndex());
		cloneObj.setHierName(this.getHierName());
		cloneObj.setIndent(this.getIndent());
		cloneObj.setColumnHeaderLastRow(this.isColumnHeaderLastRow());
		cloneObj.setMemberPath(this.getMemberPath());
		cloneObj.setRowHeader(this.isRowHeader());
		cloneObj.setRowSpan(this.getRowSpan());
		return cloneObj;
	}

	public boolean isInCol() {
		return inCol;
	}

	public void setInCol(boolean inCol) {
		this.inCol = inCol;
	}

}
