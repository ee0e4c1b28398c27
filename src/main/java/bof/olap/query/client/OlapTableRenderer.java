/*
 * Turns an OLAP query result into a grid of table cells: column headers, row headers, a corner of
 * hierarchy labels and the data cells. It can return them as an iterator over these blocks or as
 * one row-by-row matrix. Each axis header is built one level list at a time, holding one entry per
 * axis position. Repeated members are merged through spans, and with showParent their ancestors
 * are shown on extra levels. Row headers are built in the column layout and then transposed. When
 * a query object is present, the macro service is told about the table and about every created
 * cell, and member property values are copied onto member cells.
 */
package bof.olap.query.client;

import bof.macro.IMacroService;
import bof.olap.OlapMetadataService;
import bof.olap.OlapQueryService;
import bof.olap.meta.DimensionHierarchy;
import bof.olap.meta.MemberPropertySetting;
import bof.olap.query.ICell;
import bof.olap.query.IHierarchy;
import bof.olap.query.IMember;
import bof.olap.query.IOlapQueryBO;
import bof.olap.query.IPosition;
import bof.olap.query.IResult;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryAxisDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.olap.query.querydefine.Selection;
import bof.olap.query.querydefine.SelectionType;

import com.tonbeller.jpivot.olap.mdxparse.Formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OlapTableRenderer {
    /**
     * May be null; then no macro events fire and no member property values are loaded for header
     * cells.
     */
    private IOlapQueryBO olapQueryBO;

    public OlapTableRenderer(IOlapQueryBO olapQueryBO) {
        this.olapQueryBO = olapQueryBO;
    }

    /**
     * With showParent false, every hierarchy gets exactly one header level, whatever the depth of
     * its members.
     */
    public Iterator<OlapTableCell> render(IResult result) {
        return render(result, false);
    }

    /**
     * render olap result,
     *
     * @param result     a olap query result
     * @param showParent whether to display the parent member of the member in the not first level
     * @return Iterator<OlapTableCell>
     */
    public Iterator<OlapTableCell> render(IResult result, boolean showParent) {
        // The table event fires before any cell is created, so handlers see onRenderTable before
        // the onRenderCell events that createOlapTableCell fires for each cell.
        IMacroService macroService = OlapQueryService.getInstance().getMacroService();
        if (olapQueryBO != null) {
            macroService.fire(olapQueryBO, "olapTable", "onRenderTable", new Object[]{result}, false);
        }

        // Column headers come first because renderCorner sizes the corner from the column header
        // row count and the row header column count.
        List<List<OlapTableCell>> colsAxis = renderColsAxis(result, showParent);
        List<List<OlapTableCell>> rowsAxis = renderRowsAxis(result, showParent);
        List<List<OlapTableCell>> corner = renderCorner(result, colsAxis, rowsAxis);
        List<List<OlapTableCell>> dataArea = renderDataArea(result);

        // Without row headers the corner is empty, so the blocks stack vertically: data alone, or
        // column headers above data.
        if (rowsAxis.size() == 0) {
            if (colsAxis.size() == 0) {
                return new OlapTableIterator(new List[][]{{dataArea}});
            } else {
                return new OlapTableIterator(new List[][]{{colsAxis}, {dataArea}});
            }
        } else {
            // Two block rows: corner beside column headers, then row headers beside data.
            return new OlapTableIterator(new List[][]{{corner, colsAxis}, {rowsAxis, dataArea}});
        }
    }

    /**
     * render olap result, return an two dimensional matrix,
     *
     * @param result     a olap query result
     * @param showParent whether to display the parent member of the member in the not first level
     * @return List<List<OlapTableCell>>
     */
    public List<List<OlapTableCell>> renderMatrix(IResult result, boolean showParent) {
        IMacroService macroService = OlapQueryService.getInstance().getMacroService();
        if (olapQueryBO != null) {
            macroService.fire(olapQueryBO, "olapTable", "onRenderTable", new Object[]{result}, false);
        }

        List<List<OlapTableCell>> colsAxis = renderColsAxis(result, showParent);
        List<List<OlapTableCell>> rowsAxis = renderRowsAxis(result, showParent);
        List<List<OlapTableCell>> corner = renderCorner(result, colsAxis, rowsAxis);
        List<List<OlapTableCell>> dataArea = renderDataArea(result);

        List<List<OlapTableCell>> matrix = new ArrayList<List<OlapTableCell>>();
        if (rowsAxis.size() == 0) {
            if (colsAxis.size() == 0) {
                // With no headers at all the data area list itself is returned, not a copy.
                matrix = dataArea;
            } else {
                matrix.addAll(colsAxis);
                matrix.addAll(dataArea);
            }
        } else {
            // The corner has one row per column header row, so row i of the corner is joined with
            // column header row i.
            for (int i = 0; i < corner.size(); i++) {
                List<OlapTableCell> cellList = new ArrayList<OlapTableCell>();
                cellList.addAll(corner.get(i));
                cellList.addAll(colsAxis.get(i));
                matrix.add(cellList);
            }
            // Row header rows and data rows both come one per row-axis position, so row i of each
            // is joined side by side.
            for (int i = 0; i < rowsAxis.size(); i++) {
                List<OlapTableCell> cellList = new ArrayList<OlapTableCell>();
                cellList.addAll(rowsAxis.get(i));
                cellList.addAll(dataArea.get(i));
                matrix.add(cellList);
            }
        }
        return matrix;
    }

    /**
     * Builds the header for one axis as a list of level lists, each with one entry per position on
     * the axis. A cell that spans several positions or levels is stored by reference in every
     * entry it covers. Axis 0 is columns and axis 1 is rows; for rows the row and column indexes
     * of the cells are swapped, but the list layout stays the same.
     */
    private List<List<OlapTableCell>> renderAxis(IResult result, boolean isColsAxis, boolean showParent) {
        int axisOrdinal = isColsAxis ? 0 : 1;
        List<List<OlapTableCell>> rows = null;
        OlapTableCell olapTableCell = null;
        List<List<OlapTableCell>> colsAxis = new ArrayList<List<OlapTableCell>>();
        Map<String, String> memberAndMemberPathMap = new HashMap<String, String>();

        // A result with only a column axis has no axis 1, so the row header is empty.
        if (axisOrdinal >= result.getAxes().length) {
            return colsAxis;
        }

        List<IPosition> positions = result.getAxes()[axisOrdinal].getPositions();
        int posCount = positions.size();
        if (posCount == 0) {
            return colsAxis;
        }

        // The hierarchy count is read from the first position; the loops below index each
        // position's members with it.
        int hierCount = positions.get(0).getMembers().length;

        OlapMetadataService metadataService = OlapMetadataService.getInstance();
        Map<String, List<MemberPropertySetting>> propSettingMap = new HashMap<String, List<MemberPropertySetting>>();
        Map<String, Map<String, Map<String, String>>> hierMemberPropMap = new HashMap<String, Map<String, Map<String, String>>>();
        // Member property settings are grouped by hierarchy name so each hierarchy on this axis
        // can fetch its property values in one metadata call.
        if (olapQueryBO != null) {
            for (MemberPropertySetting propSetting : olapQueryBO.getMemPropSettings()) {
                DimensionHierarchy hier = metadataService.getHierarchyById(propSetting.getHierId());
                List<MemberPropertySetting> hierMemberPropertySettingList = propSettingMap.get(hier.getName());
                if (hierMemberPropertySettingList == null) {
                    hierMemberPropertySettingList = new ArrayList<MemberPropertySetting>();
                    propSettingMap.put(hier.getName(), hierMemberPropertySettingList);
                }
                hierMemberPropertySettingList.add(propSetting);
            }

            OlapQueryDefine queryDefine = olapQueryBO.getCurrentQueryState();
            OlapQueryAxisDefine axisDefine = queryDefine.getAxisList().get(axisOrdinal);
            for (HierarchyDefine hierDefine : axisDefine.getHierarchys()) {
                List<String> expList = new ArrayList<String>();
                List<Formula> formulas = olapQueryBO.getFormulasByHierarchyName(hierDefine.getName());
                // Custom XMLA members contribute no MDX expression to the property lookup.
                for (Selection selection : hierDefine.getSelections()) {
                    if (selection.getSelectionType() == SelectionType.CUSTOM_XMLA_MEMBER) {
                        continue;
                    }
                    expList.add(selection.getMdx());
                }
                List<MemberPropertySetting> hierMemberPropertySettingList = propSettingMap.get(hierDefine.getName());
                // The returned map is keyed by member unique name, as the lookup during cell
                // creation relies on.
                Map<String, Map<String, String>> memberProps = metadataService.getMemberProp(expList, hierMemberPropertySettingList, formulas);
                hierMemberPropMap.put(hierDefine.getName(), memberProps);
            }

        }
        int rowIndexBase = 0;

        // 查找每个层次的范围
        int[][] levelRange = findLevelRange(positions, hierCount, showParent);

        // Each hierarchy adds maxDepth - minDepth + 1 level lists; without showParent that is one
        // list per hierarchy.
        for (int i = 0; i < hierCount; i++) {
            int minDepth = levelRange[i][0];
            int maxDepth = levelRange[i][1];
            rows = new ArrayList<List<OlapTableCell>>();
            for (int j = 0; j < (maxDepth + 1 - minDepth); j++) {
                rows.add(new ArrayList<OlapTableCell>());
            }

            for (int j = 0; j < posCount; j++) {
                IMember member = positions.get(j).getMembers()[i];
                int depth = 0;
                // Without showParent depth stays 0 and minDepth is 0, so k is always 0 and no fill
                // or parent levels are built.
                if (showParent) {
                    depth = member.getLevel().getDepth();
                }
                int k = depth - minDepth;
                // levelIndex equals the index this level list will have in the final result,
                // because rowIndexBase counts the lists already added for earlier hierarchies.
                int levelIndex = showParent ? rowIndexBase + k : i;
                int rowIndex = isColsAxis ? levelIndex : j;
                int colIndex = isColsAxis ? j : levelIndex;

                // Merging is never chosen at j == 0, so olapTableCell always holds the cell
                // created at an earlier position when it is extended here.
                boolean needMergeCell = ifNeedMergeCell(positions, hierCount, posCount, i, j);
                if (needMergeCell) {
                    if (isColsAxis) {
                        olapTableCell.incColSpan();
                    } else {
                        olapTableCell.incRowSpan();
                    }
                } else {
                    olapTableCell = createOlapTableCell(result, member, rowIndex, colIndex);
                    olapTableCell.setInCol(isColsAxis);
                    String hierString = member.getLevel().getHierarchyName();
                    Map<String, Map<String, String>> memberPropsMap = hierMemberPropMap.get(hierString);
                    if (memberPropsMap != null) {
                        Map<String, String> memberProps = memberPropsMap.get(member.getUniqueName());
                        if (memberProps != null) {
                            olapTableCell.getPropsMap().putAll(memberProps);
                        }
                    }
                    olapTableCell.setBofclass("MEMBER");
                    olapTableCell.setHierName(member.getLevel().getHierarchyName());
                    olapTableCell.setHierIndex(i);
                    olapTableCell.setIndent(member.getLevel().getDepth());
                    String memberPath = makeMemberPath(positions, i, j);
                    olapTableCell.setMemberPath(memberPath);
                    // Member unique names containing these markers get cells without a popup menu.
                    if (member.getUniqueName().indexOf("BOF_Subtotal") != -1 || member.getUniqueName().indexOf("BOF_Func_") != -1) {
                        // 此虚拟成员为小计、表函数成员，不允许弹出菜单
                        olapTableCell.setHasMenu(false);
                    }
                    memberAndMemberPathMap.put(member.getUniqueName(), memberPath);
                    if (isColsAxis && i == hierCount - 1) {
                        // 列头的最后一行
                        olapTableCell.setColumnHeaderLastRow(true);
                    }
                }
                // The same cell goes into level k at this position, so every level list gains
                // exactly one entry per position: parents fill levels above k and the loop below
                // fills the deeper ones. The get(j - 1) calls for parents rely on this.
                rows.get(k).add(olapTableCell);
                if (!needMergeCell) {
                    if (isColsAxis) {
                        // A member shallower than the deepest member of its hierarchy stretches
                        // down over the remaining levels. For example, with depths 0 to 2, a
                        // member at depth 1 grows by 2 - 1 = 1 level.
                        olapTableCell.incRowSpan(maxDepth - depth);
                    } else {
                        olapTableCell.incColSpan(maxDepth - depth);
                    }
                }

                // 填充空白
                for (k = depth - minDepth + 1; k < (maxDepth - minDepth + 1); k++) {
                    // Deeper levels reuse the same spanned cell so each level list keeps one entry
                    // per position.
                    rows.get(k).add(olapTableCell);
                }

                // 构建父行
                IMember parentMember = member;
                // Walks up one ancestor per shallower level, from level k - 1 to level 0.
                for (k = depth - minDepth - 1; k >= 0; k--) {
                    parentMember = parentMember.getParent();
                    OlapTableCell prevParentCell = null;
                    OlapTableCell parentCell = null;
                    if (needMergeCell) {
                        // 然后增加列合并单元格的行跨即可
                        prevParentCell = rows.get(k).get(j - 1);
                        // A merged member means its ancestors equal those of the previous
                        // position, so the previous parent cell at this level is widened.
                        if (isColsAxis) {
                            prevParentCell.incColSpan();
                        } else {
                            prevParentCell.incRowSpan();
                        }
                        parentCell = prevParentCell;
                    } else {
                        if (j > 0) {
                            prevParentCell = rows.get(k).get(j - 1);
                        }
                        // The previous entry is reused only if it shows the same ancestor and
                        // spans a single level. Otherwise it is a member cell stretched down from
                        // this level, which must not absorb a parent.
                        boolean mergeCell = prevParentCell != null && prevParentCell.getData().equals(parentMember);
                        if (mergeCell) {
                            mergeCell = isColsAxis ? prevParentCell.getRowSpan() == 1 : prevParentCell.getColSpan() == 1;
                        }
                        if (mergeCell) {
                            // 前一个父行单元格存在，并且与当前行需要显示的父行成员相同，
                            // 则扩展前一个父行单元格的行跨
                            if (isColsAxis) {
                                prevParentCell.incColSpan();
                            } else {
                                prevParentCell.incRowSpan();
                            }
                            parentCell = prevParentCell;
                        } else {
                            levelIndex = showParent ? rowIndexBase + k : i;
                            rowIndex = isColsAxis ? levelIndex : j;
                            colIndex = isColsAxis ? j : levelIndex;
                            // Parent cells get no member path and no menu, unlike member cells.
                            parentCell = createOlapTableCell(result, parentMember, rowIndex, colIndex);
                            parentCell.setInCol(isColsAxis);
                            parentCell.setBofclass("MEMBER");
                            parentCell.setHasMenu(false);//对父级目录不显示菜单
                            String parentMemberPath = null;
                            if (parentMemberPath != null) {
                                parentCell.setMemberPath(parentMemberPath);
                            }
                        }
                    }
                    rows.get(k).add(parentCell);
                }
            }
            colsAxis.addAll(rows); // 将每层的维度层次的所有层的行信息添加到列头中
            // 加载行头或列头
            rowIndexBase += (levelRange[i][1] - levelRange[i][0] + 1);// 每层维度层次的起始位置
        }
        // Span splitting runs after all hierarchies are laid out, because it compares each level
        // with the level before it.
        rebuildCellsArray(colsAxis, isColsAxis);

        return colsAxis;
    }

    /**
     *
     * @param cellsList 列头单元或行头单元
     * @param isColsAxis 是否为列坐标轴
     */
    private void rebuildCellsArray(List<List<OlapTableCell>> cellsList, boolean isColsAxis) {
        // Makes sure no cell spans more positions than the cell at the same position in the
        // previous level list. The remainder is split into a clone placed over the remaining
        // positions. The loop later reaches the clone itself, so it can be split again. Example: a
        // column span of 4 under a span of 2 becomes 2 + 2, and the clone's column index moves 2
        // to the right.
        for (int i = 0; i < cellsList.size(); i++) {
            List<OlapTableCell> cells = cellsList.get(i);
            for (int j = 0; j < cells.size(); j++) {
                OlapTableCell cell = cells.get(j);
                if (i - 1 >= 0) {
                    OlapTableCell preCell = cellsList.get(i-1).get(j);
                    if (isColsAxis) {
                        if (preCell.getColSpan() < cell.getColSpan()) {
                            OlapTableCell cloneCell = (OlapTableCell)cell.clone();
                            cloneCell.setColSpan(cell.getColSpan() - preCell.getColSpan());
                            cloneCell.setColIndex(cell.getColIndex() + preCell.getColSpan());
                            cell.setColSpan(preCell.getColSpan());
                            for (int k = 0; k < cloneCell.getColSpan(); k++) {
                                // The clone's row index equals its level list index and its column
                                // index equals its position, so these calls overwrite exactly the
                                // entries the clone now covers.
                                replaceCell(cloneCell.getRowIndex(), cloneCell.getColIndex() + k, cellsList, cloneCell);
                            }
                        }
                    } else {
                        if (preCell.getRowSpan() < cell.getRowSpan()) {
                            OlapTableCell cloneCell = (OlapTableCell)cell.clone();
                            cloneCell.setRowSpan(cell.getRowSpan() - preCell.getRowSpan());
                            cloneCell.setRowIndex(cell.getRowIndex() + preCell.getRowSpan());
                            cell.setRowSpan(preCell.getRowSpan());
                            for (int k = 0; k < cloneCell.getRowSpan(); k++) {
                                // For the row axis the level list index is in the column index and
                                // the position is in the row index, matching the swapped indexes
                                // set in renderAxis.
                                replaceCell(cloneCell.getColIndex(), cloneCell.getRowIndex() + k, cellsList, cloneCell);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserting at j and then removing the shifted old entry at j + 1 swaps the element at j in
     * place, keeping the list length.
     */
    private void replaceCell(int i, int j, List<List<OlapTableCell>> cellsList, OlapTableCell cell) {
        List<OlapTableCell> cells = cellsList.get(i);
        cells.add(j, cell);
        cells.remove(j + 1);
    }

    /**
     * 根据层次编号、位置编号，生成MemberPath,
     */
    private String makeMemberPath(List<IPosition> positions, int hierIndex, int posIndex 	) {
        // Builds a bracketed, comma-separated list of the quoted unique names of members 0 through
        // hierIndex of one position. For hierIndex 1 it yields ["u0", "u1"], where u0 and u1 are
        // the two members' unique names.
        String strMemberPath = "[";
        for (int i = 0; i <= hierIndex; i++) {
            IMember member = positions.get(posIndex).getMembers()[i];
            strMemberPath += "\"" + member.getUniqueName() + "\"";
            if (i < hierIndex) {
                strMemberPath += ", ";
            }
        }
        strMemberPath += "]";
        return strMemberPath;
    }

    /**
     * 计算每层维度所选成员的深度范围数组
     */
    private int[][] findLevelRange(List<IPosition> positions, int hierCount, boolean showParent) {
        // 计算每个层次的范围
        int[][] range = new int[hierCount][];
        for (int i = 0; i < hierCount; i++) {
            // range格式为：[ { 最小值，最大值 }, { 最小值，最大值 }, { 最小值，最大值 }... ]
            if (showParent) {
                // These start values are replaced by the first position's depths; renderAxis only
                // calls this with at least one position.
                range[i] = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE};
            } else {
                range[i] = new int[]{0, 0};
            }
        }
        // Without showParent every range is {0, 0}, giving one level per hierarchy.
        if (!showParent) {
            return range;
        }
        for (IPosition position : positions) {
            for (int i = 0; i < hierCount; i++) {
                IMember member = position.getMembers()[i];
                int depth = member.getLevel().getDepth();
                // 设置某个层次的最小深度
                if (depth < range[i][0]) {
                    range[i][0] = depth;
                }
                // 设置某个层次的最大深度
                if (depth > range[i][1]) {
                    range[i][1] = depth;
                }
            }
        }
        return range;
    }

    /**
     * 判断是否可以合并单元格
     */
    private boolean ifNeedMergeCell(List<IPosition> positions, int hierCount, int posCount, int hierIndex, int posIndex) {
        // posCount and hierCount are not read here.
        if (posIndex == 0) { // 第一行或第一列不合并
            return false;
        }
        IMember prevMember = positions.get(posIndex - 1).getMembers()[hierIndex];
        IMember member = positions.get(posIndex).getMembers()[hierIndex];
        // For an inner hierarchy, the member must also match the previous position's member of the
        // hierarchy just outside it. Otherwise a repeat under a new outer member starts a new
        // cell. Hierarchies further out are not compared.
        boolean needMergeCell = prevMember.equals(member);
        if (needMergeCell && hierIndex > 0) {
            // 如果与前一行的层次编号相等，则判断上一个的根成员是否相同
            prevMember = positions.get(posIndex - 1).getMembers()[hierIndex - 1];
            member = positions.get(posIndex).getMembers()[hierIndex - 1];
            needMergeCell &= prevMember.equals(member);
        }
        return needMergeCell;
    }

    /**
     * 生成列头单元
     *
     * @return {@link List<List<OlapTableCell>>}
     */
    private List<List<OlapTableCell>> renderColsAxis(IResult result, boolean showParent) {
        // Column header lists are used as built, one list per header row.
        return renderAxis(result, true, showParent);
    }

    /**
     * 根据IPosition 生成行头单元
     *
     * @return List<List<OlapTableCell>>
     */
    private List<List<OlapTableCell>> renderRowsAxis(IResult result, boolean showParent) {
        List<OlapTableCell> row = null;
        // Row header lists come back one per level; transposing gives one row per row position
        // with one cell per level column.
        List<List<OlapTableCell>> asColsAxis = renderAxis(result, false, showParent);
        List<List<OlapTableCell>> rowsAxis = new ArrayList<List<OlapTableCell>>();
        int j;

        int colCount = asColsAxis.size();
        if (colCount == 0) {
            return rowsAxis;
        }

        // Every level list has one entry per position, so the first list's size is the number of
        // row positions.
        int rowCount = asColsAxis.get(0).size();
        if (rowCount == 0) {
            return rowsAxis;
        }

        for (int i = 0; i < rowCount; i++) {
            rowsAxis.add(row = new ArrayList<OlapTableCell>());
            for (j = 0; j < colCount; j++) {
                row.add(asColsAxis.get(j).get(i));
            }
        }
        return rowsAxis;
    }

    /**
     * 生成移动了角
     *
     * @param colsAxis 列头单元格
     * @param rowsAxis 行头单元格
     * @return List<List<OlapTableCell>>
     */
    private List<List<OlapTableCell>> renderCorner(IResult result, List<List<OlapTableCell>> colsAxis,
                                                   List<List<OlapTableCell>> rowsAxis) {
        List<OlapTableCell> row = null;
        List<List<OlapTableCell>> corner = new ArrayList<List<OlapTableCell>>();
        // With fewer than two axes there are no row headers, so no corner is needed.
        if (result.getAxes().length < 2) { // there are cases where a query
            // returns only columns
            return corner;
        }
        int rowCount = colsAxis.size();
        if (rowCount == 0) {
            return corner;
        }

        if (rowsAxis.size() == 0) {
            return corner;
        }

        int colCount = rowsAxis.get(0).size();
        if (colCount == 0) {
            return corner;
        }

        List<OlapTableCell> firstRow = rowsAxis.get(0);
        List<OlapTableCell> hierCells = new ArrayList<OlapTableCell>(); // size should be the
        // number of hierarchies
        OlapTableCell cell;
        OlapTableCell memberCell;
        IMember member;
        IMember preMember;
        IHierarchy hier;
        // Each row header column gets a HIERARCHY cell spanning all column header rows.
        // Consecutive columns of the same hierarchy share one cell whose column span grows per
        // column. For example, with showParent, three levels of one hierarchy give one cell with
        // span 3.
        for (int i = 0; i < firstRow.size(); i++) {
            // loop over hierarchies
            memberCell = firstRow.get(i);
            member = (IMember) memberCell.getData();
            hier = member.getLevel().getHierarchy(); // cur hier
            cell = createOlapTableCell(result, hier, 0, i);
            cell.setRowSpan(rowCount);
            cell.setBofclass("HIERARCHY");
            if (i == 0) {
                hierCells.add(cell);
                continue; // first hierarchy
            }

            OlapTableCell preCell = firstRow.get(i - 1);
            preMember = (IMember) preCell.getData();
            if (!hier.equals(preMember.getLevel().getHierarchy())) {
                hierCells.add(cell);
                continue;
            }
            // The freshly created cell is dropped in favour of the previous column's cell.
            // hierCells keeps one entry per column, so index i - 1 is that column's cell.
            cell = hierCells.get(i - 1);
            cell.setColSpan(cell.getColSpan() + 1);
            hierCells.add(cell);
        }
        // Every corner row holds the same cell references, mirroring how spanned header cells are
        // stored.
        for (int i = 0; i < rowCount; i++) {
            corner.add(row = new ArrayList<OlapTableCell>());
            for (int j = 0; j < hierCells.size(); j++) {
                row.add(hierCells.get(j));
            }
        }
        return corner;
    }

    /**
     * 生成数据区单元格
     *
     * @return List<List<OlapTableCell>>
     */
    private List<List<OlapTableCell>> renderDataArea(IResult result) {
        // Data cells are laid out with the first index as row and the second as column, taken
        // row-major from the result's flat cell list.
        List<List<OlapTableCell>> dataArea = new ArrayList<List<OlapTableCell>>(); // first index
        // row/second
        // column
        List<OlapTableCell> row = null;
        OlapTableCell olapTableCell = null;
        // With no axes the result holds one scalar cell, which becomes a single-cell data area.
        if (result.getAxes().length == 0) {
            // it MUST be a resulte with only a scalar cell
            ICell cell = result.getCells().get(0);
            dataArea.add(row = new ArrayList<OlapTableCell>());
            row.add(olapTableCell = createOlapTableCell(result, cell, 0, 0));
            olapTableCell.setBofclass("DATA");
            return dataArea;
        }

        int colCount = result.getAxes()[0].getPositions().size();
        // rowCount stays -1 when there are no columns and no row axis, which yields an empty data
        // area.
        int rowCount = -1;
        if (colCount == 0) {
            // With no column positions but a row axis, one empty row list is produced for each row
            // position.
            if (result.getAxes().length >= 2) {
                // query has only columns axis
                // definitly, there can be only one IPosition on the columns
                // axis
                rowCount = result.getAxes()[1].getPositions().size();
            }
        } else {
            // normally 1D (then result is an array) or 2D axes
            // index = i*colCount+j
            rowCount = result.getCells().size() / colCount;
        }
        ICell cell;
        // Example: 3 columns and 6 cells give 2 rows; the cell at row 1, column 2 is read from
        // index 3 * 1 + 2 = 5.
        for (int i = 0; i < rowCount; i++) {
            dataArea.add(row = new ArrayList<OlapTableCell>());
            for (int j = 0; j < colCount; j++) {
                cell = result.getCells().get(colCount * i + j);
                row.add(olapTableCell = createOlapTableCell(result, cell, i, j));
                olapTableCell.setBofclass("DATA");
            }
        }
        return dataArea;
    }

    /**
     * 生成 OlapTableCell,并派发给bof.macro以处理其他事项（如设置表格单元格格式）
     *
     * @param cellData   单元格数据
     * @param rowIndex   行号
     * @param colIndex   列号
     * @return OlapTableCell
     */
    private OlapTableCell createOlapTableCell(IResult result, Object cellData, int rowIndex, int colIndex) {
        IMacroService macroService = OlapQueryService.getInstance().getMacroService();
        OlapTableCell cell = new OlapTableCell(result, cellData, rowIndex, colIndex);
        if (olapQueryBO != null) {
            // The handler receives the cell's data (a member, hierarchy or result cell), not the
            // OlapTableCell itself.
            macroService.fire(olapQueryBO, "olapTable", "onRenderCell", new Object[]{cell.getData()}, false);
        }
        return cell;
    }

}
