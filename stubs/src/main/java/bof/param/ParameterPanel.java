// Stand-in for the host's parameter panel (BI server): a live parameter map, current values as ParamValues, defaults by the registered provider.
package bof.param;

import com.galtanor.expression.MemberSetValue;
import com.galtanor.expression.MemberValue;
import com.galtanor.expression.MultiValue;
import com.galtanor.expression.NumValue;
import com.galtanor.expression.ParamValue;
import com.galtanor.expression.StrValue;
import com.galtanor.report.ReportParameterBO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class ParameterPanel implements IParameterPanel {
	private final ParameterPanelService service;

	private final String clientId;

	private final Map<String, IParameter> params = new LinkedHashMap<String, IParameter>();

	ParameterPanel(ParameterPanelService service, String clientId) {
		this.service = service;
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	public Map<String, IParameter> getParams() {
		return params;
	}

	public void addParameter(IParameter param) {
		params.put(param.getId(), param);
	}

	public void removeParameter(String id) {
		params.remove(id);
	}

	public void setParameterValue(String id, String value, String displayValue) {
		IParameter p = params.get(id);
		if (p != null)
			p.setValue(value, displayValue);
	}

	/**
	 * Member parameters give a MemberValue, member sets (a JSON array, or one member) a MemberSetValue; relational report
	 * parameters give a NumValue for a number, a MultiValue for a JSON array, else a quoted StrValue.
	 * Parameters without a current value are left out.
	 */
	public Map<String, ParamValue> getParamValues() {
		Map<String, ParamValue> values = new LinkedHashMap<String, ParamValue>();
		for (Map.Entry<String, IParameter> e : params.entrySet()) {
			IParameter p = e.getValue();
			if (p instanceof ReportParameterBO) {
				String v = ((ReportParameterBO) p).getValue();
				if (v == null)
					continue;
				if (v.startsWith("["))
					values.put(e.getKey(), new MultiValue(toList(v)));
				else if (v.matches("-?\\d+(\\.\\d+)?"))
					values.put(e.getKey(), new NumValue(Double.valueOf(v)));
				else
					values.put(e.getKey(), new StrValue("'" + v + "'"));
				continue;
			}
			String v = p.getCurrentValue();
			if (v == null)
				continue;
			if ("MemberSet".equals(p.getType()))
				values.put(e.getKey(), new MemberSetValue(v.matches("(?s)\\[\\s*(\".*)?\\]") ? toList(v) : Collections.singletonList(v)));
			else if ("Member".equals(p.getType()))
				values.put(e.getKey(), new MemberValue(v));
		}
		return values;
	}

	private static List<String> toList(String json) {
		List<String> l = new ArrayList<String>();
		JSONArray a = JSONArray.fromObject(json);
		for (int i = 0; i < a.size(); i++)
			l.add(a.getString(i));
		return l;
	}

	public ArrayList<String> getParamDefaultValue(String id) {
		IParameter p = params.get(id);
		if (p == null)
			return null;
		if (p instanceof ReportParameterBO)
			return ((ReportParameterBO) p).getDefaultPair();
		IParamValueProvider provider = service.createProvider(ParamType.OLAP, this);
		try {
			return provider.getParamDefaultValue(p);
		} finally {
			provider.close();
		}
	}

	public void setParamCurrentValueFromDefaultValue(IParameter param) {
		if (param instanceof ReportParameterBO) {
			ArrayList<String> d = ((ReportParameterBO) param).getDefaultPair();
			if (d != null)
				param.setValue(d.get(0), d.get(1));
			return;
		}
		IParamValueProvider provider = service.createProvider(ParamType.OLAP, this);
		try {
			provider.setParamCurrentValueFromDefaultValue(param);
		} finally {
			provider.close();
		}
	}

	public void close() {
		params.clear();
		service.closed(this);
	}
}
