// Stand-in for the host's chart data cell (BI server).
package bof.chart.chartdata;

public class ChartCellData {
	private String value, displayValue;

	public ChartCellData() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
