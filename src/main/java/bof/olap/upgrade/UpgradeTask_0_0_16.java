/*
 * Creates t_ap_querychart with two STRING columns, c_olapqueryid and c_chartid, and reports
 * 0.0.17. The SQL comes from UpgradeHelper for the given DBType and runs once. A SQLException is
 * logged and gives false.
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

public class UpgradeTask_0_0_16 extends UpgradeTask{

	/* (non-Javadoc)
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection, bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection con, DBType type) {
		Statement createTableStat = null;

		try {
			createTableStat = con.createStatement();

			// Both columns carry the flag false and both appear in the last array, whereas the
			// other table-creating tasks here list only c_id there.
			String sql = UpgradeHelper.getCreateSQL(type,
					"t_ap_querychart",
					new String[]{"c_olapqueryid", "c_chartid"},
					new ValueType[]{ValueType.STRING, ValueType.STRING},
					new boolean[]{false, false},
					new String[]{"c_olapqueryid", "c_chartid"});
			createTableStat.executeUpdate(sql);
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			return false;
		}finally{
			if(createTableStat != null) {
				try {
					createTableStat.close();
				} catch (SQLException e) {
				}
			}
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see bof.repository.UpgradeTask#getNewVersion()
	 */
	@Override
	public String getNewVersion() {
		return "0.0.17";
	}

}
