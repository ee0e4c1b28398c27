// Stand-in for the host's decision panel module provider interface (BI server).
package bof.decisionpanel.moduleref;

import bof.param.IParameter;
import bof.param.IParameterPanel;

import java.util.ArrayList;

public interface IDPModule {
	/** All default rows of a page parameter: value, display, ... */
	ArrayList<ArrayList<String>> getOlapParamDefaultValue(IParameter param, IParameterPanel panel);
}
