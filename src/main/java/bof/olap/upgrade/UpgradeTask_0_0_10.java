/*
 * Creates the t_ap_named_set table, whose ten columns are all STRING, and reports 0.0.11 as the
 * version it reaches. The SQL comes from UpgradeHelper for the given DBType and runs through one
 * Statement. A SQLException is logged and yields false; otherwise the method returns true after
 * the statement is closed.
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

public class UpgradeTask_0_0_10 extends UpgradeTask{

	@Override
	public boolean doUpgrade(Connection con, DBType type) {
		Statement statement = null;
		try {
			statement = con.createStatement();
			
			// Each flag lines up with the column at the same index: c_id, c_name, c_type and
			// c_mdx_define get false, and the other six get true.
			String sql = UpgradeHelper.getCreateSQL(
				type,
				"t_ap_named_set",
				new String[]{
					"c_id",
					"c_name",
					"c_alias",
					"c_cubeid",
					"c_reportid",
					"c_type",
					"c_hierarchy_name",
					"c_hierarchy_caption",
					"c_mdx_define",
					"c_desc"
				},
				new ValueType[]{
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING
				},
				new boolean[]{
					false,
					false,
					true,
					true,
					true,
					false,
					true,
					true,
					false,
					true
				},
				new String[]{
					"c_id"
				}
			);
			statement.executeUpdate(sql);
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			return false;
		}finally{
			if(statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
				}
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.11";
	}

}
