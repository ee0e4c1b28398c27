package bof.olap.meta;

/**
 * How the cells of one member are formatted: data type and format. solveOrder ranks formatters
 * that meet in one cell.
 */
public class MemberFormatter {
	private String memberName;
	private String dataType;
	private String formatType;
	private String solveOrder;

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public String getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(String solveOrder) {
		this.solveOrder = solveOrder;
	}
}
