/*
 * Sets the name, alias and description of the t_restree entry with c_resid ROW_PERMISSION to one
 * shared text, then reports 0.0.18. A single parameterised UPDATE runs; a SQLException is logged
 * and returns false, otherwise the method returns true.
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
 * 数据权限资源名字替换
 * </p>
 */
public class UpgradeTask_0_0_17 extends UpgradeTask {

	/* (non-Javadoc)
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection, bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection con, DBType type) {
		PreparedStatement ps = null;
		try {
			String sql = " update t_restree set c_resname = ?, c_resalias = ?, c_resdesc = ? where c_resid = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, "数据权限");
			ps.setString(2, "数据权限");
			ps.setString(3, "数据权限");
			ps.setString(4, "ROW_PERMISSION");

			// If no row has c_resid ROW_PERMISSION, the update changes nothing and the method
			// still returns true, because the affected-row count is not checked.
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
		return "0.0.18";
	}

}
