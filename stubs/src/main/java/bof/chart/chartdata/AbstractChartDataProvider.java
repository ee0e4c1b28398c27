// Stand-in for the host's chart data provider base (BI server): what the chart service reads a chart's data from.
package bof.chart.chartdata;

import java.util.List;

public abstract class AbstractChartDataProvider {
	public abstract void init();

	public abstract void close();

	public abstract String getType();

	public abstract IProviderInfo getSetting();

	public abstract List<ChartDataField> getDataSetField();

	public abstract BaseChartData getDataSet();
}
