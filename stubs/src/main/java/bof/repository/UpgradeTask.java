// Stand-in for the host's (BI server's) upgrade task contract: one step of a module's repository schema.
package bof.repository;

import bof.util.DBType;

import java.sql.Connection;

/**
 * One upgrade step. The runner owns the connection and its transaction; the class name's suffix is the
 * version the step starts from ("New" for a fresh repository).
 */
public abstract class UpgradeTask {

	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();
}
