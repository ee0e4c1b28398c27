// Stand-in for the host's Flash chart settings (BI server): movie file name and size.
package bof.chart.chartdefine;

public class FlashInfo {
	private final String swfFileName;

	private final int width, height;

	public FlashInfo(String swfFileName, int width, int height) {
		this.swfFileName = swfFileName;
		this.width = width;
		this.height = height;
	}

	public String getSwfFileName() {
		return swfFileName;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
