// Stand-in for the XMLA OLAP server: the cube model (hierarchies, levels, members, fact rows) read from its data file.
package olapserver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One cube of the data file. Every dimension has one hierarchy of the same name; non-measure hierarchies
 * have an "All" level. Members are numbered in pre-order so that a member covers the fact keys [ord, end).
 */
class Cube {
	final String name, caption;
	final List<Hier> hiers = new ArrayList<>();
	/** Hierarchies, levels and members by lower-case unique name. */
	final Map<String, Object> names = new HashMap<>();
	int[][] keys;
	double[][] vals;
	Hier measures;

	static class Hier {
		String name, uname;
		int type, ordinal;
		final List<Level> levels = new ArrayList<>();
		Member def;
	}

	static class Level {
		String name, uname;
		int depth, type;
		Hier hier;
		final List<Member> members = new ArrayList<>();
		/** property name to attribute name in the data file */
		final Map<String, String> props = new LinkedHashMap<>();
	}

	static class Member {
		String name, caption, uname;
		Level level;
		Member parent;
		final List<Member> children = new ArrayList<>();
		Map<String, String> props = new HashMap<>();
		int ord, end, index, col = -1;
		boolean isInt;
		String format;
		// calculated members
		org.olap4j.mdx.ParseTreeNode expr;
		int solve;

		boolean calc() {
			return expr != null;
		}

		Hier hier() {
			return level.hier;
		}

		/** Whether this member is the given one or one of its descendants' ancestor. */
		boolean covers(Member m) {
			return m == this || !calc() && !m.calc() && ord <= m.ord && m.ord < end;
		}
	}

	/** Reads all cubes of a data file. */
	static List<Cube> load(InputStream in, String[] catalog) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
		catalog[0] = root.getAttribute("name");
		catalog[1] = root.getAttribute("dataSource");
		List<Cube> cubes = new ArrayList<>();
		for (Element c : kids(root, "Cube"))
			cubes.add(new Cube(c));
		return cubes;
	}

	static List<Element> kids(Element e, String tag) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tag))
				l.add((Element) n);
		return l;
	}

	static String br(String s) {
		return "[" + s.replace("]", "]]") + "]";
	}

	private Cube(Element c) {
		name = c.getAttribute("name");
		caption = c.getAttribute("caption").isEmpty() ? name : c.getAttribute("caption");
		measures = hier("Measures", 2);
		Level ml = level(measures, "MeasuresLevel", 0);
		for (Element m : kids(c, "Measure")) {
			Member x = member(ml, null, m.getAttribute("name"), m.getAttribute("name"));
			x.col = ml.members.size() - 1;
			x.isInt = "int".equals(m.getAttribute("type"));
			x.format = m.getAttribute("format");
			x.ord = x.col;
			x.end = x.ord + 1;
		}
		measures.def = ml.members.get(0);
		for (Element d : kids(c, "Dimension")) {
			Hier h = hier(d.getAttribute("name"), "time".equals(d.getAttribute("type")) ? 1 : 3);
			Level all = level(h, "(All)", 1);
			h.def = member(all, null, d.getAttribute("all"), d.getAttribute("all"));
			for (Element l : kids(d, "Level")) {
				Level lv = level(h, l.getAttribute("name"), l.getAttribute("type").isEmpty() ? 0 : Integer.parseInt(l.getAttribute("type")));
				for (Element p : kids(l, "Property"))
					lv.props.put(p.getAttribute("name"), p.getAttribute("attr"));
			}
			int[] ord = { 0 };
			members(d, h.def, ord);
		}
		Element fe = kids(c, "Facts").get(0);
		String[] dims = fe.getAttribute("dims").split(";");
		List<int[]> kl = new ArrayList<>();
		List<double[]> vl = new ArrayList<>();
		for (String line : fe.getTextContent().split("\n")) {
			if (line.isBlank())
				continue;
			String[] p = line.trim().split(";");
			int[] k = new int[hiers.size()];
			for (int i = 0; i < dims.length; i++) {
				Member m = (Member) names.get(("[" + dims[i] + "].[" + p[i].replace("/", "].[") + "]").toLowerCase());
				if (m == null)
					throw new IllegalArgumentException("Unknown member in fact row: " + line);
				k[m.hier().ordinal] = m.ord;
			}
			double[] v = new double[p.length - dims.length];
			for (int i = 0; i < v.length; i++)
				v[i] = Double.parseDouble(p[dims.length + i]);
			kl.add(k);
			vl.add(v);
		}
		keys = kl.toArray(new int[0][]);
		vals = vl.toArray(new double[0][]);
	}

	private Hier hier(String n, int type) {
		Hier h = new Hier();
		h.name = n;
		h.uname = br(n);
		h.type = type;
		h.ordinal = hiers.size();
		hiers.add(h);
		names.put(h.uname.toLowerCase(), h);
		return h;
	}

	private Level level(Hier h, String n, int type) {
		Level l = new Level();
		l.name = n;
		l.uname = h.uname + "." + br(n);
		l.hier = h;
		l.type = type;
		l.depth = h.levels.size();
		h.levels.add(l);
		names.put(l.uname.toLowerCase(), l);
		return l;
	}

	private Member member(Level l, Member parent, String n, String caption) {
		Member m = new Member();
		m.name = n;
		m.caption = caption;
		m.level = l;
		m.parent = parent;
		m.uname = (parent == null || parent.level.type == 1 ? l.hier.uname : parent.uname) + "." + br(n);
		m.index = l.members.size();
		l.members.add(m);
		if (parent != null)
			parent.children.add(m);
		names.put(m.uname.toLowerCase(), m);
		return m;
	}

	private void members(Element e, Member m, int[] ord) {
		m.ord = ord[0]++;
		Level cl = m.level.depth + 1 < m.hier().levels.size() ? m.hier().levels.get(m.level.depth + 1) : null;
		for (Element c : kids(e, "M")) {
			String n = c.getAttribute("n");
			Member x = member(cl, m, n, c.getAttribute("c").isEmpty() ? n : c.getAttribute("c"));
			for (Map.Entry<String, String> p : cl.props.entrySet())
				if (c.hasAttribute(p.getValue()))
					x.props.put(p.getKey(), c.getAttribute(p.getValue()));
			members(c, x, ord);
		}
		m.end = ord[0];
	}
}
