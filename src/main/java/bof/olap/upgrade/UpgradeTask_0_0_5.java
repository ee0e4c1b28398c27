/*
 * Rebuilds t_ap_warning_style by dropping it and creating it again with eight columns: c_number,
 * an integer, takes the place of c_name, and c_desc is added. Any rows in the old table are lost
 * with the drop.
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

public class UpgradeTask_0_0_5 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement statement = null;
		try {
			statement = conn.createStatement();
			String sql = "drop table t_ap_warning_style";
			statement.executeUpdate(sql);
			// The first statement is closed and a new one is created before the CREATE runs. If
			// the drop throws, the create is never attempted and false is returned.
			statement.close();
			statement = conn.createStatement();
			sql = UpgradeHelper.getCreateSQL(type,
					"t_ap_warning_style",
					new String[] { 
		   			   "c_id",
		   			   "c_number",
		   			   "c_alias",
		   			   "c_type",
		   			   "c_fontcolor",
		   			   "c_backgroundcolor",
		   			   "c_imageurl",
		   			   "c_desc"
				},
				new ValueType[] { 
					ValueType.STRING,
					ValueType.INTEGER,
					ValueType.STRING,
					ValueType.STRING,	
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING
				},
				new boolean[] { 
					false, false, true, false, true, true, true, true
				},
				new String[] {"c_id"}
			);
			statement.executeUpdate(sql);
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed",ex);
			return false;
		}finally{
			if(statement != null){
				try{
					statement.close();
				}catch(SQLException e){
					//ignored
				}
			}
		}
		return true;
	}

	/**
	 * Returns "0.0.6", the version after this rebuild.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.6" ;
	}
}
