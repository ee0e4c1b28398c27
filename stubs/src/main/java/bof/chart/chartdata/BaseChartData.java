// Stand-in for the host's chart data set (BI server): fields and rows of cells.
package bof.chart.chartdata;

import java.util.List;

public class BaseChartData {
	private List<ChartDataField> fields;

	private List<List<ChartCellData>> data;

	public BaseChartData() {
	}

	public List<ChartDataField> getFields() {
		return fields;
	}

	public void setFields(List<ChartDataField> fields) {
		this.fields = fields;
	}

	public List<List<ChartCellData>> getData() {
		return data;
	}

	public void setData(List<List<ChartCellData>> data) {
		this.data = data;
	}
}
