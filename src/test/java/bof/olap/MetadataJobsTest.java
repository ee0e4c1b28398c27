/*
 * Runs the metadata jobs as JSON calls through the gateway and checks their results against the
 * sample cube's numbers. It covers data sources, cubes and dimensions, levels, members and
 * searches, aliases and formatters, per-role permission filters, cube-level calculated members and
 * named sets, parameters and warning styles. Arguments are written as JSON with single quotes,
 * which meta, client and error turn into double quotes, so no literal single quote can be passed.
 * pick, cells and unitSales reduce answers to short strings that each assertion compares whole,
 * and the static helpers are reused by other tests.
 */
package bof.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;

import java.util.Collections;

import org.junit.Test;

/**
 * The metadata jobs J1 to J9 through the gateway, on the sample cube; numbers from its fact rows.
 */
public class MetadataJobsTest {

	/**
	 * Id pattern of the Store hierarchy, already quoted for a parameter list; %s takes the data
	 * source prefix, e.g. m12d gives 'APHIER.m12d.Sales.[Store]'.
	 */
	private static final String STORE = "'APHIER.%s.Sales.[Store]'";

	/** Calls an OlapMetadataService method; params is JSON with ' for ". */
	static Object meta(String method, String params) throws Exception {
		return TestHost.result("OlapMetadataService", method, params.replace('\'', '"'));
	}

	static Object client(String method, String params) throws Exception {
		return TestHost.result("OlapQueryClientService", method, params.replace('\'', '"'));
	}

	/** The error code of a call that must fail. */
	static String error(String className, String method, String params) throws Exception {
		JSONObject answer = TestHost.call(className, method, params.replace('\'', '"'));
		// A call that should fail must carry no result; if it does, the whole answer becomes the
		// failure message.
		assertFalse(answer.toString(), answer.has("result"));
		return answer.getString("errorCode");
	}

