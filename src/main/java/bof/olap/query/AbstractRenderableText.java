/*
 * Keeps display settings shared by rendered items: a clickable flag, a style number and a group
 * name.
 */
package bof.olap.query;

public abstract class AbstractRenderableText implements IRenderableText {
	private boolean clickable;
	private int styleNo;
	private String groupName;

	public AbstractRenderableText() {

	}
	public int getStyleNo() {
		return styleNo;
	}

	public void setStyleNo(int styleNo) {
		// Zero is ignored, so once set the style cannot be set back to 0 through this method.
		if(styleNo==0)return;
		this.styleNo = styleNo;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
