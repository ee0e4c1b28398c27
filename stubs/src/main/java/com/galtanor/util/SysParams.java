// Stand-in for the host's (BI server's) system setting keys, with their default values.
package com.galtanor.util;

import java.util.HashMap;
import java.util.Map;

public class SysParams {

	public static final String OLAPPARAMETER_DEFAULT = "OLAPPARAMETER_DEFAULT";
	public static final String RESOURCES_AUDIT = "RESOURCES_AUDIT";
	public static final String OLAP_AUTO_REFRESH = "OLAP_AUTO_REFRESH";
	public static final String OLAP_PAGING = "OLAP_PAGING";
	public static final String OLAP_PAGING_ROWS = "OLAP_PAGING_ROWS";
	public static final String OLAP_COMPRESS_ROW = "OLAP_COMPRESS_ROW";
	public static final String OLAP_COMPRESS_COLUMN = "OLAP_COMPRESS_COLUMN";
	public static final String OLAP_SHOW_PARENT = "OLAP_SHOW_PARENT";
	public static final String OLAP_SHOW_GRID_BUTTON = "OLAP_SHOW_GRID_BUTTON";
	public static final String OLAP_FROZEN_ROW_HEADER = "OLAP_FROZEN_ROW_HEADER";
	public static final String OLAP_FROZEN_COLUMN_HEADER = "OLAP_FROZEN_COLUMN_HEADER";
	public static final String OLAP_AXIS0_USED_HIERARCHIZE = "OLAP_AXIS0_USED_HIERARCHIZE";
	public static final String OLAP_AXIS1_USED_HIERARCHIZE = "OLAP_AXIS1_USED_HIERARCHIZE";
	public static final String OLAP_ALIGN_CENTER = "OLAP_ALIGN_CENTER";
	public static final String OLAP_VIEW_AUTO_REFRESH = "OLAP_VIEW_AUTO_REFRESH";
	public static final String OLAP_DISCOVER_AUTO_REFRESH = "OLAP_DISCOVER_AUTO_REFRESH";
	public static final String OLAP_WARNING_ALIGN = "OLAP_WARNING_ALIGN";

	/** The value of each key when the settings do not give one. */
	public static final Map<String, String> DEFAULTS = new HashMap<String, String>();

	static {
		String[] pairs = { OLAPPARAMETER_DEFAULT, "false", RESOURCES_AUDIT, "false", OLAP_AUTO_REFRESH, "true", OLAP_PAGING,
				"true", OLAP_PAGING_ROWS, "1000", OLAP_COMPRESS_ROW, "false", OLAP_COMPRESS_COLUMN, "false", OLAP_SHOW_PARENT,
				"true", OLAP_SHOW_GRID_BUTTON, "false", OLAP_FROZEN_ROW_HEADER, "false", OLAP_FROZEN_COLUMN_HEADER, "false",
				OLAP_AXIS0_USED_HIERARCHIZE, "true", OLAP_AXIS1_USED_HIERARCHIZE, "true", OLAP_ALIGN_CENTER, "false",
				OLAP_VIEW_AUTO_REFRESH, "true", OLAP_DISCOVER_AUTO_REFRESH, "false", OLAP_WARNING_ALIGN, "right" };
		for (int i = 0; i < pairs.length; i += 2) {
			DEFAULTS.put(pairs[i], pairs[i + 1]);
		}
	}
}
