// Stand-in for the host's user property definition (BI server), a row of t_user_property.
package com.galtanor.repository;

public class UserProperty {
	private final String id, name, alias;

	UserProperty(String id, String name, String alias) {
		this.id = id;
		this.name = name;
		this.alias = alias;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}
}
