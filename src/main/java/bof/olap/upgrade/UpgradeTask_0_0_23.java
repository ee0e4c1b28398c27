/*
 * Renames the t_funclist row whose id is CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING by
 * setting its name, alias and description to the same string, and returns true or false for
 * success.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_23 extends UpgradeTask {
	private Logger logger = Logger.getLogger(UpgradeTask_0_0_23.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps = null; 
		try {
			ps = conn.prepareStatement("update t_funclist set c_funcname = ?, c_funcalias = ?, c_funcdesc= ? where c_funcid = ?");
			ps.setString(1, "告警格式");
			ps.setString(2, "告警格式");
			ps.setString(3, "告警格式");
			ps.setString(4, "CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");
			// The affected row count is not checked, so the method still returns true when no row
			// carries that id.
			ps.executeUpdate();
		} catch (SQLException ex) {
			logger.error(this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}finally {
			if(ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {}
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		// Returns "0.0.24", one step above the number in the class name.
		return "0.0.24";
	}
}
