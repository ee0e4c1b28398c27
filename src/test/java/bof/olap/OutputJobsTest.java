/*
 * Checks what an analysis on the sample cube yields outside its table: chart and map XML, CSV,
 * text, Excel and MHT exports, and the default and standby values of OLAP parameters, then the
 * refusals and unknown members. The class setup logs in and creates the cube once. Each test logs
 * in again and builds its own analysis with the shared helpers analysis, place and table. It then
 * binds charts to that analysis, posts exports to the export servlet or opens parameter panels on
 * it. Host methods that read the browser's session run inside asHost, which binds the session
 * before the call and unbinds it afterwards, even when the call throws.
 */
package bof.olap;

import static bof.olap.TestHost.analysis;
import static bof.olap.TestHost.call;
import static bof.olap.TestHost.encode;
import static bof.olap.TestHost.login;
import static bof.olap.TestHost.place;
import static bof.olap.TestHost.result;
import static bof.olap.TestHost.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bof.BOFException;
import bof.chart.IChartService;
import bof.chart.repository.Chart;
import bof.decisionpanel.DecisionPanelModule;
import bof.decisionpanel.moduleref.ModuleType;
import bof.decisionpanel.parameter.OutputPageParameter;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.olap.meta.OutputOlapParameter;
import bof.olap.query.OLAPModuleProvider;
import bof.olap.query.OlapParamValueProvider;
import bof.param.IParameterPanel;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Output jobs on the sample cube: charts and maps bound to an analysis (J25), exports (J26) and parameter values
 * for the host's panels and pages (J27), then their error paths. What the host calls runs on the host's services
 * in the browser's session.
 */
public class OutputJobsTest {

	/**
	 * Id of the cube created once by dataSource; every analysis and parameter in this class is
	 * built on it.
	 */
	private static String cube;

	/**
	 * Runs once before any test, so the cube exists under an admin login before any analysis is
	 * built on it.
	 */
	@BeforeClass
	public static void dataSource() throws Exception {
		login("admin");
		cube = TestHost.salesCube("o16");
	}

	/** An analysis of California's cities (rows) by Unit Sales and Store Sales, executed. */
	private static String california() throws Exception {
		String clientId = analysis(cube);
		// Axis 1 holds the rows and axis 0 the columns: the California cities go on rows and both
		// measures on columns.
		place(clientId, 1, "[Store]", "[Store].[USA].[CA].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]", "[Measures].[Store Sales]");
		// Executes the query; a chart bound afterwards reads this result, which
		// chartsAndMapsOfAnAnalysis fixes as two cities, Los Angeles and San Francisco.
		table(clientId);
		return clientId;
	}

	/** Stores a chart in the host's chart service, opens it and binds it to the analysis; its chart client id. */
	private static String chart(String clientId, String id, String type, String content) throws Exception {
		IChartService charts = OlapQueryService.getInstance().getChartService();
		Chart chart = new Chart();
		chart.setId(id);
		chart.setType(type);
		chart.setContent(content);
		// The chart is saved before openChart looks it up by id; openChart answers a chart client
		// id, and that id, not the stored one, is what the later calls take.
		charts.saveChart(chart);
		String chartClientId = charts.openChart(id);
		// Binds the chart to the analysis so that the XML read by xml comes from that analysis's
		// current result; the params are a JSON array of the two client ids.
		result("OlapQueryClientService", "setChartDataProvider", "[\"" + clientId + "\",\"" + chartClientId + "\"]");
		return chartClientId;
	}

	private static String bars(String renderType) {
		// RenderType chooses which axis becomes the series: with row the row members are the
		// categories and each measure a dataset, with column the reverse, as the two expectations
		// in chartsAndMapsOfAnAnalysis show.
		return "<chart><extendInfo><![CDATA[<OlapChart RenderType=\"" + renderType + "\"/>]]></extendInfo></chart>";
	}

	private static String map(String clientId, String id, String settings) throws Exception {
		// A map is a chart of type map whose codeField names the Store hierarchy; settings is
		// spliced in as raw attributes of OlapMap, e.g. MapType="ByName", or MapType="ByProperty"
		// with MapAttribute="Store Type".
		return chart(clientId, id, "map", "<map codeField=\"[Store]\"><extendInfo><![CDATA[<OlapMap " + settings
				+ "/>]]></extendInfo></map>");
	}

