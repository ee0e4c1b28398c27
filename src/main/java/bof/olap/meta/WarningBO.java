package bof.olap.meta;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.util.UUIDGenerator;

import org.w3c.dom.Element;

/**
 * A warning of a report: the cells of the query result that meet a value condition get the number
 * of a WarningStyle. The macro service runs toScript() over each result (event "onWarning").
 * <ul>
 * <li>applyTo: JSON array of member unique names; the warning covers the cells whose column and
 * row members include all of them (an empty array: every cell).</li>
 * <li>valueSettings: JSON array of conditions {operator, value1, value2, style}; operator is one of
 * &gt; &gt;= &lt; &lt;= = &lt;&gt; between (value1 to value2, both included), style a WarningStyle
 * number. A cell takes the style of the first condition its value meets.</li>
 * <li>advancedScript: a script written by the user, used instead of the generated one.</li>
 * </ul>
 */
public class WarningBO {
	private String id;
	private String name;
	private String alias;
	private String applyTo;
	private String valueSettings;
	private String advancedScript;
	private boolean disable;

	/** A new warning with a fresh id. */
	public WarningBO() {
		id = UUIDGenerator.generate();
	}

	/** Reads a warning written by toXmlNode. */
	public WarningBO(Element e) {
		id = MetaXml.attr(e, "id");
		name = MetaXml.attr(e, "name");
		alias = MetaXml.attr(e, "alias");
		applyTo = MetaXml.text(e, "applyTo");
		valueSettings = MetaXml.text(e, "valueSettings");
		advancedScript = MetaXml.text(e, "advancedScript");
	}

	/** A "Warning" element made in the parent's document; the caller appends or saves it. */
	public Element toXmlNode(Element parent) {
		Element e = MetaXml.create(parent, "Warning");
		MetaXml.attr(e, "id", id);
		MetaXml.attr(e, "name", name);
		MetaXml.attr(e, "alias", alias);
		MetaXml.text(e, "applyTo", applyTo);
		MetaXml.text(e, "valueSettings", valueSettings);
		MetaXml.text(e, "advancedScript", advancedScript);
		return e;
	}

	/**
	 * The server-side script of this warning: the advanced script if there is one, else a function
	 * onWarning() that takes the result from the global "result" (else args[0], else
	 * source.getResult()), selects the cells of applyTo with ScriptHelper.getCellsByMemberPath and
	 * sets the style number of those whose numeric value meets a condition.
	 */
	public String toScript() {
		if (advancedScript != null && advancedScript.trim().length() > 0)
			return advancedScript;
		StringBuilder s = new StringBuilder("function onWarning() {\n");
		s.append("\tvar res = typeof result != 'undefined' ? result : typeof args != 'undefined' ? args[0] : source.getResult();\n");
		JSONArray path = isEmpty(applyTo) ? null : JSONArray.fromString(applyTo);
		int n = path == null ? 0 : path.length();
		s.append("\tvar path = [");
		for (int i = 0; i < n; i++)
			s.append(i > 0 ? ", " : "").append(quote(path.getString(i)));
		s.append("];\n");
		s.append("\tvar cells = Packages.bof.olap.script.ScriptHelper.getCellsByMemberPath(res, path);\n");
		s.append("\tfor (var i = 0; i < cells.size(); i++) {\n");
		s.append("\t\tvar cell = cells.get(i);\n");
		s.append("\t\tvar v = cell.getValue();\n");
		s.append("\t\tif (v == null) continue;\n");
		s.append("\t\tv = Number(String(v));\n");
		s.append("\t\tif (isNaN(v)) continue;\n");
		JSONArray settings = isEmpty(valueSettings) ? null : JSONArray.fromString(valueSettings);
		for (int i = 0; settings != null && i < settings.length(); i++) {
			JSONObject c = settings.getJSONObject(i);
			String cond = condition(c.getString("operator"), c.has("value1") ? c.getString("value1") : null,
					c.has("value2") ? c.getString("value2") : null);
			if (cond != null)
				s.append("\t\tif (").append(cond).append(") { cell.setStyleNo(").append(c.getInt("style")).append("); continue; }\n");
		}
		s.append("\t}\n}\n");
		return s.toString();
	}

	/** The JS test of v for one condition, null if the operator or a value is not usable. */
	private static String condition(String operator, String value1, String value2) {
		Double a = number(value1);
		if (a == null)
			return null;
		if ("between".equalsIgnoreCase(operator)) {
			Double b = number(value2);
			return b == null ? null : "v >= " + a + " && v <= " + b;
		}
		if ("=".equals(operator))
			return "v == " + a;
		if ("<>".equals(operator) || "!=".equals(operator))
			return "v != " + a;
		if (">".equals(operator) || ">=".equals(operator) || "<".equals(operator) || "<=".equals(operator))
			return "v " + operator + " " + a;
		return null;
	}

	private static Double number(String s) {
		try {
			return s == null ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** A JS string literal. */
	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				b.append('\\').append(ch);
			else if (ch < 0x20 || ch == '<' || ch > 0x7e)
				b.append(String.format("\\u%04x", (int) ch));
			else
				b.append(ch);
		}
		return b.append('"').toString();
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

	public String getApplyTo() {
		return applyTo;
	}

	public void setApplyTo(String applyTo) {
		this.applyTo = applyTo;
	}

	public String getValueSettings() {
		return valueSettings;
	}

	public void setValueSettings(String valueSettings) {
		this.valueSettings = valueSettings;
	}

	public String getAdvancedScript() {
		return advancedScript;
	}

	public void setAdvancedScript(String advancedScript) {
		this.advancedScript = advancedScript;
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}
}
