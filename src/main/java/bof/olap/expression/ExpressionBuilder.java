package bof.olap.expression;

import bof.BOFException;
import bof.olap.OlapErrorCode;
import bof.olap.expression.ast.ExpressionNode;
import bof.olap.expression.ast.FunctionNode;
import bof.olap.expression.ast.Node;

/**
 * Parses the expression language of custom member, named set and parameter definitions: MDX text
 * with embedded tokens
 * <ul>
 * <li>^O_&lt;id&gt;^ OLAP parameter, ^P_&lt;id&gt;^ platform parameter, ^C_&lt;id&gt;^ custom member,
 * ^N_&lt;id&gt;^ named set, ^U_&lt;name&gt;^ user property;</li>
 * <li>^F_&lt;name&gt;(&lt;arg&gt;,&lt;arg&gt;...)^ function, each argument again an expression (top-level commas
 * split, not those inside quotes, brackets or parentheses);</li>
 * <li>^[ ... ]^ parameter ignore area around other nodes.</li>
 * </ul>
 * A '^' that starts none of these is text. The result is an ExpressionNode whose children are the
 * top-level nodes in order; line breaks become text nodes of their own.
 */
public class ExpressionBuilder {
	// token types of ExpressionASTFactory
	static final int EXPRESSION = 4, TEXT = 5, PARAM = 6, APPARAM = 7, FUNCTION = 8, FUNCTION_PARAM = 9,
			USER_PROP = 10, NAMEDSET = 11, CUSTOMMEMBER = 12, PARAM_IGNORE_AREA = 13;

	/** What ends a sequence. */
	private static final int END_TEXT = 0, END_ARG = 1, END_AREA = 2;

	private final ExpressionASTFactory factory = new ExpressionASTFactory();
	private final String text;
	private int pos;

	private ExpressionBuilder(String text) {
		this.text = text;
	}

	/**
	 * Parses text (null gives an empty expression).
	 * 
	 * @throws BOFException
	 *             PARSE_MDX_ERROR for an unclosed token
	 */
	public static ExpressionNode parseExpression(String text) {
		ExpressionBuilder builder = new ExpressionBuilder(text == null ? "" : text);
		ExpressionNode root = (ExpressionNode) builder.create(EXPRESSION, "");
		builder.parseSequence(root, END_TEXT);
		return root;
	}

	private Node create(int type, String s) {
		return (Node) factory.create(type, s);
	}

	private BOFException error(String msg) {
		return new BOFException(OlapErrorCode.PARSE_MDX_ERROR).setDetail(msg + " at character " + pos + ": " + text);
	}

	/**
	 * Adds the nodes up to the end of the sequence to parent. In an argument it stops before a
	 * top-level ',' or ')', in an area after "]^".
	 */
	private void parseSequence(Node parent, int end) {
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == '^' && startsToken()) {
				flushText(parent, sb);
				parent.addChild(parseToken());
				continue;
			}
			if (end == END_AREA && text.startsWith("]^", pos)) {
				flushText(parent, sb);
				pos += 2;
				return;
			}
			if (end == END_ARG) {
				if (depth == 0 && (c == ',' || c == ')')) {
					flushText(parent, sb);
					return;
				}
				if (c == '(') {
					depth++;
				} else if (c == ')') {
					depth--;
				} else if (c == '\'' || c == '"' || c == '[') {
					copyQuoted(sb, c == '[' ? ']' : c);
					continue;
				}
			}
			if (c == '\n' || c == '\r') {
				flushText(parent, sb);
				// "\n\r" and "\r\n" are one line break
				int len = pos + 1 < text.length() && text.charAt(pos + 1) == (c == '\n' ? '\r' : '\n') ? 2 : 1;
				parent.addChild(create(TEXT, len == 2 ? "\n\r" : String.valueOf(c)));
				pos += len;
				continue;
			}
			sb.append(c);
			pos++;
		}
		if (end != END_TEXT) {
			throw error(end == END_ARG ? "Unclosed function" : "Unclosed area");
		}
		flushText(parent, sb);
	}

	/** Copies a quoted or bracketed part (a doubled closing character stays inside). */
	private void copyQuoted(StringBuilder sb, char close) {
		sb.append(text.charAt(pos++));
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			sb.append(c);
			if (c == close) {
				if (pos < text.length() && text.charAt(pos) == close) {
					sb.append(text.charAt(pos++));
				} else {
					return;
				}
			}
		}
	}

	private void flushText(Node parent, StringBuilder sb) {
		if (sb.length() > 0) {
			parent.addChild(create(TEXT, sb.toString()));
			sb.setLength(0);
		}
	}

	private boolean startsToken() {
		if (pos + 1 >= text.length())
			return false;
		char k = text.charAt(pos + 1);
		if (k == '[')
			return true;
		if (pos + 2 >= text.length() || text.charAt(pos + 2) != '_' || "OPCNUF".indexOf(k) < 0)
			return false;
		// a simple token must be closed; a function needs its '(' before any other '^'
		int close = text.indexOf('^', pos + 3);
		if (k != 'F')
			return close > 0;
		int open = text.indexOf('(', pos + 3);
		return open > 0 && (close < 0 || open < close);
	}

	private Node parseToken() {
		char k = text.charAt(pos + 1);
		if (k == '[') {
			pos += 2;
			Node area = create(PARAM_IGNORE_AREA, "");
			parseSequence(area, END_AREA);
			return area;
		}
		pos += 3;
		if (k == 'F') {
			int open = text.indexOf('(', pos);
			FunctionNode fn = (FunctionNode) create(FUNCTION, text.substring(pos, open));
			pos = open + 1;
			while (true) {
				Node param = create(FUNCTION_PARAM, "");
				parseSequence(param, END_ARG);
				fn.addChild(param);
				if (text.charAt(pos++) == ')')
					break;
			}
			if (pos >= text.length() || text.charAt(pos) != '^')
				throw error("Function must end with ')^'");
			pos++;
			fn.clearEmptyParam();
			return fn;
		}
		int close = text.indexOf('^', pos);
		String id = text.substring(pos, close);
		pos = close + 1;
		switch (k) {
		case 'O':
			return create(APPARAM, id);
		case 'P':
			return create(PARAM, id);
		case 'C':
			return create(CUSTOMMEMBER, id);
		case 'N':
			return create(NAMEDSET, id);
		default:
			return create(USER_PROP, id);
		}
	}
}
