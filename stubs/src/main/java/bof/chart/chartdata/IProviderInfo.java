// Stand-in for the host's chart data provider settings (BI server).
package bof.chart.chartdata;

public interface IProviderInfo {
}
