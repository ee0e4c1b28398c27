// Stand-in for the host's (BI server's) repository: an H2 database holding the host tables that the
// module writes to, and the runner of the module's upgrade tasks.
package bof.host;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import org.apache.log4j.Logger;

public class Repository {

	private static final Logger log = Logger.getLogger(Repository.class);

	private static final String TASK_PACKAGE = "bof.olap.upgrade";

	private static final String[] HOST_TABLES = {
			"CREATE TABLE IF NOT EXISTS t_restree (c_resid VARCHAR(4000) NOT NULL PRIMARY KEY, c_resname VARCHAR(4000), "
					+ "c_resalias VARCHAR(4000), c_pid VARCHAR(4000), c_restype VARCHAR(255), c_order INTEGER, c_perm CLOB, "
					+ "c_resdesc VARCHAR(4000), c_created TIMESTAMP, c_lastmodified TIMESTAMP)",
			"CREATE TABLE IF NOT EXISTS t_funclist (c_funcid VARCHAR(255) NOT NULL PRIMARY KEY, c_funcname VARCHAR(4000), "
					+ "c_funcalias VARCHAR(4000), c_funcdesc VARCHAR(4000), c_sysid VARCHAR(255), c_pfuncid VARCHAR(255), "
					+ "c_isbuiltin VARCHAR(10))",
			"CREATE TABLE IF NOT EXISTS t_role_func (c_roleid VARCHAR(255) NOT NULL, c_funcid VARCHAR(255) NOT NULL, "
					+ "PRIMARY KEY (c_roleid, c_funcid))",
			"CREATE TABLE IF NOT EXISTS t_dbfunction (c_id VARCHAR(4000) NOT NULL PRIMARY KEY, c_funcname VARCHAR(4000), "
					+ "c_funcform VARCHAR(4000), c_funcdesc VARCHAR(4000), c_dbtype VARCHAR(255), c_funckind VARCHAR(255))",
			"CREATE TABLE IF NOT EXISTS t_module_version (c_module VARCHAR(255) NOT NULL PRIMARY KEY, c_version VARCHAR(255))" };

	/** The catalogue roots that the module and its upgrade tasks assume: id and name. */
	private static final String[][] ROOTS = { { "DATASOURCES", "数据源" }, { "FUNCTIONS", "函数" },
			{ "USER_PROPERTIES", "用户属性" }, { "PARAMS", "参数" }, { "ADVANCED_SECURITY", "高级安全" },
			{ "ROW_PERMISSION", "行权限" }, { "catalog_string", "字符串函数" }, { "DB_FUNCTIONS", "数据库函数" } };

	private final String url;

	public Repository(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, "sa", "");
	}

	/**
	 * Creates the host tables and catalogue roots where absent, then runs the module's upgrade tasks
	 * from the version reached last time. Returns the version reached now.
	 */
	public String open(String module) throws Exception {
		try (Connection conn = getConnection()) {
			conn.setAutoCommit(false);
			try (Statement stat = conn.createStatement()) {
				for (String ddl : HOST_TABLES) {
					stat.executeUpdate(ddl);
				}
			}
			for (int i = 0; i < ROOTS.length; i++) {
				if (!exists(conn, "select 1 from t_restree where c_resid = ?", ROOTS[i][0])) {
					try (PreparedStatement ps = conn.prepareStatement("insert into t_restree (c_resid, c_resname, c_resalias, "
							+ "c_restype, c_order, c_perm, c_created, c_lastmodified) values (?, ?, ?, 'FOLDER', ?, ?, "
							+ "CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)")) {
						ps.setString(1, ROOTS[i][0]);
						ps.setString(2, ROOTS[i][1]);
						ps.setString(3, ROOTS[i][1]);
						ps.setInt(4, i);
						ps.setString(5, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
						ps.executeUpdate();
					}
				}
			}
			conn.commit();
			String version = version(conn, module);
			for (String task : taskNames()) {
				int[] from = from(task);
				if (version == null ? from != null : from == null || compare(from, parse(version)) < 0) {
					continue;
				}
				UpgradeTask upgrade = (UpgradeTask) Class.forName(TASK_PACKAGE + "." + task).getDeclaredConstructor().newInstance();
				if (!upgrade.doUpgrade(conn, DBType.H2)) {
					conn.rollback();
					throw new SQLException(task + " failed at version " + version);
				}
				String old = version;
				version = upgrade.getNewVersion();
				try (PreparedStatement ps = conn.prepareStatement(old == null
						? "insert into t_module_version (c_version, c_module) values (?, ?)"
						: "update t_module_version set c_version = ? where c_module = ?")) {
					ps.setString(1, version);
					ps.setString(2, module);
					ps.executeUpdate();
				}
				conn.commit();
				log.info(task + ": " + module + " repository upgraded to " + version);
			}
			return version;
		}
	}

	private static boolean exists(Connection conn, String sql, String id) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	private static String version(Connection conn, String module) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("select c_version from t_module_version where c_module = ?")) {
			ps.setString(1, module);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The upgrade task classes of the module that exist, New first, then in the order of their versions. */
	private static List<String> taskNames() throws Exception {
		List<String> names = new ArrayList<String>();
		String path = TASK_PACKAGE.replace('.', '/');
		Enumeration<URL> dirs = Repository.class.getClassLoader().getResources(path);
		while (dirs.hasMoreElements()) {
			URL dir = dirs.nextElement();
			List<String> files = new ArrayList<String>();
			if ("jar".equals(dir.getProtocol())) {
				Enumeration<JarEntry> entries = ((JarURLConnection) dir.openConnection()).getJarFile().entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
						files.add(name.substring(path.length() + 1));
					}
				}
			} else {
				Collections.addAll(files, new File(dir.toURI()).list());
			}
			for (String file : files) {
				if (file.matches("UpgradeTask_(New|\\d+(_\\d+)*)\\.class")) {
					names.add(file.substring(0, file.length() - 6));
				}
			}
		}
		names.sort((a, b) -> from(a) == null ? -1 : from(b) == null ? 1 : compare(from(a), from(b)));
		return names;
	}

	/** The version a task starts from, null for the fresh-install task. */
	private static int[] from(String task) {
		return task.endsWith("_New") ? null : parse(task.substring("UpgradeTask_".length()).replace('_', '.'));
	}

	private static int[] parse(String version) {
		String[] parts = version.split("\\.");
		int[] v = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			v[i] = Integer.parseInt(parts[i]);
		}
		return v;
	}

	private static int compare(int[] a, int[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int d = (i < a.length ? a[i] : 0) - (i < b.length ? b[i] : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
