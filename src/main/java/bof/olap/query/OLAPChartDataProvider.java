/*
 * Turns the current result of an OLAP query, looked up by client id, into chart data: a list of
 * fields and a list of rows of value and display pairs. init must run before getDataSet or
 * getDataSetField return anything; it reads the column axis (0) and row axis (1) and makes one
 * chart row per table row or per table column depending on drawChartType. Each row starts with an
 * identifier cell for its position, then one cell per position on the other axis, leaving out
 * subtotal positions unless drawSubTotal is set.
 */
package bof.olap.query;

import bof.chart.chartdata.AbstractChartDataProvider;
import bof.chart.chartdata.BaseChartData;
import bof.chart.chartdata.ChartCellData;
import bof.chart.chartdata.ChartDataField;
import bof.chart.chartdata.IProviderInfo;
import bof.olap.OlapQueryService;

import java.util.ArrayList;
import java.util.List;

/**
 * OLAPChartDataProvider.
 * 			返回olap图表专用的数据容器
 */
public class OLAPChartDataProvider extends AbstractChartDataProvider
{
	/**
	 * Values for drawChartType: 0 makes one chart row per table row, 1 one per table column.
	 */
	public static final int DrawChartByRow = 0;
	public static final int DrawChartByColumn = 1;

	public static final String PrividerType = "OlapChartDataProvider";

	/**
	 * Key passed to OlapQueryService to find the query whose result is charted.
	 */
	String olapClientId = null;
	int drawChartType;
	boolean drawSubTotal = false;
	/**
	 * Null until init finds a query and a result.
	 */
	BaseChartData data;

	public OLAPChartDataProvider(String olapClientId, int type, boolean drawSubTotal) 
	{
		this.olapClientId = olapClientId;
		this.drawChartType = type;
		this.drawSubTotal = drawSubTotal;
	}

	public void close() {

	}

	public BaseChartData getDataSet() 
	{
		return data;
	}

	public List<ChartDataField> getDataSetField() 
	{
		if (data != null) {
			return data.getFields();
		} else {
			return null;
		}
	}

	public IProviderInfo getSetting() 
	{
		return null;
	}

	public String getType() 
	{
		return PrividerType;
	}

