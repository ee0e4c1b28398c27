package bof.olap.meta;

/**
 * A style that warnings give to cells (t_ap_warning_style), known to them by its number.
 */
public class WarningStyle extends OlapResource {
	private int number;
	/** How the cell is marked, e.g. "IMAGE" for an image. */
	private String type;
	private String fontColor;
	private String backgroundColor;
	private String imageURL;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
