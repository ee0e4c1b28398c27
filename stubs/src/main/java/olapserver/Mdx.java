// Stand-in for the XMLA OLAP server: evaluates one MDX SELECT (parsed with olap4j's parser) over the cube's fact rows.
package olapserver;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.olap4j.mdx.AxisNode;
import org.olap4j.mdx.CallNode;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.mdx.LiteralNode;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.PropertyValueNode;
import org.olap4j.mdx.Quoting;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.WithMemberNode;
import org.olap4j.mdx.WithSetNode;
import org.olap4j.mdx.parser.impl.DefaultMdxParserImpl;

import olapserver.Cube.Hier;
import olapserver.Cube.Level;
import olapserver.Cube.Member;

/** One query: parse, evaluate the axes and the cells. The results are left in the public-to-package fields. */
class Mdx {
	/** Answered as a SOAP Fault: unsupported syntax or function, unknown cube. */
	static class Unsupported extends RuntimeException {
		Unsupported(String m) {
			super(m);
		}
	}

	/** An evaluation error (unknown member, bad argument); IsError() catches it. */
	static class Err extends RuntimeException {
		Err(String m) {
			super(m);
		}
	}

	private static final String PROPS = ",currentmember,defaultmember,members,allmembers,children,parent,level,hierarchy,dimension,name,"
			+ "uniquename,caption,firstchild,lastchild,firstsibling,lastsibling,nextmember,prevmember,siblings,count,value,ordinal,";

	final Cube cube;
	private final Map<String, Object> local = new HashMap<>();
	private final Map<String, List<Member[]>> setCache = new HashMap<>();
	private int depth, calcSeq;
	Member[] base;
	final List<List<Member[]>> axes = new ArrayList<>();
	final List<List<Hier>> axisHiers = new ArrayList<>();
	final List<List<String>> axisProps = new ArrayList<>();
	final List<Hier> slicerHiers = new ArrayList<>();
	Object[] cells;
	String[] fmts;

	Mdx(List<Cube> cubes, String text) {
		text = text.replaceAll("(?i)\\.\\s*Properties\\s*\\(", ".[Properties](");
		SelectNode s;
		try {
			s = new DefaultMdxParserImpl().parseSelect(text);
		} catch (RuntimeException e) {
			Throwable c = e;
			while (c.getCause() != null)
				c = c.getCause();
			throw new Unsupported("MDX syntax error: " + c.getMessage());
		}
		String cn = s.getFrom() instanceof IdentifierNode ? seg(((IdentifierNode) s.getFrom()).getSegmentList().get(0)) : "";
		cube = cubes.stream().filter(c -> c.name.equalsIgnoreCase(cn)).findFirst().orElseThrow(() -> new Unsupported("Unknown cube: " + s.getFrom()));
		base = new Member[cube.hiers.size()];
		for (Hier h : cube.hiers)
			base[h.ordinal] = h.def;
		for (ParseTreeNode w : s.getWithList())
			if (w instanceof WithMemberNode)
				formula((WithMemberNode) w);
			else
				local.put(uname(((WithSetNode) w).getIdentifier().getSegmentList(), 1000).toLowerCase(), ((WithSetNode) w).getExpression());
		if (s.getFilterAxis() != null && s.getFilterAxis().getExpression() != null) {
			Object o = eval(s.getFilterAxis().getExpression(), base);
			List<Member[]> st = set(o);
			// A WHERE clause that yields several tuples is refused here, while standard MDX
			// servers accept a set there and aggregate the cells over its tuples.
			if (st.size() != 1)
				throw new Unsupported("Only a single tuple is supported in WHERE");
			base = over(base, st.get(0));
		}
		List<AxisNode> al = new ArrayList<>(s.getAxisList());
		al.sort(Comparator.comparingInt(a -> a.getAxis().axisOrdinal()));
		for (int i = 0; i < al.size(); i++) {
			if (al.get(i).getAxis().axisOrdinal() != i)
				throw new Unsupported("Axis " + i + " is missing");
			List<Member[]> t = set(eval(al.get(i).getExpression(), base));
			List<Hier> hs = new ArrayList<>();
			if (!t.isEmpty())
				for (Member m : t.get(0))
					hs.add(m.hier());
			for (Member[] x : t)
				if (x.length != hs.size())
					throw new Err("Tuples of different dimensionality on axis " + i);
			axes.add(t);
			axisHiers.add(hs);
			List<String> ps = new ArrayList<>();
			for (IdentifierNode id : al.get(i).getDimensionProperties()) {
				List<IdentifierSegment> sl = id.getSegmentList();
				ps.add(seg(sl.get(sl.size() - 1)));
			}
			axisProps.add(ps);
		}
		cells();
		// non empty: drop positions whose cells are all empty, then compute again
		boolean again = false;
		for (int i = 0; i < al.size(); i++)
			if (al.get(i).isNonEmpty()) {
				List<Member[]> keep = new ArrayList<>();
				for (int p = 0; p < axes.get(i).size(); p++)
					if (nonEmpty(i, p))
						keep.add(axes.get(i).get(p));
				again |= keep.size() != axes.get(i).size();
				axes.set(i, keep);
			}
		if (again)
			cells();
		for (Hier h : cube.hiers)
			if (axisHiers.stream().noneMatch(l -> l.contains(h)))
				slicerHiers.add(h);
	}

