/*
 * Creates the four base OLAP metadata tables in order (data sources, cubes, dimensions,
 * hierarchies), each keyed on c_id and built by UpgradeHelper for the given database type. One
 * statement runs all four CREATE statements. The first SQLException is logged, stops the sequence
 * and returns false, leaving any tables already created in place. getNewVersion reports 0.0.1.
 */
package bof.olap.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_New extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement() ;
			
			// Each call passes the column names, value types and booleans as parallel arrays of
			// equal length, followed by the key column list.
			String sql = UpgradeHelper.getCreateSQL(type, "t_ap_datasource",
					new String[]{"c_id", "c_name", "c_alias", "c_desc", "c_url", "c_xmldatasource", "c_catalog", "c_username", "c_password", "c_dbtype" }, 
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
					new boolean[]{false, false, true, true, true, true, true, true, true, true}, 
					new String[] { "c_id" }) ;
			stat.executeUpdate(sql) ;
			
			sql = UpgradeHelper.getCreateSQL(type, "t_ap_cube",
					new String[]{"c_id", "c_name", "c_alias", "c_desc", "c_datasrcid" }, 
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
					new boolean[]{false, false, true, true, true}, 
					new String[] { "c_id" }) ;
			stat.executeUpdate(sql) ;
			
			sql = UpgradeHelper.getCreateSQL(type, "t_ap_dim", 
					new String[]{ "c_id", "c_name", "c_alias", "c_desc", "c_cubeid", "c_dimtype", "c_default_hier" },
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING}, 
					new boolean[]{false, false, true, true, true, true, true}, 
					new String[]{ "c_id" }) ;
			stat.executeUpdate(sql) ;
			
			// This is the only table here with INTEGER columns, c_origin and c_order, and their
			// booleans are false, like those of c_id and c_name.
			sql = UpgradeHelper.getCreateSQL(type, "t_ap_hierarchy",
					new String[]{"c_id", "c_name", "c_alias", "c_desc", "c_dimid", "c_origin", "c_order", "c_folder" },
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.INTEGER, ValueType.STRING},
					new boolean[]{false, false, true, true, true, false, false, true}, 
					new String[] { "c_id" }) ;
			stat.executeUpdate(sql) ;
		}catch(SQLException ex) {
			log.error("Upgrade fail", ex) ;
			return false;
		}finally {
			if(stat != null) {
				try {
					stat.close() ;
				}catch(SQLException ex) {}
			}
		}
		
		return true ;
	}

	@Override
	public String getNewVersion() {
		return "0.0.1";
	}

}
