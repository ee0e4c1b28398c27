package bof.olap.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * The member formats of a cube (t_ap_formatter). formatters is their XML, which the DAO writes from
 * and reads into memberFormatters.
 */
public class CubeFormatter {
	private String id;
	/** The cube id. */
	private String cube;
	/** The id of the hierarchy whose members are formatted. */
	private String hierarchy;
	private String formatters;
	private List<MemberFormatter> memberFormatters = new ArrayList<MemberFormatter>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getFormatters() {
		return formatters;
	}

	public void setFormatters(String formatters) {
		this.formatters = formatters;
	}

	public List<MemberFormatter> getMemberFormatters() {
		return memberFormatters;
	}

	public void setMemberFormatters(List<MemberFormatter> memberFormatters) {
		this.memberFormatters = memberFormatters;
	}
}
