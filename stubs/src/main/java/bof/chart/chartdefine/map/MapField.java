// Stand-in for the host's map field (BI server): the data field that holds the area codes.
package bof.chart.chartdefine.map;

public class MapField {
	private final String dataFieldId;

	public MapField(String dataFieldId) {
		this.dataFieldId = dataFieldId;
	}

	public String getDataFieldId() {
		return dataFieldId;
	}
}
