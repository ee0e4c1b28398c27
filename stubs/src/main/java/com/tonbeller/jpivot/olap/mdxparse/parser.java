// Replaces JPivot: the MDX statement parser (parse().value is the ParsedQuery).
package com.tonbeller.jpivot.olap.mdxparse;

public class parser {
	/** The parse result holder. */
	public static class Symbol {
		public Object value;

		Symbol(Object value) {
			this.value = value;
		}
	}

	private final Lexer lexer;

	public parser(Lexer lexer) {
		this.lexer = lexer;
	}

	/** Parses the statement; errors carry "at character N of input" or "invalid symbol \"X\"". */
	public Symbol parse() throws Exception {
		return new Symbol(MdxParser.parseQuery(lexer.text()));
	}
}
