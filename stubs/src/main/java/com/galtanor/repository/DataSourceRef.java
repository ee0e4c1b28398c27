// Stand-in for the host's relational data source reference (BI server).
package com.galtanor.repository;

public class DataSourceRef {
	private final String id;

	private final String name;

	public DataSourceRef(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
