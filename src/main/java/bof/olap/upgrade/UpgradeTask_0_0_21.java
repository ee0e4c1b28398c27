/*
 * Asks UpgradeHelper.getAddColumnSQL for SQL that names table t_ap_custom_member, column
 * c_component_define, type ASCII and flag true, runs it, and reports 0.0.22. A SQLException is
 * logged and returns false.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * <p>
 * 自定义成员表增加组件定义列
 * </p>
 */
public class UpgradeTask_0_0_21 extends UpgradeTask {

	/* (non-Javadoc)
	 * @see bof.repository.UpgradeTask#doUpgrade(java.sql.Connection, bof.util.DBType)
	 */
	@Override
	public boolean doUpgrade(Connection con, DBType type) {
		PreparedStatement ps = null;
		try {
			String addColumnSql = UpgradeHelper.getAddColumnSQL(type,"t_ap_custom_member","c_component_define",ValueType.ASCII,true);
			// The SQL has no placeholders, so the PreparedStatement runs without any parameter
			// being bound.
			ps = con.prepareStatement(addColumnSql);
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

		// Reached only when executeUpdate completed without an SQLException.
		return true;
	}

	/* (non-Javadoc)
	 * @see bof.repository.UpgradeTask#getNewVersion()
	 */
	@Override
	public String getNewVersion() {
		return "0.0.22";
	}

}
