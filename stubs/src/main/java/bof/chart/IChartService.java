// Stand-in for the host's chart service (BI server).
package bof.chart;

import bof.chart.chartdata.AbstractChartDataProvider;
import bof.chart.chartdefine.FlashInfo;
import bof.chart.chartdefine.IChartDefine;
import bof.chart.repository.Chart;

import java.io.OutputStream;

public interface IChartService {
	/** Opens a stored chart; returns its chart client id. */
	String openChart(String chartId);

	/** The definition of an open chart, or null. */
	IChartDefine getChartDefine(String chartClientId);

	IChartBO getChartBO(String chartClientId);

	void setProvider(String chartClientId, AbstractChartDataProvider provider);

	AbstractChartDataProvider getProvider(String chartClientId);

	/** Stores an open chart; returns its chart id. */
	String saveChart(String chartClientId);

	/** Stores an open chart under a new id; returns that id. */
	String saveAsChart(String chartClientId);

	void deleteChart(String chartId);

	Chart getChart(String chartId);

	void saveChart(Chart chart);

	void updateChart(Chart chart);

	void changeToMap(String chartClientId, String code);

	void changeToParentMap(String chartClientId);

	String getCurrentMapCode(String chartClientId);

	FlashInfo getFlashInfo(String chartClientId);

	/** The provider's data as chart data XML. */
	String getFalshXml(String chartClientId);

	/** Writes the chart as an image; false when it cannot. */
	boolean saveAsImage(OutputStream out, String chartClientId);
}
