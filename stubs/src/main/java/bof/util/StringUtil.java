// Stand-in for the host's (BI server's) string helpers.
package bof.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/** Null-safe equality. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Replaces every occurrence of the literal text from. */
	public static String replace(String s, String from, String to) {
		return s == null || isNullOrEmpty(from) ? s : s.replace(from, to == null ? "" : to);
	}

	/** Splits at every occurrence of the literal separator; empty pieces are kept. */
	public static List<String> split(String s, String separator) {
		List<String> list = new ArrayList<String>();
		if (s == null) {
			return list;
		}
		int start = 0;
		for (int i; (i = s.indexOf(separator, start)) >= 0; start = i + separator.length()) {
			list.add(s.substring(start, i));
		}
		list.add(s.substring(start));
		return list;
	}
}