	private static String xml(String chartClientId) {
		// Tests compare this XML as an exact string, so element order, attribute order and number
		// formatting all count.
		return OlapQueryService.getInstance().getChartService().getFalshXml(chartClientId);
	}

	/** Runs a host call as the host does inside a request of the browser's session. */
	private static <T> T asHost(Callable<T> job) throws Exception {
		// The session has to be bound before job runs, because the host methods inside it read the
		// browser's session; the finally unbinds it even when an assertion inside job throws.
		TestHost.bindSession();
		try {
			return job.call();
		} finally {
			TestHost.unbindSession();
		}
	}

	private static String export(String clientId, String type, String charset) throws Exception {
		// type may carry further form fields after it, e.g. TXT&delimiter=%7C. charset decodes the
		// response: GBK for the text formats, and ISO-8859-1 for the binary ones, because it maps
		// each byte to one char and getBytes with the same charset gives the bytes back.
		return TestHost.post("/olapexport", "clientId=" + encode(clientId) + "&type=" + type, charset);
	}

	/** The cells of a sheet, a row a line, tab separated. */
	private static String text(HSSFSheet sheet) {
		StringJoiner rows = new StringJoiner("\n");
		// POI's sheet and row iterators visit only rows and cells that exist, so a missing cell
		// adds no empty field.
		for (Row row : sheet) {
			StringJoiner cells = new StringJoiner("\t");
			for (Cell cell : row) {
				cells.add(cell.toString());
			}
			rows.add(cells.toString());
		}
		// The trim removes only the whitespace at both ends of the whole text, so an empty last
		// line does not break the comparison.
		return rows.toString().trim();
	}

	/** Creates an OLAP parameter on the cube's Store hierarchy from JSON written with single quotes; its id. */
	private static String param(String json) throws Exception {
		// The JSON is written with single quotes, and replace turns every one into a double quote,
		// so no value may itself hold a single quote. The array is the data source id, the cube
		// and the definition, with the Store hierarchy placed before json. The id of the created
		// parameter is read from the answer.
		return ((JSONObject) result("OlapMetadataService", "createOlapParameter", ("['APDS.o16','" + cube + "',{'componentDefine':"
				+ "{'hierarchy':{'id':'APHIER.o16.Sales.[Store]'}}," + json + "}]").replace('\'', '"'))).getString("id");
	}

	private static OLAPModuleProvider pages() {
		// The casts take the decision panel module as a DecisionPanelModule, whose OLAP provider
		// answers page-parameter objects with their default and standby values.
		return (OLAPModuleProvider) ((DecisionPanelModule) OlapMetadataService.getInstance().getDpModule())
				.getModuleProvider(ModuleType.OLAP);
	}

	private static String mdx(String set) {
		// The single quotes become JSON string quotes once param swaps them; e.g. [Store].[Mexico]
		// gives 'select {[Store].[Mexico]} on columns from [Sales]'.
		return "'select {" + set + "} on columns from [Sales]'";
	}

