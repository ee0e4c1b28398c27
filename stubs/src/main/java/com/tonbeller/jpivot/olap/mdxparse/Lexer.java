// Replaces JPivot: the MDX lexer; here it only holds the statement text for the parser.
package com.tonbeller.jpivot.olap.mdxparse;

import java.io.IOException;
import java.io.Reader;

public class Lexer {
	private final Reader reader;

	public Lexer(Reader reader) {
		this.reader = reader;
	}

	String text() throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) > 0;)
			sb.append(buf, 0, n);
		return sb.toString();
	}
}
