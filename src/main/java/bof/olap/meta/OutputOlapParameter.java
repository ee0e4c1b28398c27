package bof.olap.meta;

import bof.param.IParameter;

import com.galtanor.util.ComponentType;
import com.galtanor.util.ParamExprType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An OLAP parameter on the parameter panel of an open report: the definition and its current
 * value. Parameters are equal when id and current state are, so snapshots (clones) of an unchanged
 * parameter compare equal.
 */
public class OutputOlapParameter extends OlapParameter implements IParameter, Cloneable {
	/** The OlapQueryBO of the report, or null. */
	private Object olapQueryBO;
	private String currentValue;
	private String currentDisplayValue;
	private boolean useDefaultValue;
	private boolean multSelect;
	private boolean publicParam;

	/** A parameter of the report of that OlapQueryBO (may be null), without definition. */
	public OutputOlapParameter(Object olapQueryBO) {
		this.olapQueryBO = olapQueryBO;
	}

	/** A parameter with the given definition (may be null), of no report. */
	public OutputOlapParameter(OlapParameter define) {
		this(null, define);
	}

	public OutputOlapParameter(Object olapQueryBO, OlapParameter define) {
		this.olapQueryBO = olapQueryBO;
		if (define != null)
			copyDefinition(define);
	}

	public Object _getOlapQueryBO() {
		return olapQueryBO;
	}

	/** Takes over the definition; the current value stays. */
	public void copyFrom(OlapParameter define) {
		copyDefinition(define);
	}

	/** Takes over definition and current state of another parameter. */
	public void copy(OutputOlapParameter src) {
		copyDefinition(src);
		currentValue = src.currentValue;
		currentDisplayValue = src.currentDisplayValue;
		useDefaultValue = src.useDefaultValue;
		multSelect = src.multSelect;
		publicParam = src.publicParam;
	}

	/** A snapshot that later changes of this parameter leave alone. */
	@Override
	public OutputOlapParameter clone() {
		try {
			return (OutputOlapParameter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setValue(String value, String displayValue) {
		currentValue = value;
		currentDisplayValue = displayValue;
	}

	/**
	 * A "parameter" element with id, name, value, displayValue and useDefaultValue, and the
	 * definition: type, display settings, default and standby expressions and componentDefine.
	 */
	public Element toXmlNode(Document doc) {
		Element e = doc.createElement("parameter");
		MetaXml.attr(e, "id", getId());
		MetaXml.attr(e, "name", getName());
		MetaXml.attr(e, "value", currentValue);
		MetaXml.attr(e, "displayValue", currentDisplayValue);
		MetaXml.attr(e, "useDefaultValue", useDefaultValue);
		MetaXml.attr(e, "alias", getAlias());
		MetaXml.attr(e, "display", isDisplay());
		MetaXml.attr(e, "noTitle", isNoTitle());
		MetaXml.attr(e, "type", getType());
		MetaXml.attr(e, "displayType", getDisplayType());
		MetaXml.attr(e, "displayWidth", getDisplayWidth());
		MetaXml.attr(e, "componentType", getComponentType());
		MetaXml.attr(e, "multSelect", multSelect);
		MetaXml.attr(e, "publicParam", publicParam);
		MetaXml.attr(e, "defaultType", getDefaultType());
		MetaXml.attr(e, "standbyType", getStandbyType());
		MetaXml.text(e, "defaultValue", getDefaultValue());
		MetaXml.text(e, "standbyValue", getStandbyValue());
		MetaXml.text(e, "componentDefine", getComponentDefine());
		return e;
	}

	/** Restores what toXmlNode wrote, except id and name; the definition only where it was written. */
	public void initFrom(Element e) {
		currentValue = MetaXml.attr(e, "value");
		currentDisplayValue = MetaXml.attr(e, "displayValue");
		useDefaultValue = MetaXml.boolAttr(e, "useDefaultValue");
		if (e.hasAttribute("alias"))
			setAlias(e.getAttribute("alias"));
		if (e.hasAttribute("display"))
			setDisplay(MetaXml.boolAttr(e, "display"));
		if (e.hasAttribute("noTitle"))
			setNoTitle(MetaXml.boolAttr(e, "noTitle"));
		String componentDefine = MetaXml.text(e, "componentDefine");
		if (componentDefine != null)
			setComponentDefine(componentDefine);
		if (!e.hasAttribute("type"))
			return;
		setType(e.getAttribute("type"));
		setDisplayType(MetaXml.attr(e, "displayType"));
		setDisplayWidth(Integer.parseInt(e.getAttribute("displayWidth")));
		setComponentType(MetaXml.enumAttr(e, "componentType", ComponentType.class));
		multSelect = MetaXml.boolAttr(e, "multSelect");
		publicParam = MetaXml.boolAttr(e, "publicParam");
		setDefaultType(MetaXml.enumAttr(e, "defaultType", ParamExprType.class));
		setStandbyType(MetaXml.enumAttr(e, "standbyType", ParamExprType.class));
		setDefaultValue(MetaXml.text(e, "defaultValue"));
		setStandbyValue(MetaXml.text(e, "standbyValue"));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof OutputOlapParameter))
			return false;
		OutputOlapParameter p = (OutputOlapParameter) obj;
		return eq(getId(), p.getId()) && eq(currentValue, p.currentValue) && eq(currentDisplayValue, p.currentDisplayValue)
				&& useDefaultValue == p.useDefaultValue;
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public String getCurrentDisplayValue() {
		return currentDisplayValue;
	}

	public void setCurrentDisplayValue(String currentDisplayValue) {
		this.currentDisplayValue = currentDisplayValue;
	}

	public boolean isUseDefaultValue() {
		return useDefaultValue;
	}

	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}

	public boolean isMultSelect() {
		return multSelect;
	}

	public void setMultSelect(boolean multSelect) {
		this.multSelect = multSelect;
	}

	public boolean isPublicParam() {
		return publicParam;
	}

	public void setPublicParam(boolean publicParam) {
		this.publicParam = publicParam;
	}
}
