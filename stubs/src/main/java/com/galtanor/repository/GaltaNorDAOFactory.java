// Stand-in for the host's DAO factory (BI server): relational parameters and user properties in the repository database.
package com.galtanor.repository;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class GaltaNorDAOFactory {
	private static ParameterDAO parameterDAO;

	private static UserPropertyDAO userPropertyDAO;

	private GaltaNorDAOFactory() {
	}

	/** Called by the host at start: creates the tables where absent and the DAOs on that database. */
	public static void setDataSource(DataSource ds) throws SQLException {
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate("create table if not exists t_datasource (c_id varchar(255) primary key, c_name varchar(4000))");
			st.executeUpdate("create table if not exists t_param (c_id varchar(255) primary key, c_name varchar(4000), "
					+ "c_alias varchar(4000), c_datasource_id varchar(255), c_default_value clob, c_standby_value clob, "
					+ "c_root_value clob, c_component_define clob)");
			st.executeUpdate("create table if not exists t_user_property (c_id varchar(255) primary key, "
					+ "c_name varchar(255) unique, c_alias varchar(4000))");
		}
		parameterDAO = new ParameterDAO(ds);
		userPropertyDAO = new UserPropertyDAO(ds);
	}

	public static ParameterDAO getParameterDAO() {
		return parameterDAO;
	}

	public static UserPropertyDAO getUserPropertyDAO() {
		return userPropertyDAO;
	}
}
