// Replaces JPivot: a query parameter (Parameter("name", ...) in MDX) with its current value.
package com.tonbeller.jpivot.olap.mdxparse;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;

/** A named parameter of a ParsedQuery; its value renders into the MDX of the Parameter(...) calls. */
public class Parameter {
	public static final int TYPE_STRING = 1, TYPE_NUMERIC = 2, TYPE_MEMBER = 3;

	private final String name;
	private Object oValue;

	public Parameter(String name, int type, int axis) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getOValue() {
		return oValue;
	}

	/** MDX text (String), a number, a member, a member list or a host parameter value. */
	public void setOValue(Object oValue) {
		this.oValue = oValue;
	}

	/** The MDX the value renders to. */
	public String valueMdx() {
		return mdx(oValue);
	}

	private static String mdx(Object v) {
		if (v == null)
			return "null";
		if (v instanceof String || v instanceof Number)
			return v.toString();
		if (v instanceof Exp)
			return ((Exp) v).toMdx();
		if (v instanceof Collection) {
			StringBuilder sb = new StringBuilder();
			for (Object o : (Collection<?>) v)
				sb.append(sb.length() == 0 ? "" : ", ").append(mdx(o));
			return sb.toString();
		}
		if (v.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(v); i++)
				sb.append(i == 0 ? "" : ", ").append(mdx(Array.get(v, i)));
			return sb.toString();
		}
		// host parameter values (a member, a member set): their value getter
		try {
			Method m = v.getClass().getMethod("getValue");
			Object r = m.invoke(v);
			if (r != null && r != v)
				return mdx(r);
		} catch (Exception e) {
			// no getValue: toString
		}
		return v.toString();
	}
}
