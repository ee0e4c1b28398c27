/*
 * Registers a FUNCTION resource named func_GetUserAccessibleMembers in t_restree, placed under
 * catalog_string with order 7000 and an ADMINS permission block. If the insert fails, the method
 * logs the error and returns false.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_27 extends UpgradeTask {

	private Logger logger = Logger.getLogger(UpgradeTask_0_0_27.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;

		try {
			prep = conn
					.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			prep.setString(1, "func_GetUserAccessibleMembers");
			prep.setString(2, "GetUserAccessibleMembers");
			prep.setString(3, "GetUserAccessibleMembers");
			prep.setString(4, "catalog_string");
			prep.setString(5, "FUNCTION");
			prep.setInt(6, 7000);
			// The permission XML marks the entry as inherited and gives ADMINS READ, with descend
			// set to FOLDER_FILE.
			prep.setString(
					7,
					"<Permissions inherited=\"YES\" role=\"ADMINS\">"
							+ "<Permission perm=\"READ\" descend=\"FOLDER_FILE\"/>" + "</Permissions>");
			prep.setString(8, "当前用户可见的成员列表，以逗号分隔。参数1层次结构名称；参数2指定返回的成员级别");
			// Each timestamp comes from its own currentTimeMillis call, so c_created and
			// c_lastmodified can differ if the clock ticks between the two calls.
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();

		} catch (SQLException e) {
			logger.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion()
					+ " fail.", e);
			return false;
		} finally {
			if (prep != null) {
				try {
					prep.close();
				} catch (SQLException e) {
				}
			}
		}

		return true;
	}

	/**
	 * Returns "0.0.28", one step above the number in the class name.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.28";
	}

}
