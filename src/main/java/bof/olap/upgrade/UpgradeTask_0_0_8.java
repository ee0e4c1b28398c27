/*
 * Creates the t_ap_custom_member table with fourteen STRING columns and c_id as key, from SQL that
 * UpgradeHelper builds for the given database type. A SQLException is logged and turns into false,
 * success returns true, and getNewVersion reports 0.0.9.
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

public class UpgradeTask_0_0_8 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement statement = null;
		try {
			statement = conn.createStatement();
			// The name, type and boolean arrays each hold fourteen entries and are matched by
			// position. Adding a column therefore means adding an entry to all three at the same
			// index.
			String sql = UpgradeHelper.getCreateSQL(type, "t_ap_custom_member",
					new String[] { "c_id", "c_name", "c_unique_name", "c_alias", "c_cubeid", "c_reportid", "c_type",
							"c_hierarchy_id", "c_hierarchy_name", "c_hierarchy_caption", "c_parent_name",
							"c_parent_caption", "c_mdx_define", "c_desc" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING },
					new boolean[] { false, false, false, true, true, true, false, true, true, true, true, true, false,
							true },
					new String[] { "c_id" });
			statement.executeUpdate(sql);
		} catch (SQLException ex) {
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			return false;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
				}
			}
		}

		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.9";
	}

}
