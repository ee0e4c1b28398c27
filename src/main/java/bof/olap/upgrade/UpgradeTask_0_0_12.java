/*
 * Creates t_ap_formatter with columns c_id, c_cube, c_hierarchy and c_formatters, and reports
 * 0.0.13. doUpgrade passes the DBType to UpgradeHelper for the SQL, runs it on one Statement and
 * closes that statement in finally once it exists. A SQLException is logged and returns false;
 * success returns true.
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

/**
 * <p>
 * 格式化字符串任务
 * </p>
 */
public class UpgradeTask_0_0_12 extends UpgradeTask {

    /*
     * (non-Javadoc)
     * 
     * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
     * bof.util.DBType)
     */
    @Override
    public boolean doUpgrade(Connection con, DBType type) {
        Statement statement = null;
        try {
            statement = con.createStatement();

            // c_formatters is the one ASCII column and, like c_cube and c_hierarchy, gets the flag
            // true; only c_id gets false, and it is the sole entry in the last array.
            String sql = UpgradeHelper.getCreateSQL(type,
                    "t_ap_formatter",
                    new String[] { "c_id", "c_cube", "c_hierarchy",
                            "c_formatters" },
                    new ValueType[] { ValueType.STRING, ValueType.STRING,
                            ValueType.STRING, ValueType.ASCII }, new boolean[] {
                            false, true, true, true }, new String[] { "c_id" });
            statement.executeUpdate(sql);
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bof.repository.UpgradeTask#getNewVersion()
     */
    @Override
    public String getNewVersion() {
        return "0.0.13";
    }

}
