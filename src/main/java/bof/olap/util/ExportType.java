package bof.olap.util;

/**
 * Export formats of a report, with the content type and file extension of each.
 */
public enum ExportType {
	CSV("text/csv", "csv"), EXCEL("application/vnd.ms-excel", "xls"), TXT("text/plain", "txt"), MHT("message/rfc822", "mht");

	private final String contentType;
	private final String extension;

	private ExportType(String contentType, String extension) {
		this.contentType = contentType;
		this.extension = extension;
	}

	public String getContentType() {
		return contentType;
	}

	/** The file extension, without the dot. */
	public String getExtension() {
		return extension;
	}
}
