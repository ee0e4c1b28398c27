// Stand-in for the host's relational parameter definition (BI server), a row of t_param.
package com.galtanor.repository;

public class Parameter {
	String id, name, alias, defaultValue, standByValue, rootValue, componentDefine;

	DataSourceRef dataSource;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	/** A JSON array of [value, display] pairs, or null. */
	public String getDefaultValue() {
		return defaultValue;
	}

	public String getStandByValue() {
		return standByValue;
	}

	public String getRootValue() {
		return rootValue;
	}

	/** JSON display settings, e.g. {"noTitle":false}, or null. */
	public String getComponentDefine() {
		return componentDefine;
	}

	public DataSourceRef getDataSource() {
		return dataSource;
	}
}
