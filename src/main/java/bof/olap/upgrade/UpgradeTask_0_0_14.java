/*
 * Reorganises function rows in t_funclist and role grants in t_role_func, then reports 0.0.15.
 * doUpgrade runs its steps in a fixed order: it moves
 * CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING under CUSTOM_COMMONSETTINGS, removes
 * CUSTOM_COMMONSETTINGS_OLAP_PARAMETER and its role links, then inserts thirteen functions and
 * grants each one to ADMINS. Each step logs and returns false on its first SQLException, and
 * doUpgrade stops at the first false. Later steps are then skipped, and this code does not undo
 * rows already written.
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
 * 调整告警格式功能位置，删除OLAP参数功能，新增多维分析相关功能
 * </p>
 */
public class UpgradeTask_0_0_14 extends UpgradeTask {
    /**
     * An instance logger shared by the three step methods; each logs the same failure message,
     * built from the package name and getNewVersion().
     */
    private Logger logger = Logger.getLogger(UpgradeTask_0_0_14.class);

    /*
     * (non-Javadoc)
     * 
     * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection,
     * bof.util.DBType)
     */
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {

        // A false here means the step has already logged the cause, so doUpgrade only passes the
        // result on.
        if (!updateWarningStyleFunction(conn, type)) {
            return false;
        }

        if (!deleteAPParamFunction(conn, type)) {
            return false;
        }

        if (!insertFunction(conn, type,
                "CUSTOM_DISPLAYCUSTOM_ANALYSISREPORT", "多维分析", "CUSTOM_DISPLAYCUSTOM")) {
            return false;
        }

        // BROWSE_ANALYSISREPORT is inserted before the eleven entries that name it as c_pfuncid,
        // so the parent row exists by the time any child row is written.
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT", "多维分析",
                "BROWSE")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_SAVE", "保存",
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_SAVEAS",
                "另存为", "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_REFRESH", "刷新",
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_ADDTOFAVORITE",
                "添加到收藏夹", "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_VIEWPANEL",
                "视图", "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_SETTING",
                "多维设置", "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_SUBTOTAL",
                "汇总设置", "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type,
                "BROWSE_ANALYSISREPORT_PARAMETERSETTING", "参数设置",
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_GRAPH", "图形设置",
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_PREVIEWMDX",
                "查看MDX", "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_EXPORT", "导出",
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        return true;
    }

    /**
     * Removes the OLAP parameter function in two separate statements, first from t_funclist and
     * then from t_role_func. If the first fails, the second is not run and false is returned after
     * logging. A delete that matches no rows is not an error, so the step also succeeds when the
     * rows are already absent.
     */
    private boolean deleteAPParamFunction(Connection conn, DBType type) {
        PreparedStatement ps = null;
        try {
            // 1，删除功能表中的OLAP参数功能
            ps = conn
                    .prepareStatement("delete from t_funclist  where c_funcid = ?");

            ps.setString(1, "CUSTOM_COMMONSETTINGS_OLAP_PARAMETER");

            ps.executeUpdate();

        } catch (SQLException ex) {
            logger.error(
                    "Upgrade module0.0.14 '"
                            + this.getClass().getPackage().getName()
                            + "' to " + getNewVersion() + " fail.", ex);
            return false;
        } finally {
            // Closing in finally after each block lets the same variable be reused for the second
            // delete.
            closePreparedStatement(ps);
        }

        try {
            // 2，删除OLAP参数功能与角色中的对应关系
            ps = conn
                    .prepareStatement("delete from t_role_func  where c_funcid = ?");

            ps.setString(1, "CUSTOM_COMMONSETTINGS_OLAP_PARAMETER");

            ps.executeUpdate();

        } catch (SQLException ex) {
            logger.error(
                    "Upgrade module0.0.14 '"
                            + this.getClass().getPackage().getName()
                            + "' to " + getNewVersion() + " fail.", ex);
            return false;
        } finally {
            closePreparedStatement(ps);
        }

        return true;
    }

    /**
     * Writes one t_funclist row whose name, alias and description all equal functionName, with
     * system DEFAULT_SYS and parent parentId, then grants it to ADMINS in t_role_func. The grant
     * is attempted only if the function insert succeeded, and either failure is logged and returns
     * false. For example, BROWSE_ANALYSISREPORT_SAVE with name 保存 gets c_funcname, c_funcalias and
     * c_funcdesc all set to 保存.
     */
    private boolean insertFunction(Connection conn, DBType type,
            String functionId, String functionName, String parentId) {
        PreparedStatement ps = null;
        try {

            // c_isbuiltin is not listed here, unlike the insert in 0.0.11, so its value is
            // whatever the table supplies.
            ps = conn
                    .prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");

            ps.setString(1, functionId);
            ps.setString(2, functionName);
            ps.setString(3, functionName);
            ps.setString(4, functionName);
            ps.setString(5, "DEFAULT_SYS");
            ps.setString(6,parentId);

            ps.executeUpdate();

        } catch (SQLException ex) {
            logger.error(
                    "Upgrade module0.0.14 '"
                            + this.getClass().getPackage().getName()
                            + "' to " + getNewVersion() + " fail.", ex);
            return false;
        } finally {
            closePreparedStatement(ps);
        }

        try {
            ps = conn
                    .prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
            ps.setString(1, "ADMINS");
            ps.setString(2, functionId);

            ps.executeUpdate();
        } catch (SQLException ex) {
            logger.error(
                    "Upgrade module0.0.14 '"
                            + this.getClass().getPackage().getName()
                            + "' to " + getNewVersion() + " fail.", ex);
            return false;
        } finally {
            closePreparedStatement(ps);
        }

        return true;
    }

    /**
     * Re-parents CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING under CUSTOM_COMMONSETTINGS with
     * one UPDATE. If no row has that id, nothing changes and the step still returns true.
     */
    private boolean updateWarningStyleFunction(Connection conn, DBType type) {
        PreparedStatement ps = null;
        try {

            ps = conn
                    .prepareStatement("update t_funclist  set c_pfuncid = ? where c_funcid = ?");

            ps.setString(1, "CUSTOM_COMMONSETTINGS");

            ps.setString(2, "CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");

            ps.executeUpdate();

        } catch (SQLException ex) {
            logger.error(
                    "Upgrade module0.0.14 '"
                            + this.getClass().getPackage().getName()
                            + "' to " + getNewVersion() + " fail.", ex);
            return false;
        } finally {
            closePreparedStatement(ps);
        }

        return true;
    }

    /**
     * Shared cleanup for every step. A null statement is skipped, and a failure while closing is
     * ignored, so it cannot override the step's result.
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
        return "0.0.15";
    }

}
