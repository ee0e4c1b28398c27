package bof.olap.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored OLAP report (t_ap_query): content holds the navigation bookmark, define the report state.
 * The chart links are not a column; the DAO fills them when it loads the report.
 */
public class OlapQuery extends OlapResource {
	private String cubeId;
	private String content;
	private String define;
	private List<OlapQueryChart> charts = new ArrayList<OlapQueryChart>();

	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}

	public List<OlapQueryChart> getCharts() {
		return charts;
	}

	public void setCharts(List<OlapQueryChart> charts) {
		this.charts = charts;
	}
}
