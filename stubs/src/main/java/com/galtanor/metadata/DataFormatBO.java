// Stand-in for the host's data formatter (BI server): formats by a java.text.DecimalFormat or String.format pattern.
package com.galtanor.metadata;

import java.text.DecimalFormat;

public class DataFormatBO {
	public DataFormatBO() {
	}

	/** A pattern with '%' is applied by String.format; no pattern gives the value. */
	public String formatString(String value, String format) {
		return format == null || format.indexOf('%') < 0 ? value : String.format(format, value);
	}

	public String formatInteger(int value, String format) {
		return isEmpty(format) ? Integer.toString(value) : new DecimalFormat(format).format(value);
	}

	public String formatDouble(double value, String format) {
		return isEmpty(format) ? Double.toString(value) : new DecimalFormat(format).format(value);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
