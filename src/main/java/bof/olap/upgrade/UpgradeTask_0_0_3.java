/*
 * Creates the t_ap_parameter table from a generated CREATE statement. UpgradeHelper.getCreateSQL
 * builds it for the given database type from parallel arrays of column names, value types and
 * flags, plus an array naming c_id. The method runs the statement once, logging the error and
 * returning false on SQLException.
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

public class UpgradeTask_0_0_3 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement();
			// The three arrays hold 17 entries each in matching order. A column added or removed
			// here must be added or removed at the same position in all three. For example,
			// c_displayWidth is eighth and is paired with INTEGER and true.
			String sql = UpgradeHelper.getCreateSQL(type,
					"t_ap_parameter",
					new String[] { 
		   			   "c_cubeid",
		   			   "c_id",
		   			   "c_name",
		   			   "c_alias",
		   			   "c_desc",
		   			   "c_type",
		   			   "c_displayType",
		   			   "c_displayWidth",
		   			   "c_visible",
		   			   "c_defaultType",
		   			   "c_defaultValue",
		   			   "c_standbyType",
		   			   "c_standbyValue",
		   			   "c_defaultType2",
		   			   "c_defaultValue2",
		   			   "c_standbyType2",
		   			   "c_standbyValue2",
				},
				new ValueType[] { 
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					
					ValueType.STRING,
					ValueType.STRING,
					ValueType.INTEGER,
					ValueType.INTEGER,
					ValueType.STRING,
					
					ValueType.ASCII,
					ValueType.STRING,
					ValueType.ASCII,
					ValueType.STRING,
					ValueType.ASCII,
					ValueType.STRING,
					ValueType.ASCII
				},
				new boolean[] { 
					false, false, false, true, true,
					true, true, true, true, true,
					true, true, true, true, true,
					true, true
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
		return "0.0.4" ;
	}
}
