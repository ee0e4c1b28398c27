/*
 * Adds a c_define column of ASCII type to t_ap_parameter, with the SQL built by UpgradeHelper for
 * the given database type and logged at debug level before it runs. A SQLException is logged and
 * gives false, otherwise true, and the version reported afterwards is 0.0.8.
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

public class UpgradeTask_0_0_7 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_7.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement statement = null;
		try {
			statement = conn.createStatement();
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_parameter", "c_define", ValueType.ASCII, true);
			log.debug(sql);
			statement.executeUpdate(sql);
		}catch(SQLException ex) {
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			return false;
		}finally {
			if(statement != null) {
				try {
					statement.close() ;
				}catch(SQLException ex) {}
			}
		}

		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.8";
	}

}
