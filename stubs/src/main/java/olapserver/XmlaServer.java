// Stand-in for the XMLA OLAP server: XMLA 1.1 Discover and Execute over SOAP 1.1/HTTP on 127.0.0.1 (JDK HttpServer).
package olapserver;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import olapserver.Cube.Hier;
import olapserver.Cube.Level;
import olapserver.Cube.Member;

/**
 * A small XMLA server over the cubes of one data file (see sample-cube.xml). Usage:
 * {@code XmlaServer s = new XmlaServer(in, 0).start(); s.getUrl(); ... s.stop();} or
 * {@code java olapserver.XmlaServer [port] [cube file]} (port also from system property olapserver.port; 0 = any free port).
 */
public class XmlaServer {
	private static final Logger LOG = Logger.getLogger(XmlaServer.class);
	private static final String NS = "urn:schemas-microsoft-com:xml-analysis";

	private final List<Cube> cubes;
	private final String catalog, dataSource;
	private final int port;
	private HttpServer http;
	private ExecutorService pool;

	/** @param cubeData the cube data file; null for the sample cube */
	public XmlaServer(InputStream cubeData, int port) throws Exception {
		String[] cd = new String[2];
		try (InputStream in = cubeData != null ? cubeData : XmlaServer.class.getResourceAsStream("/olapserver/sample-cube.xml")) {
			cubes = Cube.load(in, cd);
		}
		catalog = cd[0];
		dataSource = cd[1];
		this.port = port;
	}

	public XmlaServer(String cubeFile, int port) throws Exception {
		this(cubeFile == null ? null : new FileInputStream(cubeFile), port);
	}

