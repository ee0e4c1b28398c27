/*
 * Runs jobs on one analysis at a time through the client and query services: slicer parameters and
 * their values, alert styles on data cells, head, tail and member-property display settings, undo
 * and redo, and a report from save to delete. Each test builds its analysis with analysis and dice
 * and calls the services through run or client, passing the JSON array's content. It then reads
 * the executed table's HTML with cells and numbers, which pick cell contents out by bofclass.
 * deletedRelationalParameter also writes to the repository through sql, to remove a parameter that
 * a saved report still uses.
 */
package bof.olap;

import static bof.olap.TestHost.login;
import static bof.olap.TestHost.place;
import static bof.olap.TestHost.result;
import static bof.olap.TestHost.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.util.JSONUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs on an analysis and its report, through the gateway on the sample cube: report parameters,
 * alerts, display settings, undo and redo, and save, reopen, update, save-as, overwrite and delete.
 * Numbers are sums of the cube's fact rows.
 */
public class ReportJobsTest {

	/** The slicer parameter of the Time hierarchy. */
	static final String TIME = "_BOF_Dice_CustomerMember__Time_";

	/**
	 * Cube id created once by dataSource and shared by all tests in this class.
	 */
	static String cube;

	@BeforeClass
	public static void dataSource() throws Exception {
		login("admin");
		cube = TestHost.salesCube("r15jobs");
	}

	/** A service method's result; params is the JSON array's content. */
	static Object run(String service, String method, String params) throws Exception {
		// The brackets are added here, so callers pass comma-separated JSON values, e.g. q(c) +
		// ",0".
		return result(service, method, "[" + params + "]");
	}

	static Object client(String method, String params) throws Exception {
		return run("OlapQueryClientService", method, params);
	}

	static String q(String s) {
		// Gives a double-quoted JSON string literal with escapes, so ids, MDX and nested JSON can
		// be spliced into params.
		return JSONUtils.quote(s);
	}

	/** What each cell of that class holds after its spans: its style attribute if any, '>' and its content. */
	static List<String> cells(String html, String bofclass) {
		List<String> l = new ArrayList<String>();
		// The lazy group stops at the first </td> after the span attributes and captures, e.g., a
		// style attribute followed by >1,888, or simply >USA. bofclass goes into the pattern as
		// is, so it must hold no regex metacharacters.
		Matcher m = Pattern.compile("bofclass=\"" + bofclass + "\" rowspan=\"\\d+\" colspan=\"\\d+\"(.*?)</td>").matcher(html);
		while (m.find()) {
			l.add(m.group(1));
		}
		return l;
	}

	/** The DATA cells' texts of a table, without marks. */
	static List<String> numbers(String html) {
		List<String> l = new ArrayList<String>();
		for (String c : cells(html, "DATA")) {
			// Keeping what follows the last '>' drops any style attribute and image tag: an image
			// cell ending in align="right">1,063 gives 1,063, and an empty cell gives "".
			l.add(c.substring(c.lastIndexOf('>') + 1));
		}
		return l;
	}

	static String html(Object bean) {
		// goBackward and goForward answer a bean whose html field holds the table of the step
		// reached.
		return ((JSONObject) bean).getString("html");
	}

	/** An analysis with Unit Sales on columns and the members given on rows. */
	static String analysis(String hierarchy, String... rows) throws Exception {
		String c = TestHost.analysis(cube);
		// Only places the members; the query runs when a caller calls table.
		place(c, 1, hierarchy, rows);
		place(c, 0, "[Measures]", "[Measures].[Unit Sales]");
		return c;
	}

	static void dice(String c, String... members) throws Exception {
		// The members become a JSON array; placing them on the slicer creates the TIME parameter,
		// whose default is the first member.
		client("placeMembersOnDice", q(c) + ",\"[Time]\",\"[Time]\"," + JSONArray.fromCollection(Arrays.asList(members)));
	}

