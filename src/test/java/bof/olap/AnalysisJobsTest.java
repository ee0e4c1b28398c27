package bof.olap;

import static bof.olap.TestHost.call;
import static bof.olap.TestHost.place;
import static bof.olap.TestHost.result;
import static bof.olap.TestHost.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Analysis jobs J10-J15 through the gateway on the sample cube: start and close, open a saved
 * analysis, lay out, execute/page/edit MDX, navigate, sort; then their error paths.
 */
public class AnalysisJobsTest {

	private static final String CLIENT = "OlapQueryClientService";

	private static final String DICE = "_BOF_Dice_CustomerMember__Time_";

	private static String cube;

	@Before
	public void logIn() throws Exception {
		TestHost.login("admin");
		synchronized (AnalysisJobsTest.class) {
			if (cube == null) {
				cube = TestHost.salesCube("a13jobs");
			}
		}
	}

	/** J10: create, lay out and close an analysis; createQuery and closeQuery. A closed clientId is stale. */
	@Test
	public void startAndClose() throws Exception {
		JSONObject bean = (JSONObject) result(CLIENT, "create", args(cube));
		String clientId = bean.getString("clientId");
		assertTrue(bean.getString("parameterPanelId").length() > 0);
		place(clientId, 1, "[Store]", "[Store].[All Stores].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		assertEquals("Store|Unit Sales;USA|4,132;Mexico|626;", rows(table(clientId)));
		result(CLIENT, "close", args(clientId));
		assertEquals("OLAP.OLAP_QUERY_CLIENTID_ERROR", call(CLIENT, "refreshData", args(clientId)).get("errorCode"));

		String queryId = (String) result("OlapQueryService", "createQuery", args(cube));
		assertEquals("SELECT  FROM [Sales]", result("OlapQueryService", "getMdx", args(queryId)));
		result("OlapQueryService", "closeQuery", args(queryId));
		assertEquals("OLAP.OLAP_QUERY_CLIENTID_ERROR", call("OlapQueryService", "getMdx", args(queryId)).get("errorCode"));
	}

	/**
	 * J11: a saved analysis with two years on the slicer, the second chosen, opens with its layout,
	 * slicer, choice list, value and numbers; saved again with the default value in use, it opens
	 * on the first year.
	 */
	@Test
	public void openSavedAnalysis() throws Exception {
		String clientId = TestHost.analysis(cube);
		place(clientId, 1, "[Store]", "[Store].[All Stores].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		result(CLIENT, "placeMembersOnDice", "[\"" + clientId + "\",\"[Time]\",\"[Time]\",[\"[Time].[2023]\",\"[Time].[2024]\"]]");
		result(CLIENT, "setParameterValue", args(clientId, DICE, "[Time].[2024]", "2024"));
		String id = (String) result(CLIENT, "saveOlapReport", args(clientId, "APDS.a13jobs", "a13open", "a13open", ""));

		JSONObject bean = (JSONObject) result(CLIENT, "openOlapReport", args(id));
		String opened = bean.getString("clientId");
		JSONObject define = (JSONObject) bean.get("olapQueryDefine");
		assertEquals("[Store].[All Stores].Children", selections(define.getJSONArray("axisList").getJSONObject(1)));
		assertEquals("[Time].[2023],[Time].[2024]", selections((JSONObject) define.get("dice")));
		assertEquals(define.toString(), ((JSONObject) result(CLIENT, "getCurrentQueryState", args(opened))).toString());
		JSONObject param = bean.getJSONArray("params").getJSONObject(0);
		assertEquals("[Time].[2024]", param.getString("currentValue"));
		assertTrue(param.get("standbyValue").toString(), param.get("standbyValue").toString().contains("{[Time].[2023],[Time].[2024]}"));
		assertEquals("Store|Unit Sales;USA|1,891;Mexico|626;", rows(table(opened)));
		JSONObject loaded = ((JSONArray) result(CLIENT, "loadOlapQueryParameter", args(id))).getJSONObject(0);
		assertEquals("[Time].[2024]", loaded.getString("currentValue"));
		assertEquals("select Head({[Time].[2023]}) on columns from [Sales]", loaded.getString("defaultValue"));
		assertEquals("a13open", ((JSONObject) result("OlapQueryService", "getOlapQueryById", args(opened, id))).getString("name"));

		result(CLIENT, "setParameterUseDefaultValue", "[\"" + opened + "\",\"" + DICE + "\",true]");
		String id2 = (String) result(CLIENT, "saveOlapReport", args(opened, "APDS.a13jobs", "a13open2", "a13open2", ""));
		String reopened = ((JSONObject) result(CLIENT, "openOlapReport", args(id2))).getString("clientId");
		assertEquals("Store|Unit Sales;USA|2,241;Mexico|;", rows(table(reopened)));
		assertEquals("[Time].[2023]", ((JSONArray) result(CLIENT, "loadOlapQueryParameter", args(id2))).getJSONObject(0).getString("currentValue"));

		// A constant list left empty: the reopened slicer stands on the hierarchy's default member.
		result(CLIENT, "setOutputParamInfo", args(reopened, DICE, "standbyType", "CONSTLIST"));
		result(CLIENT, "setOutputParamInfo", args(reopened, DICE, "standbyValue", "{\"value\":\"\"}"));
		String id3 = (String) result(CLIENT, "saveOlapReport", args(reopened, "APDS.a13jobs", "a13open3", "a13open3", ""));
		JSONObject third = (JSONObject) result(CLIENT, "openOlapReport", args(id3));
		assertEquals("[Time].DefaultMember", selections((JSONObject) ((JSONObject) third.get("olapQueryDefine")).get("dice")));
		assertEquals("Store|Unit Sales;USA|2,241;Mexico|;", rows(table(third.getString("clientId"))));
	}

	/** J12: two hierarchies crossed on rows, a measure on columns, products on the slicer, its value changed. */
	@Test
	public void layOut() throws Exception {
		String clientId = TestHost.analysis(cube);
		place(clientId, 1, "[Store]", "[Store].[All Stores].Children");
		place(clientId, 1, "[Time]", "[Time].[All Periods].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		JSONObject define = (JSONObject) result(CLIENT, "placeMembersOnDice",
				"[\"" + clientId + "\",\"[Product]\",\"[Product]\",[\"[Product].[Drink]\",\"[Product].[Food]\"]]");
		assertEquals(2, define.getJSONArray("axisList").getJSONObject(1).getJSONArray("hierarchys").length());
		assertEquals("Store|Time|Unit Sales;USA|2023|709;2024|860;Mexico|2023|;2024|319;", rows(table(clientId)));
		result(CLIENT, "setParameterValue", args(clientId, "_BOF_Dice_CustomerMember__Product_", "[Product].[Food]", "Food"));
		assertEquals("Store|Time|Unit Sales;USA|2023|973;2024|639;Mexico|2023|;2024|195;", rows(table(clientId)));
	}

	/** J13: pages of two rows, MDX applied and set directly, and the MDX read back. */
	@Test
	public void executePageAndEditMdx() throws Exception {
		String clientId = TestHost.analysis(cube);
		place(clientId, 1, "[Store]", "[Store].[All Stores].Children");
		place(clientId, 1, "[Product]", "[Product].[All Products].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		// Each Store member's cell stands once, spanning the rows of its three products.
		String html = table(clientId);
		assertEquals("Store|Product|Unit Sales;USA|Drink|1,569;Food|1,612;Non-Consumable|951;Mexico|Drink|319;Food|195;Non-Consumable|112;", rows(html));
		assertTrue(html, html.contains("<tr><td bofclass=\"MEMBER\" rowspan=\"3\" colspan=\"1\">USA</td>")
				&& html.contains("<tr><td bofclass=\"MEMBER\" rowspan=\"3\" colspan=\"1\">Mexico</td>"));
		result(CLIENT, "setPageRows", "[\"" + clientId + "\",2]");
		assertEquals("[\"true\",\"2\"]", result(CLIENT, "getPagingParam", args(clientId)).toString());
		assertEquals("Store|Product|Unit Sales;USA|Non-Consumable|951;Mexico|Drink|319;", rows(html(CLIENT, "directToPage", "[\"" + clientId + "\",2]")));

		String mdx = "SELECT {[Measures].[Unit Sales]} ON COLUMNS, {[Time].[2023].Children} ON ROWS FROM [Sales]";
		assertEquals("Time|Unit Sales;Q1|487;Q2|485;Q3|669;Q4|600;", rows(html(CLIENT, "applyMdx", args(clientId, mdx))));
		assertEquals(mdx, result(CLIENT, "getMdx", args(clientId)));
		result("OlapQueryService", "setMdx", args(clientId, mdx.replace("[2023]", "[2024]")));
		assertEquals("Time|Unit Sales;Q1|602;Q2|580;Q3|674;Q4|661;", rows(table(clientId)));
	}

	/** J14: drill down and up, drill to a level, expand and collapse a member and a position. */
	@Test
	public void navigate() throws Exception {
		String clientId = TestHost.analysis(cube);
		place(clientId, 1, "[Time]", "[Time].[2023].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		String quarters = "Time|Unit Sales;Q1|487;Q2|485;Q3|669;Q4|600;";
		assertEquals("Time|Unit Sales;Jan|193;Feb|256;Mar|38;", rows(html(CLIENT, "drillDown", args(clientId, "[Time].[2023].[Q1]"))));
		assertEquals(quarters, rows(html(CLIENT, "drillUp", args(clientId, "[Time].[2023].[Q1].[Jan]"))));
		assertEquals("Time|Unit Sales;Q1|487;Q2|485;Q2|Apr|148;May|260;Jun|77;Q3|669;Q4|600;",
				rows(html(CLIENT, "expandMember", args(clientId, "[Time].[2023].[Q2]"))));
		assertEquals(quarters, rows(html(CLIENT, "collapseMember", args(clientId, "[Time].[2023].[Q2]"))));
		assertEquals("Time|Unit Sales;Q1|487;Q2|485;Q3|669;Q3|Jul|330;Aug|61;Sep|278;Q4|600;",
				rows(html(CLIENT, "expandPosition", "[\"" + clientId + "\",[\"[Time].[2023].[Q3]\"]]")));
		assertEquals(quarters, rows(html(CLIENT, "collapsePosition", "[\"" + clientId + "\",[\"[Time].[2023].[Q3]\"]]")));
		result(CLIENT, "drillLevel", "[\"" + clientId + "\",\"[Time].[2023].[Q4]\",\"[Time].[Month]\",true]");
		assertEquals("Time|Unit Sales;Oct|162;Nov|67;Dec|371;", rows(table(clientId)));
	}

	/** J15: the months of 2023 sorted by unit sales ascending, descending, breaking the hierarchy, and top count. */
	@Test
	public void sortAndRank() throws Exception {
		String clientId = TestHost.analysis(cube);
		place(clientId, 1, "[Time]", "[Time].[2023].[Q1].Children", "[Time].[2023].[Q2].Children", "[Time].[2023].[Q3].Children",
				"[Time].[2023].[Q4].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		table(clientId);
		assertEquals("Jun,Apr,May,Mar,Jan,Feb,Nov,Oct,Dec,Aug,Sep,Jul", captions(sort(clientId, 1)));
		assertEquals("Jul,Sep,Aug,Dec,Oct,Nov,Feb,Jan,Mar,May,Apr,Jun", captions(sort(clientId, 2)));
		assertEquals("Mar,Aug,Nov,Jun,Apr,Oct,Jan,Feb,May,Sep,Jul,Dec", captions(sort(clientId, 3)));
		assertEquals("Dec,Jul,Sep,May,Feb,Jan,Oct,Apr,Jun,Nov", captions(sort(clientId, 5)));
	}

	/** Errors on entry: an unknown cube, an empty member list on an axis and on the slicer. */
	@Test
	public void startAndLayoutErrors() throws Exception {
		assertEquals("OLAP.OLAP_QUERY_INIT_ERROR", call(CLIENT, "create", args("APCUBE.a13none.Sales")).get("errorCode"));
		String clientId = TestHost.analysis(cube);
		assertEquals("OLAP.OLAP_QUERY_PLACE_MEMBERS_ERROR",
				call(CLIENT, "placeMembersOnAxis", "[\"" + clientId + "\",1,\"[Store]\",\"[Store]\",[]]").get("errorCode"));
		assertEquals("OLAP.OLAP_QUERY_PLACE_MEMBERS_ERROR",
				call(CLIENT, "placeMembersOnDice", "[\"" + clientId + "\",\"[Time]\",\"[Time]\",[]]").get("errorCode"));
	}

	/** Errors on a running analysis: malformed MDX leaves the last good query; unknown members in navigation and sort. */
	@Test
	public void mdxAndMemberErrors() throws Exception {
		String clientId = TestHost.analysis(cube);
		place(clientId, 1, "[Product]", "[Product].[All Products].Children");
		place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		String products = "Product|Unit Sales;Drink|1,888;Food|1,807;Non-Consumable|1,063;";
		assertEquals(products, rows(table(clientId)));
		assertEquals("OLAP.OLAP_QUERY_MDX_ERROR",
				call(CLIENT, "applyMdx", args(clientId, "select {[Measures].[Unit Sales] on columns from")).get("errorCode"));
		assertEquals(products, rows(table(clientId)));
		assertEquals("OLAP.OLAP_QUERY_CAN_NOT_GET_MEMBER", call(CLIENT, "drillDown", args(clientId, "[Product].[a13none]")).get("errorCode"));
		assertEquals("OLAP.OLAP_QUERY_CAN_NOT_GET_MEMBER",
				call(CLIENT, "sort", "[\"" + clientId + "\",true,0,1,[\"[Measures].[a13none]\"]]").get("errorCode"));
	}

	/** Sorts the rows by unit sales in that mode; the table's HTML. */
	private static String sort(String clientId, int mode) throws Exception {
		return html(CLIENT, "sort", "[\"" + clientId + "\",true,0," + mode + ",[\"[Measures].[Unit Sales]\"]]");
	}

	private static String html(String className, String methodName, String params) throws Exception {
		return ((JSONObject) result(className, methodName, params)).getString("html");
	}

	/** A JSON array of strings. */
	private static String args(String... values) {
		return JSONArray.fromCollection(Arrays.asList(values)).toString();
	}

	/** The table's text: cells joined by '|', each row ended by ';'. */
	private static String rows(String html) {
		return html.replaceAll("</td>\\s*<td[^>]*>", "|").replaceAll("</tr>", ";").replaceAll("<[^>]*>|\\s*\n\\s*", "");
	}

	/** The first cell of each row after the header. */
	private static String captions(String html) {
		String[] rows = rows(html).split(";");
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < rows.length; i++) {
			sb.append(i == 1 ? "" : ",").append(rows[i].split("\\|")[0]);
		}
		return sb.toString();
	}

	/** The MDX of the selections of an axis define's first hierarchy. */
	private static String selections(JSONObject axis) {
		JSONArray selections = axis.getJSONArray("hierarchys").getJSONObject(0).getJSONArray("selections");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selections.length(); i++) {
			sb.append(i == 0 ? "" : ",").append(selections.getJSONObject(i).getString("mdx"));
		}
		return sb.toString();
	}
}
