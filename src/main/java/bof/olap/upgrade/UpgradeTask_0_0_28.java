/*
 * Grants the POWERUSERS role sixteen analysis-report functions by inserting one t_role_func row
 * per function id, reusing a single prepared statement. On the first SQLException the remaining
 * inserts are skipped, the error is logged and false is returned. Rows inserted before the failure
 * are not removed by this code.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_28 extends UpgradeTask {

	private Logger logger = Logger.getLogger(UpgradeTask_0_0_28.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		
		PreparedStatement prep = null;

		try {
			// Two of the ids granted below, BROWSE_ANALYSISREPORT_PRINT and
			// BROWSE_ANALYSISREPORT_MEMBER_PROPERTY_SETTING, are inserted into t_funclist by
			// UpgradeTask_0_0_24 and UpgradeTask_0_0_26. Those tasks reach 0.0.25 and 0.0.27,
			// while this one targets 0.0.29.
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?, ?)");
						
			// Bound parameters stay set between executions, and each pair below rewrites both
			// slots. The role stays POWERUSERS and only the function id changes, so the second run
			// inserts (POWERUSERS, BROWSE_ANALYSISREPORT).
			prep.setString(1, "POWERUSERS");			
			prep.setString(2, "CUSTOM_DISPLAYCUSTOM_ANALYSISREPORT");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");			
			prep.setString(2, "BROWSE_ANALYSISREPORT");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");		
			prep.setString(2, "BROWSE_ANALYSISREPORT_SAVE");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");	
			prep.setString(2, "BROWSE_ANALYSISREPORT_PARAMETERSETTING");
			prep.executeUpdate();			
						
			prep.setString(1, "POWERUSERS");			
			prep.setString(2, "BROWSE_ANALYSISREPORT_PREVIEWMDX");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");			
			prep.setString(2, "BROWSE_ANALYSISREPORT_MEMBER_PROPERTY_SETTING");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");		
			prep.setString(2, "BROWSE_ANALYSISREPORT_PRINT");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");	
			prep.setString(2, "BROWSE_ANALYSISREPORT_EXPORT");
			prep.executeUpdate();			
						
			prep.setString(1, "POWERUSERS");			
			prep.setString(2, "BROWSE_ANALYSISREPORT_SETTING");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");			
			prep.setString(2, "BROWSE_ANALYSISREPORT_SUBTOTAL");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");		
			prep.setString(2, "BROWSE_ANALYSISREPORT_SAVEAS");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");	
			prep.setString(2, "BROWSE_ANALYSISREPORT_VIEWPANEL");
			prep.executeUpdate();			
						
			prep.setString(1, "POWERUSERS");			
			prep.setString(2, "BROWSE_ANALYSISREPORT_REFRESH");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");			
			prep.setString(2, "BROWSE_ANALYSISREPORT_DISCOVER");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");		
			prep.setString(2, "BROWSE_ANALYSISREPORT_ADDTOFAVORITE");
			prep.executeUpdate();
			
			prep.setString(1, "POWERUSERS");	
			prep.setString(2, "BROWSE_ANALYSISREPORT_GRAPH");
			prep.executeUpdate();

		} catch (SQLException e) {
			logger.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion()
					+ " fail.", e);
			return false;
		} finally {
			// This single close covers all sixteen executions, because the one statement was
			// reused throughout.
			if (prep != null) {
				try {
					prep.close();
				} catch (SQLException e) {
				}
			}
		}

		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.29";
	}

}
