/*
 * Plain holder pairing a table's HTML with its lists of column and row positions; the setters keep
 * the given lists by reference and every getter returns null until set.
 */
package bof.olap.client;

import bof.olap.query.IPosition;

import java.util.List;

public class OlapTableBean {

	private String html;
	private List<IPosition> columnPosition;
	private List<IPosition> rowPosition;

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public List<IPosition> getColumnPosition() {
		return columnPosition;
	}

	public void setColumnPosition(List<IPosition> columnPosition) {
		this.columnPosition = columnPosition;
	}

	public List<IPosition> getRowPosition() {
		return rowPosition;
	}

	public void setRowPosition(List<IPosition> rowPosition) {
		this.rowPosition = rowPosition;
	}

}
