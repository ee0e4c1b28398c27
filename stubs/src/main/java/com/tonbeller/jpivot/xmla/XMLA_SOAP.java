// Replaces JPivot: the XMLA client (SOAP 1.1 over HTTP): Discover rowsets and Execute.
package com.tonbeller.jpivot.xmla;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.OlapItem;

/**
 * Sends XMLA Discover and Execute requests to url. Connections come from the process-wide pool
 * (setConnectionPool), keyed by the data-source id (setDsId); without a pool each request opens its own.
 */
public class XMLA_SOAP {
	private static final Logger log = Logger.getLogger(XMLA_SOAP.class);
	static final String XMLA_NS = "urn:schemas-microsoft-com:xml-analysis";
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Whether the SOAPAction header value is sent in double quotes. */
	public static boolean quoteSoapAction = true;
	private static XMLA_ConnectionPool connectionPool;

	private final String url, user, password;
	private String dataSourceInfo;
	private String dsId;

	/** dataSourceInfo null: the first data source the server lists is used. */
	public XMLA_SOAP(String url, String user, String password, String dataSourceInfo, boolean unused) throws OlapException {
		if (url == null || url.isEmpty())
			throw new OlapException("no XMLA URL given");
		this.url = url;
		this.user = user;
		this.password = password;
		this.dataSourceInfo = dataSourceInfo == null || dataSourceInfo.isEmpty() ? null : dataSourceInfo;
	}

	public static void setConnectionPool(XMLA_ConnectionPool pool) {
		connectionPool = pool;
	}

