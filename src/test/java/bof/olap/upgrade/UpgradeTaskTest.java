/*
 * Opens a fresh in-memory H2 repository for the module "olap" and checks the schema that the run
 * leaves behind. The checks cover the number of T_AP_ tables, the column order of several tables,
 * one catalogue node, one role grant and the row count of t_dbfunction. It then reopens the
 * repository and checks that nothing was added twice. A second test creates one table beforehand
 * and checks that open fails, names the task and leaves no version row. The helpers count and
 * columns each run one query on the test's shared Statement.
 */
package bof.olap.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bof.host.Repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job "upgrade the repository schema": the module's upgrade tasks, run by the host in version order.
 */
public class UpgradeTaskTest {

	@Test
	public void freshRepositoryReachesTheLastVersionOnceOnly() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so the repository's connections and the test's see the same data; the distinct database
		// name keeps this test apart from the other one.
		Repository repository = new Repository("jdbc:h2:mem:upgrade;DB_CLOSE_DELAY=-1");
		assertEquals("0.0.31", repository.open("olap"));
		try (Connection conn = repository.getConnection(); Statement stat = conn.createStatement()) {
			// The backslash escapes the underscores so they match literally; an unescaped _ in
			// LIKE matches any single character.
			assertEquals(13, count(stat, "select count(*) from information_schema.tables where table_name like 'T\\_AP\\_%' escape '\\'"));
			// columns lists names in ordinal_position order, so each of these checks covers column
			// order as well as the set of columns.
			assertEquals("C_ID,C_NAME,C_ALIAS,C_DESC,C_URL,C_XMLDATASOURCE,C_CATALOG,C_USERNAME,C_PASSWORD,C_DBTYPE,C_MAXCONN",
					columns(stat, "T_AP_DATASOURCE"));
			assertEquals("C_CUBEID,C_ID,C_NAME,C_ALIAS,C_DESC,C_TYPE,C_DISPLAYTYPE,C_DISPLAYWIDTH,C_VISIBLE,C_DEFAULTTYPE,"
					+ "C_DEFAULTVALUE,C_STANDBYTYPE,C_STANDBYVALUE,C_DEFAULTTYPE2,C_DEFAULTVALUE2,C_STANDBYTYPE2,C_STANDBYVALUE2,"
					+ "C_DEFINE,C_COMPTYPE,C_NOTITLE", columns(stat, "T_AP_PARAMETER"));
			assertEquals("C_ID,C_NUMBER,C_NAME,C_ALIAS,C_TYPE,C_FONTCOLOR,C_BACKGROUNDCOLOR,C_IMAGEURL,C_DESC",
					columns(stat, "T_AP_WARNING_STYLE"));
			assertEquals("C_ID,C_NAME,C_UNIQUE_NAME,C_ALIAS,C_CUBEID,C_REPORTID,C_TYPE,C_HIERARCHY_ID,C_HIERARCHY_NAME,"
					+ "C_HIERARCHY_CAPTION,C_PARENT_NAME,C_PARENT_CAPTION,C_MDX_DEFINE,C_DESC,C_COMPONENT_DEFINE",
					columns(stat, "T_AP_CUSTOM_MEMBER"));
			assertEquals("C_ID,C_CUBEID,C_NAME,C_ALIAS", columns(stat, "T_AP_MEMBER_SETTING"));
			assertEquals(1, count(stat, "select count(*) from t_restree where c_resid = 'AP_WARNING_STYLE_SETTTING'"
					+ " and c_pid = 'ADVANCED_SECURITY' and c_order = 590"));
			assertEquals(1, count(stat, "select count(*) from t_role_func where c_roleid = 'ADMINS'"
					+ " and c_funcid = 'BROWSE_ANALYSISREPORT_EXPORT'"));
			assertEquals(79, count(stat, "select count(*) from t_dbfunction"));
			// Counted before the second open so the counts after it can be compared.
			int nodes = count(stat, "select count(*) from t_restree");
			int grants = count(stat, "select count(*) from t_role_func");

			// Opening again on the same database must report the same version without repeating
			// any task; unchanged row counts show no node or grant was inserted a second time.
			assertEquals("0.0.31", repository.open("olap"));
			assertEquals(nodes, count(stat, "select count(*) from t_restree"));
			assertEquals(grants, count(stat, "select count(*) from t_role_func"));
			// Rules out a comparison that passes only because both counts are zero.
			assertTrue(grants > 0);
		}
	}

	@Test
	public void failedCreateOfABaseTableStopsTheUpgrade() throws Exception {
		Repository repository = new Repository("jdbc:h2:mem:upgradeFailed;DB_CLOSE_DELAY=-1");
		try (Connection conn = repository.getConnection(); Statement stat = conn.createStatement()) {
			// The table exists before open runs, so the upgrade meets it and fails.
			stat.executeUpdate("create table t_ap_dim (c_id varchar(255) primary key)");
			try {
				repository.open("olap");
				fail();
			} catch (SQLException ex) {
				assertEquals("UpgradeTask_New failed at version null", ex.getMessage());
			}
			// Zero rows in t_module_version shows the failed run recorded no version.
			assertEquals(0, count(stat, "select count(*) from t_module_version"));
		}
	}

	/**
	 * Reads the first column of the first row, so the query must return at least one row, as
	 * count(*) always does.
	 */
	private static int count(Statement stat, String sql) throws SQLException {
		try (ResultSet rs = stat.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Joins the column names with commas in ordinal order; a table that does not exist gives an
	 * empty string.
	 */
	private static String columns(Statement stat, String table) throws SQLException {
		List<String> names = new ArrayList<String>();
		try (ResultSet rs = stat.executeQuery("select column_name from information_schema.columns where table_name = '"
				+ table + "' order by ordinal_position")) {
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		}
		return String.join(",", names);
	}
}