	public void init()
	{
		// With no query or no result, data stays null; with an empty cell list it keeps empty
		// field and row lists.
		OlapQueryBO bo = OlapQueryService.getInstance().getOlapQueryBO(olapClientId);
		if (bo == null) 
		{
			return;
		}
		IResult result = bo.getResult();
		if (result == null) 
		{
			return;
		}
		// 格式化数据
		data = new BaseChartData();
		data.setData(new ArrayList<List<ChartCellData>>());
		data.setFields(new ArrayList<ChartDataField>());

		if (result.getCells().size() == 0) 
		{
			return;
		}
		// With too few axes or any other drawChartType, no branch runs and data keeps its empty
		// lists.
		if (drawChartType == OLAPChartDataProvider.DrawChartByRow && result.getAxes().length > 0)
		{
			// With a row axis, the first field is an ID column named after the row hierarchies;
			// with only a column axis, rows get no identifier cell.
			if (result.getAxes().length > 1) 
			{
				ChartDataField field = getChartFieldFromHierarchyPosition(result.getAxes()[1].getPositions().get(0));
				data.getFields().add(field);
			}
			List<IPosition> positionList = result.getAxes()[0].getPositions();
			// Subtotal columns add no field here, and their cells are skipped in every row below.
			for (IPosition position : positionList)
			{
				ChartDataField field = getChartFieldFromMembers(position.getMembers());
				if (field != null) 
				{
					data.getFields().add(field);
				}
			}
			int columnSize = result.getAxes()[0].getPositions().size();
			List<ICell> cellList = result.getCells();
			List<ChartCellData> list = null;
			ChartCellData cd = null;
			// Cells are stored row by row, so i steps one row at a time: with 3 columns, i = 6 is
			// row 2 and covers cells 6, 7 and 8.
			for (int i = 0; i < cellList.size(); i = i + columnSize) 
			{
				list = new ArrayList<ChartCellData>();
				if (result.getAxes().length > 1)
				{
					IPosition rowPosition = result.getAxes()[1].getPositions().get(i / columnSize);
					ChartDataField field = getChartFieldFromMembers(rowPosition.getMembers());
					if (field == null) 
					{
						// A subtotal row is dropped whole, identifier and cells.
						continue;
					}
					cd = new ChartCellData();
					cd.setValue(field.getId());
					cd.setDisplayValue(field.getAlias());
					list.add(cd);
				}
				for (int j = 0; j < columnSize; j++) 
				{
					if (getChartFieldFromMembers(positionList.get(j).getMembers()) == null)
					{
						continue;
					}
					ICell cell = cellList.get(i + j);
					cd = new ChartCellData();
					cd.setValue(cell.getValue() == null ? "" : cell.getValue().toString());
					cd.setDisplayValue(cell.getFormattedValue() == null ? "": cell.getFormattedValue().toString());
					list.add(cd);
				}
				data.getData().add(list);
			}
		} else if (drawChartType == OLAPChartDataProvider.DrawChartByColumn && result.getAxes().length > 1)
		{
			// Transposed layout: the ID field names the column hierarchies, and one field follows
			// per row position.
			ChartDataField columnField = getChartFieldFromHierarchyPosition(result.getAxes()[0].getPositions().get(0));
			data.getFields().add(columnField);
			List<IPosition> positionList = result.getAxes()[1].getPositions();
			for (IPosition position : positionList)
			{
				ChartDataField field = getChartFieldFromMembers(position.getMembers());
				if (field != null) 
				{
					data.getFields().add(field);
				}
			}
			int columnSize = result.getAxes()[0].getPositions().size();
			int rowSize = result.getAxes()[1].getPositions().size();
			List<ICell> cellList = result.getCells();
			List<ChartCellData> list = null;
			ChartCellData idData = null;
			for (int i = 0; i < columnSize; i++) 
			{
				list = new ArrayList<ChartCellData>();
				// i is below columnSize, so the modulo leaves it unchanged; this is the column
				// position.
				IPosition rowPosition = result.getAxes()[0].getPositions().get(i % columnSize);
				ChartDataField field = getChartFieldFromMembers(rowPosition.getMembers());
				if (field == null) 
				{
					continue;
				} 
				else
				{
					idData = new ChartCellData();
					idData.setValue(field.getId());
					idData.setDisplayValue(field.getAlias());
					list.add(idData);
				}
				for (int j = 0; j < rowSize; j++)
				{
					// A subtotal row has no field, so its cell is skipped.
					if (getChartFieldFromMembers(positionList.get(j).getMembers()) == null)
					{
						continue;
					}
					// Column i of row j sits at i + j * columnSize: with 3 columns, column 1 of
					// row 2 is cell 7.
					ICell cell = cellList.get(i + j * columnSize);
					ChartCellData cd = new ChartCellData();
					cd.setValue(cell.getValue() == null ? "" : cell.getValue().toString());
					cd.setDisplayValue(cell.getFormattedValue() == null ? "" : cell.getFormattedValue().toString());
					list.add(cd);
				}
				data.getData().add(list);
			}
		}
	}

	/**
	 * Builds the ID field with fixed id IDColumn and an alias of the position's hierarchy names
	 * joined by "[]"; members of hierarchies A and B give "A[]B".
	 */
	private ChartDataField getChartFieldFromHierarchyPosition(IPosition position) 
	{
		IMember[] members = position.getMembers();
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < members.length; i++) 
		{
			name.append(members[i].getLevel().getHierarchyName()).append("[]");
		}
		if (name.length() > 0) 
		{
			name.delete(name.length() - 2, name.length());
		}
		ChartDataField field = new ChartDataField();
		field.setId("IDColumn");
		field.setAlias(name.toString());
		return field;
	}

	/**
	 * Id joins unique names with "[]" and alias joins captions with "_": members [Region].[East]
	 * and [Product].[Tea] captioned East and Tea give id "[Region].[East][][Product].[Tea]" and
	 * alias "East_Tea".
	 */
	private ChartDataField getChartFieldFromMembers(IMember[] members)
	{
		StringBuilder name = new StringBuilder();
		StringBuilder alias = new StringBuilder();
		for (int i = 0; i < members.length; i++) 
		{
			name.append(members[i].getUniqueName()).append("[]");
			alias.append(members[i].getCaption()).append("_");
		}
		if (name.length() > 0) 
		{
			name.delete(name.length() - 2, name.length());
		}
		if (alias.length() > 0) 
		{
			alias.deleteCharAt(alias.length() - 1);
		}
		// Null means skip: a name containing ".[BOF_Subtotal_" marks a subtotal position, which
		// callers omit unless drawSubTotal is true.
		if (!this.drawSubTotal && name.indexOf(".[BOF_Subtotal_") != -1)
		{
			return null;
		}
		ChartDataField field = new ChartDataField();
		field.setId(name.toString());
		field.setAlias(alias.toString());
		return field;
	}
}
