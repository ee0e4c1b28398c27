/*
 * Writes a t_funclist row for CUSTOM_COMMONSETTINGS_OLAP_PARAMETER under parent
 * CUSTOM_COMMONSETTINGS, then a t_role_func row linking it to ADMINS, and reports 0.0.12. Both
 * inserts run in that order on one connection through a reused PreparedStatement variable, so if
 * the first fails the second is never tried. Any SQLException is logged and gives false.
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
 * 新增OLAP参数功能，并授权给ADMINS角色
 * </p>
 */
public class UpgradeTask_0_0_11 extends UpgradeTask {

    /*
     * (non-Javadoc)
     * 
     * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
     * bof.util.DBType)
     */
    @Override
    public boolean doUpgrade(Connection conn, DBType dbtype) {
        PreparedStatement pst = null;

        try {
            pst = conn.prepareStatement("insert into t_funclist(" +
            		"c_funcid, " +
            		"c_funcname, " +
            		"c_funcalias, " +
            		"c_funcdesc, " +
            		"c_sysid, " +
            		"c_pfuncid," +
            		"c_isbuiltin) values(?,?,?,?,?,?,?)");
            // This insert also fills c_isbuiltin, with the string "1", which the inserts in 0.0.14
            // and 0.0.22 leave out.
            pst.setString(1, "CUSTOM_COMMONSETTINGS_OLAP_PARAMETER");
            pst.setString(2, "OLAP参数");
            pst.setString(3, "OLAP参数");
            pst.setString(4, "OLAP参数");
            pst.setString(5, "DEFAULT_SYS");
            pst.setString(6, "CUSTOM_COMMONSETTINGS");
            pst.setString(7, "1");
            
            pst.executeUpdate();
            // The first statement is closed here before the variable is reassigned, because the
            // finally block only closes whatever pst refers to last.
            pst.close();
            
            pst = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
            pst.setString(1, "ADMINS");
            pst.setString(2, "CUSTOM_COMMONSETTINGS_OLAP_PARAMETER");            
            pst.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
            if (null != pst) {
                try {
                    pst.close();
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
        return "0.0.12";
    }

}
