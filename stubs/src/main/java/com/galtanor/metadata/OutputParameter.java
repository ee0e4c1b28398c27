// Stand-in for the host's business view output parameter (BI server): one relational parameter a view's query names.
package com.galtanor.metadata;

import com.galtanor.repository.DataSourceRef;
import com.galtanor.repository.Parameter;

import java.util.Collections;
import java.util.List;

public class OutputParameter {
	private final String id;

	private final Parameter parameter;

	OutputParameter(String paramId, Parameter parameter) {
		this.id = paramId;
		this.parameter = parameter;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return parameter == null ? id : parameter.getName();
	}

	public String getAlias() {
		if (parameter == null)
			return id;
		String a = parameter.getAlias();
		return a == null || a.isEmpty() ? parameter.getName() : a;
	}

	/** The ids of the repository parameters this output parameter stands for. */
	public List<String> getChildren() {
		return Collections.singletonList(id);
	}

	/** The repository parameter's default: a JSON array of [value, display] pairs, or null. */
	public String getDefaultValue() {
		return parameter == null ? null : parameter.getDefaultValue();
	}

	public String getComponentDefine() {
		return parameter == null ? null : parameter.getComponentDefine();
	}

	public DataSourceRef getDataSource() {
		return parameter == null || parameter.getDataSource() == null ? new DataSourceRef(null, null) : parameter.getDataSource();
	}
}
