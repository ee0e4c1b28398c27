// Stand-in for the host's relational parameter DAO (BI server): reads t_param joined with t_datasource.
package com.galtanor.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ParameterDAO {
	private final DataSource ds;

	ParameterDAO(DataSource ds) {
		this.ds = ds;
	}

	/** The parameter with that id, or null. */
	public Object load(String id) {
		try (Connection c = ds.getConnection();
				PreparedStatement ps = c.prepareStatement("select p.c_id, p.c_name, p.c_alias, p.c_default_value, p.c_standby_value, "
						+ "p.c_root_value, p.c_component_define, p.c_datasource_id, d.c_name from t_param p "
						+ "left join t_datasource d on d.c_id = p.c_datasource_id where p.c_id = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				Parameter p = new Parameter();
				p.id = rs.getString(1);
				p.name = rs.getString(2);
				p.alias = rs.getString(3);
				p.defaultValue = rs.getString(4);
				p.standByValue = rs.getString(5);
				p.rootValue = rs.getString(6);
				p.componentDefine = rs.getString(7);
				p.dataSource = new DataSourceRef(rs.getString(8), rs.getString(9));
				return p;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot load parameter " + id, e);
		}
	}
}
