// Replaces JPivot: the MDX parser; hands on to olap4j's DefaultMdxParserImpl and converts its nodes.
package com.tonbeller.jpivot.olap.mdxparse;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.olap4j.mdx.AxisNode;
import org.olap4j.mdx.CallNode;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.mdx.LiteralNode;
import org.olap4j.mdx.ParseRegion;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.ParseTreeWriter;
import org.olap4j.mdx.PropertyValueNode;
import org.olap4j.mdx.Quoting;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.WithMemberNode;
import org.olap4j.mdx.WithSetNode;
import org.olap4j.mdx.parser.MdxParseException;
import org.olap4j.mdx.parser.impl.DefaultMdxParserImpl;

/**
 * Parses MDX into the mdxparse tree. Identifiers stay unresolved ({@link Identifier}); a trailing
 * unquoted property name of a dotted identifier ([A].[b].Children) becomes a property FunCall.
 * Errors are IllegalArgumentExceptions with the texts "... at character N of input" or
 * "invalid symbol \"X\"".
 */
public class MdxParser {
	private static final String PROP_FN = "BofPropertiesFn";
	private static final Set<String> PROPS = new HashSet<String>(Arrays.asList("children", "members", "allmembers",
			"currentmember", "defaultmember", "parent", "firstchild", "lastchild", "nextmember", "prevmember", "level",
			"hierarchy", "dimension", "name", "uniquename", "caption", "siblings", "value", "count", "ordinal",
			"firstsibling", "lastsibling", "levels", "datamember", "membervalue", "key", "item"));

	public static ParsedQuery parseQuery(String mdx) {
		String src = prepare(mdx);
		SelectNode sel;
		try {
			sel = new DefaultMdxParserImpl().parseSelect(src);
		} catch (RuntimeException e) {
			throw error(e, src);
		}
		ParsedQuery q = new ParsedQuery();
		for (ParseTreeNode w : sel.getWithList()) {
			if (w instanceof WithMemberNode) {
				WithMemberNode m = (WithMemberNode) w;
				List<MemberProperty> props = new ArrayList<MemberProperty>();
				for (PropertyValueNode p : m.getMemberPropertyList())
					props.add(new MemberProperty(p.getName(), convert(p.getExpression())));
				q.addFormula(new Formula(names(m.getIdentifier()), convert(m.getExpression()),
						props.toArray(new MemberProperty[props.size()])));
			} else if (w instanceof WithSetNode) {
				WithSetNode s = (WithSetNode) w;
				q.addFormula(new Formula(names(s.getIdentifier()), convert(s.getExpression())));
			}
		}
		List<QueryAxis> axes = new ArrayList<QueryAxis>();
		for (AxisNode a : sel.getAxisList())
			axes.add(new QueryAxis(a.isNonEmpty(), a.getExpression() == null ? null : convert(a.getExpression()), a.getAxis().name()));
		q.setAxes(axes.toArray(new QueryAxis[axes.size()]));
		q.setCube(sel.getFrom() == null ? null : convert(sel.getFrom()).toMdx());
		AxisNode f = sel.getFilterAxis();
		if (f != null && f.getExpression() != null) {
			Exp s = convert(f.getExpression());
			if (!(s instanceof FunCall && ((FunCall) s).isCallTo("()")))
				s = new FunCall("()", new Exp[] { s }, FunCall.TypeParentheses);
			q.setSlicer(s);
		}
		return q;
	}

	public static Exp parseExpression(String mdx) {
		String src = prepare(mdx);
		try {
			return convert(new DefaultMdxParserImpl().parseExpression(src));
		} catch (RuntimeException e) {
			throw error(e, src);
		}
	}

