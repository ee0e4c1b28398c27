// Stand-in for the host's decision panel page parameter (BI server): a parameter of a panel page that embeds a report.
package bof.decisionpanel.parameter;

import bof.param.IParameter;
import bof.util.ValueType;

import com.galtanor.util.ComponentType;
import com.galtanor.util.ParamExprType;

public class OutputPageParameter implements IParameter {
	private final String reportId;

	private String id, name, alias, desc, componentDefine, defaultValue, standbyValue, displayType, olapType, value, displayValue;

	private ComponentType componentType;

	private ParamExprType defaultType, standbyType;

	private ValueType type;

	private boolean noTitle, display;

	private int displayWidth;

	private Cube cube;

	/** reportId: the report the page parameter belongs to, or null. */
	public OutputPageParameter(String reportId) {
		this.reportId = reportId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	@Override
	public String getCurrentValue() {
		return value;
	}

	@Override
	public String getType() {
		return olapType;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public boolean isNoTitle() {
		return noTitle;
	}

	public void setNoTitle(boolean noTitle) {
		this.noTitle = noTitle;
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

	/** The OLAP parameter type: "Member" or "MemberSet". */
	public String getOlapType() {
		return olapType;
	}

	public void setOlapType(String olapType) {
		this.olapType = olapType;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public Cube getCube() {
		return cube;
	}

	public void setCube(Cube cube) {
		this.cube = cube;
	}
}
