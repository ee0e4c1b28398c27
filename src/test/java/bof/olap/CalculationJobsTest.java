/*
 * Drives the client service's filter, subtotal, extended function, custom member and named set
 * calls through TestHost, and checks the rendered table as plain text. Each test logs in, opens an
 * analysis on its own copy of the sample cube, places hierarchies on rows and columns, applies an
 * operation and compares the output of grid or values with the expected cell text. The argument
 * arrays are built by string concatenation: names and values are spliced in without escaping,
 * except where JSONUtils.quote wraps a whole object into a JSON string argument.
 */
package bof.olap;

import static bof.olap.TestHost.analysis;
import static bof.olap.TestHost.call;
import static bof.olap.TestHost.login;
import static bof.olap.TestHost.place;
import static bof.olap.TestHost.result;
import static bof.olap.TestHost.salesCube;
import static org.junit.Assert.assertEquals;

import bof.net.sf.json.JSONArray;
import net.sf.json.util.JSONUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Calculation jobs J16-J19 through the gateway on the sample cube: result and grid filters, subtotals,
 * extended functions, calculated members and named sets. Expected numbers are sums of the cube's fact rows.
 */
public class CalculationJobsTest {

	/**
	 * The service name used by q and error for every call.
	 */
	private static final String Q = "OlapQueryClientService";

	/** The executed table, a row a line, its cells joined by '|'. */
	static String grid(String clientId) throws Exception {
		// Splits the HTML at each closing row tag and collects the text of each cell whose content
		// holds no tag. A cell with nested markup does not match and is dropped. Empty cells match
		// with empty text: a trailing one adds a bare '|', but leading ones leave row empty and
		// add no separator. A row with no text at all adds no line. Example:
		// <tr><td>Salem</td><td>787</td></tr> gives "Salem|787\n".
		StringBuilder sb = new StringBuilder();
		for (String tr : TestHost.table(clientId).split("</tr>")) {
			Matcher m = Pattern.compile("<td[^>]*>([^<]*)</td>").matcher(tr);
			StringBuilder row = new StringBuilder();
			while (m.find())
				row.append(row.length() > 0 ? "|" : "").append(m.group(1));
			if (row.length() > 0)
				sb.append(row).append('\n');
		}
		return sb.toString();
	}

	/** The last cell of each row below the header, joined by ' '. */
	static String values(String clientId) throws Exception {
		// Starts at index 1 to skip the header line, then keeps the text after each row's last
		// '|'; "CA|1,379" yields "1,379".
		StringBuilder sb = new StringBuilder();
		String[] rows = grid(clientId).split("\n");
		for (int i = 1; i < rows.length; i++)
			sb.append(i > 1 ? " " : "").append(rows[i].substring(rows[i].lastIndexOf('|') + 1));
		return sb.toString();
	}

	/**
	 * The clientId goes first, and rest is spliced in raw as the following JSON elements. A null
	 * rest sends just ["clientId"], and rest "\"id\",false" sends ["clientId","id",false].
	 */
	static Object q(String method, String clientId, String rest) throws Exception {
		return result(Q, method, "[\"" + clientId + "\"" + (rest == null ? "" : "," + rest) + "]");
	}

	/** The id of the item named name in a JSON list. */
	static String idOf(Object list, String name) {
		// The first item with that name wins. If no item matches, the AssertionError fails the
		// test and prints the whole list.
		JSONArray a = (JSONArray) list;
		for (int i = 0; i < a.length(); i++)
			if (name.equals(a.getJSONObject(i).getString("name")))
				return a.getJSONObject(i).getString("id");
		throw new AssertionError(name + " not in " + list);
	}

	/**
	 * Every filter is on [Store] and enabled. more is pasted just before the closing brace, so
	 * when it is not empty it must begin with a comma, as UNIT_SALES does.
	 */
	static String filter(String name, String type, String op, String define1, String more) {
		return "{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"hierarchy\":\"[Store]\",\"filterType\":\"" + type
				+ "\",\"operatorType\":\"" + op + "\",\"define1\":\"" + define1 + "\",\"enable\":true" + more + "}";
	}

