/*
 * Updates the t_restree entry AP_WARNING_STYLE_SETTTING, giving its name, alias and description
 * one shared text and setting its c_order to 590, then reports 0.0.19. The UPDATE runs once; a
 * SQLException is logged and yields false.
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
 * 告警格式资源名字替换
 * </p>
 */
public class UpgradeTask_0_0_18 extends UpgradeTask {

	/* (non-Javadoc)
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection, bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection con, DBType type) {
		PreparedStatement ps = null;
		try {
			String sql = " update t_restree set c_resname = ?, c_resalias = ?, c_resdesc = ?, c_order = ?  where c_resid = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, "告警格式");
			ps.setString(2, "告警格式");
			ps.setString(3, "告警格式");
			// c_order is bound as an int while the other parameters are strings; the fifth
			// parameter is the row id in the WHERE clause.
			ps.setInt(4, 590);
			ps.setString(5, "AP_WARNING_STYLE_SETTTING");

			ps.executeUpdate();
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        }finally{
            if(ps != null){
                try {
                    ps.close();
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
		return "0.0.19";
	}

}
