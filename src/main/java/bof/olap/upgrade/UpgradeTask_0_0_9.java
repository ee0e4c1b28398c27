/*
 * For every row in t_ap_cube, inserts two child nodes into t_restree under that cube's id, one of
 * type CUBECUSTOMMEMBERS and one of type CUBENAMEDSETS. Each node gets a new UUID, order 100, an
 * inherited ADMINS permission XML, and the current time as both created and modified timestamps.
 * The cube query stays open while the inserts run on the same connection. Any SQLException is
 * logged and returns false, and rows already inserted for earlier cubes are not removed here.
 * getNewVersion reports 0.0.10.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.UUIDGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_9 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement insertPs = null;
		try {
			String sql = "select c_id from t_ap_cube" ;
			ps = conn.prepareStatement(sql) ;
			rs = ps.executeQuery() ;
			while(rs.next()) {
				String id = rs.getString(1) ;
				// Parameters two, three and eight take the same fixed display text. Parameter four
				// makes the current cube the node's parent.
				insertPs = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				insertPs.setString(1, UUIDGenerator.generate()) ;
				insertPs.setString(2, "自定义成员") ;
				insertPs.setString(3, "自定义成员") ;
				insertPs.setString(4, id) ;
				insertPs.setString(5, "CUBECUSTOMMEMBERS") ;
				insertPs.setInt(6, 100) ; //ORDER
				insertPs.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>") ;
				insertPs.setString(8, "自定义成员") ;
				insertPs.setTimestamp(9,new Timestamp(System.currentTimeMillis())) ;
				insertPs.setTimestamp(10,new Timestamp(System.currentTimeMillis())) ;
				insertPs.executeUpdate() ;
				insertPs.close() ;
				
				// This insert has the same shape as the one above and differs only in the display
				// text and the resource type.
				insertPs = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				insertPs.setString(1, UUIDGenerator.generate()) ;
				insertPs.setString(2, "自定义命名集") ;
				insertPs.setString(3, "自定义命名集") ;
				insertPs.setString(4, id) ;
				insertPs.setString(5, "CUBENAMEDSETS") ;
				insertPs.setInt(6, 100) ; //ORDER
				insertPs.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>") ;
				insertPs.setString(8, "自定义命名集") ;
				insertPs.setTimestamp(9,new Timestamp(System.currentTimeMillis())) ;
				insertPs.setTimestamp(10,new Timestamp(System.currentTimeMillis())) ;
				insertPs.executeUpdate() ;
				insertPs.close() ;
			}
		} catch (SQLException ex) {
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close() ;
				} catch (SQLException ex) {
				}
			}
			if (ps != null) {
				try {
					ps.close() ;
				} catch (SQLException ex) {
				}
			}
			if (insertPs != null) {
				try {
					insertPs.close() ;
				} catch (SQLException ex) {
				}
			}
		}

		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.10";
	}

}
