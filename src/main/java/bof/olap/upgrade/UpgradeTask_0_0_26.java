/*
 * Adds the function BROWSE_ANALYSISREPORT_MEMBER_PROPERTY_SETTING as a child of
 * BROWSE_ANALYSISREPORT in t_funclist, and grants it to ADMINS in t_role_func. doUpgrade passes
 * the ids to insertFunction, which runs the two inserts one after the other on the shared
 * connection. At the first SQLException it logs the error and returns false.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_26 extends UpgradeTask {
	private Logger logger = Logger.getLogger(UpgradeTask_0_0_26.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		if(!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_MEMBER_PROPERTY_SETTING", "成员属性设置", "BROWSE_ANALYSISREPORT")) {  
			return false;
		}
		return true;
	}

	/**
	 * functionName is written three times, as name, alias and description. c_sysid is fixed to
	 * DEFAULT_SYS, and parentId goes to c_pfuncid.
	 */
	private boolean insertFunction(Connection conn,DBType type, String functionId, String functionName, String parentId) {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			ps.setString(1, functionId);
			ps.setString(2, functionName);
			ps.setString(3, functionName);
			ps.setString(4, functionName);
			ps.setString(5, "DEFAULT_SYS");
			ps.setString(6, parentId);
			ps.executeUpdate();
		} catch (SQLException ex) {
			logger.error("Upgrade module0.0.26 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}finally {//finally: gurantee the resources are closed
			closePreparedStatement(ps);
		}

		// ps is reassigned here after the finally above closed the first statement. A failed first
		// insert returns before this point, so no grant is written for a function that was not
		// inserted.
		try {
			ps = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			ps.setString(1, "ADMINS");
			ps.setString(2, functionId);
			ps.executeUpdate();
		} catch (SQLException ex) {
			logger.error("Upgrade module0.0.26 '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}finally {
			closePreparedStatement(ps);
		}
		return true;
	}

	private void closePreparedStatement(PreparedStatement ps) {
		if(ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {}
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.27";
	}

}