	/** olap4j cannot parse the keyword Properties as a function name: quote it or use a placeholder. */
	static String prepare(String mdx) {
		StringBuilder sb = new StringBuilder(mdx.length() + 16);
		int n = mdx.length();
		for (int i = 0; i < n; i++) {
			char c = mdx.charAt(i);
			if (c == '"' || c == '\'' || c == '[') {
				char end = c == '[' ? ']' : c;
				int j = i + 1;
				while (j < n) {
					if (mdx.charAt(j) == end) {
						if (j + 1 < n && mdx.charAt(j + 1) == end) {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				String part = mdx.substring(i, Math.min(j + 1, n));
				sb.append(c == '\'' ? "'" + prepare(part.substring(1, Math.max(1, part.length() - 1))) + (part.length() > 1 ? "'" : "") : part);
				i = j;
				continue;
			}
			if ((c == 'p' || c == 'P') && mdx.regionMatches(true, i, "Properties", 0, 10)
					&& (i == 0 || !Character.isLetterOrDigit(mdx.charAt(i - 1)) && mdx.charAt(i - 1) != '_')) {
				int k = i + 10;
				while (k < n && Character.isWhitespace(mdx.charAt(k)))
					k++;
				if (k < n && mdx.charAt(k) == '(') {
					int b = sb.length() - 1;
					while (b >= 0 && Character.isWhitespace(sb.charAt(b)))
						b--;
					sb.append(b >= 0 && sb.charAt(b) == '.' ? "[Properties]" : PROP_FN);
					i += 9;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static IllegalArgumentException error(RuntimeException e, String src) {
		Throwable t = e;
		while (t != null && !(t instanceof MdxParseException))
			t = t.getCause();
		String msg = t != null && t.getMessage() != null ? t.getMessage() : String.valueOf(e.getMessage());
		if (msg.contains("Lexical error")) {
			int a = msg.indexOf("Encountered: \"");
			String sym = a >= 0 ? msg.substring(a + 14, Math.max(a + 14, msg.indexOf('"', a + 14))) : "?";
			return new IllegalArgumentException("invalid symbol \"" + sym + "\": " + msg, e);
		}
		int pos = 0;
		if (t != null && ((MdxParseException) t).getRegion() != null) {
			ParseRegion r = ((MdxParseException) t).getRegion();
			int line = 1, i = 0;
			while (i < src.length() && line < r.getStartLine())
				if (src.charAt(i++) == '\n')
					line++;
			pos = i + r.getStartColumn() - 1;
		}
		return new IllegalArgumentException("Syntax error at character " + pos + " of input: " + msg, e);
	}

	private static String[] names(IdentifierNode id) {
		List<IdentifierSegment> segs = id.getSegmentList();
		String[] n = new String[segs.size()];
		for (int i = 0; i < n.length; i++)
			n[i] = segment(segs.get(i));
		return n;
	}

	private static String segment(IdentifierSegment s) {
		if (s.getQuoting() == Quoting.KEY) {
			StringBuilder sb = new StringBuilder();
			for (IdentifierSegment k : s.getKeyParts())
				sb.append("&").append('[').append(k.getName().replace("]", "]]")).append(']');
			return sb.toString();
		}
		if (s.getQuoting() == Quoting.UNQUOTED)
			return s.getName();
		return "[" + s.getName().replace("]", "]]") + "]";
	}

	static Exp convert(ParseTreeNode node) {
		if (node instanceof IdentifierNode) {
			List<IdentifierSegment> segs = ((IdentifierNode) node).getSegmentList();
			int end = segs.size();
			while (end > 1 && segs.get(end - 1).getQuoting() == Quoting.UNQUOTED
					&& PROPS.contains(segs.get(end - 1).getName().toLowerCase()))
				end--;
			List<String> parts = new ArrayList<String>();
			for (int i = 0; i < end; i++)
				parts.add(segment(segs.get(i)));
			Exp e = new Identifier(parts);
			for (int i = end; i < segs.size(); i++)
				e = new FunCall(segs.get(i).getName(), new Exp[] { e }, FunCall.TypeProperty);
			return e;
		}
		if (node instanceof LiteralNode) {
			LiteralNode l = (LiteralNode) node;
			Object v = l.getValue();
			if (v == null)
				return Literal.createSymbol("null");
			if (v instanceof BigDecimal)
				return Literal.createNumber((BigDecimal) v);
			StringWriter w = new StringWriter();
			l.unparse(new ParseTreeWriter(w));
			String text = w.toString();
			if (text.startsWith("\"") || text.startsWith("'"))
				return Literal.createString("\"" + v.toString().replace("\"", "\"\"") + "\"");
			return Literal.createSymbol(v.toString());
		}
		if (node instanceof CallNode) {
			CallNode c = (CallNode) node;
			List<ParseTreeNode> al = c.getArgList();
			Exp[] args = new Exp[al.size()];
			for (int i = 0; i < args.length; i++)
				args[i] = al.get(i) == null ? Literal.createSymbol("") : convert(al.get(i));
			String name = c.getOperatorName();
			if (PROP_FN.equalsIgnoreCase(name))
				name = "Properties";
			switch (c.getSyntax()) {
			case Property:
				return new FunCall(name, args, FunCall.TypeProperty);
			case QuotedProperty:
				return new FunCall(name, args, FunCall.TypePropertyQuoted);
			case AmpersandQuotedProperty:
				return new FunCall(name, args, FunCall.TypePropertyAmpQuoted);
			case Method:
				return new FunCall(name, args, FunCall.TypeMethod);
			case Infix:
				return new FunCall(name, args, FunCall.TypeInfix);
			case Prefix:
				return new FunCall(name, args, FunCall.TypePrefix);
			case Postfix:
				return new FunCall(name, args, FunCall.TypePostfix);
			case Braces:
				return new FunCall("{}", args, FunCall.TypeBraces);
			case Parentheses:
				return new FunCall("()", args, FunCall.TypeParentheses);
			case Case:
				return new FunCall(name, args, FunCall.TypeCase);
			case Empty:
				return Literal.createSymbol("");
			default:
				return new FunCall(name, args, FunCall.TypeFunction);
			}
		}
		if (node == null)
			return null;
		throw new IllegalArgumentException("unsupported MDX construct: " + node);
	}
}