	/** The fields of each object of a JSON array, joined by ':', the objects by ','. */
	static String pick(Object array, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((JSONArray) array).length(); i++) {
			JSONObject o = ((JSONArray) array).getJSONObject(i);
			for (int j = 0; j < fields.length; j++) {
				// Each value gets a separator before it: none for the first field of the first
				// object, ',' for the first field of later objects, ':' for the other fields. Two
				// objects with name and alias give [Store].[USA]:USA,[Store].[Mexico]:Mexico.
				sb.append(j == 0 ? (i == 0 ? "" : ",") : ":").append(o.getString(fields[j]));
			}
		}
		return sb.toString();
	}

	/** The texts of a table's cells, joined by '|'. */
	static String cells(String html) {
		StringBuilder sb = new StringBuilder();
		// Captures the text between each </td> and the '>' just before it, trimmed, in document
		// order.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(">([^<>]*)</td>").matcher(html);
		while (m.find()) {
			sb.append(sb.length() == 0 ? "" : "|").append(m.group(1).trim());
		}
		return sb.toString();
	}

	/** The rows of a table of Unit Sales by the members given (with their parents where shown), without its header. */
	static String unitSales(String cubeId, String hierarchy, String... rows) throws Exception {
		String clientId = TestHost.analysis(cubeId);
		TestHost.place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		TestHost.place(clientId, 1, hierarchy, rows);
		// The lazy match drops everything up to and including the first Unit Sales header cell,
		// leaving e.g. USA|4,132|Mexico|626.
		return cells(TestHost.table(clientId)).replaceFirst("^.*?Unit Sales\\|", "");
	}

	static String connection() throws Exception {
		// The object is left unclosed so callers can append fields such as name, or close it with
		// '}'.
		return "{'url':'" + TestHost.olapServerUrl() + "','xmlDataSource':'Provider=MSOLAP;Data Source=Stub','catalog':'Demo'";
	}

	@Test
	public void dataSources() throws Exception {
		TestHost.login("admin");
		// createDataSource answers with the new id, APDS. followed by the name.
		assertEquals("APDS.m12a", meta("createDataSource", "[" + connection() + ",'name':'m12a','password':'m12pw'}]"));
		assertEquals("APDS.m12b", meta("createDataSource", "[" + connection() + ",'name':'m12b'}]"));
		assertEquals("Sales", pick(meta("getCubeInfoListByDSId", "['APDS.m12a']"), "name"));
		assertEquals("[\"Demo\"]", meta("getCatalogInfoList", "[" + connection() + "}]").toString());
		assertEquals("Sales:Sales", pick(meta("getCubeInfoList", "[" + connection() + "}]"), "name", "alias"));
		assertEquals(true, meta("testConnection", "[" + connection() + "}]"));

		// An update with a null password keeps the stored one, as the read below still gives
		// m12pw.
		assertEquals(true, meta("updateDataSource", "[" + connection() + ",'id':'APDS.m12a','name':'m12a','alias':'m12 A','password':null}]"));
		JSONObject a = (JSONObject) meta("getDataSource", "['APDS.m12a']");
		assertEquals("m12 A", a.getString("alias"));
		assertEquals("m12pw", a.getString("password"));
		assertEquals("[\"Provider=MSOLAP;Data Source=Stub\"]",
				meta("getDataSourceListByDatasource", "[" + connection() + ",'id':'APDS.m12a'}]").toString());

		assertEquals(true, meta("deleteDataSource", "['APDS.m12b']"));
		// The deleted source reads back as null, while the other one stays.
		assertEquals(null, meta("getDataSource", "['APDS.m12b']"));
		assertEquals("m12a", ((JSONObject) meta("getDataSource", "['APDS.m12a']")).getString("name"));
	}

	@Test
	public void cubes() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12c");
		JSONArray cubes = (JSONArray) meta("getCubes", "['APDS.m12c']");
		assertEquals("Sales", pick(cubes, "name"));
		String dims = "[Measures]:MEASURES,[Time]:TIME,[Store]:STANDARD,[Product]:STANDARD";
		assertEquals(dims, pick(cubes.getJSONObject(0).getJSONArray("dims"), "name", "dimType"));
		assertEquals("APHIER.m12c.Sales.[Store]", ((JSONObject) meta("getDimensionDefaultHierarchyByDimId", "['APDIM.m12c.Sales.[Store]']")).getString("id"));

		// Selecting no cubes drops Sales from the data source, so getCube gives null for its id.
		// Selecting Sales again and syncing brings back the same dimensions.
		assertEquals(true, meta("updateSelectCube", "['APDS.m12c',[]]"));
		assertEquals("", pick(meta("getCubes", "['APDS.m12c']"), "name"));
		assertEquals(null, meta("getCube", "['" + cubeId + "']"));
		assertEquals(true, meta("updateSelectCube", "['APDS.m12c',[{'name':'Sales'}]]"));
		assertEquals(true, meta("syncCube", "['" + cubeId + "']"));
		assertEquals(dims, pick(((JSONObject) meta("getCube", "['" + cubeId + "']")).getJSONArray("dims"), "name", "dimType"));
	}

	@Test
	public void structure() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12d");
		String store = String.format(STORE, "m12d");
		assertEquals("[Store].[(All)],[Store].[Country],[Store].[State],[Store].[City]", pick(meta("getLevelInfoList", "[" + store + "]"), "name"));
		assertEquals("Store Type", pick(meta("getLevelProperties", "[" + store + ",'[Store].[City]']"), "name"));
		assertEquals("[Time].[(All)],[Time].[Year],[Time].[Quarter],[Time].[Month]",
				pick(meta("getLevelInfoListByCubeAndHierarchyName", "['" + cubeId + "','[Time]']"), "name"));
		assertEquals("APHIER.m12d.Sales.[Measures]", pick(client("getMeasureHierarchiesByCubeId", "['" + cubeId + "']"), "id"));
		// OR's level is found from its unique name alone, with no hierarchy id.
		assertEquals("[Store].[State]", ((JSONObject) meta("getLevelInfoListByCubeAndMemberName", "['" + cubeId + "','[Store].[USA].[OR]']")).getString("name"));
	}

	@Test
	public void members() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12m");
		String store = String.format(STORE, "m12m");
		// USA has three child states and Mexico two, as the child counts show.
		assertEquals("[Store].[USA]:USA:3,[Store].[Mexico]:Mexico:2",
				pick(meta("getLevelMembers", "[" + store + ",'[Store].[Country]',0,10]"), "name", "alias", "childCount"));
		assertEquals("CA:2,OR:2,WA:2", pick(meta("getChildren", "[" + store + ",'[Store].[USA]',0,10]"), "alias", "childCount"));
		assertEquals("Mexico City", pick(meta("searchLevelMembers", "[" + store
				+ ",'[Store].[City]',{'filterType':'MEMBER','operatorType':'CONTAIN','define1':'xic'},0,10]"), "alias"));
		assertEquals("Los Angeles,Portland,Seattle,Guadalajara", pick(meta("searchHierarchyMembers", "[" + store
				+ ",{'filterType':'ATTRIBUTE','operatorType':'EQUAL','level':'[Store].[City]','propertyName':'Store Type','define1':'Supermarket'},0,10]"), "alias"));
		assertEquals("San Francisco,Portland,Salem", pick(meta("searchLevelMembers", "[" + store
				+ ",'[Store].[City]',{'filterType':'MEASUREVALUE','operatorType':'GREATERTHAN','measureName':'[Measures].[Unit Sales]','define1':'700'},0,10]"), "alias"));
		// the descendants of USA (itself first) whose name holds an "a", from the second on
		assertEquals("CA,Los Angeles", pick(meta("searchMemberChildren", "[" + store
				+ ",'[Store].[USA]',{'filterType':'MEMBER','operatorType':'CONTAIN','define1':'A'},1,2]"), "alias"));
		// Counts the session's attributes around getMembersFromMdx to show that the MDX query
		// leaves nothing behind in the session.
		int before = sessionSize();
		assertEquals("[Store].[USA].[CA]:CA,[Store].[Mexico]:Mexico",
				pick(client("getMembersFromMdx", "['" + cubeId + "','select {[Store].[USA].[CA], [Store].[Mexico]} on columns from [Sales]']"), "name", "alias"));
		assertEquals(before, sessionSize());
	}

	/** The number of attributes in the browser's session. */
	static int sessionSize() throws Exception {
		// Binds the session only for the count and unbinds it in finally, even if reading fails.
		TestHost.bindSession();
		try {
			return Collections.list(OlapQueryService.getInstance().getStateModule().getSession().getAttributeNames()).size();
		} finally {
			TestHost.unbindSession();
		}
	}

	@Test
	public void aliasesAndFormats() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12e");
		String store = String.format(STORE, "m12e");
		// The alias shows both in member lists and in the rendered table. Clearing it answers with
		// the plain name USA.
		meta("updateMemberSetting", "[{'cubeId':'" + cubeId + "','name':'[Store].[USA]','alias':'m12 States'}]");
		assertEquals("m12 States,Mexico", pick(meta("getLevelMembers", "[" + store + ",'[Store].[Country]',0,10]"), "alias"));
		assertEquals("m12 States|4,132|Mexico|626", unitSales(cubeId, "[Store]", "[Store].[All Stores].Children"));
		assertEquals("USA", meta("clearCubeMemberSettingByCubeAndName", "['" + cubeId + "','[Store].[USA]']"));
		assertEquals("USA,Mexico", pick(meta("getLevelMembers", "[" + store + ",'[Store].[Country]',0,10]"), "alias"));

		// The 0.0 pattern turns 4,132 into 4132.0; clearing the cube's formatters brings back the
		// grouped default.
		meta("setCubeFormatter", "[{'cube':'" + cubeId + "','hierarchy':'APHIER.m12e.Sales.[Measures]','memberFormatters':"
				+ "[{'memberName':'[Measures].[Unit Sales]','dataType':'DOUBLE','formatType':'0.0'}]}]");
		assertEquals("USA|4132.0|Mexico|626.0", unitSales(cubeId, "[Store]", "[Store].[All Stores].Children"));
		meta("clearCubeFormatter", "['" + cubeId + "']");
		assertEquals("USA|4,132|Mexico|626", unitSales(cubeId, "[Store]", "[Store].[All Stores].Children"));
	}

	@Test
	public void permissions() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12f");
		String store = String.format(STORE, "m12f");
		String states = "CA|1,379|OR|1,519|WA|1,234", categories = "Drink|1,888|Food|1,807|Non-Consumable|1,063";
		// A COMMON filter limits Store to OR for role USERS. Admin still sees all three states,
		// while the user sees only OR.
		assertEquals(true, meta("createPurviewFilter", "[" + store
				+ ",[{'type':'COMMON','role':{'id':'USERS'},'members':[{'name':'[Store].[USA].[OR]','alias':'OR'}]}]]"));
		assertEquals("COMMON:{\"id\":\"USERS\"}", pick(meta("getFilterInfo", "[" + store + "]"), "type", "role"));
		assertEquals(states, unitSales(cubeId, "[Store]", "[Store].[USA].Children"));
		TestHost.login("user");
		assertEquals("OR", pick(meta("getHierarchyRootMembers", "[" + store + ",'[Store].[Country]',0,10]"), "alias"));
		assertEquals("OR", pick(meta("getChildren", "[" + store + ",'[Store].[USA]',0,10]"), "alias"));
		assertEquals("OR|1,519", unitSales(cubeId, "[Store]", "[Store].[USA].Children"));
		// the store off the axes: the sums of OR only
		assertEquals("Drink|613|Food|617|Non-Consumable|289", unitSales(cubeId, "[Product]", "[Product].[All Products].Children"));

		TestHost.login("admin");
		// This ADVANCED filter replaces the COMMON one, as getFilterInfo then lists only it. It
		// keeps the roots CA and OR where Unit Sales is above 1300, so CA (1,379) and OR (1,519)
		// stay for the user and WA (1,234) goes.
		assertEquals(true, meta("createPurviewFilter", "[" + store + ",[{'type':'ADVANCED','roles':[{'id':'POWERUSERS'}],"
				+ "'rootMdx':'[Store].[USA].[CA], [Store].[USA].[OR]','filterMdx':'[Measures].[Unit Sales] > 1300'}]]"));
		assertEquals("ADVANCED:[{\"id\":\"POWERUSERS\"}]", pick(meta("getFilterInfo", "[" + store + "]"), "type", "roles"));
		assertEquals(categories, unitSales(cubeId, "[Product]", "[Product].[All Products].Children"));
		TestHost.login("user");
		assertEquals("CA,OR", pick(meta("getChildren", "[" + store + ",'[Store].[USA]',0,10]"), "alias"));
		assertEquals("CA|1,379|OR|1,519", unitSales(cubeId, "[Store]", "[Store].[USA].Children"));

		TestHost.login("admin");
		// With the filters cleared, the user sees all states and the full category sums again.
		assertEquals(true, meta("clearFiltersByHierarchyId", "[" + store + "]"));
		TestHost.login("user");
		assertEquals(states, unitSales(cubeId, "[Store]", "[Store].[USA].Children"));
		assertEquals(categories, unitSales(cubeId, "[Product]", "[Product].[All Products].Children"));
	}

	/** The id of a cube's folder of global calculated members (CUBECUSTOMMEMBERS) or named sets (CUBENAMEDSETS). */
	static String folder(String cubeId, String type) throws Exception {
		// Any type other than CUBECUSTOMMEMBERS is read as named sets; the first entry of the
		// answer is the folder.
		String method = type.equals("CUBECUSTOMMEMBERS") ? "getCustomMembersAndFolderByFolderId" : "getNamedsetsAndFolderByFolderId";
		return ((JSONArray) meta(method, "['" + cubeId + "']")).getJSONObject(0).getString("id");
	}

	@Test
	public void calculatedMembersAndNamedSets() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12g");
		meta("createCubeCustomMember", "['" + folder(cubeId, "CUBECUSTOMMEMBERS") + "',{'name':'m12West','alias':'m12 West','cubeId':'" + cubeId
				+ "','type':'GLOBAL','hierarchyName':'[Store]','mdxDefine':'[Store].[USA].[OR] + [Store].[USA].[WA]'}]");
		JSONObject member = ((JSONArray) meta("getCubeCustomMembers", "['" + cubeId + "']")).getJSONObject(0);
		// A global member on [Store] is named under that hierarchy, [Store].[m12West].
		assertEquals("[Store].[m12West]", member.getString("uniqueName"));
		// The update changes the alias and definition but keeps the name. [Store].[m12West]
		// therefore now sums CA and OR: 1,379 + 1,519 = 2,898.
		meta("updateCubeCustomMember", "[{'id':'" + member.getString("id") + "','alias':'m12 Coast','mdxDefine':'[Store].[USA].[CA] + [Store].[USA].[OR]'}]");
		assertEquals("m12 Coast", ((JSONObject) meta("getCubeCustomMemberById", "['" + member.getString("id") + "']")).getString("alias"));

		meta("createCubeNamedSet", "['" + folder(cubeId, "CUBENAMEDSETS") + "',{'name':'m12Set','alias':'m12 Set','cubeId':'" + cubeId
				+ "','type':'GLOBAL','hierarchyName':'[Store]','mdxDefine':'{[Store].[USA].[WA]}'}]");
		JSONObject set = ((JSONArray) meta("getCubeNamedSets", "['" + cubeId + "']")).getJSONObject(0);
		meta("updateCubeNamedSet", "[{'id':'" + set.getString("id") + "','alias':'m12 Set','mdxDefine':'{[Store].[USA].[CA], [Store].[Mexico]}'}]");
		assertEquals("{[Store].[USA].[CA], [Store].[Mexico]}", ((JSONObject) meta("getCubeNamedSetById", "['" + set.getString("id") + "']")).getString("mdxDefine"));

		assertEquals("m12 Coast|2,898", unitSales(cubeId, "[Store]", "[Store].[m12West]"));
		// The set's rows show CA under its parent USA, then Mexico.
		assertEquals("USA|CA|1,379|Mexico|626", unitSales(cubeId, "[Store]", "[m12Set]"));
	}

	@Test
	public void parameters() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12h");
		JSONObject p = (JSONObject) client("createOlapParameter", "['PARAMS','" + cubeId + "',{'name':'m12p','alias':'m12 Year','type':'STRING',"
				+ "'componentType':'OLAPMEMBERPARAM','defaultType':'MDX','defaultValue':'[Time].[2023]'}]");
		// The parameter id joins APPARAM, the data source, the cube and the name with dots.
		assertEquals("APPARAM.m12h.Sales.m12p", p.getString("id"));
		client("updateOlapParameter", "[{'id':'APPARAM.m12h.Sales.m12p','name':'m12p','alias':'m12 Last year','type':'STRING',"
				+ "'componentType':'OLAPMEMBERPARAM','defaultType':'MDX','defaultValue':'[Time].[2024]'}]");
		p = (JSONObject) client("openOlapParameter", "['APPARAM.m12h.Sales.m12p']");
		assertEquals("m12 Last year:[Time].[2024]:MDX:" + cubeId, p.getString("alias") + ":" + p.getString("defaultValue") + ":"
				+ p.getString("defaultType") + ":" + ((JSONObject) p.get("cube")).getString("id"));
	}

	@Test
	public void warningStyles() throws Exception {
		TestHost.login("admin");
		String params = "['AP_WARNING_STYLE_SETTTING',{'type':'FONT','fontColor':'#ff0000',";
		JSONObject first = (JSONObject) meta("createWarningStyle", params + "'name':'m12w1','alias':'m12 Red'}]");
		JSONObject second = (JSONObject) meta("createWarningStyle", params + "'name':'m12w2','alias':'m12 Red too'}]");
		// Each new style takes the next number, so the second is the first plus one.
		int n = first.getInt("number");
		assertEquals(n + 1, second.getInt("number"));
		meta("updateWarningStyle", "[{'id':'" + second.getString("id") + "','type':'BACKGROUND','backgroundColor':'#0000ff'}]");
		assertEquals("#0000ff", ((JSONObject) meta("getWarningStyle", "['" + second.getString("id") + "']")).getString("backgroundColor"));
		String mine = "";
		JSONArray all = (JSONArray) meta("getAllWarningStyle", "[]");
		// Numbers must rise strictly through the whole list. Only styles named m12... are
		// collected, each as number:name:type followed by a space.
		for (int i = 0, last = 0; i < all.length(); i++) {
			JSONObject style = all.getJSONObject(i);
			assertTrue(all.toString(), style.getInt("number") > last);
			last = style.getInt("number");
			mine += style.getString("name").startsWith("m12") ? last + ":" + style.getString("name") + ":" + style.getString("type") + " " : "";
		}
		assertEquals(n + ":m12w1:FONT " + (n + 1) + ":m12w2:BACKGROUND ", mine);
	}
}