	/**
	 * Extra fields for MEASUREVALUE filters: the measure whose value they test.
	 */
	static final String UNIT_SALES = ",\"measureName\":\"[Measures].[Unit Sales]\",\"measureHierarchy\":\"[Measures]\"";

	@Test
	public void j16FiltersKeepTheMatchingCities() throws Exception {
		login("admin");
		String c = analysis(salesCube("c14j16"));
		place(c, 1, "[Store]", "[Store].[City].Members");
		place(c, 0, "[Measures]", "[Measures].[Unit Sales]");

		// Unit Sales above 700 keeps three cities, in the order they stand on the axis.
		q("addFilter", c, filter("c14f1", "MEASUREVALUE", "GREATERTHAN", "700", UNIT_SALES));
		assertEquals("Store|Unit Sales\nSan Francisco|718\nPortland|732\nSalem|787\n", grid(c));
		String f1 = idOf(q("getFilters", c, null), "c14f1");
		// Disabling keeps the filter but shows every row again: 9 lines, the header plus eight
		// cities.
		q("setFilterEnable", c, "\"" + f1 + "\",false");
		assertEquals(9, grid(c).split("\n").length);
		q("removeFilter", c, "\"" + f1 + "\"");
		// A fractional bound of 731.5 drops San Francisco (718) but keeps Portland (732).
		q("addFilter", c, filter("c14f6", "MEASUREVALUE", "GREATERTHAN", "731.5", UNIT_SALES));
		assertEquals("Store|Unit Sales\nPortland|732\nSalem|787\n", grid(c));
		q("removeFilter", c, "\"" + idOf(q("getFilters", c, null), "c14f6") + "\"");

		// TOPN 2 lists the two highest, largest first: Salem 787, then Portland 732.
		q("addFilter", c, filter("c14f2", "MEASUREVALUE", "TOPN", "2", UNIT_SALES));
		assertEquals("Store|Unit Sales\nSalem|787\nPortland|732\n", grid(c));
		q("removeFilter", c, "\"" + idOf(q("getFilters", c, null), "c14f2") + "\"");

		q("addFilter", c, filter("c14f3", "MEMBER", "BOTTOMN", "2", ""));
		assertEquals("Store|Unit Sales\nGuadalajara|281\nMexico City|345\n", grid(c));
		q("removeFilter", c, "\"" + idOf(q("getFilters", c, null), "c14f3") + "\"");

		// The lowercase "s" matches San Francisco, Salem and Seattle, so this match ignores case.
		q("addFilter", c, filter("c14f4", "MEMBER", "STARTWITH", "s", ""));
		assertEquals("Store|Unit Sales\nSan Francisco|718\nSalem|787\nSeattle|576\n", grid(c));
		q("removeFilter", c, "\"" + idOf(q("getFilters", c, null), "c14f4") + "\"");

		// Compares the Store Type property of members at the City level with the text in define1.
		q("addFilter", c, filter("c14f5", "ATTRIBUTE", "EQUAL", "Supermarket", ",\"level\":\"[Store].[City]\",\"propertyName\":\"Store Type\""));
		assertEquals("Store|Unit Sales\nLos Angeles|661\nPortland|732\nSeattle|576\nGuadalajara|281\n", grid(c));
		q("removeFilter", c, "\"" + idOf(q("getFilters", c, null), "c14f5") + "\"");
		// With all filters removed, all eight cities are back.
		assertEquals(9, grid(c).split("\n").length);

		// Store Sales is added to the columns next to Unit Sales, as the expected header shows.
		place(c, 0, "[Measures]", "[Measures].[Store Sales]");
		// A grid filter on the Store Sales cells (at least 1700) keeps only San Francisco and
		// Salem.
		q("addGridFilter", c, "[\"[Measures].[Store Sales]\"],{\"memberPath\":[\"[Measures].[Store Sales]\"],\"operator1\":\"GREATEREQUAL\",\"value1\":\"1700\"}");
		assertEquals("Store|Unit Sales|Store Sales\nSan Francisco|718|1,716.58\nSalem|787|2,159.54\n", grid(c));
	}

