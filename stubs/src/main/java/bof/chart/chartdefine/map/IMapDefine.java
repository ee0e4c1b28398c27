// Stand-in for the host's map definition (BI server).
package bof.chart.chartdefine.map;

import bof.chart.chartdefine.IChartDefine;

public interface IMapDefine extends IChartDefine {
	/** The module's settings as XML, or null. */
	String getExtendInfo();

	MapField getCodeField();
}