	@Test
	public void reportParameters() throws Exception {
		login("admin");
		String c = analysis("[Store]", "[Store].[All Stores].Children");
		dice(c, "[Time].[2023].[Q1]", "[Time].[2024].[Q1]");
		// The first member on the slicer is the default.
		assertEquals(Arrays.asList("487", ""), numbers(table(c)));
		client("setParameterValue", q(c) + "," + q(TIME) + ",\"[Time].[2024].[Q1]\",\"Q1 2024\"");
		// Q1 2024 alone: 427 for USA and 175 for Mexico.
		assertEquals(Arrays.asList("427", "175"), numbers(table(c)));
		// The same kind of change through the query service's parameter-panel call: Q2 2023 gives
		// 485 for USA and nothing for Mexico.
		run("OlapQueryService", "setParamValueByParameterPanel", q(c) + "," + q(TIME) + ",\"[Time].[2023].[Q2]\",\"Q2\"");
		assertEquals(Arrays.asList("485", ""), numbers(table(c)));

		JSONObject param = ((JSONArray) client("getOutputParamemters", q(c))).getJSONObject(0);
		param.put("type", "MemberSet");
		// The dice parameter is the first output parameter. Updating it with type MemberSet resets
		// its value to the default, so Q1 2023's 487 is back.
		client("updateOutputParam", q(c) + "," + param);
		assertEquals(Arrays.asList("487", ""), numbers(table(c)));
		// A MemberSet value goes as a JSON array inside one quoted string. Both quarters are
		// summed: 485 + 339 = 824 for USA, and 241 for Mexico.
		run("OlapQueryService", "setParamValueByParameterPanel", q(c) + "," + q(TIME) + ","
				+ q("[\"[Time].[2023].[Q2]\",\"[Time].[2024].[Q2]\"]") + ",\"Q2s\"");
		assertEquals(Arrays.asList("824", "241"), numbers(table(c)));
		// One member is a set of that member.
		run("OlapQueryService", "setParamValueByParameterPanel", q(c) + "," + q(TIME) + ",\"[Time].[2024].[Q2]\",\"Q2\"");
		assertEquals(Arrays.asList("339", "241"), numbers(table(c)));

		param.put("type", "Member");
		// Switching back to Member again resets the value to the default.
		client("updateOutputParam", q(c) + "," + param);
		assertEquals(Arrays.asList("487", ""), numbers(table(c)));
	}

	@Test
	public void alerts() throws Exception {
		login("admin");
		int hot = ((JSONObject) run("OlapMetadataService", "createWarningStyle", "\"AP_WARNING_STYLE_SETTTING\","
				+ "{\"name\":\"r15hot\",\"type\":\"COLOR\",\"fontColor\":\"#ff0000\",\"backgroundColor\":\"#ffff00\"}")).getInt("number");
		int low = ((JSONObject) run("OlapMetadataService", "createWarningStyle", "\"AP_WARNING_STYLE_SETTTING\","
				+ "{\"name\":\"r15low\",\"type\":\"IMAGE\",\"imageURL\":\"img/querygrid/opFilter.gif\"}")).getInt("number");
		String c = analysis("[Product]", "[Product].[All Products].Children");
		// An applyTo of [] leaves the first warning unrestricted, while the second applies only to
		// Unit Sales; valueSettings is a JSON array sent as a quoted string.
		client("createWarning", q(c) + ",{\"name\":\"r15above\",\"alias\":\"r15above\",\"applyTo\":\"[]\",\"valueSettings\":"
				+ q("[{\"operator\":\">\",\"value1\":\"1850\",\"style\":" + hot + "}]") + "}");
		client("createWarning", q(c) + ",{\"name\":\"r15below\",\"alias\":\"r15below\",\"applyTo\":"
				+ q("[\"[Measures].[Unit Sales]\"]") + ",\"valueSettings\":"
				+ q("[{\"operator\":\"<\",\"value1\":\"1100\",\"style\":" + low + "}]") + "}");
		String marked = " style=\"color:#ff0000;background-color:#ffff00\">1,888";
		String image = "><img src=\"img/querygrid/opFilter.gif\" align=\"right\">1,063";
		// 1,888 is above 1850 and takes the colours, 1,807 matches neither rule, and 1,063 is
		// below 1100 and takes the image.
		assertEquals(Arrays.asList(marked, ">1,807", image), cells(table(c), "DATA"));

		JSONArray warnings = (JSONArray) client("getWarnings", q(c));
		JSONObject above = warnings.getJSONObject(0);
		// A disabled warning stays stored but marks no cell, so 1,888 loses its colours while the
		// image remains.
		above.put("disable", true);
		client("updateWarning", q(c) + "," + above);
		assertEquals(Arrays.asList(">1,888", ">1,807", image), cells(table(c), "DATA"));
		// Removing the second warning by its id leaves one stored warning; because that one is
		// disabled, no cell is marked.
		client("removeWarning", q(c) + "," + q(warnings.getJSONObject(1).getString("id")));
		assertEquals(1, ((JSONArray) client("getWarnings", q(c))).length());
		assertEquals(Arrays.asList(">1,888", ">1,807", ">1,063"), cells(table(c), "DATA"));
	}