	@Test
	public void j17SubtotalsAggregateTheStates() throws Exception {
		login("admin");
		String c = analysis(salesCube("c14j17"));
		place(c, 1, "[Store]", "[Store].[USA].Children");
		place(c, 0, "[Measures]", "[Measures].[Unit Sales]");
		// Adds one subtotal each for SUM, AVG and COUNT on [Store]; the later positional strings
		// fill the remaining subtotal settings.
		for (String t : new String[] { "SUM", "AVG", "COUNT" })
			q("addCalculateMembers", c, "[\"c14" + t + "\",\"[Store]\",\"[Store]\",\"" + t + "\",\"Store\",\"1\",\"\",\"\"]");
		// The states CA 1,379, OR 1,519 and WA 1,234 give SUM 4,132, AVG 4132/3 = 1,377 shown
		// rounded, and COUNT 3.
		assertEquals("1,379 1,519 1,234 4,132 1,377 3", values(c));
		q("addFilter", c, filter("c14f", "MEASUREVALUE", "GREATERTHAN", "1300", UNIT_SALES));
		// The filter drops WA, and the subtotals count only the visible states: 1379+1519 = 2,898,
		// AVG 1,449, COUNT 2.
		assertEquals("1,379 1,519 2,898 1,449 2", values(c));
		// Deleting by name removes only the AVG row.
		q("delCalculateMembersByName", c, "\"c14AVG\"");
		assertEquals("1,379 1,519 2,898 2", values(c));
		q("clearSubtotalInfos", c, null);
		assertEquals("Store|Unit Sales\nCA|1,379\nOR|1,519\n", grid(c));
	}

	@Test
	public void j18FunctionsComputeOverTheQuarters() throws Exception {
		login("admin");
		String cube = salesCube("c14j18");
		String c = analysis(cube);
		place(c, 1, "[Time]", "[Time].[2024].Children");
		place(c, 0, "[Measures]", "[Measures].[Unit Sales]");
		// Each spec is "function,name,extra key". split with limit -1 keeps the trailing empty
		// field, so a[2] is "" for Rank and Kibbee, and no extra key is sent.
		for (String f : new String[] { "ChainCompare,c14cc,timeHierarchyName", "PrevValue,c14pv,timeHierarchyName",
				"Proportion,c14pr,baseHierarchyName", "Rank,c14rk,", "Kibbee,c14kb," }) {
			String[] a = f.split(",", -1);
			// JSONUtils.quote turns the object text into a JSON string, so the service receives
			// the definition as one string argument.
			q("addExtendFunction", c, JSONUtils.quote("{\"functionName\":\"" + a[0] + "\",\"name\":\"" + a[1]
					+ "\",\"hierarchyName\":\"[Measures]\",\"memberName\":\"[Measures].[Unit Sales]\""
					+ (a[2].isEmpty() ? "" : ",\"" + a[2] + "\":\"[Time]\"") + "}"));
		}
		// Worked values: chain compare Q1 602/600 (Q4 of 2023) = 100.33%; proportion Q1
		// 602/(602+580+674+661 = 2517) = 23.92%; rank puts Q3 674 first. The Kibbee column does
		// not appear in the expected header.
		assertEquals("Time|Unit Sales|c14cc|c14pv|c14pr|c14rk\nQ1|602|100.33%|600|23.92%|3\nQ2|580|96.35%|602|23.04%|4\n"
				+ "Q3|674|116.21%|580|26.78%|1\nQ4|661|98.07%|674|26.26%|2\n", grid(c));

		// A function named with an apostrophe on the rows: the rank's cell on its row stays blank.
		String d = analysis(cube);
		place(d, 1, "[Store]", "[Store].[All Stores].Children");
		place(d, 0, "[Time]", "[Time].[All Periods].Children");
		// Proportion of USA over [Time]: 2241/(2241+1891) = 54.24% for 2023.
		q("addExtendFunction", d, JSONUtils.quote("{\"functionName\":\"Proportion\",\"name\":\"c14usa's\",\"hierarchyName\":\"[Store]\","
				+ "\"memberName\":\"[Store].[USA]\",\"baseHierarchyName\":\"[Time]\"}"));
		q("addExtendFunction", d, JSONUtils.quote("{\"functionName\":\"Rank\",\"name\":\"c14rk\",\"hierarchyName\":\"[Time]\",\"memberName\":\"[Time].[2024]\"}"));
		// Rank of 2024 orders the stores by 2024 sales: USA 1,891 first, Mexico 626 second. The
		// cell for the c14usa's row stays empty.
		assertEquals("Store|All Periods|c14rk\n2023|2024\nAll Stores|USA|2,241|1,891|1\nMexico||626|2\nc14usa's|54.24%|45.76%|\n", grid(d));
	}

