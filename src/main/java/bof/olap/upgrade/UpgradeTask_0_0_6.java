/*
 * Rebuilds the warning style table by dropping t_ap_warning_style and recreating it with nine
 * columns keyed on c_id, using SQL that UpgradeHelper builds for the given database type. It
 * returns true when both statements succeed, and false after logging any SQLException.
 * getNewVersion reports 0.0.7 as the version this step produces.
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

public class UpgradeTask_0_0_6 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement statement = null;
		try {
			statement = conn.createStatement();
			String sql = "drop table t_ap_warning_style" ;
			statement.executeUpdate(sql);
			statement.close() ;
			// The create gets a fresh statement. If the drop throws, for example when the table is
			// absent, the method returns false before the create runs.
			statement = conn.createStatement();
			sql = UpgradeHelper.getCreateSQL(type, "t_ap_warning_style",
					new String[]{"c_id", "c_number", "c_name", "c_alias", "c_type", "c_fontcolor", "c_backgroundcolor", "c_imageurl", "c_desc" },
					new ValueType[]{ValueType.STRING, ValueType.INTEGER, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
					new boolean[]{false, false, false, true, false, true, true, true, true},
					new String[] {"c_id"});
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
		return "0.0.7";
	}

}
