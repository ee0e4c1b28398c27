/*
 * Creates the t_ap_purview table and reports 0.0.2 as the version it reaches. doUpgrade passes the
 * DBType to UpgradeHelper to get the SQL and runs it once. Success returns true, and any
 * SQLException is logged and returns false.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_1 extends UpgradeTask{

	@Override
	public boolean doUpgrade(Connection con, DBType type) {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			
			// Names, value types and flags are matched by array position, so all three arrays must
			// keep five entries in the same order; for example, c_expr is paired with ASCII and
			// true.
			String sql = UpgradeHelper.getCreateSQL(
					type,
					"t_ap_purview",
					new String[]{
						"c_id",
						"c_hierarchy",
						"c_type",
						"c_role",
						"c_expr"
					},
					new ValueType[]{
						ValueType.STRING,
						ValueType.STRING,
						ValueType.STRING,
						ValueType.STRING,
						ValueType.ASCII
					},
					new boolean[]{
						false,
						false,
						false,
						true,
						true
					},
					new String[]{
						"c_id"
					}
				);
			stmt.executeUpdate(sql);
			return true;
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			return false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.2";
	}

}