	@Test
	public void displaySettings() throws Exception {
		login("admin");
		String c = analysis("[Store]", "[Store].[All Stores].Children");
		dice(c, "[Time].[2023].[Q1]");
		JSONObject setting = (JSONObject) client("getClientSetting", q(c));
		// getClientSetting answers head and tail with their functions evaluated, as formatHead and
		// formatTail; GetParamValue of TIME gives the caption of the slicer's value, Q1.
		setting.put("head", "For CurrentUserAlias() of CurrentUserDefaultDepartmentName()");
		setting.put("tail", "Time: GetParamValue(\"" + TIME + "\")");
		// With compressRow, rows without data are left out, so only USA shows below.
		setting.put("compressRow", true);
		client("setClientSetting", q(c) + "," + setting);
		setting = (JSONObject) client("getClientSetting", q(c));
		assertEquals("For Administrator of 总部", setting.getString("formatHead"));
		assertEquals("Time: Q1", setting.getString("formatTail"));
		// a function text with leading blanks; one without its closing parenthesis
		assertEquals("Q1", run("OlapQueryService", "getFunctionValue", q(c) + "," + q(" GetParamValue(\"" + TIME + "\")")));
		assertEquals("North", run("OlapQueryService", "getFunctionValue", q(c) + "," + q(" getUserProperty(\"region\")")));
		// Without its closing parenthesis the text is not treated as a function call, and the
		// answer is null.
		assertNull(run("OlapQueryService", "getFunctionValue", q(c) + "," + q("getUserProperty(\"region\"")));
		// Mexico sold nothing in 2023.
		String html = table(c);
		assertEquals(Arrays.asList(">Unit Sales", ">USA"), cells(html, "MEMBER"));
		assertEquals(Arrays.asList("487"), numbers(html));

		c = analysis("[Store]", "[Store].[USA].[CA].Children");
		// Shows the Store Type property of each city-level member in its own cell after the member
		// name, which prop matches.
		client("setMemPropSettings", q(c) + ",[{\"hierId\":\"APHIER.r15jobs.Sales.[Store]\",\"levelName\":\"[Store].[City]\","
				+ "\"propName\":\"Store Type\"}]");
		html = table(c);
		String prop = "</td><td align=\"left\" style=\"width:50%;border: 0px #ffffff solid;font-size:9pt;\">Store Type:";
		assertEquals(html, true, html.contains(">Los Angeles" + prop + "Supermarket</td>")
				&& html.contains(">San Francisco" + prop + "Small Grocery</td>"));
		assertEquals(Arrays.asList("661", "718"), numbers(html));
	}

	@Test
	public void undoRedo() throws Exception {
		login("admin");
		String c = analysis("[Store]", "[Store].[All Stores].Children");
		String stores = table(c);
		assertEquals(Arrays.asList("4,132", "626"), numbers(stores));
		// Product nests inside the stores, giving six cells; USA's Drink 1,569 plus Mexico's 319
		// is the 1,888 Drink total seen in alerts. Adding Store Sales doubles the cells to twelve.
		place(c, 1, "[Product]", "[Product].[All Products].Children");
		String products = table(c);
		assertEquals(Arrays.asList("1,569", "1,612", "951", "319", "195", "112"), numbers(products));
		place(c, 0, "[Measures]", "[Measures].[Store Sales]");
		assertEquals(12, numbers(table(c)).size());

		// Each place is one step, and every step back or forward must give exactly the HTML of
		// that earlier table; after two steps back and one forward, a forward step still remains.
		assertEquals(products, html(client("goBackward", q(c))));
		assertEquals(stores, html(client("goBackward", q(c))));
		assertEquals(products, html(client("goForward", q(c))));
		assertEquals(true, client("canGoForward", q(c)));
	}

