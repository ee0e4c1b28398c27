// Stand-in for the host's chart series kinds (BI server).
package bof.chart.chartdefine;

public enum ChartType {
	Column, Line, Area
}