	@Test
	public void chartsAndMapsOfAnAnalysis() throws Exception {
		login("admin");
		String clientId = california();
		String byRow = chart(clientId, "o16row", "chart", bars("row"));
		String byColumn = chart(clientId, "o16column", "chart", bars("column"));
		String byName = map(clientId, "o16name", "MapType=\"ByName\"");
		String byType = map(clientId, "o16type", "MapType=\"ByProperty\" MapAttribute=\"Store Type\"");
		// The expectations are shared fragments: cities holds the categories up to their closing
		// tag, and measures holds both datasets and the closing chart tag.
		String cities = "<category label=\"Los Angeles\"/><category label=\"San Francisco\"/></categories>";
		String measures = "<dataset seriesName=\"Unit Sales\"><set value=\"661\" displayValue=\"661\"/>"
				+ "<set value=\"718\" displayValue=\"718\"/></dataset><dataset seriesName=\"Store Sales\">"
				+ "<set value=\"1630.33\" displayValue=\"1,630.33\"/><set value=\"1716.58\" displayValue=\"1,716.58\"/></dataset></chart>";
		// Row rendering: cities are the categories and each measure is a dataset. A set keeps the
		// raw value and the formatted one, e.g. 1630.33 shown as 1,630.33.
		assertEquals("<chart><categories>" + cities + measures, xml(byRow));
		assertEquals("<chart><categories><category label=\"Unit Sales\"/><category label=\"Store Sales\"/></categories>"
				+ "<dataset seriesName=\"Los Angeles\"><set value=\"661\" displayValue=\"661\"/>"
				+ "<set value=\"1630.33\" displayValue=\"1,630.33\"/></dataset><dataset seriesName=\"San Francisco\">"
				+ "<set value=\"718\" displayValue=\"718\"/><set value=\"1716.58\" displayValue=\"1,716.58\"/></dataset></chart>",
				xml(byColumn));
		assertEquals("<chart><categories>" + cities + measures, xml(byName));
		// ByProperty with Store Type labels each city by that property, Supermarket for Los
		// Angeles and Small Grocery for San Francisco, while the datasets stay those of the ByName
		// map.
		assertEquals("<chart><categories><category label=\"Supermarket\"/><category label=\"Small Grocery\"/></categories>" + measures,
				xml(byType));
		// Each string closes the first JSON string and opens a second, so the call gets
		// [mapId,"code"]. The name code for the ByName map and the Store Type code for the
		// ByProperty map must both lead back to San Francisco's member.
		for (String map : new String[] { byName + "\",\"San Francisco", byType + "\",\"Small Grocery" }) {
			assertEquals("[Store].[USA].[CA].[San Francisco]",
					((JSONObject) result("OlapQueryClientService", "getMemberByMapCode", "[\"" + map + "\"]")).getString("uniqueName"));
		}

		// XML of all four charts before the save, to compare with the charts of the reopened
		// report.
		List<String> before = new ArrayList<String>();
		for (String chartClientId : new String[] { byRow, byColumn, byName, byType }) {
			before.add(xml(chartClientId));
		}
		// The params are client id, parent, name, alias and an empty description; the saved report
		// carries the four charts bound to this analysis.
		String reportId = (String) result("OlapQueryClientService", "saveOlapReport", "[\"" + clientId
				+ "\",\"APDS.o16\",\"o16charts\",\"o16charts\",\"\"]");
		login("admin");
		JSONObject bean = (JSONObject) result("OlapQueryClientService", "openOlapReport", "[\"" + reportId + "\"]");
		String reopened = bean.getString("clientId");
		// The reopened analysis is executed before the charts are rebound, because each chart's
		// XML is read from its analysis's result.
		table(reopened);
		List<String> after = new ArrayList<String>();
		// chartClientIdList holds the client ids of the charts reopened with the report; each one
		// is bound to the reopened analysis before its XML is read.
		JSONArray charts = bean.getJSONArray("chartClientIdList");
		for (int i = 0; i < charts.length(); i++) {
			result("OlapQueryClientService", "setChartDataProvider", "[\"" + reopened + "\",\"" + charts.getString(i) + "\"]");
			after.add(xml(charts.getString(i)));
		}
		// Both lists are sorted, so the check does not depend on the order in which the reopened
		// charts come back, only on the XML strings themselves.
		Collections.sort(before);
		Collections.sort(after);
		assertEquals(before, after);
	}

	/** Drink and Food by California's cities and their subtotal on an axis (0 columns, 1 rows), Unit Sales on the other. */
	private static String subtotals(int axis) throws Exception {
		String clientId = analysis(cube);
		// Two hierarchies on the same axis nest, Product outside Store, which gives combined
		// series names such as Drink_Los Angeles.
		place(clientId, axis, "[Product]", "[Product].[Drink]", "[Product].[Food]");
		place(clientId, axis, "[Store]", "[Store].[USA].[CA].Children");
		// 1 - axis puts the measure on the other axis: 0 gives 1 and 1 gives 0.
		place(clientId, 1 - axis, "[Measures]", "[Measures].[Unit Sales]");
		// Adds o16sum, a SUM calculated member on the Store hierarchy, which
		// chartsLeaveOutSubtotals expects never to appear as a series.
		result("OlapQueryClientService", "addCalculateMembers", "[\"" + clientId + "\",[\"o16sum\",\"[Store]\",\"[Store]\",\"SUM\",\"Store\",\"1\",\"\",\"\"]]");
		table(clientId);
		return clientId;
	}

