// Replaces JPivot: a function, operator, property, braces or tuple node of the MDX parse tree.
package com.tonbeller.jpivot.olap.mdxparse;

import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;

/**
 * A call. Syntactic types: 0 function f(a, b), 1 property a.f, 2 method a.f(b), 3 infix a f b,
 * 4 prefix f a, 5 braces {a, b}, 6 parentheses (a, b), 7 case, 8 postfix a f,
 * 0x101 quoted property a.[f], 0x201 key property a.&amp;[f]. The names "{}" and "()" always render as braces and
 * parentheses. A call to Parameter renders the current value of that parameter of the bound query.
 */
public class FunCall implements Exp {
	public static final int TypeFunction = 0, TypeProperty = 1, TypeMethod = 2, TypeInfix = 3, TypePrefix = 4,
			TypeBraces = 5, TypeParentheses = 6, TypeCase = 7, TypePostfix = 8, TypePropertyQuoted = 0x101,
			TypePropertyAmpQuoted = 0x201;

	private String function;
	private Exp[] args;
	private int syntacticType;
	private XMLA_Hierarchy hierarchy;
	private ParsedQuery pQuery;

	public FunCall(String function, Exp[] args, int syntacticType) {
		this.function = function;
		this.args = args == null ? new Exp[0] : args;
		this.syntacticType = syntacticType;
	}

	public String getFunction() {
		return function;
	}

	/** The live argument array. */
	public Exp[] getArgs() {
		return args;
	}

	public int getSyntacticType() {
		return syntacticType;
	}

	public boolean isCallTo(String name) {
		return function.equalsIgnoreCase(name);
	}

	public XMLA_Hierarchy getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(XMLA_Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	public void setPQuery(ParsedQuery pQuery) {
		this.pQuery = pQuery;
	}

	/** The name of the parameter of a Parameter("name", ...) call, else null. */
	public String getParameterName() {
		if (!isCallTo("Parameter") || args.length == 0 || !(args[0] instanceof Literal))
			return null;
		return ((Literal) args[0]).stringValue();
	}

	public String toMdx() {
		StringBuilder sb = new StringBuilder();
		render(sb);
		return sb.toString();
	}

	private void render(StringBuilder sb) {
		String pName = getParameterName();
		if (pName != null && pQuery != null) {
			Parameter p = pQuery.getParaMap().get(pName);
			if (p != null && p.getOValue() != null) {
				sb.append(p.valueMdx());
				return;
			}
		}
		if (pName != null && args.length > 2) { // no value: the default of Parameter("name", type, default)
			sb.append(arg(2));
			return;
		}
		if ("<NamedSet>".equals(function)) {
			sb.append(arg(0));
			return;
		}
		if ("{}".equals(function)) {
			list(sb, "{", 0, "}");
			return;
		}
		if ("()".equals(function)) {
			list(sb, "(", 0, ")");
			return;
		}
		switch (syntacticType) {
		case TypeProperty:
			sb.append(arg(0)).append('.').append(function);
			break;
		case TypePropertyQuoted:
			sb.append(arg(0)).append(".[").append(function).append(']');
			break;
		case TypePropertyAmpQuoted:
			sb.append(arg(0)).append(".&[").append(function).append(']');
			break;
		case TypeMethod:
			sb.append(arg(0)).append('.').append(function);
			list(sb, "(", 1, ")");
			break;
		case TypeInfix:
			for (int i = 0; i < args.length; i++) {
				if (i > 0)
					sb.append(' ').append(function).append(' ');
				sb.append(arg(i));
			}
			break;
		case TypePrefix:
			sb.append(function).append(' ').append(arg(0));
			break;
		case TypePostfix:
			sb.append(arg(0)).append(' ').append(function);
			break;
		case TypeBraces:
			list(sb, "{", 0, "}");
			break;
		case TypeParentheses:
			list(sb, "(", 0, ")");
			break;
		case TypeCase:
			renderCase(sb);
			break;
		default:
			sb.append(function);
			list(sb, "(", 0, ")");
		}
	}

	private void renderCase(StringBuilder sb) {
		sb.append("CASE");
		int i = 0;
		if (isCallTo("_CaseMatch"))
			sb.append(' ').append(arg(i++));
		for (; i + 1 < args.length; i += 2)
			sb.append(" WHEN ").append(arg(i)).append(" THEN ").append(arg(i + 1));
		if (i < args.length)
			sb.append(" ELSE ").append(arg(i));
		sb.append(" END");
	}

	private String arg(int i) {
		return i < args.length && args[i] != null ? args[i].toMdx() : "";
	}

	private void list(StringBuilder sb, String open, int from, String close) {
		sb.append(open);
		for (int i = from; i < args.length; i++) {
			if (i > from)
				sb.append(", ");
			sb.append(arg(i));
		}
		sb.append(close);
	}

	/** Deep copy of the argument tree; metadata nodes are shared. */
	public Object clone() {
		Exp[] a = new Exp[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = args[i] == null ? null : (Exp) args[i].clone();
		FunCall f = new FunCall(function, a, syntacticType);
		f.hierarchy = hierarchy;
		f.pQuery = pQuery;
		return f;
	}

	public boolean equals(Object o) {
		return o instanceof FunCall && toMdx().equals(((FunCall) o).toMdx());
	}

	public int hashCode() {
		return toMdx().hashCode();
	}

	public String toString() {
		return toMdx();
	}
}
