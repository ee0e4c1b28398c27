// Stand-in for the host's business view (BI server): a relational query text and the parameters (^P_id^) it names.
package com.galtanor.metadata;

import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusinessViewBO {
	private static final Pattern PARAM = Pattern.compile("\\^P_([^\\^]+)\\^");

	private final String id;

	private final List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();

	/** runtime: a view built at run time, not stored. */
	public BusinessViewBO(String id, boolean runtime) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** Defines the view by query text; each distinct ^P_id^ gives one output parameter. */
	public void createTextQuery(String sql) {
		outputParameters.clear();
		Matcher m = PARAM.matcher(sql);
		while (m.find()) {
			String pid = m.group(1);
			if (getOutputParameter(pid) == null)
				outputParameters.add(new OutputParameter(pid, (Parameter) GaltaNorDAOFactory.getParameterDAO().load(pid)));
		}
	}

	public List<OutputParameter> getOutputParameters() {
		return outputParameters;
	}

	/** The output parameter with that id, or null. */
	public OutputParameter getOutputParameter(String paramId) {
		for (OutputParameter p : outputParameters)
			if (p.getId().equals(paramId))
				return p;
		return null;
	}
}
