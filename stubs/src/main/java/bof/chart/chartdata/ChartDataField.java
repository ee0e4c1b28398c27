// Stand-in for the host's chart data field (BI server): a column of chart data, equal by id and alias.
package bof.chart.chartdata;

import java.util.Objects;

public class ChartDataField {
	private String id, alias;

	public ChartDataField() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ChartDataField && Objects.equals(id, ((ChartDataField) o).id) && Objects.equals(alias, ((ChartDataField) o).alias);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, alias);
	}
}
