// Stand-in for the host's user property DAO (BI server): reads t_user_property.
package com.galtanor.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class UserPropertyDAO {
	private final DataSource ds;

	UserPropertyDAO(DataSource ds) {
		this.ds = ds;
	}

	/** The user property with that name, or null. */
	public UserProperty getByName(String name) {
		try (Connection c = ds.getConnection();
				PreparedStatement ps = c.prepareStatement("select c_id, c_name, c_alias from t_user_property where c_name = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new UserProperty(rs.getString(1), rs.getString(2), rs.getString(3)) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read user property " + name, e);
		}
	}
}
