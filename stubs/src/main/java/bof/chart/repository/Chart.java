// Stand-in for the host's stored chart (BI server): a row of t_chart.
package bof.chart.repository;

public class Chart {
	private String id, type, content, externaContent;

	public Chart() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** "map" for a map, else a chart. */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The definition XML. */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExternaContent() {
		return externaContent;
	}

	public void setExternaContent(String externaContent) {
		this.externaContent = externaContent;
	}
}
