// Stand-in for the host's open chart (BI server).
package bof.chart;

import bof.chart.chartdefine.IChartDefine;

public interface IChartBO {
	IChartDefine getChartDefine();
}
