/*
 * Links one report to one chart through a two-id key; the id accessors read and write that key,
 * and equality comes from the key alone.
 */
package bof.olap.meta;

import java.io.Serializable;

/**
 * A chart bound to a report (t_ap_querychart). Links are equal when report and chart are.
 */
public class OlapQueryChart implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Created up front so the id accessors work on a bean built by the no-argument constructor.
	 */
	private OlapqueryChartKey key = new OlapqueryChartKey();

	public OlapQueryChart() {
	}

	public OlapQueryChart(String olapQueryId, String chartId) {
		key.setOlapQueryId(olapQueryId);
		key.setChartId(chartId);
	}

	public OlapqueryChartKey getKey() {
		return key;
	}

	public void setKey(OlapqueryChartKey key) {
		this.key = key;
	}

	public String getOlapQueryId() {
		return key.getOlapQueryId();
	}

	/**
	 * Changing an id changes hashCode, so a link should not be changed while it sits in a
	 * hash-based set.
	 */
	public void setOlapQueryId(String olapQueryId) {
		key.setOlapQueryId(olapQueryId);
	}

	public String getChartId() {
		return key.getChartId();
	}

	public void setChartId(String chartId) {
		key.setChartId(chartId);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof OlapQueryChart && key.equals(((OlapQueryChart) obj).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
