// Stand-in for the host's parameter panel (BI server): the parameters of one open query and their values.
package bof.param;

import com.galtanor.expression.ParamValue;

import java.util.ArrayList;
import java.util.Map;

public interface IParameterPanel {
	String getClientId();

	/** The live map of the panel's parameters by key; callers change it directly. */
	Map<String, IParameter> getParams();

	void addParameter(IParameter param);

	void removeParameter(String id);

	void setParameterValue(String id, String value, String displayValue);

	/** The current values of the parameters by key, as the expression engine sees them. */
	Map<String, ParamValue> getParamValues();

	/** [value, display] of the parameter's default, or null. */
	ArrayList<String> getParamDefaultValue(String id);

	void setParamCurrentValueFromDefaultValue(IParameter param);

	void close();
}