	private void formula(WithMemberNode w) {
		List<IdentifierSegment> sl = w.getIdentifier().getSegmentList();
		if (sl.size() < 2)
			throw new Unsupported("Calculated member needs a hierarchy: " + w.getIdentifier());
		Object p = ident(new IdentifierNode(sl.subList(0, sl.size() - 1)), base);
		Member m = new Member();
		m.name = m.caption = seg(sl.get(sl.size() - 1));
		if (p instanceof Member) {
			m.parent = (Member) p;
			List<Level> ls = m.parent.hier().levels;
			m.level = ls.get(Math.min(m.parent.level.depth + 1, ls.size() - 1));
			m.uname = m.parent.uname + "." + Cube.br(m.name);
		} else if (p instanceof Hier) {
			m.level = ((Hier) p).levels.get(0);
			m.uname = ((Hier) p).uname + "." + Cube.br(m.name);
		} else
			throw new Unsupported("Bad calculated member name: " + w.getIdentifier());
		m.expr = w.getExpression();
		m.ord = Integer.MAX_VALUE / 2 + calcSeq++;
		for (PropertyValueNode v : w.getMemberPropertyList()) {
			Object o = eval(v.getExpression(), base);
			if ("SOLVE_ORDER".equalsIgnoreCase(v.getName()))
				m.solve = num(o).intValue();
			else if ("FORMAT_STRING".equalsIgnoreCase(v.getName()))
				m.format = String.valueOf(o);
		}
		local.put(m.uname.toLowerCase(), m);
	}

	private void cells() {
		int n = 1;
		for (List<Member[]> a : axes)
			n *= a.size();
		cells = new Object[n];
		fmts = new String[n];
		for (int o = 0; o < n; o++) {
			Member[] c = base;
			for (int i = 0, r = o; i < axes.size(); r /= axes.get(i).size(), i++)
				c = over(c, axes.get(i).get(r % axes.get(i).size()));
			try {
				cells[o] = cell(c);
			} catch (Err e) {
				cells[o] = "#ERR: " + e.getMessage();
			}
			fmts[o] = fmt(cells[o], format(c));
		}
	}

	private boolean nonEmpty(int ax, int pos) {
		int stride = 1;
		for (int i = 0; i < ax; i++)
			stride *= axes.get(i).size();
		int size = axes.get(ax).size();
		for (int o = 0; o < cells.length; o++)
			if ((o / stride) % size == pos && cells[o] != null)
				return true;
		return false;
	}

	// ---- values

	/** The value of the cell at a full context tuple. */
	Object cell(Member[] c) {
		Member best = null;
		for (Member m : c)
			if (m.calc() && (best == null || m.solve > best.solve))
				best = m;
		if (best != null) {
			if (++depth > 300)
				throw new Err("Infinite recursion in calculated member " + best.uname);
			try {
				return val(eval(best.expr, c), c);
			} finally {
				depth--;
			}
		}
		Member ms = c[cube.measures.ordinal];
		double sum = 0;
		boolean any = false;
		// Every measure is added up over the matching fact rows, whatever aggregation a real cube
		// defines for it, such as count, min, max or distinct count.
		rows: for (int r = 0; r < cube.keys.length; r++) {
			for (Hier h : cube.hiers) {
				Member m = c[h.ordinal];
				int k = cube.keys[r][h.ordinal];
				if (h != cube.measures && (k < m.ord || k >= m.end))
					continue rows;
			}
			any = true;
			sum += cube.vals[r][ms.col];
		}
		if (!any)
			return null;
		// Results are rounded here: integer measures become a long, and other measures are rounded
		// to six decimal places. A real server returns the aggregate without this rounding.
		return ms.isInt ? (Object) Math.round(sum) : (Object) (Math.round(sum * 1e6) / 1e6);
	}

	private String format(Member[] c) {
		Member best = null;
		for (Member m : c)
			if (m.calc() && (best == null || m.solve > best.solve))
				best = m;
		return best != null && best.format != null ? best.format : c[cube.measures.ordinal].format;
	}

	/** A scalar from an evaluated expression: members and tuples give their cell. */
	Object val(Object o, Member[] c) {
		if (o instanceof List && ((List<?>) o).size() == 1)
			o = ((List<?>) o).get(0);
		if (o instanceof Member)
			return cell(over(c, new Member[] { (Member) o }));
		if (o instanceof Member[])
			return cell(over(c, (Member[]) o));
		if (o instanceof List || o instanceof Level || o instanceof Hier)
			throw new Err("A value is expected");
		return o;
	}

	static Member[] over(Member[] c, Member[] t) {
		Member[] r = c.clone();
		for (Member m : t)
			r[m.hier().ordinal] = m;
		return r;
	}

	static Number num(Object o) {
		if (o == null)
			return 0L;
		if (o instanceof Number)
			return (Number) o;
		if (o instanceof Boolean)
			return (Boolean) o ? 1L : 0L;
		try {
			return Double.valueOf(o.toString().trim());
		} catch (NumberFormatException e) {
			throw new Err("Not a number: " + o);
		}
	}

