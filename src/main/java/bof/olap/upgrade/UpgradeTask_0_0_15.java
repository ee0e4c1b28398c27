/*
 * Asks UpgradeHelper.getAddColumnSQL for SQL that names table t_ap_parameter, column c_notitle,
 * type INTEGER and flag true, logs it at debug level, runs it once and reports 0.0.16. Success
 * returns true; a SQLException is logged through a logger taken from getClass() and returns false.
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

public class UpgradeTask_0_0_15 extends UpgradeTask {
    private static final Logger log = Logger
            .getLogger(UpgradeTask_0_0_15.class);

    /* (non-Javadoc)
     * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection, bof.util.DBType)
     */
    @Override
    public boolean doUpgrade(Connection con, DBType type) {
        Statement statement = null;
        try {
            statement = con.createStatement();

            String sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_parameter", "c_notitle", ValueType.INTEGER, true);
            log.debug(sql);
            // The statement is closed in finally on both paths, and a failure during close is
            // swallowed, so it cannot turn a successful run into a false result.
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

    /* (non-Javadoc)
     * @see bof.repository.UpgradeTask#getNewVersion()
     */
    @Override
    public String getNewVersion() {
        return "0.0.16";
    }

}
