// Replaces JPivot: switch for display-formatted MDX around one execution; the MDX here is always one line, so both are no-ops.
package com.tonbeller.jpivot.olap.mdxparse;

public class MDXFormatter {
	public static void newFormatter() {
	}

	public static void clearFormatter() {
	}
}
