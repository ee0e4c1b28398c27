/*
 * Holds the stored definition of a cube's parameter: what kind of member choice it offers, how the
 * panel shows it, and how its default and choice list are given. copyDefinition is the one place
 * that moves a whole definition from one bean to another. OutputOlapParameter calls it from its
 * constructor, copyFrom and copy, so a field added here but left out of copyDefinition is lost
 * from every panel parameter.
 */
package bof.olap.meta;

import com.galtanor.util.ComponentType;
import com.galtanor.util.ParamExprType;

/**
 * An OLAP parameter of a cube (t_ap_parameter): a member or member set chosen on the parameter
 * panel, with its default and standby (choice list) expressions.
 */
public class OlapParameter extends OlapResource {
	private Cube cube;
	/** "Member" or "MemberSet". */
	private String type;
	private String displayType;
	/**
	 * Stays 0 until set, and OutputOlapParameter.toXmlNode writes that 0 like any other width.
	 */
	private int displayWidth;
	private boolean display;
	private boolean noTitle;
	/**
	 * Paired with defaultValue, as standbyType is with standbyValue; copyDefinition and
	 * OutputOlapParameter move each pair together.
	 */
	private ParamExprType defaultType;
	private String defaultValue;
	private ParamExprType standbyType;
	private String standbyValue;
	private String componentDefine;
	private ComponentType componentType;

	public Cube getCube() {
		return cube;
	}

	public void setCube(Cube cube) {
		this.cube = cube;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public boolean isNoTitle() {
		return noTitle;
	}

	public void setNoTitle(boolean noTitle) {
		this.noTitle = noTitle;
	}

	public ParamExprType getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(ParamExprType defaultType) {
		this.defaultType = defaultType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ParamExprType getStandbyType() {
		return standbyType;
	}

	public void setStandbyType(ParamExprType standbyType) {
		this.standbyType = standbyType;
	}

	public String getStandbyValue() {
		return standbyValue;
	}

	public void setStandbyValue(String standbyValue) {
		this.standbyValue = standbyValue;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	public ComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(ComponentType componentType) {
		this.componentType = componentType;
	}

	/** Copies every property of the definition, the cube by reference. */
	protected void copyDefinition(OlapParameter src) {
		// Resource fields first, so id, name, alias and description match the source as well.
		copyResource(src);
		// Shared, not duplicated: both beans then point at one Cube, and a change to it shows
		// through both.
		cube = src.cube;
		type = src.type;
		displayType = src.displayType;
		displayWidth = src.displayWidth;
		display = src.display;
		noTitle = src.noTitle;
		defaultType = src.defaultType;
		defaultValue = src.defaultValue;
		standbyType = src.standbyType;
		standbyValue = src.standbyValue;
		componentDefine = src.componentDefine;
		componentType = src.componentType;
	}
}
