// Stand-in for the host's expression service (BI server): splits an expression text into its ^X_id^ references, ^F_name( functions and plain text.
package com.galtanor.client.expression;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionService {
	private static final ExpressionService INSTANCE = new ExpressionService();

	private static final Pattern TOKEN = Pattern.compile("\\^([TCPSA])_([^\\^]+?)\\^|\\^F_([^\\s(\\^]+)\\s*\\(");

	private ExpressionService() {
	}

	public static ExpressionService getInstance() {
		return INSTANCE;
	}

	public ArrayList<NodeData> getExprNodeSequence(String text) {
		ArrayList<NodeData> nodes = new ArrayList<NodeData>();
		Matcher m = TOKEN.matcher(text);
		int last = 0;
		while (m.find()) {
			if (m.start() > last)
				nodes.add(new NodeData(null, text.substring(last, m.start()), "TEXT"));
			if (m.group(3) != null)
				nodes.add(new NodeData(null, m.group(3), "FUNCTION"));
			else
				nodes.add(new NodeData(m.group(2), m.group(2), kind(m.group(1).charAt(0))));
			last = m.end();
		}
		if (last < text.length())
			nodes.add(new NodeData(null, text.substring(last), "TEXT"));
		return nodes;
	}

	/** PARAM for ^P_, else the reference letter. */
	private static String kind(char c) {
		return c == 'P' ? "PARAM" : String.valueOf(c);
	}
}
