/*
 * Sets up warning-style support in four steps on the same connection. It creates
 * t_ap_warning_style, registers the resource AP_WARNING_STYLE_SETTTING in t_restree, adds the
 * function CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING to t_funclist, and grants that function
 * to ADMINS in t_role_func. Each step has its own try, and an SQLException there is logged,
 * returns false and skips the later steps. Earlier steps are not undone here.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_4 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement createTableStat = null;
		try {
			createTableStat = conn.createStatement();		
			// Seven columns, seven types and seven flags are kept in the same order. c_id, c_name
			// and c_type get false while the rest get true, and c_id alone is named in the last
			// array.
			String sql = UpgradeHelper.getCreateSQL(type,
					"t_ap_warning_style",
					new String[] { 
		   			   "c_id",
		   			   "c_name",
		   			   "c_alias",
		   			   "c_type",
		   			   "c_fontcolor",
		   			   "c_backgroundcolor",
		   			   "c_imageurl"
				},
				new ValueType[] { 
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING,	
					ValueType.STRING,
					ValueType.STRING,
					ValueType.STRING
				},
				new boolean[] { 
					false, false, true, false, true, true, true
				},
				new String[] {"c_id"}
			);
			createTableStat.executeUpdate(sql);
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed",ex);
			return false;
		}finally {
			if(createTableStat != null ) {
				try {
					createTableStat.close();
				} catch (SQLException e) {}
			}
		}
		
		// This variable is declared once and reassigned by the next two blocks. Each finally
		// closes the current statement before the next prepare.
		PreparedStatement insertdataPreparedstatement = null;
		try{
			insertdataPreparedstatement = conn
					.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			insertdataPreparedstatement.setString(1, "AP_WARNING_STYLE_SETTTING");
			insertdataPreparedstatement.setString(2, "多维告警格式设置");
			insertdataPreparedstatement.setString(3, "多维告警格式设置");
			// The resource sits under ADVANCED_SECURITY with order 100, and its type string equals
			// its id.
			insertdataPreparedstatement.setString(4, "ADVANCED_SECURITY");
			insertdataPreparedstatement.setString(5, "AP_WARNING_STYLE_SETTTING");
			insertdataPreparedstatement.setInt(6, 100);
			// c_perm holds a permission element for ADMINS with inherited set to true.
			insertdataPreparedstatement.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
			insertdataPreparedstatement.setString(8, "多维告警格式设置");
			// Two separate currentTimeMillis calls fill c_created and c_lastmodified.
			insertdataPreparedstatement.setTimestamp(9, new Timestamp(
					System.currentTimeMillis()));
			insertdataPreparedstatement.setTimestamp(10, new Timestamp(
					System.currentTimeMillis()));
			insertdataPreparedstatement.executeUpdate();
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed",ex);
			return false;
		}finally {
			if(insertdataPreparedstatement != null ){
				try {
					insertdataPreparedstatement.close();
				} catch (SQLException e) {}
			}
		}
		
		try {
			insertdataPreparedstatement = conn
					.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			insertdataPreparedstatement.setString(1, "CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");
			insertdataPreparedstatement.setString(2, "多维告警格式设置");
			insertdataPreparedstatement.setString(3, "多维告警格式设置");
			insertdataPreparedstatement.setString(4, "多维告警格式设置");
			insertdataPreparedstatement.setString(5, "DEFAULT_SYS");
			// c_pfuncid is bound as SQL NULL of type VARCHAR, so this function has no parent,
			// unlike the functions later added under BROWSE_ANALYSISREPORT.
			insertdataPreparedstatement.setNull(6, Types.VARCHAR);
			insertdataPreparedstatement.executeUpdate();
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed",ex);
			return false;
		}finally {
			if(insertdataPreparedstatement != null ){
				try {
					insertdataPreparedstatement.close();
				} catch (SQLException e) {}
			}
		}
		
		// The grant comes after the t_funclist insert, so the function id it refers to already
		// exists.
		try {
			insertdataPreparedstatement = conn
					.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			insertdataPreparedstatement.setString(1, "ADMINS");
			insertdataPreparedstatement.setString(2, "CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");
			insertdataPreparedstatement.executeUpdate();
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed",ex);
			return false;
		}finally {
			if(insertdataPreparedstatement != null ){
				try {
					insertdataPreparedstatement.close();
				} catch (SQLException e) {}
			}
		}
		return true;
	}
	@Override
	public String getNewVersion() {
		return "0.0.5" ;
	}
}
