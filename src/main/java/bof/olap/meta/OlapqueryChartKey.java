/*
 * Holds the two ids that identify a report-to-chart link and compares keys by those values.
 */
package bof.olap.meta;

import java.io.Serializable;

/**
 * Key of a report-to-chart link: the report id and the chart id.
 */
public class OlapqueryChartKey implements Serializable {
	private static final long serialVersionUID = 1L;
	private String olapQueryId;
	private String chartId;

	public String getOlapQueryId() {
		return olapQueryId;
	}

	public void setOlapQueryId(String olapQueryId) {
		this.olapQueryId = olapQueryId;
	}

	public String getChartId() {
		return chartId;
	}

	public void setChartId(String chartId) {
		this.chartId = chartId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OlapqueryChartKey))
			return false;
		OlapqueryChartKey k = (OlapqueryChartKey) obj;
		// Objects.equals treats two nulls as equal, so ("q1", null) equals ("q1", null) but not
		// ("q1", "c1").
		return java.util.Objects.equals(olapQueryId, k.olapQueryId) && java.util.Objects.equals(chartId, k.chartId);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(olapQueryId, chartId);
	}
}