	static boolean bool(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o == null)
			return false;
		if (o instanceof Number)
			return ((Number) o).doubleValue() != 0;
		throw new Err("Not a boolean: " + o);
	}

	static int cmp(Object a, Object b) {
		if (a instanceof String || b instanceof String)
			return (a == null ? "" : a.toString()).compareTo(b == null ? "" : b.toString());
		return Double.compare(num(a).doubleValue(), num(b).doubleValue());
	}

	/** Compares values for sorting: empty below everything. */
	static int sortCmp(Object a, Object b) {
		return a == null ? (b == null ? 0 : -1) : b == null ? 1 : cmp(a, b);
	}

	static Object arith(String op, Object a, Object b) {
		if (op.equals("+") && (a instanceof String || b instanceof String))
			return (a == null ? "" : a.toString()) + (b == null ? "" : b);
		if (a == null && b == null)
			return null;
		Number x = num(a), y = num(b);
		if (x instanceof Long && y instanceof Long && !op.equals("/")) {
			long p = x.longValue(), q = y.longValue();
			return op.equals("+") ? p + q : op.equals("-") ? p - q : p * q;
		}
		double p = x.doubleValue(), q = y.doubleValue();
		switch (op) {
		case "+":
			return p + q;
		case "-":
			return p - q;
		case "*":
			return p * q;
		default:
			return q == 0 ? null : p / q;
		}
	}

	// ---- sets, members

	@SuppressWarnings("unchecked")
	List<Member[]> set(Object o) {
		if (o instanceof List)
			return (List<Member[]>) o;
		if (o instanceof Member[])
			return new ArrayList<>(Arrays.asList(new Member[][] { (Member[]) o }));
		if (o instanceof Member)
			return new ArrayList<>(Arrays.asList(new Member[][] { { (Member) o } }));
		if (o == null)
			return new ArrayList<>();
		throw new Err("A set is expected: " + o);
	}

	static Member member(Object o) {
		if (o instanceof List && ((List<?>) o).size() == 1)
			o = ((List<?>) o).get(0);
		if (o instanceof Member[] && ((Member[]) o).length == 1)
			o = ((Member[]) o)[0];
		if (o instanceof Hier)
			throw new Err("A member is expected, not hierarchy " + ((Hier) o).uname);
		if (o instanceof Member || o == null)
			return (Member) o;
		throw new Err("A member is expected: " + o);
	}

	private static List<Member[]> ms(List<Member> l) {
		List<Member[]> r = new ArrayList<>();
		for (Member m : l)
			r.add(new Member[] { m });
		return r;
	}

	private static List<Member[]> distinct(List<Member[]> l) {
		LinkedHashSet<List<Member>> s = new LinkedHashSet<>();
		for (Member[] t : l)
			s.add(Arrays.asList(t));
		List<Member[]> r = new ArrayList<>();
		for (List<Member> t : s)
			r.add(t.toArray(new Member[0]));
		return r;
	}

	private static boolean contains(List<Member[]> l, Member[] t) {
		for (Member[] x : l)
			if (Arrays.equals(x, t))
				return true;
		return false;
	}

	private static List<Member> chain(Member m) {
		List<Member> l = new ArrayList<>();
		for (; m != null; m = m.parent)
			l.add(0, m);
		return l;
	}

	/** Hierarchical order of two members. */
	private static int treeCmp(Member a, Member b, boolean post) {
		if (a == b)
			return 0;
		List<Member> pa = chain(a), pb = chain(b);
		int i = 0;
		while (i < pa.size() && i < pb.size() && pa.get(i) == pb.get(i))
			i++;
		if (i == pa.size())
			return post ? 1 : -1;
		if (i == pb.size())
			return post ? -1 : 1;
		return Integer.compare(pa.get(i).ord, pb.get(i).ord);
	}

	private List<Member> members(Hier h, boolean all) {
		List<Member> l = new ArrayList<>();
		for (Level lv : h.levels)
			l.addAll(lv.members);
		l.sort(Comparator.comparingInt(m -> m.ord));
		if (all)
			for (Object o : local.values())
				if (o instanceof Member && ((Member) o).hier() == h)
					l.add((Member) o);
		return l;
	}

	private Object child(Object o, String n) {
		List<Member> l = o instanceof Hier ? members((Hier) o, false) : o instanceof Level ? ((Level) o).members
				: o instanceof Member ? descendants((Member) o, 0, "SELF_BEFORE_AFTER") : null;
		if (l != null)
			for (Member m : l)
				if (m.name.equalsIgnoreCase(n) && m != o)
					return m;
		throw new Err("MDX object '" + n + "' not found in " + (o instanceof Member ? ((Member) o).uname : o instanceof Level ? ((Level) o).uname : o instanceof Hier ? ((Hier) o).uname : "a set"));
	}

	private List<Member> descendants(Member m, int d, String flag) {
		List<Member> r = new ArrayList<>();
		desc(m, m.level.depth, d, flag, r);
		return r;
	}

	private void desc(Member x, int from, int d, String flag, List<Member> r) {
		int dx = x.level.depth;
		boolean in;
		switch (flag) {
		case "SELF":
			in = dx == d;
			break;
		case "AFTER":
			in = dx > d;
			break;
		case "BEFORE":
			in = dx < d;
			break;
		case "SELF_AND_AFTER":
			in = dx >= d;
			break;
		case "SELF_AND_BEFORE":
			in = dx <= d;
			break;
		case "SELF_BEFORE_AFTER":
			in = true;
			break;
		case "LEAVES":
			in = x.children.isEmpty() && dx <= d;
			break;
		default:
			throw new Unsupported("Descendants flag " + flag);
		}
		if (in)
			r.add(x);
		if (dx < d || !flag.equals("SELF") && !flag.equals("SELF_AND_BEFORE") && !flag.equals("BEFORE") && !flag.equals("LEAVES"))
			for (Member c : x.children)
				desc(c, from, d, flag, r);
	}

	private static Member lag(Member m, int n) {
		if (m == null || m.calc())
			return null;
		int i = m.index - n;
		return i >= 0 && i < m.level.members.size() ? m.level.members.get(i) : null;
	}

	private static Member ancestor(Member m, int depth) {
		while (m != null && m.level.depth > depth)
			m = m.parent;
		return m != null && m.level.depth == depth ? m : null;
	}

	private static List<Member> siblings(Member m) {
		return m.parent != null ? m.parent.children : m.level.members;
	}

	/** Member properties, intrinsic or of the member's level. */
	static Object memberProp(Member m, String p) {
		switch (p.toUpperCase()) {
		case "NAME":
		case "MEMBER_NAME":
		case "KEY":
		case "MEMBER_KEY":
			return m.name;
		case "CAPTION":
		case "MEMBER_CAPTION":
			return m.caption;
		case "UNIQUENAME":
		case "MEMBER_UNIQUE_NAME":
			return m.uname;
		case "LEVEL_UNIQUE_NAME":
			return m.level.uname;
		case "LEVEL_NUMBER":
			return (long) m.level.depth;
		case "PARENT_UNIQUE_NAME":
			return m.parent == null ? null : m.parent.uname;
		case "CHILDREN_CARDINALITY":
			return (long) m.children.size();
		default:
			for (String k : m.level.props.keySet())
				if (k.equalsIgnoreCase(p))
					return m.props.getOrDefault(k, "");
			throw new Err("Property '" + p + "' not found for member " + m.uname);
		}
	}

	// ---- evaluation

	Object eval(ParseTreeNode n, Member[] c) {
		if (n instanceof LiteralNode) {
			Object v = ((LiteralNode) n).getValue();
			if (v instanceof BigDecimal) {
				BigDecimal d = (BigDecimal) v;
				return d.scale() <= 0 ? (Object) d.longValue() : (Object) d.doubleValue();
			}
			return v;
		}
		if (n instanceof IdentifierNode)
			return ident((IdentifierNode) n, c);
		if (n instanceof CallNode) {
			CallNode cn = (CallNode) n;
			List<ParseTreeNode> a = cn.getArgList();
			String op = cn.getOperatorName().toLowerCase();
			switch (cn.getSyntax()) {
			case Property:
				return prop(op, eval(a.get(0), c), c);
			case Braces: {
				List<Member[]> r = new ArrayList<>();
				for (ParseTreeNode x : a) {
					Object o = eval(x, c);
					if (a.size() == 1 && !(o instanceof Member || o instanceof Member[] || o instanceof List))
						return o; // tolerate {condition} and {value}
					r.addAll(set(o));
				}
				return r;
			}
			case Parentheses: {
				if (a.size() == 1)
					return eval(a.get(0), c);
				List<Member> t = new ArrayList<>();
				for (ParseTreeNode x : a) {
					Object o = eval(x, c);
					if (o instanceof Member[])
						t.addAll(Arrays.asList((Member[]) o));
					else
						t.add(member(o));
				}
				return t.toArray(new Member[0]);
			}
			case Infix:
				return infix(op, a, c);
			case Prefix:
				if (op.equals("not"))
					return !bool(val(eval(a.get(0), c), c));
				if (op.equals("-"))
					return arith("-", 0L, val(eval(a.get(0), c), c));
				return val(eval(a.get(0), c), c);
			case Postfix:
				if (op.equals("is null"))
					return member(eval(a.get(0), c)) == null;
				if (op.equals("is empty"))
					return val(eval(a.get(0), c), c) == null;
				break;
			case Function:
			case Method:
				return fn(op, a, c);
			default:
			}
			throw new Unsupported("Unsupported MDX syntax: " + cn.getSyntax() + " " + cn.getOperatorName());
		}
		throw new Unsupported("Unsupported MDX expression: " + n);
	}

	private static String seg(IdentifierSegment s) {
		return s.getName() != null ? s.getName() : s.getKeyParts().get(0).getName();
	}

	private static String uname(List<IdentifierSegment> l, int k) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < k && i < l.size(); i++)
			b.append(i > 0 ? "." : "").append(Cube.br(seg(l.get(i))));
		return b.toString();
	}

	private Object ident(IdentifierNode id, Member[] c) {
		List<IdentifierSegment> l = id.getSegmentList();
		Object o = null;
		int k = l.size();
		String key = null;
		for (; k > 0 && o == null; k--) {
			key = uname(l, k).toLowerCase();
			o = local.containsKey(key) ? local.get(key) : cube.names.get(key);
		}
		if (o == null) {
			if (l.size() == 1 && l.get(0).getQuoting() == Quoting.UNQUOTED)
				return l.get(0).getName().toUpperCase(); // a flag such as BDESC
			throw new Err("MDX object '" + id + "' not found in cube '" + cube.name + "'");
		}
		if (o instanceof ParseTreeNode) {
			List<Member[]> st = setCache.get(key);
			if (st == null) {
				setCache.put(key, st = new ArrayList<>());
				st.addAll(set(eval((ParseTreeNode) o, base)));
			}
			o = st;
		}
		for (int i = k + 1; i < l.size(); i++) {
			IdentifierSegment s = l.get(i);
			String nm = seg(s).toLowerCase();
			o = s.getQuoting() == Quoting.UNQUOTED && PROPS.contains("," + nm + ",") ? prop(nm, o, c) : child(o, seg(s));
		}
		return o;
	}

	private Object prop(String p, Object o, Member[] c) {
		if (p.equals("count"))
			return (long) set(o).size();
		if (p.equals("value"))
			return val(o, c);
		if (p.equals("members") || p.equals("allmembers")) {
			if (o instanceof Level) {
				List<Member> l = new ArrayList<>(((Level) o).members);
				if (p.equals("allmembers"))
					for (Object x : local.values())
						if (x instanceof Member && ((Member) x).level == o)
							l.add((Member) x);
				return ms(l);
			}
			return ms(members(hier(o), p.equals("allmembers")));
		}
		if (o instanceof Level) {
			Level l = (Level) o;
			switch (p) {
			case "hierarchy":
			case "dimension":
				return l.hier;
			case "name":
				return l.name;
			case "uniquename":
				return l.uname;
			case "caption":
				return l.name;
			case "ordinal":
				return (long) l.depth;
			default:
			}
		} else if (o instanceof Hier) {
			Hier h = (Hier) o;
			switch (p) {
			case "currentmember":
				return c[h.ordinal];
			case "defaultmember":
				return h.def;
			case "name":
			case "caption":
				return h.name;
			case "uniquename":
				return h.uname;
			case "hierarchy":
			case "dimension":
				return h;
			default:
			}
		} else {
			Member m = member(o);
			if (m == null)
				return p.equals("children") || p.equals("siblings") ? new ArrayList<Member[]>() : null;
			switch (p) {
			case "children":
				return ms(m.children);
			case "parent":
				return m.parent;
			case "level":
				return m.level;
			case "hierarchy":
			case "dimension":
				return m.hier();
			case "name":
				return m.name;
			case "uniquename":
				return m.uname;
			case "caption":
				return m.caption;
			case "firstchild":
				return m.children.isEmpty() ? null : m.children.get(0);
			case "lastchild":
				return m.children.isEmpty() ? null : m.children.get(m.children.size() - 1);
			case "firstsibling":
				return siblings(m).get(0);
			case "lastsibling":
				return siblings(m).get(siblings(m).size() - 1);
			case "nextmember":
				return lag(m, -1);
			case "prevmember":
				return lag(m, 1);
			case "siblings":
				return ms(siblings(m));
			case "currentmember":
			case "defaultmember":
				return prop(p, m.hier(), c);
			default:
			}
		}
		throw new Unsupported("Unsupported property ." + p + " of " + o);
	}

	private static Hier hier(Object o) {
		if (o instanceof Hier)
			return (Hier) o;
		if (o instanceof Level)
			return ((Level) o).hier;
		Member m = member(o);
		if (m == null)
			throw new Err("A hierarchy is expected");
		return m.hier();
	}

	private Object infix(String op, List<ParseTreeNode> a, Member[] c) {
		switch (op) {
		case "and":
			return bool(val(eval(a.get(0), c), c)) && bool(val(eval(a.get(1), c), c));
		case "or":
			return bool(val(eval(a.get(0), c), c)) || bool(val(eval(a.get(1), c), c));
		case "xor":
			return bool(val(eval(a.get(0), c), c)) ^ bool(val(eval(a.get(1), c), c));
		case "is":
			return member(eval(a.get(0), c)) == member(eval(a.get(1), c));
		case ":": {
			Member x = member(eval(a.get(0), c)), y = member(eval(a.get(1), c));
			if (x == null || y == null || x.level != y.level)
				throw new Err("Bad range");
			return ms(x.level.members.subList(Math.min(x.index, y.index), Math.max(x.index, y.index) + 1));
		}
		case "||":
			return String.valueOf(val(eval(a.get(0), c), c)) + val(eval(a.get(1), c), c);
		default:
		}
		Object x = eval(a.get(0), c), y = eval(a.get(1), c);
		if ((op.equals("*") || op.equals("+") || op.equals("-")) && x instanceof List && y instanceof List)
			return op.equals("*") ? cross(set(x), set(y)) : op.equals("+") ? distinct(concat(set(x), set(y))) : except(set(x), set(y));
		x = val(x, c);
		y = val(y, c);
		switch (op) {
		case "=":
			return cmp(x, y) == 0;
		case "<>":
			return cmp(x, y) != 0;
		case "<":
			return cmp(x, y) < 0;
		case ">":
			return cmp(x, y) > 0;
		case "<=":
			return cmp(x, y) <= 0;
		case ">=":
			return cmp(x, y) >= 0;
		case "+":
		case "-":
		case "*":
		case "/":
			return arith(op, x, y);
		default:
			throw new Unsupported("Unsupported operator " + op);
		}
	}

	private static List<Member[]> concat(List<Member[]> a, List<Member[]> b) {
		List<Member[]> r = new ArrayList<>(a);
		r.addAll(b);
		return r;
	}

	private static List<Member[]> except(List<Member[]> a, List<Member[]> b) {
		List<Member[]> r = new ArrayList<>();
		for (Member[] t : distinct(a))
			if (!contains(b, t))
				r.add(t);
		return r;
	}

	private static List<Member[]> cross(List<Member[]> a, List<Member[]> b) {
		List<Member[]> r = new ArrayList<>();
		for (Member[] x : a)
			for (Member[] y : b) {
				Member[] t = Arrays.copyOf(x, x.length + y.length);
				System.arraycopy(y, 0, t, x.length, y.length);
				r.add(t);
			}
		return r;
	}

	private static String flag(List<ParseTreeNode> a, int i, String def) {
		if (a.size() <= i)
			return def;
		ParseTreeNode n = a.get(i);
		if (n instanceof IdentifierNode)
			return ((IdentifierNode) n).getSegmentList().get(0).getName().toUpperCase();
		if (n instanceof LiteralNode)
			return String.valueOf(((LiteralNode) n).getValue()).toUpperCase();
		return def;
	}

	private Object fn(String f, List<ParseTreeNode> a, Member[] c) {
		int n = a.size();
		switch (f) {
		case "iif":
			return eval(a.get(bool(val(eval(a.get(0), c), c)) ? 1 : 2), c);
		case "iserror":
			try {
				val(eval(a.get(0), c), c);
				return false;
			} catch (Err | ArithmeticException | IndexOutOfBoundsException e) {
				return true;
			}
		case "isempty":
			return val(eval(a.get(0), c), c) == null;
		case "coalesceempty":
			for (ParseTreeNode x : a) {
				Object v = val(eval(x, c), c);
				if (v != null)
					return v;
			}
			return null;
		case "isleaf":
			return member(eval(a.get(0), c)).children.isEmpty();
		case "isancestor": {
			Member x = member(eval(a.get(0), c)), y = member(eval(a.get(1), c));
			return x != y && x.covers(y);
		}
		case "issibling":
			return member(eval(a.get(0), c)).parent == member(eval(a.get(1), c)).parent;
		case "isnumeric": {
			Object v = val(eval(a.get(0), c), c);
			try {
				return v instanceof Number || v != null && !Double.isNaN(Double.parseDouble(v.toString().trim()));
			} catch (NumberFormatException e) {
				return false;
			}
		}
		case "cdbl":
			return num(val(eval(a.get(0), c), c)).doubleValue();
		case "cint":
			return Math.round(num(val(eval(a.get(0), c), c)).doubleValue());
		case "cstr":
			return String.valueOf(val(eval(a.get(0), c), c));
		case "strtovalue": {
			Object v = val(eval(a.get(0), c), c);
			try {
				return v instanceof String ? (Object) Double.valueOf(((String) v).trim()) : v;
			} catch (NumberFormatException e) {
				return v;
			}
		}
		case "lcase":
		case "ucase": {
			Object v = val(eval(a.get(0), c), c);
			return v == null ? "" : f.equals("lcase") ? v.toString().toLowerCase() : v.toString().toUpperCase();
		}
		case "len":
			return (long) String.valueOf(val(eval(a.get(0), c), c)).length();
		case "instr": {
			int o = n == 3 ? 1 : 0;
			long st = n == 3 ? num(val(eval(a.get(0), c), c)).longValue() : 1;
			Object s1 = val(eval(a.get(o), c), c), s2 = val(eval(a.get(o + 1), c), c);
			return (long) (String.valueOf(s1 == null ? "" : s1).indexOf(String.valueOf(s2 == null ? "" : s2), (int) st - 1) + 1);
		}
		case "properties":
			return memberProp(member(eval(a.get(0), c)), String.valueOf(val(eval(a.get(1), c), c)));
		case "strtomember":
		case "strtoset":
		case "strtotuple":
		case "nametoset": {
			Object o = eval(new DefaultMdxParserImpl().parseExpression(String.valueOf(val(eval(a.get(0), c), c))), c);
			return f.equals("strtoset") || f.equals("nametoset") ? set(o) : o;
		}
		case "membertostr":
			return member(eval(a.get(0), c)).uname;
		case "tupletostr":
		case "settostr": {
			StringBuilder b = new StringBuilder();
			for (Member[] t : set(eval(a.get(0), c))) {
				b.append(b.length() > 0 ? ", " : "").append(t.length > 1 ? "(" : "");
				for (int i = 0; i < t.length; i++)
					b.append(i > 0 ? ", " : "").append(t[i].uname);
				b.append(t.length > 1 ? ")" : "");
			}
			return f.equals("settostr") ? "{" + b + "}" : b.toString();
		}
		case "dimensions": {
			Object v = val(eval(a.get(0), c), c);
			if (v instanceof Number)
				return cube.hiers.get(((Number) v).intValue());
			Object h = cube.names.get(v.toString().toLowerCase());
			if (!(h instanceof Hier))
				throw new Err("Unknown dimension " + v);
			return h;
		}
		case "lag":
		case "lead": {
			int k = num(val(eval(a.get(1), c), c)).intValue();
			return lag(member(eval(a.get(0), c)), f.equals("lag") ? k : -k);
		}
		case "parallelperiod": {
			Hier th = cube.hiers.stream().filter(h -> h.type == 1).findFirst().orElseThrow(() -> new Err("No time dimension"));
			Member m = n > 2 ? member(eval(a.get(2), c)) : c[th.ordinal];
			if (m == null || m.calc())
				return null;
			int d = n > 0 ? ((Level) eval(a.get(0), c)).depth : m.level.depth - 1;
			int k = n > 1 ? num(val(eval(a.get(1), c), c)).intValue() : 1;
			Member an = ancestor(m, d);
			Member to = lag(an, k);
			if (to == null)
				return null;
			List<Integer> path = new ArrayList<>();
			for (Member x = m; x != an; x = x.parent)
				path.add(0, x.parent.children.indexOf(x));
			for (int i : path) {
				if (i >= to.children.size())
					return null;
				to = to.children.get(i);
			}
			return to;
		}
		case "ancestor":
		case "ancestors": {
			Member m = member(eval(a.get(0), c));
			Object l = eval(a.get(1), c);
			Member r = m == null ? null : ancestor(m, l instanceof Level ? ((Level) l).depth : m.level.depth - num(val(l, c)).intValue());
			return f.equals("ancestor") ? r : set(r);
		}
		case "ascendants": {
			List<Member> l = new ArrayList<>();
			for (Member m = member(eval(a.get(0), c)); m != null; m = m.parent)
				l.add(m);
			return ms(l);
		}
		case "descendants": {
			List<Member> r = new ArrayList<>();
			for (Member[] t : set(eval(a.get(0), c))) {
				Member m = t[0];
				int d = m.level.depth;
				String fl = "SELF_AND_AFTER";
				if (n > 1) {
					Object l = eval(a.get(1), c);
					d = l instanceof Level ? ((Level) l).depth : d + num(val(l, c)).intValue();
					fl = flag(a, 2, "SELF");
				}
				r.addAll(descendants(m, d, fl));
			}
			return ms(r);
		}
		// NonEmptyCrossJoin is handled exactly like CrossJoin, so no tuples are removed. Standard
		// MDX removes the combinations whose cells are empty.
		case "crossjoin":
		case "nonemptycrossjoin": {
			List<Member[]> r = set(eval(a.get(0), c));
			for (int i = 1; i < n; i++)
				r = cross(r, set(eval(a.get(i), c)));
			return r;
		}
		case "union": {
			List<Member[]> r = set(eval(a.get(0), c));
			boolean all = flag(a, n - 1, "").equals("ALL");
			for (int i = 1; i < (all ? n - 1 : n); i++)
				r = concat(r, set(eval(a.get(i), c)));
			return all ? r : distinct(r);
		}
		case "item": {
			Object o = eval(a.get(0), c);
			int i = num(val(eval(a.get(1), c), c)).intValue();
			if (o instanceof Member[])
				return i >= 0 && i < ((Member[]) o).length ? ((Member[]) o)[i] : null;
			List<Member[]> r = set(o);
			return i < 0 || i >= r.size() ? null : r.get(i).length == 1 ? r.get(i)[0] : r.get(i);
		}
		case "distinct":
			return distinct(set(eval(a.get(0), c)));
		case "intersect": {
			List<Member[]> x = set(eval(a.get(0), c)), y = set(eval(a.get(1), c)), r = new ArrayList<>();
			for (Member[] t : x)
				if (contains(y, t))
					r.add(t);
			return flag(a, 2, "").equals("ALL") ? r : distinct(r);
		}
		case "except":
			return except(set(eval(a.get(0), c)), set(eval(a.get(1), c)));
		case "extract": {
			List<Member[]> r = new ArrayList<>();
			for (Member[] t : set(eval(a.get(0), c))) {
				Member[] x = new Member[n - 1];
				for (int i = 1; i < n; i++) {
					Hier h = hier(eval(a.get(i), c));
					for (Member m : t)
						if (m.hier() == h)
							x[i - 1] = m;
					if (x[i - 1] == null)
						throw new Err("Extract: hierarchy " + h.uname + " is not in the set");
				}
				r.add(x);
			}
			return distinct(r);
		}
		case "stripcalculatedmembers": {
			List<Member[]> r = new ArrayList<>();
			for (Member[] t : set(eval(a.get(0), c)))
				if (Arrays.stream(t).noneMatch(Member::calc))
					r.add(t);
			return r;
		}
		case "addcalculatedmembers": {
			List<Member[]> r = set(eval(a.get(0), c));
			List<Member[]> add = new ArrayList<>();
			for (Object o : local.values())
				if (o instanceof Member)
					for (Member[] t : r)
						if (t.length == 1 && t[0].level == ((Member) o).level && !t[0].calc()) {
							add.add(new Member[] { (Member) o });
							break;
						}
			return concat(r, add);
		}
		case "hierarchize": {
			List<Member[]> r = new ArrayList<>(set(eval(a.get(0), c)));
			boolean post = flag(a, 1, "PRE").equals("POST");
			r.sort((x, y) -> {
				for (int i = 0; i < x.length; i++) {
					int k = treeCmp(x[i], y[i], post);
					if (k != 0)
						return k;
				}
				return 0;
			});
			return r;
		}
		case "head":
		case "tail":
		case "subset": {
			List<Member[]> r = set(eval(a.get(0), c));
			int s, k;
			if (f.equals("subset")) {
				s = num(val(eval(a.get(1), c), c)).intValue();
				k = n > 2 ? num(val(eval(a.get(2), c), c)).intValue() : Integer.MAX_VALUE;
			} else {
				k = n > 1 ? num(val(eval(a.get(1), c), c)).intValue() : 1;
				s = f.equals("head") ? 0 : r.size() - k;
			}
			s = Math.max(0, Math.min(s, r.size()));
			return new ArrayList<>(r.subList(s, (int) Math.max(s, Math.min((long) s + Math.max(k, 0), r.size()))));
		}
		case "filter": {
			List<Member[]> r = new ArrayList<>();
			for (Member[] t : set(eval(a.get(0), c)))
				if (bool(val(eval(a.get(1), over(c, t)), over(c, t))))
					r.add(t);
			return r;
		}
		case "generate": {
			List<Member[]> r = new ArrayList<>();
			for (Member[] t : set(eval(a.get(0), c)))
				r.addAll(set(eval(a.get(1), over(c, t))));
			return flag(a, 2, "").equals("ALL") ? r : distinct(r);
		}
		case "order": {
			List<Member[]> r = new ArrayList<>(set(eval(a.get(0), c)));
			String fl = flag(a, 2, "ASC");
			boolean desc = fl.endsWith("DESC");
			Map<List<Member>, Object> vals = new HashMap<>();
			java.util.function.Function<Member[], Object> v = t -> vals.computeIfAbsent(Arrays.asList(t), k -> val(eval(a.get(1), over(c, t)), over(c, t)));
			if (fl.startsWith("B"))
				r.sort((x, y) -> desc ? sortCmp(v.apply(y), v.apply(x)) : sortCmp(v.apply(x), v.apply(y)));
			else
				r.sort((x, y) -> {
					for (int i = 0; i < x.length; i++) {
						if (x[i] == y[i])
							continue;
						List<Member> px = chain(x[i]), py = chain(y[i]);
						int j = 0;
						while (j < px.size() && j < py.size() && px.get(j) == py.get(j))
							j++;
						if (j == px.size())
							return -1;
						if (j == py.size())
							return 1;
						Member[] tx = Arrays.copyOf(x, i + 1), ty = Arrays.copyOf(y, i + 1);
						tx[i] = px.get(j);
						ty[i] = py.get(j);
						int k = sortCmp(v.apply(tx), v.apply(ty));
						return desc ? -k : k;
					}
					return 0;
				});
			return r;
		}
		case "topcount":
		case "bottomcount":
		case "toppercent":
		case "bottompercent":
		case "topsum":
		case "bottomsum": {
			List<Member[]> r = new ArrayList<>(set(eval(a.get(0), c)));
			double k = num(val(eval(a.get(1), c), c)).doubleValue();
			if (n < 3) {
				int h = (int) Math.max(0, Math.min(k, r.size()));
				return new ArrayList<>(f.startsWith("bottom") ? r.subList(r.size() - h, r.size()) : r.subList(0, h));
			}
			Map<List<Member>, Object> vals = new HashMap<>();
			for (Member[] t : r)
				vals.put(Arrays.asList(t), val(eval(a.get(2), over(c, t)), over(c, t)));
			boolean top = f.startsWith("top");
			r.sort((x, y) -> top ? sortCmp(vals.get(Arrays.asList(y)), vals.get(Arrays.asList(x))) : sortCmp(vals.get(Arrays.asList(x)), vals.get(Arrays.asList(y))));
			if (f.endsWith("count"))
				return new ArrayList<>(r.subList(0, (int) Math.max(0, Math.min(k, r.size()))));
			double total = 0, run = 0;
			for (Object o : vals.values())
				total += o == null ? 0 : num(o).doubleValue();
			double limit = f.endsWith("percent") ? total * k / 100 : k;
			List<Member[]> out = new ArrayList<>();
			for (Member[] t : r) {
				if (!out.isEmpty() && run >= limit)
					break;
				out.add(t);
				Object o = vals.get(Arrays.asList(t));
				run += o == null ? 0 : num(o).doubleValue();
			}
			return out;
		}
		case "rank": {
			Object o = eval(a.get(0), c);
			Member[] t = o instanceof Member[] ? (Member[]) o : new Member[] { member(o) };
			List<Member[]> r = set(eval(a.get(1), c));
			int i = 0;
			while (i < r.size() && !Arrays.equals(r.get(i), t))
				i++;
			if (i == r.size() || n < 3)
				return i == r.size() ? 0L : (long) i + 1;
			Object v = val(eval(a.get(2), over(c, t)), over(c, t));
			long k = 1;
			for (Member[] x : r)
				if (sortCmp(val(eval(a.get(2), over(c, x)), over(c, x)), v) > 0)
					k++;
			return k;
		}
		case "count": {
			List<Member[]> r = set(eval(a.get(0), c));
			if (!flag(a, 1, "INCLUDEEMPTY").equals("EXCLUDEEMPTY"))
				return (long) r.size();
			long k = 0;
			for (Member[] t : r)
				if (cell(over(c, t)) != null)
					k++;
			return k;
		}
		case "sum":
		// Aggregate is always a plain sum here. Standard MDX applies the aggregation of each
		// measure in the context.
		case "aggregate":
		case "avg":
		case "min":
		case "max":
		case "median":
		// DistinctCount counts every tuple whose value is not empty, and repeated tuples count
		// again. Standard MDX counts only distinct non-empty tuples.
		case "distinctcount": {
			List<Object> vs = new ArrayList<>();
			for (Member[] t : set(eval(a.get(0), c))) {
				Member[] x = over(c, t);
				Object v = n > 1 ? val(eval(a.get(1), x), x) : cell(x);
				if (v != null)
					vs.add(v instanceof Number ? v : num(v));
			}
			if (f.equals("distinctcount"))
				return (long) vs.size();
			if (vs.isEmpty())
				return null;
			Object r = vs.get(0);
			switch (f) {
			case "min":
			case "max":
				for (Object v : vs)
					if (f.equals("min") ? cmp(v, r) < 0 : cmp(v, r) > 0)
						r = v;
				return r;
			case "median":
				vs.sort(Mdx::cmp);
				return vs.size() % 2 == 1 ? vs.get(vs.size() / 2) : arith("/", arith("+", vs.get(vs.size() / 2 - 1), vs.get(vs.size() / 2)), 2L);
			default:
				for (int i = 1; i < vs.size(); i++)
					r = arith("+", r, vs.get(i));
				return f.equals("avg") ? arith("/", r, (long) vs.size()) : r;
			}
		}
		default:
			if (n == 1 && PROPS.contains("," + f + ","))
				return prop(f, eval(a.get(0), c), c);
			throw new Unsupported("Unsupported MDX function: " + f);
		}
	}

	// ---- formatting

	static String fmt(Object v, String f) {
		if (v == null)
			return "";
		if (!(v instanceof Number))
			return v.toString();
		double d = ((Number) v).doubleValue();
		// Only the first section of a FORMAT_STRING, the part before any ';', is used. Standard
		// format strings also give separate sections for negative, zero and null values.
		String p = f == null ? "" : f.split(";")[0];
		switch (p.toLowerCase()) {
		case "percent":
			p = "0.00%";
			break;
		case "standard":
			p = "#,##0.00";
			break;
		case "currency":
			p = "$#,##0.00";
			break;
		case "fixed":
			p = "0.00";
			break;
		case "":
		case "general number":
			p = v instanceof Long ? "0" : "0.##########";
			break;
		default:
		}
		try {
			return new DecimalFormat(p, DecimalFormatSymbols.getInstance(Locale.US)).format(d);
		} catch (IllegalArgumentException e) {
			return v.toString();
		}
	}
}
