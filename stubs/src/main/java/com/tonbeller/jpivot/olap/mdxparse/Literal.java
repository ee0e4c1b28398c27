// Replaces JPivot: a literal of the MDX parse tree (string, number or symbol), kept as its MDX text.
package com.tonbeller.jpivot.olap.mdxparse;

import java.math.BigDecimal;

/** A literal; createString keeps the given text (quotes included) as the MDX text. */
public class Literal implements Exp {
	public static final int TYPE_STRING = 0, TYPE_NUMERIC = 1, TYPE_SYMBOL = 2;

	private final String text;
	private final int type;

	private Literal(String text, int type) {
		this.text = text;
		this.type = type;
	}

	public static Literal createString(String text) {
		return new Literal(text, TYPE_STRING);
	}

	public static Literal createSymbol(String text) {
		return new Literal(text, TYPE_SYMBOL);
	}

	public static Literal create(Integer i) {
		return new Literal(String.valueOf(i), TYPE_NUMERIC);
	}

	public static Literal create(Double d) {
		return new Literal(BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(), TYPE_NUMERIC);
	}

	static Literal createNumber(BigDecimal d) {
		return new Literal(d.toPlainString(), TYPE_NUMERIC);
	}

	/** The text without enclosing quotes. */
	public String stringValue() {
		int n = text.length();
		if (n >= 2 && (text.charAt(0) == '"' && text.charAt(n - 1) == '"' || text.charAt(0) == '\'' && text.charAt(n - 1) == '\''))
			return text.substring(1, n - 1);
		return text;
	}

	public String toMdx() {
		return text;
	}

	public Object clone() {
		return new Literal(text, type);
	}

	public boolean equals(Object o) {
		return o instanceof Literal && text.equals(((Literal) o).text);
	}

	public int hashCode() {
		return text.hashCode();
	}

	public String toString() {
		return text;
	}
}
