// Stand-in for the host's chart or map definition (BI server).
package bof.chart.chartdefine;

public interface IChartDefine {
	int getWidth();

	int getHeight();
}