	@Test
	public void j19LocalAndGlobalMembersAndSets() throws Exception {
		login("admin");
		String cube = salesCube("c14j19");
		String c = analysis(cube);
		place(c, 1, "[Store]", "[Store].[All Stores].Children");
		q("addCustomMember", c, "{\"name\":\"c14cm\",\"alias\":\"c14cm\",\"type\":\"LOCAL\",\"hierarchyName\":\"[Measures]\",\"mdxDefine\":\"[Measures].[Unit Sales] * 2\"}");
		String cm = idOf(q("getCustomMembers", c, null), "c14cm");
		place(c, 0, "[Measures]", "[Measures].[Unit Sales]", "[Measures].[c14cm]");
		// Doubled values appear without a thousands separator (8264), unlike the cube's own
		// measure.
		assertEquals("Store|Unit Sales|c14cm\nUSA|4,132|8264\nMexico|626|1252\n", grid(c));
		q("updateCustomMember", c, "{\"id\":\"" + cm + "\",\"alias\":\"c14cm\",\"mdxDefine\":\"[Measures].[Unit Sales] + 1\"}");
		assertEquals("Store|Unit Sales|c14cm\nUSA|4,132|4133\nMexico|626|627\n", grid(c));
		// The expression refers to the custom member by id in the form ^C_<id>^.
		String text = JSONUtils.quote("^C_" + cm + "^ * 2");
		// With the clientId, the node's label resolves to the member's name; with an empty
		// clientId, the label comes back as DeletedCustomMember.
		assertEquals("c14cm", ((JSONArray) result(Q, "getExprNodeSequence", "[" + text + ",\"" + c + "\"]")).getJSONObject(0).getString("label"));
		assertEquals("DeletedCustomMember", ((JSONArray) result(Q, "getExprNodeSequence", "[" + text + ",\"\"]")).getJSONObject(0).getString("label"));
		q("removeCustomMember", c, "\"" + cm + "\"");
		// Removing the member also takes its column off the table.
		assertEquals("Store|Unit Sales\nUSA|4,132\nMexico|626\n", grid(c));

		String d = analysis(cube);
		q("addNamedSet", d, "{\"name\":\"c14ns\",\"alias\":\"c14ns\",\"type\":\"LOCAL\",\"hierarchyName\":\"[Store]\","
				+ "\"mdxDefine\":\"Filter([Store].[City].Members, [Measures].[Unit Sales] > 700)\"}");
		String ns = idOf(q("getNamedSets", d, null), "c14ns");
		String setText = JSONUtils.quote("^N_" + ns + "^");
		assertEquals("c14ns", ((JSONArray) result(Q, "getExprNodeSequence", "[" + setText + ",\"" + d + "\"]")).getJSONObject(0).getString("label"));
		assertEquals("DeletedNamedSet", ((JSONArray) result(Q, "getExprNodeSequence", "[" + setText + ",\"\"]")).getJSONObject(0).getString("label"));
		// A named set is placed by its bracketed name, with no hierarchy prefix.
		place(d, 1, "[Store]", "[c14ns]");
		place(d, 0, "[Measures]", "[Measures].[Unit Sales]");
		assertEquals("Store|Unit Sales\nSan Francisco|718\nPortland|732\nSalem|787\n", grid(d));
		q("updateNamedSet", d, "{\"id\":\"" + ns + "\",\"alias\":\"c14ns\",\"mdxDefine\":\"Filter([Store].[City].Members, [Measures].[Unit Sales] > 750)\"}");
		// Raising the bound to 750 leaves only Salem (787).
		assertEquals("Store|Unit Sales\nSalem|787\n", grid(d));
		q("removeNamedSet", d, "\"" + ns + "\"");
		// With the set removed, the rows axis is gone, and the single cell is the total 4132+626 =
		// 4,758.
		assertEquals("Unit Sales\n4,758\n", grid(d));

		// Global members and sets are created in the cube's folders through the metadata service,
		// not through the analysis.
		result("OlapMetadataService", "createCubeCustomMember", "[\"" + folder(cube, "CUBECUSTOMMEMBERS") + "\",{\"name\":\"c14gm\",\"alias\":\"c14gm\","
				+ "\"type\":\"GLOBAL\",\"cubeId\":\"" + cube + "\",\"hierarchyName\":\"[Measures]\",\"mdxDefine\":\"[Measures].[Unit Sales] - 100\"}]");
		result("OlapMetadataService", "createCubeNamedSet", "[\"" + folder(cube, "CUBENAMEDSETS") + "\",{\"name\":\"c14gs\",\"alias\":\"c14gs\","
				+ "\"type\":\"GLOBAL\",\"cubeId\":\"" + cube + "\",\"hierarchyName\":\"[Store]\",\"mdxDefine\":\"[Store].[Mexico].Children\"}]");
		// The open analysis sees the new global definitions only after these reloads.
		q("reloadGlobalCustomMember", d, null);
		q("reloadGlobalNamedSet", d, null);
		place(d, 1, "[Store]", "[c14gs]");
		place(d, 0, "[Measures]", "[Measures].[c14gm]");
		// c14gm is Unit Sales minus 100: Jalisco 281 gives 181, DF 345 gives 245.
		assertEquals("Store|Unit Sales|c14gm\nJalisco|281|181\nDF|345|245\n", grid(d));
	}

