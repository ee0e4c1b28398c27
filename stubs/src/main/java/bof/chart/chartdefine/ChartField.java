// Stand-in for the host's chart field definition (BI server): how one data field is drawn.
package bof.chart.chartdefine;

public class ChartField {
	private String id, alias;

	private AxisType type;

	private ChartType renderAs;

	public ChartField() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public AxisType getType() {
		return type;
	}

	public void setType(AxisType type) {
		this.type = type;
	}

	public ChartType getRenderAs() {
		return renderAs;
	}

	public void setRenderAs(ChartType renderAs) {
		this.renderAs = renderAs;
	}
}