	@Test
	public void reports() throws Exception {
		login("admin");
		String parent = "APDS.r15jobs";
		String c = analysis("[Product]", "[Product].[All Products].Children");
		String c0 = TestHost.analysis(cube);
		// A new analysis with nothing placed is not dirty, one with members placed is, and saving
		// clears the flag.
		assertEquals(false, client("isOlapQueryDirty", q(c0)));
		assertEquals(true, client("isOlapQueryDirty", q(c)));
		// The params are client id, parent, name, alias and description; the answer is the new
		// report's id.
		String first = (String) client("saveOlapReport", q(c) + "," + q(parent) + ",\"r15first\",\"r15 first\",\"one\"");
		assertEquals(false, client("isOlapQueryDirty", q(c)));

		JSONObject bean = (JSONObject) client("openOlapReport", q(first));
		assertEquals(0, bean.getJSONArray("errorList").length());
		String opened = bean.getString("clientId");
		assertEquals(Arrays.asList("1,888", "1,807", "1,063"), numbers(table(opened)));
		place(opened, 0, "[Measures]", "[Measures].[Store Sales]");
		assertEquals(true, client("isOlapQueryDirty", q(opened)));
		// Writes the open analysis back to the report it came from, so reopening first shows both
		// measures.
		client("updateOlapReport", q(opened));
		List<String> both = Arrays.asList("1,888", "4,673.20", "1,807", "3,138.56", "1,063", "4,156.23");
		assertEquals(both, numbers(table(reopen(first))));

		// Save-as from the same open analysis makes a second report with that content.
		String second = (String) client("saveOlapReport", q(opened) + "," + q(parent) + ",\"r15second\",\"r15 second\",\"two\"");
		String other = reopen(second);
		assertEquals(both, numbers(table(other)));
		client("removeMembersFromAxis", q(other) + ",0,\"[Measures]\",\"[Measures]\",[\"[Measures].[Unit Sales]\"]");
		// Replaces first's content with other's, Unit Sales removed, and sets its description to
		// three, while the alias stays r15 first.
		client("overwriteOlapReport", q(other) + "," + q(first) + ",\"three\"");
		String again = reopen(first);
		assertEquals(Arrays.asList("4,673.20", "3,138.56", "4,156.23"), numbers(table(again)));
		JSONObject stored = (JSONObject) run("OlapQueryService", "getOlapQueryById", q(again) + "," + q(first));
		assertEquals("three", stored.getString("desc"));
		assertEquals("r15 first", stored.getString("alias"));

		run("OlapQueryService", "deleteOlapReport", q(second));
		// After the delete, getOlapQueryById answers null for that id.
		assertNull(run("OlapQueryService", "getOlapQueryById", q(again) + "," + q(second)));
	}

	/** A saved report whose relational parameter the host has since deleted opens without the member that used it. */
	@Test
	public void deletedRelationalParameter() throws Exception {
		login("admin");
		// The parameter row goes straight into the repository; with its default of 2, r15twice is
		// Unit Sales times 2, so 4,132 gives 8264.
		sql("insert into t_param (c_id, c_name, c_default_value) values (?, ?, ?)", "r15p", "r15p", "[[\"2\",\"2\"]]");
		String c = analysis("[Store]", "[Store].[All Stores].Children");
		client("addCustomMember", q(c) + ",{\"name\":\"r15twice\",\"alias\":\"r15twice\",\"type\":\"LOCAL\",\"hierarchyName\":"
				+ "\"[Measures]\",\"mdxDefine\":\"[Measures].[Unit Sales] * ^P_r15p^\"}");
		place(c, 0, "[Measures]", "[Measures].[r15twice]");
		assertEquals(Arrays.asList("4,132", "8264", "626", "1252"), numbers(table(c)));
		String id = (String) client("saveOlapReport", q(c) + ",\"APDS.r15jobs\",\"r15param\",\"r15param\",\"\"");
		sql("delete from t_param where c_id = ?", "r15p");
		// The row is gone, so the report opens with errorList naming the member whose MDX no
		// longer parses and the missing parameter, and only Unit Sales is left in the table.
		JSONObject bean = (JSONObject) client("openOlapReport", q(id));
		assertEquals("[\"OLAP.PARSE_MDX_ERROR:r15twice\",\"OLAP.META_PARAM_NOT_EXIST:r15p\"]", bean.getJSONArray("errorList").toString());
		assertEquals(Arrays.asList("4,132", "626"), numbers(table(bean.getString("clientId"))));
	}

	/** Runs a statement with its values on the host's repository. */
	static void sql(String statement, String... values) throws Exception {
		// Connects to the in-memory H2 database olap as sa; the values are bound to the ? markers
		// in order, all as strings.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:olap", "sa", "");
				PreparedStatement ps = con.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	static String reopen(String reportId) throws Exception {
		// Opens the saved report as a new analysis and answers its client id; the query runs
		// later, through table.
		return ((JSONObject) client("openOlapReport", q(reportId))).getString("clientId");
	}
}
