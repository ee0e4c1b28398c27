/*
 * Creates the four-column t_ap_member_setting table by asking UpgradeHelper.getCreateSQL for
 * database-specific SQL and executing it once. An SQLException is logged and turned into false.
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

public class UpgradeTask_0_0_30 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement();
			// Names, types and flags line up four to four. c_id comes first with the flag false,
			// the other three get true, and c_id is also the only name in the last array.
			String sql = UpgradeHelper.getCreateSQL(type,
					"t_ap_member_setting",
					new String[] { 
		   			   "c_id",
		   			   "c_cubeid",
		   			   "c_name",
		   			   "c_alias",
				},
				new ValueType[] { 
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
				},
				new boolean[] { 
					false, true, true, true
				},
				new String[] {"c_id"}
			);

			stat.executeUpdate(sql);
			return true;
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed",ex);
			return false;
		} finally {
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public String getNewVersion() {
		return "0.0.31" ;
	}
}