	@Test
	public void chartsLeaveOutSubtotals() throws Exception {
		login("admin");
		StringBuilder sets = new StringBuilder("<chart><categories><category label=\"Unit Sales\"/></categories>");
		String[] cells = { "Drink_Los Angeles", "207", "Drink_San Francisco", "262", "Food_Los Angeles", "272", "Food_San Francisco", "344" };
		// The cells array pairs each series name with its value, so each product and city pair
		// becomes one dataset with a single set under the one category, Unit Sales.
		for (int i = 0; i < cells.length; i += 2) {
			sets.append("<dataset seriesName=\"" + cells[i] + "\"><set value=\"" + cells[i + 1] + "\" displayValue=\"" + cells[i + 1] + "\"/></dataset>");
		}
		// Both layouts must give this same XML. With the nested members on columns and row
		// rendering, and with them on rows and column rendering, they are the series either way,
		// and no o16sum series appears.
		String expected = sets.append("</chart>").toString();
		assertEquals(expected, xml(chart(subtotals(0), "o16subrow", "chart", bars("row"))));
		assertEquals(expected, xml(chart(subtotals(1), "o16subcolumn", "chart", bars("column"))));
	}

	@Test
	public void mapsOfOtherLayouts() throws Exception {
		login("admin");
		String products = analysis(cube);
		place(products, 1, "[Product]", "[Product].[Drink]");
		place(products, 0, "[Measures]", "[Measures].[Unit Sales]");
		table(products);
		// Without Store on any axis there is nothing to match the map's code field: no categories,
		// and a single empty dataset named after the row member and the measure.
		assertEquals("<chart><categories></categories><dataset seriesName=\"Drink_Unit Sales\"></dataset></chart>",
				xml(map(products, "o16nostore", "MapType=\"ByName\"")));
		// one axis: each city once, though it stands at both measures
		String columns = analysis(cube);
		place(columns, 0, "[Store]", "[Store].[USA].[CA].Children");
		place(columns, 0, "[Measures]", "[Measures].[Unit Sales]", "[Measures].[Store Sales]");
		table(columns);
		// Store and Measures nest on the columns, yet the map still lists each city once as a
		// category and gives each measure its own dataset, as when the cities are on rows.
		assertEquals("<chart><categories><category label=\"Los Angeles\"/><category label=\"San Francisco\"/></categories>"
				+ "<dataset seriesName=\"Unit Sales\"><set value=\"661\" displayValue=\"661\"/><set value=\"718\" displayValue=\"718\"/></dataset>"
				+ "<dataset seriesName=\"Store Sales\"><set value=\"1630.33\" displayValue=\"1,630.33\"/>"
				+ "<set value=\"1716.58\" displayValue=\"1,716.58\"/></dataset></chart>", xml(map(columns, "o16columns", "MapType=\"ByName\"")));
		// the all member has no parent, so no code
		String stores = analysis(cube);
		place(stores, 1, "[Store]", "[Store].[All Stores]", "[Store].[USA]");
		place(stores, 0, "[Measures]", "[Measures].[Unit Sales]");
		table(stores);
		// Keyed on PARENT_UNIQUE_NAME, USA's row is labelled with its parent, All Stores, and
		// carries USA's 4,132 (Mexico has 626, so the total would be 4,758), while the All Stores
		// row itself yields no category.
		assertEquals("<chart><categories><category label=\"[Store].[All Stores]\"/></categories><dataset seriesName=\"Unit Sales\">"
				+ "<set value=\"4132\" displayValue=\"4,132\"/></dataset></chart>",
				xml(map(stores, "o16parent", "MapType=\"ByProperty\" MapAttribute=\"PARENT_UNIQUE_NAME\"")));
	}

