/*
 * Provides static helpers for reading an IResult, where axis 0 holds the column positions and axis
 * 1 the row positions. Sizes are reported as at least 1. A cell matches when the members of its
 * column and row positions together include every given member unique name. The matching cells can
 * be tested one at a time or collected from the whole result.
 */
package bof.olap.script;

import bof.olap.query.IAxis;
import bof.olap.query.ICell;
import bof.olap.query.IMember;
import bof.olap.query.IPosition;
import bof.olap.query.IResult;
import bof.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ScriptHelper {
	private ScriptHelper(){
		
	}
	
	/**
	 * An axis that is missing or has no positions counts as 1 column. getRowSize follows the same
	 * rule for rows.
	 */
	public static int getColumnSize(IResult result) {
		List<IPosition> columnPositions = ScriptHelper.getColumnPosition(result);
		int columnLength = 1;
		if(columnPositions.size() >0){
			columnLength = columnPositions.size();
		}
		return columnLength;
	}

	public static int getRowSize(IResult result) {
		List<IPosition> rowPositions = ScriptHelper.getRowPosition(result);
		int rowLength = 1;
		if(rowPositions.size() > 0){
			rowLength = rowPositions.size();
		}
		return rowLength;
	}

	public static List<IPosition> getColumnPosition(IResult result){
		return getPositsions(result.getAxes(), 0);
	}

	public static List<IPosition> getRowPosition(IResult result){
		return getPositsions(result.getAxes(), 1);
	}

	//result [][]: [column-pos]:[pos]{memberPath}
	public static boolean isSpecifiedCellPostionContainMemberPath(IResult result, int columnIndex,
			int rowIndex, String[] memberPaths) {
		List<IMember> cellMembers = new ArrayList<IMember>();
		List<IPosition> columnPositions = ScriptHelper.getColumnPosition(result);
		List<IPosition> rowPositions = ScriptHelper.getRowPosition(result);
		// An index not below the position count adds no members instead of failing, so only the
		// other axis is checked.
		if(columnIndex < columnPositions.size()){
			IPosition columnPos = columnPositions.get(columnIndex);
			for(int i=0; i<columnPos.getMembers().length; i++){
				cellMembers.add(columnPos.getMembers()[i]);
			}
		}
			
		if(rowIndex < rowPositions.size()){
			IPosition rowPos = rowPositions.get(rowIndex);
			for(int i=0; i<rowPos.getMembers().length; i++){
				cellMembers.add(rowPos.getMembers()[i]);
			}
		}
		return isContainAllMemberPaths(memberPaths, cellMembers);
	}
	
	/**
	 * Cells are walked in row-major order. With 3 columns and 2 rows, cells 0 to 5 pair with
	 * (c0,r0), (c1,r0), (c2,r0), (c0,r1), (c1,r1), (c2,r1). A result with no axes gives an empty
	 * list.
	 */
	public static List<ICell> getCellsByMemberPath(IResult result, String[] memberPaths) {
		List<ICell> cells = new ArrayList<ICell>();
		IAxis[] axes = result.getAxes();
		if (axes.length > 0) {
			List<IPosition> columnPositions = getPositsions(axes, 0);
			int colPosSize = columnPositions.size();
			List<IPosition> rowPositions = getPositsions(axes, 1);
			int rowPosSize = rowPositions.size();
			int columnIndex = 0;
			int rowIndex = 0;
			for(ICell cell: result.getCells()) {
				List<IMember> cellMembers = new ArrayList<IMember>();
				if(colPosSize>0) {
					IPosition colPos = columnPositions.get(columnIndex);
					for(IMember cellMember: colPos.getMembers()) {
						cellMembers.add(cellMember);
					}
					// The column index cycles through the columns for every cell.
					columnIndex = (columnIndex+1) % colPosSize; //0,1,2,0,1,2...
					if(rowPosSize >0){
						IPosition rowPos = rowPositions.get(rowIndex);
						for(IMember cellMember: rowPos.getMembers()) {
							cellMembers.add(cellMember);						
						}
						// The row index advances only when the column index has just wrapped back
						// to 0, which means a full row has been read.
						if(columnIndex == 0) {
							rowIndex = (rowIndex+1) % rowPosSize; //0,1,2,0,1,2...
						}			
						
					}
					if(isContainAllMemberPaths(memberPaths, cellMembers)) {
						cells.add(cell);
					}	
				} else {
					throw new RuntimeException("TODO: it's impossible to get here.");
				}
			}		
		}
		return cells;
	}

	/**
	 * cellMembers contain the member of the memberPaths.
	 */
	private static boolean isContainAllMemberPaths(String[] memberPaths,
			List<IMember> cellMembers) {
		for(String memberPath: memberPaths) {
			if (! isContainMemberPath(memberPath, cellMembers)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isContainMemberPath(String memberPath,
			List<IMember> cellMembers) {
		for (IMember member : cellMembers) {
			// Members are compared by unique name against the path string.
			if (StringUtil.equals(member.getUniqueName(), memberPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An axis ordinal beyond the result's axes gives an empty list, which the size helpers turn
	 * into 1.
	 */
	private static List<IPosition> getPositsions(IAxis[] axes, int axisOrdinal){
		List<IPosition> positions = new ArrayList<IPosition>();
		if(axisOrdinal < axes.length){
			IAxis axis = axes[axisOrdinal];
			positions.addAll(axis.getPositions());
		}
		return positions;
	}
}