	@Test
	public void duplicatesAndStaleClientIdAreRefused() throws Exception {
		login("admin");
		String c = analysis(salesCube("c14err"));
		q("addFilter", c, filter("c14dup", "MEMBER", "TOPN", "1", ""));
		// A second filter with the same name is refused, even with a different define1.
		assertEquals("OLAP.DUPLICATE_FOLDER", error("addFilter", c, filter("c14dup", "MEMBER", "TOPN", "2", "")));
		String m = "{\"type\":\"LOCAL\",\"hierarchyName\":\"[Store]\",\"mdxDefine\":\"[Store].[USA]\",";
		q("addCustomMember", c, m + "\"name\":\"c14m\",\"alias\":\"c14m\"}");
		assertEquals("OLAP.DUPLICATE_FOLDER", error("addCustomMember", c, m + "\"name\":\"c14m\",\"alias\":\"c14m2\"}"));
		// A custom member named like an existing member (USA) is refused as well.
		assertEquals("OLAP.DUPLICATE_FOLDER", error("addCustomMember", c, m + "\"name\":\"USA\",\"alias\":\"c14m3\"}"));
		// Only the first custom member exists after the refused adds.
		assertEquals(1, ((JSONArray) q("getCustomMembers", c, null)).length());
		// Logging in again leaves the earlier clientId unknown to the service.
		login("admin");
		assertEquals("OLAP.OLAP_QUERY_CLIENTID_ERROR", error("getFilters", c, null));
	}

	/**
	 * Sends the same array as q, but through call, and returns the errorCode field instead of the
	 * result.
	 */
	static Object error(String method, String clientId, String rest) throws Exception {
		return call(Q, method, "[\"" + clientId + "\"" + (rest == null ? "" : "," + rest) + "]").get("errorCode");
	}

	/** The id of the cube's folder of that type in the host's catalogue. */
	static String folder(String cubeId, String type) throws Exception {
		// Reads the in-memory H2 database for the child of cubeId with that resource type. The
		// result of rs.next() is not checked, so when no row matches, getString throws
		// SQLException.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:olap", "sa", "");
				PreparedStatement ps = con.prepareStatement("select c_resid from t_restree where c_pid = ? and c_restype = ?")) {
			ps.setString(1, cubeId);
			ps.setString(2, type);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getString(1);
			}
		}
	}
}
