// Stand-in for the host's (BI server's) DDL helper of the upgrade tasks.
package bof.repository;

import bof.util.DBType;
import bof.util.ValueType;

/**
 * Writes CREATE TABLE and ADD COLUMN statements for the database type given.
 */
public class UpgradeHelper {

	public static String getCreateSQL(DBType type, String table, String[] columns, ValueType[] types, boolean[] nullable,
			String[] primaryKey) {
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			sb.append(columns[i]).append(' ').append(type.sqlType(types[i]));
			if (!nullable[i]) {
				sb.append(" NOT NULL");
			}
			sb.append(", ");
		}
		return sb.append("PRIMARY KEY (").append(String.join(", ", primaryKey)).append("))").toString();
	}

	public static String getAddColumnSQL(DBType type, String table, String column, ValueType valueType, boolean nullable) {
		return "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type.sqlType(valueType) + (nullable ? "" : " NOT NULL");
	}
}
