/*
 * Asks UpgradeHelper.getAddColumnSQL for SQL that names table t_ap_parameter, column c_comptype,
 * type STRING and flag true, then runs it once and reports 0.0.14. The SQL text is logged at debug
 * level before it runs. A SQLException is logged and returns false.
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

public class UpgradeTask_0_0_13 extends UpgradeTask {
    /**
     * This static log serves only the debug line; the failure path gets a logger from getClass()
     * instead.
     */
    private static final Logger log = Logger
            .getLogger(UpgradeTask_0_0_13.class);

    /* (non-Javadoc)
     * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection, bof.util.DBType)
     */
    @Override
    public boolean doUpgrade(Connection con, DBType type) {
        Statement statement = null;
        try {
            statement = con.createStatement();

            String sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_parameter", "c_comptype", ValueType.STRING, true);
            // Logging before executing puts the exact SQL text in the debug log even when
            // executeUpdate then throws.
            log.debug(sql);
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
        return "0.0.14";
    }

}
