/*
 * Adds an integer column c_maxconn to t_ap_datasource through UpgradeHelper, then fills it for
 * existing rows. If either statement fails, the stack trace is printed and the method returns
 * false.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 为t_ap_datasource表增加整数型的c_maxconn列，并将其值设为100，
 * 保证下面的语句执行成功。
 * 
 *      select c_maxconn from t_ap_datasource;
 * 
 */
public class UpgradeTask_0_0_25 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_datasource", 
					"c_maxconn",  
					ValueType.INTEGER,
					true);
			stat = conn.createStatement();
			stat.executeUpdate(sql);
			// With no where clause, every existing row gets 100. The add-column statement must run
			// first, or this update fails.
			stat.executeUpdate("update t_ap_datasource set c_maxconn = 100");
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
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
		return "0.0.26";
	}  
}
