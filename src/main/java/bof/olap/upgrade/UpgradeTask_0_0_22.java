/*
 * Adds one function, BROWSE_ANALYSISREPORT_DISCOVER named 探索, under parent BROWSE_ANALYSISREPORT
 * and grants it to ADMINS, then reports 0.0.23. doUpgrade delegates to insertFunction, which
 * writes the t_funclist row and then the t_role_func row, and passes its false straight through.
 * The helper follows the same pattern as the one in UpgradeTask_0_0_14 but logs a shorter message.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * <p>
 * 新增多维分析探索功能，并授权给ADMINS角色
 * </p>
 */
public class UpgradeTask_0_0_22 extends UpgradeTask {

    /**
     * An instance logger used by insertFunction on both failure paths.
     */
    private Logger logger = Logger.getLogger(UpgradeTask_0_0_22.class);

    /*
     * (non-Javadoc)
     * 
     * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
     * bof.util.DBType)
     */
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_DISCOVER", "探索",
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }
        return true;
    }

    /**
     * The t_role_func grant is attempted only after the t_funclist insert succeeds. If the grant
     * fails, this method does not remove the function row already written.
     */
    private boolean insertFunction(Connection conn, DBType type, String functionId, String functionName,
            String parentId) {
        PreparedStatement ps = null;
        try {
            ps = conn
                    .prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");

            ps.setString(1, functionId);
            ps.setString(2, functionName);
            ps.setString(3, functionName);
            ps.setString(4, functionName);
            ps.setString(5, "DEFAULT_SYS");
            ps.setString(6, parentId);

            ps.executeUpdate();
        } catch (SQLException ex) {
            logger.error(this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        } finally {
            closePreparedStatement(ps);
        }
        try {
            ps = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
            ps.setString(1, "ADMINS");
            ps.setString(2, functionId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            logger.error(this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        } finally {
            closePreparedStatement(ps);
        }

        return true;
    }

    /**
     * Skips a null statement and ignores errors while closing, so cleanup cannot change
     * insertFunction's result.
     */
    private void closePreparedStatement(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {

            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see bof.repository.UpgradeTask#getNewVersion()
     */
    @Override
    public String getNewVersion() {
        return "0.0.23";
    }

}