	@Test
	public void exports() throws Exception {
		login("admin");
		String clientId = analysis(cube);
		place(clientId, 1, "[Store]", "[Store].[All Stores].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		table(clientId);
		// CSV quotes every field, so the formatted 4,132 keeps its thousands comma inside a single
		// field.
		assertEquals("\"Store\",\"Unit Sales\"\n\"USA\",\"4,132\"\n\"Mexico\",\"626\"", export(clientId, "CSV", "GBK").trim());
		// The delimiter goes as an extra form field; %7C is the URL-encoded pipe, which then
		// separates the quoted fields.
		assertEquals("\"Store\"|\"Unit Sales\"\n\"USA\"|\"4,132\"\n\"Mexico\"|\"626\"",
				export(clientId, "TXT&delimiter=%7C", "GBK").trim());
		String grid = "Store\tUnit Sales\nUSA\t4,132\nMexico\t626";
		// The body was decoded as ISO-8859-1, so getBytes with that charset restores the exact
		// workbook bytes before POI reads them.
		byte[] xls = export(clientId, "EXCEL", "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(grid, text(new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0)));

		HSSFWorkbook workbook = new HSSFWorkbook();
		// exportToExcel adds a sheet to the workbook it is given and answers true; it reads the
		// session, hence asHost.
		assertTrue(asHost(() -> OlapQueryService.getInstance().exportToExcel(workbook, clientId)));
		// An unsaved analysis gets the fixed default sheet name; once the analysis is saved, the
		// next sheet takes the report's name.
		assertEquals("多维分析报表", workbook.getSheetName(0));
		result("OlapQueryClientService", "saveOlapReport", "[\"" + clientId + "\",\"APDS.o16\",\"o16sales\",\"o16sales\",\"\"]");
		// The same workbook is reused, so this second export lands at index 1, beside the first
		// sheet.
		assertTrue(asHost(() -> OlapQueryService.getInstance().exportToExcel(workbook, clientId)));
		assertEquals("o16sales", workbook.getSheetName(1));
		assertEquals(grid, text(workbook.getSheetAt(1)));

		// A chart bound before the MHT export is embedded in the page; the checks below find its
		// player file and its set element.
		chart(clientId, "o16mht", "chart", bars("row"));
		byte[] mhtBytes = export(clientId, "MHT", "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
		// The MHT body is a MIME message: part 0 is the HTML page, and the later parts are the
		// resources the page refers to.
		MimeMultipart mht = (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(mhtBytes)).getContent();
		String html = (String) mht.getBodyPart(0).getContent();
		assertTrue(html, html.contains(">USA</td><td bofclass=\"DATA\" rowspan=\"1\" colspan=\"1\">4,132</td>")
				&& html.contains("chartflashs/Chart.swf") && html.contains("<set value=\"4132\" displayValue=\"4,132\"/>"));
		List<String> parts = new ArrayList<String>();
		for (int i = 1; i < mht.getCount(); i++) {
			// Each resource part names itself in its Content-Location header; the chart player
			// file must be among them.
			parts.add(mht.getBodyPart(i).getHeader("Content-Location")[0]);
		}
		assertTrue(parts.toString(), parts.contains("http://localhost:8080/bioffice/vision/chartflashs/Chart.swf"));

		// The member's name holds a double quote, escaped once for Java and once for JSON. CSV
		// must double it, so o16"q is written as "o16""q". Its value is Unit Sales times 2: 4,132
		// gives 8264.
		result("OlapQueryClientService", "addCustomMember", "[\"" + clientId + "\",{\"name\":\"o16\\\"q\",\"alias\":\"o16\\\"q\","
				+ "\"type\":\"LOCAL\",\"hierarchyName\":\"[Measures]\",\"mdxDefine\":\"[Measures].[Unit Sales] * 2\"}]");
		place(clientId, 0, "[Measures]", "[Measures].[o16\\\"q]");
		assertEquals("\"Store\",\"Unit Sales\",\"o16\"\"q\"\n\"USA\",\"4,132\",\"8264\"\n\"Mexico\",\"626\",\"1252\"",
				export(clientId, "CSV", "GBK").trim());
	}

	@Test
	public void parameterValues() throws Exception {
		login("admin");
		// country is a Member parameter that defaults to Mexico and offers the children of All
		// Stores.
		String country = param("'name':'o16country','type':'Member','defaultType':'MDX','defaultValue':" + mdx("[Store].[Mexico]")
				+ ",'standbyType':'MDX','standbyValue':{'value':" + mdx("[Store].[All Stores].Children") + ",'isDisplayChild':false}");
		// cities is a MemberSet with constant lists of unique name and caption pairs: Tacoma by
		// default, Seattle and Tacoma on offer.
		String cities = param("'name':'o16cities','type':'MemberSet','defaultType':'CONSTLIST','defaultValue':"
				+ "[['[Store].[USA].[WA].[Tacoma]','Tacoma']],'standbyType':'CONSTLIST','standbyValue':{'value':"
				+ "[['[Store].[USA].[WA].[Seattle]','Seattle'],['[Store].[USA].[WA].[Tacoma]','Tacoma']]}");
		// city's default refers to country through ^O_ and the country id;
		// getRelatedOutputParameterIdList later reports city as related to country.
		String city = param("'name':'o16city','type':'Member','defaultType':'MDX','defaultValue':" + mdx("^O_" + country + "^.Children")
				+ ",'standbyType':'MDX','standbyValue':{'value':" + mdx("[Store].[City].Members") + ",'isDisplayChild':false}");
		IParameterPanel panel = OlapQueryService.getInstance().getParameterPanelService().openParameterPanel();
		OlapParamValueProvider provider = new OlapParamValueProvider();
		// The provider is initialised with the panel, so its search and relation lookups read the
		// parameters added to that panel later.
		provider.init(panel);
		asHost(() -> {
			OutputPageParameter page = pages().getPageParamObject(country);
			assertEquals("[[[Store].[USA], USA, 3], [[Store].[Mexico], Mexico, 2]]", pages().getParamStandbyValue(page, panel).toString());
			// The default is the single member that the default MDX yields, Mexico, not the first
			// standby value.
			assertEquals("[[Store].[Mexico], Mexico, 2]", pages().getParamDefaultValue(page, panel).toString());
			page = pages().getPageParamObject(cities);
			assertEquals("[[[Store].[USA].[WA].[Seattle], Seattle, 0], [[Store].[USA].[WA].[Tacoma], Tacoma, 0]]",
					pages().getParamStandbyValue(page, panel).toString());
			assertEquals("[[Store].[USA].[WA].[Tacoma], Tacoma, 0]", pages().getParamDefaultValue(page, panel).toString());

			for (String id : new String[] { country, cities, city }) {
				// The three parameters join the panel only now: the page lookups above need only
				// the ids, while the search and the relation lookup take them from
				// panel.getParams().
				panel.addParameter(new OutputOlapParameter(OlapMetadataService.getInstance().openOlapParameter(id)));
			}
			// of the cities whose name holds an "o" (Los Angeles, San Francisco, Portland, Tacoma, Mexico City): two from the second
			String keyword = "{'hierarchy':'APHIER.o16.Sales.[Store]','filterType':'MEMBER','operatorType':'CONTAIN','define1':'O'}";
			assertEquals("[[[Store].[USA].[CA].[San Francisco], San Francisco, 0], [[Store].[USA].[OR].[Portland], Portland, 0]]",
					provider.searchOlapParamValue(panel.getParams().get(city), keyword.replace('\'', '"'), 1, 2).toString());
			assertEquals(Arrays.asList(city), provider.getRelatedOutputParameterIdList(panel.getParams().get(country)));
			return null;
		});
		panel.close();

		String clientId = analysis(cube);
		place(clientId, 1, "[Store]", "[Store].[All Stores].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		// Two years on the slicer create the Time dice parameter, whose default is the first
		// member given, 2024; the table then shows 1,891.
		result("OlapQueryClientService", "placeMembersOnDice",
				"[\"" + clientId + "\",\"[Time]\",\"[Time]\",[\"[Time].[2024]\",\"[Time].[2023]\"]]");
		assertTrue(table(clientId).contains(">1,891</td>"));
		// The panel of the analysis exposes the slicer as a parameter under this id.
		assertEquals("[[Time].[2024], 2024, 4]", asHost(() -> OlapQueryService.getInstance().getParameterPanel(clientId)
				.getParamDefaultValue("_BOF_Dice_CustomerMember__Time_")).toString());

		// a report's parameter is found by its id past an earlier one without an alias
		String mexico = analysis(cube);
		// o16mexico refers to country through ^O_ and its id, so the saved report holds that
		// parameter as well as the Time dice parameter.
		result("OlapQueryClientService", "addCustomMember", "[\"" + mexico + "\",{\"name\":\"o16mexico\",\"alias\":\"o16mexico\",\"type\":"
				+ "\"LOCAL\",\"hierarchyName\":\"[Measures]\",\"mdxDefine\":\"([Measures].[Unit Sales], ^O_" + country + "^)\"}]");
		place(mexico, 0, "[Measures]", "[Measures].[o16mexico]");
		result("OlapQueryClientService", "placeMembersOnDice", "[\"" + mexico + "\",\"[Time]\",\"[Time]\",[\"[Time].[2024]\"]]");
		String reportId = (String) result("OlapQueryClientService", "saveOlapReport", "[\"" + mexico + "\",\"APDS.o16\",\"o16params\",\"o16params\",\"\"]");
		// With a report id and a parameter id, the lookup reads the stored report rather than an
		// open analysis.
		assertEquals("_BOF_Dice_CustomerMember__Time_", asHost(() -> pages().getPageParamObject(reportId, "_BOF_Dice_CustomerMember__Time_")).getId());
	}

	/** The alert of a refused export, a script in a GBK page. */
	private static String refusal() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + TestHost.host().getPort() + "/olapexport").openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write("clientId=o16none&type=CSV".getBytes(StandardCharsets.UTF_8));
		// A refusal is answered with an HTML page, not an export file, so the content type is
		// checked before the body is read.
		assertTrue(conn.getContentType(), conn.getContentType().startsWith("text/html"));
		return new String(conn.getInputStream().readAllBytes(), "GBK");
	}

	@Test
	public void exportRefused() throws Exception {
		// Each step changes one condition. A user without the export role is refused for that, a
		// client that is not logged in for that, and only the admin reaches the lookup of the
		// unknown client id o16none.
		login("user");
		assertTrue(refusal().contains("OLAP.NOT_HAVE_EXPORT_ROLE"));
		TestHost.logout();
		assertTrue(refusal().contains("OLAP.CLIENT_USER_NOT_LOGIN"));
		login("admin");
		assertTrue(refusal().contains("OLAP.EXPORT_REPORT_NOT_FOUND"));
	}

	@Test
	public void unknownMembers() throws Exception {
		login("admin");
		String map = map(california(), "o16nowhere", "MapType=\"ByName\"");
		// A code that matches no member of the map's analysis is answered with this error code
		// rather than a member.
		assertEquals("OLAP.META_GET_MEMBER_ERROR",
				call("OlapQueryClientService", "getMemberByMapCode", "[\"" + map + "\",\"o16nowhere\"]").get("errorCode"));
		// o16bad names a Store member that does not exist. Computing its default runs the query
		// and throws OLAP_QUERY_EXECUTE_ERROR, and fail() makes sure the call does not return
		// normally.
		String bad = param("'name':'o16bad','type':'Member','defaultType':'MDX','defaultValue':" + mdx("[Store].[o16nowhere]")
				+ ",'standbyType':'MDX','standbyValue':{'value':" + mdx("[Store].[o16nowhere]") + ",'isDisplayChild':false}");
		IParameterPanel panel = OlapQueryService.getInstance().getParameterPanelService().openParameterPanel();
		try {
			asHost(() -> pages().getParamDefaultValue(pages().getPageParamObject(bad), panel));
			fail();
		} catch (BOFException e) {
			assertEquals("OLAP.OLAP_QUERY_EXECUTE_ERROR", e.getErrorCode());
		}
		// no city sold more than 1000 units: an empty default leaves the current value
		OutputOlapParameter none = new OutputOlapParameter(OlapMetadataService.getInstance().openOlapParameter(param("'name':'o16none',"
				+ "'type':'Member','defaultType':'MDX','defaultValue':" + mdx("Filter([Store].[City].Members, [Measures].[Unit Sales] > 1000)")
				+ ",'standbyType':'MDX','standbyValue':{'value':" + mdx("[Store].[City].Members") + ",'isDisplayChild':false}")));
		// A current value is set first so that the test can see it survive: the Filter yields no
		// city, and the empty default leaves [Store].[USA] in place.
		none.setCurrentValue("[Store].[USA]");
		try {
			asHost(() -> {
				panel.setParamCurrentValueFromDefaultValue(none);
				return null;
			});
			assertEquals("[Store].[USA]", none.getCurrentValue());
		} finally {
			// The panel is closed even when the assertion fails.
			panel.close();
		}
	}
}
