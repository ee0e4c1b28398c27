// Stand-in for the host's chart definition (BI server).
package bof.chart.chartdefine;

import java.util.List;

public interface IBaseChartDefine extends IChartDefine {
	/** The module's settings as XML, or null. */
	String getExtendInfo();

	List<ChartField> getChartFields();

	void setChartFields(List<ChartField> fields);
}
