// Stand-in for the host's parameter value provider interface (BI server); the panel creates one per use.
package bof.param;

import java.util.ArrayList;

public interface IParamValueProvider {
	void init(IParameterPanel panel);

	void close();

	/** The first default row of the parameter: value, display, ...; or null. */
	ArrayList<String> getParamDefaultValue(IParameter param);

	void setParamCurrentValueFromDefaultValue(IParameter param);

	ArrayList<ArrayList<String>> searchOlapParamValue(IParameter param, Object filter, int from, int size);
}