	public synchronized XmlaServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool = Executors.newCachedThreadPool());
		http.start();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
		}
	}

	/** The port listened on (the free port chosen when started with 0). */
	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/xmla";
	}

	/** The DataSourceInfo to configure in the client; the catalog is the data file's catalog name. */
	public String getDataSourceInfo() {
		return "Provider=MSOLAP;Data Source=" + dataSource;
	}

	public String getCatalog() {
		return catalog;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("olapserver.port", 8095);
		XmlaServer s = new XmlaServer(args.length > 1 ? args[1] : null, port).start();
		System.out.println("XMLA server at " + s.getUrl() + " (DataSourceInfo " + s.getDataSourceInfo() + ", Catalog " + s.getCatalog() + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		String out;
		int status = 200;
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new Mdx.Unsupported("XMLA needs a SOAP POST");
			byte[] in = ex.getRequestBody().readAllBytes();
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = find(f.newDocumentBuilder().parse(new ByteArrayInputStream(in)).getDocumentElement(), "Body");
			Element req = body == null ? null : first(body);
			if (req == null)
				throw new Mdx.Unsupported("No SOAP body");
			Map<String, String> props = list(find(req, "PropertyList"));
			if (req.getLocalName().equals("Discover"))
				out = discover(text(req, "RequestType"), list(find(req, "RestrictionList")), props);
			else if (req.getLocalName().equals("Execute"))
				out = execute(text(req, "Statement"), props);
			else
				throw new Mdx.Unsupported("Unknown XMLA method " + req.getLocalName());
		} catch (Exception | StackOverflowError e) {
			if (!(e instanceof Mdx.Unsupported || e instanceof Mdx.Err))
				LOG.warn("XMLA request failed", e);
			status = 500;
			String m = e instanceof Mdx.Unsupported || e instanceof Mdx.Err ? e.getMessage() : e.toString();
			// Every fault here carries the same ErrorCode and Source, whatever went wrong, unlike
			// an XMLA server, whose error codes vary with the cause.
			out = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + esc(m) + "</faultstring><detail><Error ErrorCode=\"3238658121\" Description=\""
					+ esc(m) + "\" Source=\"olapserver\" HelpFile=\"\"/></detail></SOAP-ENV:Fault>";
		}
		byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>" + out
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	// ---- DOM helpers

	private static Element first(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static Element find(Element e, String local) {
		if (e == null)
			return null;
		if (local.equals(e.getLocalName()))
			return e;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) {
				Element r = find((Element) n, local);
				if (r != null)
					return r;
			}
		return null;
	}

	private static String text(Element e, String local) {
		Element x = find(e, local);
		return x == null ? "" : x.getTextContent().trim();
	}

	/** The child elements of a RestrictionList or PropertyList, by name. */
	private static Map<String, String> list(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				m.put(n.getLocalName(), n.getTextContent().trim());
		return m;
	}

	static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- Discover

	private String discover(String type, Map<String, String> r, Map<String, String> props) {
		// The props argument is never read in this stub, so properties such as Format and Content
		// have no effect on Discover, unlike XMLA, where they choose the response layout.
		List<Map<String, Object>> rows = new ArrayList<>();
		switch (type) {
		case "DISCOVER_DATASOURCES":
			rows.add(row("DataSourceName", getDataSourceInfo(), "DataSourceDescription", "XMLA OLAP server stand-in", "URL", getUrl(), "DataSourceInfo",
					getDataSourceInfo(), "ProviderName", "MSOLAP", "ProviderType", "MDP", "AuthenticationMode", "Unauthenticated"));
			break;
		case "DBSCHEMA_CATALOGS":
			rows.add(row("CATALOG_NAME", catalog, "DESCRIPTION", null, "ROLES", ""));
			break;
		default:
			if (!type.startsWith("MDSCHEMA_"))
				throw new Mdx.Unsupported("Unsupported Discover request type " + type);
			for (Cube c : cubes)
				schema(type, c, r, rows);
		}
		// The rowset root holds only row elements, while XMLA, under its default Content of
		// SchemaData, also starts the root with an inline XSD schema describing the columns.
		StringBuilder b = new StringBuilder("<DiscoverResponse xmlns=\"" + NS + "\"><return><root xmlns=\"" + NS
				+ ":rowset\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		rows: for (Map<String, Object> row : rows) {
			for (Map.Entry<String, String> e : r.entrySet())
				if (row.containsKey(e.getKey()) && !e.getKey().equals("MEMBER_UNIQUE_NAME") && !e.getValue().isEmpty() && !e.getValue().equalsIgnoreCase(String.valueOf(row.get(e.getKey()))))
					continue rows;
			b.append("<row>");
			for (Map.Entry<String, Object> e : row.entrySet())
				if (e.getValue() != null)
					b.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
			b.append("</row>");
		}
		return b.append("</root></return></DiscoverResponse>").toString();
	}

	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private void schema(String type, Cube c, Map<String, String> r, List<Map<String, Object>> rows) {
		switch (type) {
		case "MDSCHEMA_CUBES":
			rows.add(row("CATALOG_NAME", catalog, "CUBE_NAME", c.name, "CUBE_TYPE", "CUBE", "CUBE_CAPTION", c.caption, "DESCRIPTION", c.caption, "IS_DRILLTHROUGH_ENABLED",
					false, "IS_WRITE_ENABLED", false, "IS_LINKABLE", false, "IS_SQL_ENABLED", false));
			return;
		case "MDSCHEMA_DIMENSIONS":
			for (Hier h : c.hiers)
				rows.add(row("CATALOG_NAME", catalog, "CUBE_NAME", c.name, "DIMENSION_NAME", h.name, "DIMENSION_UNIQUE_NAME", h.uname, "DIMENSION_CAPTION", h.name,
						"DIMENSION_ORDINAL", h.ordinal, "DIMENSION_TYPE", h.type, "DIMENSION_CARDINALITY", count(h), "DEFAULT_HIERARCHY", h.uname, "DESCRIPTION", h.name,
						"IS_VIRTUAL", false, "IS_READWRITE", false, "DIMENSION_UNIQUE_SETTINGS", 0, "DIMENSION_IS_VISIBLE", true));
			return;
		case "MDSCHEMA_HIERARCHIES":
			for (Hier h : c.hiers)
				rows.add(row("CATALOG_NAME", catalog, "CUBE_NAME", c.name, "DIMENSION_UNIQUE_NAME", h.uname, "HIERARCHY_NAME", h.name, "HIERARCHY_UNIQUE_NAME", h.uname,
						"HIERARCHY_CAPTION", h.name, "DIMENSION_TYPE", h.type, "HIERARCHY_CARDINALITY", count(h), "DEFAULT_MEMBER", h.def.uname, "ALL_MEMBER",
						h.levels.get(0).type == 1 ? h.def.uname : null, "DESCRIPTION", h.name, "STRUCTURE", 0, "IS_VIRTUAL", false, "IS_READWRITE", false,
						"DIMENSION_UNIQUE_SETTINGS", 0, "DIMENSION_IS_VISIBLE", true, "HIERARCHY_ORDINAL", h.ordinal, "DIMENSION_IS_SHARED", true, "HIERARCHY_IS_VISIBLE",
						true, "HIERARCHY_ORIGIN", 1, "HIERARCHY_DISPLAY_FOLDER", "", "PARENT_CHILD", false));
			return;
		case "MDSCHEMA_LEVELS":
			for (Hier h : c.hiers)
				for (Level l : h.levels)
					rows.add(row("CATALOG_NAME", catalog, "CUBE_NAME", c.name, "DIMENSION_UNIQUE_NAME", h.uname, "HIERARCHY_UNIQUE_NAME", h.uname, "LEVEL_NAME", l.name,
							"LEVEL_UNIQUE_NAME", l.uname, "LEVEL_CAPTION", l.name, "LEVEL_NUMBER", l.depth, "LEVEL_CARDINALITY", l.members.size(), "LEVEL_TYPE", l.type,
							"DESCRIPTION", l.name, "CUSTOM_ROLLUP_SETTINGS", 0, "LEVEL_UNIQUE_SETTINGS", 0, "LEVEL_IS_VISIBLE", true));
			return;
		case "MDSCHEMA_PROPERTIES":
			for (Hier h : c.hiers)
				for (Level l : h.levels)
					for (String p : l.props.keySet())
						rows.add(row("CATALOG_NAME", catalog, "CUBE_NAME", c.name, "DIMENSION_UNIQUE_NAME", h.uname, "HIERARCHY_UNIQUE_NAME", h.uname, "LEVEL_UNIQUE_NAME",
								l.uname, "PROPERTY_NAME", p, "PROPERTY_CAPTION", p, "PROPERTY_TYPE", 1, "DATA_TYPE", 130, "PROPERTY_CONTENT_TYPE", 0, "DESCRIPTION", p,
								"PROPERTY_IS_VISIBLE", true));
			return;
		case "MDSCHEMA_MEMBERS":
			List<Member> ms = new ArrayList<>();
			String un = r.get("MEMBER_UNIQUE_NAME");
			if (un != null && !un.isEmpty()) {
				Object o = c.names.get(un.toLowerCase());
				if (!(o instanceof Member))
					return;
				Member m = (Member) o;
				int op = r.containsKey("TREE_OP") ? Integer.parseInt(r.get("TREE_OP")) : 8;
				if ((op & 32) != 0)
					for (Member a = m.parent; a != null; a = a.parent)
						ms.add(0, a);
				else if ((op & 4) != 0 && m.parent != null)
					ms.add(m.parent);
				for (Member s : (op & 2) != 0 ? (m.parent != null ? m.parent.children : m.level.members) : List.<Member>of())
					if (s != m)
						ms.add(s);
				if ((op & 8) != 0)
					ms.add(m);
				if ((op & 16) != 0)
					descendants(m, ms);
				else if ((op & 1) != 0)
					ms.addAll(m.children);
			} else
				for (Hier h : c.hiers)
					for (Level l : h.levels)
						ms.addAll(l.members);
			for (Member m : ms)
				rows.add(row("CATALOG_NAME", catalog, "CUBE_NAME", c.name, "DIMENSION_UNIQUE_NAME", m.hier().uname, "HIERARCHY_UNIQUE_NAME", m.hier().uname,
						"LEVEL_UNIQUE_NAME", m.level.uname, "LEVEL_NUMBER", m.level.depth, "MEMBER_ORDINAL", m.ord, "MEMBER_NAME", m.name, "MEMBER_UNIQUE_NAME", m.uname,
						"MEMBER_TYPE", m.level.type == 1 ? 2 : m.hier() == c.measures ? 3 : 1, "MEMBER_CAPTION", m.caption, "CHILDREN_CARDINALITY", m.children.size(),
						"PARENT_LEVEL", m.parent == null ? 0 : m.parent.level.depth, "PARENT_UNIQUE_NAME", m.parent == null ? null : m.parent.uname, "PARENT_COUNT",
						m.parent == null ? 0 : 1, "MEMBER_KEY", m.name, "IS_PLACEHOLDERMEMBER", false, "IS_DATAMEMBER", false));
			return;
		default:
			throw new Mdx.Unsupported("Unsupported Discover request type " + type);
		}
	}

	private static void descendants(Member m, List<Member> out) {
		for (Member x : m.children) {
			out.add(x);
			descendants(x, out);
		}
	}

	private static int count(Hier h) {
		int n = 0;
		for (Level l : h.levels)
			n += l.members.size();
		return n;
	}

	// ---- Execute

	private String execute(String statement, Map<String, String> props) {
		// Catalog is the only property Execute reads, so Format, Content and any others are
		// ignored and the answer is a multidimensional dataset even where XMLA would give a
		// tabular rowset for Format Tabular.
		String cat = props.get("Catalog");
		if (cat != null && !cat.isEmpty() && !cat.equalsIgnoreCase(catalog))
			throw new Mdx.Unsupported("Unknown catalog " + cat);
		Mdx q = new Mdx(cubes, statement);
		// As in Discover, the mddataset root lacks the inline XSD schema that XMLA sends by
		// default.
		StringBuilder b = new StringBuilder("<ExecuteResponse xmlns=\"" + NS + "\"><return><root xmlns=\"" + NS
				+ ":mddataset\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		b.append("<OlapInfo><CubeInfo><Cube><CubeName>").append(esc(q.cube.name)).append("</CubeName></Cube></CubeInfo><AxesInfo>");
		for (int i = 0; i <= q.axes.size(); i++) {
			boolean sl = i == q.axes.size();
			b.append("<AxisInfo name=\"").append(sl ? "SlicerAxis" : "Axis" + i).append("\">");
			for (Hier h : sl ? q.slicerHiers : q.axisHiers.get(i)) {
				String u = h.uname;
				b.append("<HierarchyInfo name=\"").append(esc(u.substring(1, u.length() - 1))).append("\">");
				for (String[] p : new String[][] { { "UName", "MEMBER_UNIQUE_NAME" }, { "Caption", "MEMBER_CAPTION" }, { "LName", "LEVEL_UNIQUE_NAME" },
						{ "LNum", "LEVEL_NUMBER" }, { "DisplayInfo", "DISPLAY_INFO" } })
					b.append('<').append(p[0]).append(" name=\"").append(esc(u)).append(".[").append(p[1]).append("]\"/>");
				if (!sl)
					for (String p : q.axisProps.get(i))
						b.append('<').append(tag(p)).append(" name=\"").append(esc(u + "." + Cube.br(p))).append("\"/>");
				b.append("</HierarchyInfo>");
			}
			b.append("</AxisInfo>");
		}
		b.append("</AxesInfo><CellInfo><Value name=\"VALUE\"/><FmtValue name=\"FORMATTED_VALUE\"/><FormatString name=\"FORMAT_STRING\"/></CellInfo></OlapInfo><Axes>");
		for (int i = 0; i <= q.axes.size(); i++) {
			boolean sl = i == q.axes.size();
			b.append("<Axis name=\"").append(sl ? "SlicerAxis" : "Axis" + i).append("\"><Tuples>");
			List<Member[]> ts = new ArrayList<>();
			if (sl) {
				Member[] t = new Member[q.slicerHiers.size()];
				for (int k = 0; k < t.length; k++)
					t[k] = q.base[q.slicerHiers.get(k).ordinal];
				ts.add(t);
			} else
				ts = q.axes.get(i);
			for (Member[] t : ts) {
				b.append("<Tuple>");
				for (Member m : t) {
					String u = m.hier().uname;
					b.append("<Member Hierarchy=\"").append(esc(u.substring(1, u.length() - 1))).append("\"><UName>").append(esc(m.uname)).append("</UName><Caption>")
							.append(esc(m.caption)).append("</Caption><LName>").append(esc(m.level.uname)).append("</LName><LNum>").append(m.level.depth)
							.append("</LNum><DisplayInfo>").append(Math.min(m.children.size(), 0xFFFF)).append("</DisplayInfo>");
					if (!sl)
						for (String p : q.axisProps.get(i))
							try {
								Object v = Mdx.memberProp(m, p);
								if (v != null)
									b.append('<').append(tag(p)).append('>').append(esc(v)).append("</").append(tag(p)).append('>');
							} catch (Mdx.Err e) {
								// the property is not on this member's level
							}
					b.append("</Member>");
				}
				b.append("</Tuple>");
			}
			b.append("</Tuples></Axis>");
		}
		b.append("</Axes><CellData>");
		for (int o = 0; o < q.cells.length; o++) {
			Object v = q.cells[o];
			if (v == null)
				continue;
			String t = v instanceof Long ? "xsd:int" : v instanceof Double ? "xsd:double" : v instanceof Boolean ? "xsd:boolean" : "xsd:string";
			String s = v instanceof Double && !((Double) v).isNaN() && !((Double) v).isInfinite() ? BigDecimal.valueOf((Double) v).toPlainString() : String.valueOf(v);
			b.append("<Cell CellOrdinal=\"").append(o).append("\"><Value xsi:type=\"").append(t).append("\">").append(esc(s)).append("</Value><FmtValue>")
					.append(esc(q.fmts[o])).append("</FmtValue></Cell>");
		}
		return b.append("</CellData></root></return></ExecuteResponse>").toString();
	}

	/** An XML element name for a property name (XMLA encodes other characters as _xHHHH_). */
	private static String tag(String p) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < p.length(); i++) {
			char ch = p.charAt(i);
			if (Character.isLetter(ch) || ch == '_' || i > 0 && (Character.isDigit(ch) || ch == '-' || ch == '.'))
				b.append(ch);
			else
				b.append(String.format("_x%04X_", (int) ch));
		}
		return b.toString();
	}
}
