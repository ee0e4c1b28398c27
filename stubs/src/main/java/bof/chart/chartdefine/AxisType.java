// Stand-in for the host's chart axis kinds (BI server).
package bof.chart.chartdefine;

public enum AxisType {
	categories, yAxis, syAxis
}
