/*
 * Creates the t_ap_query table and reports 0.0.3. doUpgrade passes the DBType to UpgradeHelper for
 * the SQL, runs it on one Statement and returns true straight from the try block. The finally
 * block still closes the statement before that value reaches the caller.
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

public class UpgradeTask_0_0_2 extends UpgradeTask{

	@Override
	public boolean doUpgrade(Connection con, DBType type) {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			
			// c_content and c_define are the two ASCII columns. c_cubeid comes first in the column
			// list, but only c_id is named in the last array.
			String sql = UpgradeHelper.getCreateSQL(
					type,
					"t_ap_query",
					new String[]{
						"c_cubeid",
						"c_id",
						"c_name",
						"c_alias",
						"c_desc",
						"c_content",
						"c_define"
					},
					new ValueType[]{
						ValueType.STRING,
						ValueType.STRING,
						ValueType.STRING,
						ValueType.STRING,
						ValueType.STRING,
						ValueType.ASCII,
						ValueType.ASCII
					},
					new boolean[]{
						false,
						false,
						false,
						true,
						true,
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
		return "0.0.3";
	}

}
