/*
 * Iterates the cells of a grid held as groups of table parts, each part being a list of rows.
 * Within a group, row i is read from every part in turn before row i+1, and then the next group
 * starts. The next cell is computed ahead of time, so hasNext is only a null check. The first cell
 * returned after a new row or group begins is marked as a row header.
 */
package bof.olap.query.client;

import java.util.Iterator;
import java.util.List;

public class OlapTableIterator implements Iterator<OlapTableCell> {
	private int groupIndex;
	private int partIndex;
	private int i;
	private int j;
	private boolean rowHeader;
	private OlapTableCell next;
	private List<List<OlapTableCell>>[][] olapTable;

	public OlapTableIterator(List<List<OlapTableCell>>[][] olapTable) {
		this.olapTable = olapTable;
		reset();
		this.next = getCurrentCell();
	}

	public boolean hasNext() {
		return next != null;
	}

	public OlapTableCell next() {
		OlapTableCell ret = this.next;
		inc();
		this.next = getCurrentCell();
		return ret;
	}

	public void remove() {
	}

	private synchronized void inc() {
		j++;
	}

	/**
	 * Skipped slots and boundary moves are handled by recursion, so call depth grows with the
	 * number of consecutive skipped positions.
	 */
	private synchronized OlapTableCell getCurrentCell() {
		if (groupIndex >= olapTable.length) {
			return null;
		}
		// All parts of row i are done, so the walk moves to row i+1 starting again at part 0.
		if (partIndex >= olapTable[groupIndex].length) {
			partIndex = 0;
			i++;
			j = 0;
			rowHeader = true;
			return getCurrentCell();
		}

		List<List<OlapTableCell>> olapTablePart = olapTable[groupIndex][partIndex];

		// The group ends as soon as the part being visited has no row i.
		if (i >= olapTablePart.size()) {
			groupIndex++;
			partIndex = 0;
			i = 0;
			j = 0;
			rowHeader = true;
			return getCurrentCell();
		}

		if (j >= olapTablePart.get(i).size()) {
			partIndex++;
			j = 0;
			return getCurrentCell();
		}

		OlapTableCell olapTableCell = olapTablePart.get(i).get(j);
		// A list entry is returned only at the position matching its own row and column indices. A
		// cell object stored at several positions is therefore yielded once.
		if (i == olapTableCell.getRowIndex() && j == olapTableCell.getColIndex()) {
			if (rowHeader) {
				olapTableCell.setRowHeader(true);
				rowHeader = false;
			}
			return olapTableCell;
		}
		j++;
		return getCurrentCell();
	}

	private synchronized void reset() {
		groupIndex = partIndex = i = j = 0;
		rowHeader = true;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < olapTable.length; i++) {
			for (int j = 0; j < olapTable[i].length; j++) {
				print(sb, olapTable[i][j]);
			}
		}
		return sb.toString();
	}

	public void print(StringBuilder sb, List<List<OlapTableCell>> tablePart) {
		sb.append("=================================\n");
		for (int i = 0; i < tablePart.size(); i++) {
			for (int j = 0; j < tablePart.get(i).size(); j++) {
				sb.append(tablePart.get(i).get(j) + "\t");
			}
			sb.append("\n");
		}
	}
}