	public static XMLA_ConnectionPool getConnectionPool() {
		return connectionPool;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	/** The DataSourceInfo values the server offers. */
	public List<String> discoverDSList() throws OlapException {
		List<String> l = new ArrayList<String>();
		for (OlapItem i : discover("DISCOVER_DATASOURCES", new String[0], null, false, "DataSourceName", null, null)) {
			String v = i.getProperty("DataSourceInfo");
			l.add(v != null && !v.isEmpty() ? v : i.getName());
		}
		return l;
	}

	public List<OlapItem> discoverCat() throws OlapException {
		return discover("DBSCHEMA_CATALOGS", new String[0], null, true, "CATALOG_NAME", null, null);
	}

	public List<OlapItem> discoverCube(String cat) throws OlapException {
		return discover("MDSCHEMA_CUBES", new String[] { "CATALOG_NAME", cat }, cat, true, "CUBE_NAME", "CUBE_CAPTION", null);
	}

	public List<OlapItem> discoverDim(String cat, String cube) throws OlapException {
		return discover("MDSCHEMA_DIMENSIONS", new String[] { "CATALOG_NAME", cat, "CUBE_NAME", cube }, cat, true,
				"DIMENSION_NAME", "DIMENSION_CAPTION", "DIMENSION_UNIQUE_NAME");
	}

	public List<OlapItem> discoverHier(String cat, String cube, String dim) throws OlapException {
		return discover("MDSCHEMA_HIERARCHIES", new String[] { "CATALOG_NAME", cat, "CUBE_NAME", cube, "DIMENSION_UNIQUE_NAME", dim },
				cat, true, "HIERARCHY_NAME", "HIERARCHY_CAPTION", "HIERARCHY_UNIQUE_NAME");
	}

	public List<OlapItem> discoverLev(String cat, String cube, String dim, String hier) throws OlapException {
		return discover("MDSCHEMA_LEVELS", new String[] { "CATALOG_NAME", cat, "CUBE_NAME", cube, "DIMENSION_UNIQUE_NAME", dim,
				"HIERARCHY_UNIQUE_NAME", hier }, cat, true, "LEVEL_NAME", "LEVEL_CAPTION", "LEVEL_UNIQUE_NAME");
	}

	public List<OlapItem> discoverProp(String cat, String cube, String dim, String hier, String level) throws OlapException {
		return discover("MDSCHEMA_PROPERTIES", new String[] { "CATALOG_NAME", cat, "CUBE_NAME", cube, "DIMENSION_UNIQUE_NAME", dim,
				"HIERARCHY_UNIQUE_NAME", hier, "LEVEL_UNIQUE_NAME", level, "PROPERTY_TYPE", "1" }, cat, true, "PROPERTY_NAME",
				"PROPERTY_CAPTION", null);
	}

	/** MDSCHEMA_MEMBERS of one member; treeOp 8 self, 4 parent, 1 children. */
	public List<OlapItem> discoverMem(String cat, String cube, String uniqueName, int treeOp) throws OlapException {
		return discover("MDSCHEMA_MEMBERS", new String[] { "CATALOG_NAME", cat, "CUBE_NAME", cube, "MEMBER_UNIQUE_NAME",
				uniqueName, "TREE_OP", String.valueOf(treeOp) }, cat, true, "MEMBER_NAME", "MEMBER_CAPTION", "MEMBER_UNIQUE_NAME");
	}

	/** Executes an MDX statement (multidimensional, tuple format); answers the root element of the result. */
	public Element execute(String cat, String mdx) throws OlapException {
		StringBuilder sb = new StringBuilder("<Execute xmlns=\"").append(XMLA_NS).append("\"><Command><Statement>");
		sb.append(esc(mdx)).append("</Statement></Command><Properties><PropertyList>");
		properties(sb, cat);
		sb.append("<Format>Multidimensional</Format><AxisFormat>TupleFormat</AxisFormat></PropertyList></Properties></Execute>");
		log.debug("Execute " + mdx);
		Element ret = first(call("Execute", sb.toString()), "return");
		Element root = ret == null ? null : first(ret, "root");
		if (root == null)
			throw new OlapException("XMLA Execute answered no result for " + mdx);
		return root;
	}

	private List<OlapItem> discover(String type, String[] restrictions, String cat, boolean needDs, String nameCol, String captionCol,
			String uniqueCol) throws OlapException {
		if (needDs && dataSourceInfo == null) {
			List<String> ds = discoverDSList();
			if (ds.isEmpty())
				throw new OlapException("the XMLA server lists no data source");
			dataSourceInfo = ds.get(0);
		}
		StringBuilder sb = new StringBuilder("<Discover xmlns=\"").append(XMLA_NS).append("\"><RequestType>").append(type)
				.append("</RequestType><Restrictions><RestrictionList>");
		for (int i = 0; i + 1 < restrictions.length; i += 2)
			if (restrictions[i + 1] != null)
				sb.append('<').append(restrictions[i]).append('>').append(esc(restrictions[i + 1])).append("</").append(restrictions[i]).append('>');
		sb.append("</RestrictionList></Restrictions><Properties><PropertyList>");
		if (needDs)
			properties(sb, cat);
		sb.append("<Format>Tabular</Format><Content>SchemaData</Content></PropertyList></Properties></Discover>");
		Element ret = first(call("Discover", sb.toString()), "return");
		List<OlapItem> items = new ArrayList<OlapItem>();
		Element root = ret == null ? null : first(ret, "root");
		if (root == null)
			return items;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !"row".equals(n.getLocalName()))
				continue;
			XMLA_OlapItem item = new XMLA_OlapItem(nameCol, captionCol, uniqueCol);
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof Element)
					item.getProperties().put(c.getLocalName(), c.getTextContent());
			items.add(item);
		}
		return items;
	}

	private void properties(StringBuilder sb, String cat) {
		if (dataSourceInfo != null)
			sb.append("<DataSourceInfo>").append(esc(dataSourceInfo)).append("</DataSourceInfo>");
		if (cat != null)
			sb.append("<Catalog>").append(esc(cat)).append("</Catalog>");
	}

	/** Posts one SOAP request; answers the first element of the SOAP body, a Fault becomes an OlapException. */
	private Element call(String action, String body) throws OlapException {
		String env = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_NS
				+ "\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		HttpURLConnection con = null;
		boolean ok = false;
		try {
			URL u = new URL(url);
			con = connectionPool != null ? connectionPool.getConnection(dsId, u) : (HttpURLConnection) u.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			String sa = "urn:schemas-microsoft-com:xml-analysis:" + action;
			con.setRequestProperty("SOAPAction", quoteSoapAction ? "\"" + sa + "\"" : sa);
			String ui = user != null && !user.isEmpty() ? user + ":" + (password == null ? "" : password) : u.getUserInfo();
			if (ui != null)
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(ui.getBytes(StandardCharsets.UTF_8)));
			byte[] out = env.getBytes(StandardCharsets.UTF_8);
			con.setFixedLengthStreamingMode(out.length);
			try (OutputStream os = con.getOutputStream()) {
				os.write(out);
			}
			int code = con.getResponseCode();
			InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
			if (in == null)
				throw new OlapException("XMLA server answered HTTP " + code);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (InputStream is = in) {
				is.transferTo(bo);
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bo.toByteArray()));
			Element bodyEl = first(doc.getDocumentElement(), "Body");
			Element answer = null;
			if (bodyEl != null)
				for (Node n = bodyEl.getFirstChild(); n != null && answer == null; n = n.getNextSibling())
					if (n instanceof Element)
						answer = (Element) n;
			if (answer == null)
				throw new OlapException("XMLA server answered HTTP " + code + " without a SOAP body");
			if ("Fault".equals(answer.getLocalName())) {
				Element fs = first(answer, "faultstring");
				throw new OlapException("XMLA " + action + " failed: " + (fs == null ? answer.getTextContent() : fs.getTextContent()));
			}
			ok = true;
			return answer;
		} catch (OlapException e) {
			throw e;
		} catch (Exception e) {
			throw new OlapException("XMLA " + action + " to " + url + " failed: " + e, e);
		} finally {
			if (con != null && connectionPool != null)
				connectionPool.releaseConnection(dsId, con, ok);
		}
	}

	/** The first descendant element with the local name. */
	static Element first(Element e, String localName) {
		NodeList nl = e.getElementsByTagNameNS("*", localName);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	/** The child elements with the local name. */
	static List<Element> children(Element e, String localName) {
		List<Element> l = new ArrayList<Element>();
		if (e != null)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && localName.equals(n.getLocalName()))
					l.add((Element) n);
		return l;
	}

	static String text(Element e, String localName) {
		for (Element c : children(e, localName))
			return c.getTextContent();
		return null;
	}

	static Map<String, String> childTexts(Element e) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				m.put(n.getLocalName(), n.getTextContent());
		return m;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
