/*
 * Drives the jobs the host calls, end to end, through the services' JSON gateway and the catalog
 * tree. Each test builds a sample cube through TestHost and adds members, sets, parameters,
 * reports, alerts or styles with JSON calls. It then checks what comes back: exported and
 * reimported resources, reference lists, MDX function results, or the rendered table cells. Every
 * test runs between an admin login with a bound session and an unbind afterwards, and it deletes
 * the data source it made. JSON arguments are built by string concatenation, so names and MDX
 * passed to the helpers must not hold unescaped double quotes.
 */
package bof.olap;

import static bof.olap.TestHost.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bof.BOFException;
import bof.catalogtree.CatalogTreeModule;
import bof.metadata.MetadataModule;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs the host calls (export and import, references, MDX functions, script helpers), through the host
 * stand-in's own services on the running program, each doing only the host's part.
 */
public class HostCalledJobsTest {

	@Before
	public void login() throws Exception {
		TestHost.login("admin");
		TestHost.bindSession();
	}

	@After
	public void unbind() throws Exception {
		TestHost.unbindSession();
	}

	static OlapMetadataService meta() {
		return OlapMetadataService.getInstance();
	}

	static CatalogTreeModule tree() {
		// Casts the catalog tree module to its concrete type for the folder, lookup, import,
		// export and delete calls the tests use.
		return (CatalogTreeModule) meta().getCatalogTreeModule();
	}

	/** A cube-level calculated member or named set (kind "CustomMember" or "NamedSet") in its folder; its id. */
	static String cubeLevel(String kind, String cubeId, String name, String hierarchy, String mdx) throws Exception {
		// A NamedSet goes under the cube's CUBENAMEDSETS folder and any other kind under
		// CUBECUSTOMMEMBERS. The service method is createCube plus the kind, e.g.
		// createCubeNamedSet.
		String folder = tree().getChildElementByType(cubeId, kind.equals("NamedSet") ? "CUBENAMEDSETS" : "CUBECUSTOMMEMBERS").getId();
		result("OlapMetadataService", "createCube" + kind, "[\"" + folder + "\",{\"name\":\"" + name + "\",\"alias\":\"" + name
				+ "\",\"type\":\"GLOBAL\",\"cubeId\":\"" + cubeId + "\",\"hierarchyName\":\"" + hierarchy + "\",\"mdxDefine\":\"" + mdx + "\"}]");
		// The create call's result is not used; the id is found afterwards by looking the name up
		// in that folder.
		return tree().getChildElementByName(folder, name).getId();
	}

	/** An OLAP parameter on the cube with a default member and an MDX list; its id. */
	static String parameter(String folder, String cubeId, String name, String standbyMdx) throws Exception {
		// The standby list is a JSON string nested inside the JSON argument, hence the doubly
		// escaped quotes. For [Time].Children the standbyValue reads {"value":"[Time].Children"}.
		// The default member is always [Time].[2024].
		return ((JSONObject) result("OlapMetadataService", "createOlapParameter", "[\"" + folder + "\",\"" + cubeId + "\",{\"name\":\""
				+ name + "\",\"alias\":\"" + name + "\",\"type\":\"Member\",\"displayType\":\"list\",\"displayWidth\":120,"
				+ "\"defaultType\":\"MDX\",\"defaultValue\":\"[Time].[2024]\",\"standbyType\":\"MDX\",\"standbyValue\":\"{\\\"value\\\":\\\""
				+ standbyMdx + "\\\"}\"}]")).getString("id");
	}

	/** J28: a data source with its cube's member and set, a parameter, a report with an alert, and a style, moved. */
	@Test
	public void exportAndImportIntoAFreshRepository() throws Exception {
		String cubeId = TestHost.salesCube("h17ex");
		String memberId = cubeLevel("CustomMember", cubeId, "h17Double", "[Measures]", "[Measures].[Unit Sales] * 2");
		String setId = cubeLevel("NamedSet", cubeId, "h17Set", "[Store]", "{[Store].[USA].[CA], [Store].[Mexico]}");
		String folder = tree().createFolder("PARAMS", "h17ex", "h17ex", null, null, false).getId();
		String paramId = parameter(folder, cubeId, "h17Year", "[Time].Children");
		// Alerts refer to a style by its number, not its id, so the test later checks that this
		// same number survives the import.
		JSONObject style = (JSONObject) result("OlapMetadataService", "createWarningStyle",
				"[\"AP_WARNING_STYLE_SETTTING\",{\"name\":\"h17Red\",\"alias\":\"h17Red\",\"type\":\"COLOR\",\"fontColor\":\"#ff0000\"}]");
		String clientId = TestHost.analysis(cubeId);
		TestHost.place(clientId, 1, "[Store]", "[Store].[USA].[CA]", "[Store].[Mexico]");
		// Axis 1 holds the Store rows CA and Mexico, and axis 0 holds the columns Unit Sales and
		// h17Double.
		TestHost.place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]", "[Measures].[h17Double]");
		result("OlapQueryClientService", "createWarning", "[\"" + clientId + "\",{\"name\":\"h17Alert\",\"applyTo\":\"[]\","
				+ "\"valueSettings\":\"[{\\\"operator\\\":\\\">\\\",\\\"value1\\\":\\\"1000\\\",\\\"style\\\":" + style.getInt("number") + "}]\"}]");
		String reportId = (String) result("OlapQueryClientService", "saveOlapReport", "[\"" + clientId + "\",\"" + folder
				+ "\",\"h17Report\",\"h17Report\",\"\"]");

		// Three exports are taken, each to be imported under its own root later. The first holds
		// the data source with its cube, member and set, the second the parameter together with
		// the report, and the third the style.
		byte[] dataSource = export("APDS.h17ex"), resources = export(paramId, reportId), styles = export(style.getString("id"));
		String[] ids = { reportId, paramId, "APDS.h17ex", style.getString("id") };
		// Deleting the data source also removes its cube and the cube's member, as the two
		// assertNull checks show, so the imports must recreate them.
		for (String id : ids) {
			tree().deleteCatalogElement(id);
		}
		assertNull(meta().getCube(cubeId));
		assertNull(meta().getCubeCustomMemberById(memberId));
		// The data source is imported first so that the cube exists when the parameter and report
		// that refer to it arrive. errorPaths shows that a parameter without its cube fails.
		tree().importResources(new ByteArrayInputStream(dataSource), "DATASOURCES");
		tree().importResources(new ByteArrayInputStream(resources), folder);
		tree().importResources(new ByteArrayInputStream(styles), "AP_WARNING_STYLE_SETTTING");

		String opened = ((JSONObject) result("OlapQueryClientService", "openOlapReport", "[\"" + reportId + "\"]")).getString("clientId");
		String html = cells(opened);
		// h17Double doubles Unit Sales: CA 1,379 gives 2758 and Mexico 626 gives 1252. This shows
		// the imported member still computes in the reopened report.
		assertTrue(html, html.contains("<td>CA</td><td>1,379</td><td>2758</td>") && html.contains("<td>Mexico</td><td>626</td><td>1252</td>"));
		JSONArray alerts = (JSONArray) result("OlapQueryClientService", "getWarnings", "[\"" + opened + "\"]");
		assertEquals("h17Alert", alerts.getJSONObject(0).getString("name"));
		assertTrue(alerts.getJSONObject(0).getString("valueSettings").contains("\"style\":" + style.getInt("number")));
		String styleList = result("OlapMetadataService", "getAllWarningStyle", "[]").toString();
		assertTrue(styleList, styleList.contains("\"name\":\"h17Red\",\"number\":" + style.getInt("number")));
		// The imported member and set keep their exported ids instead of getting new ones.
		assertEquals(memberId, ((JSONArray) result("OlapMetadataService", "getCubeCustomMembers", "[\"" + cubeId + "\"]")).getJSONObject(0).getString("id"));
		assertEquals(setId, ((JSONArray) result("OlapMetadataService", "getCubeNamedSets", "[\"" + cubeId + "\"]")).getJSONObject(0).getString("id"));
		assertEquals(cubeId, meta().openOlapParameter(paramId).getCube().getId());
		// Removes everything imported; the folder goes last, after its contents.
		for (String id : ids) {
			tree().deleteCatalogElement(id);
		}
		tree().deleteCatalogElement(folder);

		// a cube's set whose folder path starts at no root folder: the path is made, from the root
		tree().importResources(new ByteArrayInputStream(("<resources><OLAP_DATASOURCE id=\"APDS.h24\" name=\"h24\" order=\"0\">"
				+ "<CUBE id=\"APCUBE.h24.Sales\" name=\"Sales\" order=\"0\"><NAMEDSET id=\"h24set\" name=\"h24set\" type=\"GLOBAL\""
				+ " cubeId=\"APCUBE.h24.Sales\" hierarchyName=\"[Store]\" order=\"0\" path=\"h24top/h24sets\" path2=\"h24top/h24sets\">"
				+ "<MDXDefine>[Store].[Mexico]</MDXDefine></NAMEDSET></CUBE></OLAP_DATASOURCE></resources>").getBytes("UTF-8")), "DATASOURCES");
		// No folder on the path h24top/h24sets existed, so the import created both levels under
		// the root, giving this full path.
		assertEquals("/h24top/h24sets/h24set", tree().getCatalogElementFullPath("h24set"));
		// Deletes h24top, the set's grandparent, which takes the created folders with it.
		tree().deleteCatalogElement(tree().getParentCatalogElement(tree().getParentCatalogElement("h24set").getId()).getId());
		tree().deleteCatalogElement("APDS.h24");
	}

	/** J29: what a report, an OLAP parameter, a cube and a calculated member use, by id. */
	@Test
	public void referencesNameTheIdsTheyUse() throws Exception {
		String cubeId = TestHost.salesCube("h17ref");
		String setId = cubeLevel("NamedSet", cubeId, "h17RefSet", "[Store]", "[Store].[USA].Children");
		String baseId = cubeLevel("CustomMember", cubeId, "h17Base", "[Measures]", "[Measures].[Unit Sales]");
		// ^C_<id>^ refers to another calculated member by id, which is why baseId appears among
		// h17Twice's references.
		String twiceId = cubeLevel("CustomMember", cubeId, "h17Twice", "[Measures]", "^C_" + baseId + "^ * 2");
		String folder = tree().createFolder("PARAMS", "h17ref", "h17ref", null, null, false).getId();
		// ^N_<id>^ names the cube's set by id in the parameter's standby list, so the parameter
		// references it.
		String paramId = parameter(folder, cubeId, "h17RefYear", "^N_" + setId + "^");
		String clientId = TestHost.analysis(cubeId);
		TestHost.place(clientId, 1, "[Store]", "[Store].[USA]");
		TestHost.place(clientId, 0, "[Measures]", "[Measures].[h17Twice]");
		String reportId = (String) result("OlapQueryClientService", "saveOlapReport", "[\"" + clientId + "\",\"" + folder
				+ "\",\"h17RefReport\",\"h17RefReport\",\"\"]");

		// The report lists its cube, then h17Base, then h17Twice, although only h17Twice is placed
		// on an axis. The set is absent because the report never uses it.
		assertEquals(Arrays.asList(cubeId, baseId, twiceId), references(reportId));
		assertEquals(Arrays.asList(cubeId, setId), references(paramId));
		// A cube's only reference is its data source.
		assertEquals(Arrays.asList("APDS.h17ref"), references(cubeId));
		assertEquals(Arrays.asList(cubeId, baseId), references(twiceId));
		tree().deleteCatalogElement(folder);
		tree().deleteCatalogElement("APDS.h17ref");
	}

	private static List<String> references(String id) {
		// Returns the ids the element refers to, as the metadata module records them. The
		// assertions compare whole lists, so their order matters.
		return ((MetadataModule) meta().getMetadataModule()).getRefResource(tree().getCatalogElementById(id)).getReferencedIds();
	}

	/** J30: GetUserAccessibleMembers in a named set and GetSelectedMembers in a calculated member. */
	@Test
	public void functionsInASetAndAMember() throws Exception {
		String clientId = TestHost.analysis(TestHost.salesCube("h17fn"));
		// The local set takes the accessible children of [Store] for the logged-in user; for admin
		// these are USA and Mexico, the rows expected below.
		result("OlapQueryClientService", "addNamedSet", "[\"" + clientId + "\",{\"name\":\"h17Mine\",\"alias\":\"h17Mine\",\"type\":\"LOCAL\","
				+ "\"hierarchyName\":\"[Store]\",\"mdxDefine\":\"{^F_GetUserAccessibleMembers('[Store]','Children')^}\"}]");
		result("OlapQueryClientService", "addCustomMember", "[\"" + clientId + "\",{\"name\":\"h17Picked\",\"alias\":\"h17Picked\","
				+ "\"type\":\"LOCAL\",\"hierarchyName\":\"[Measures]\",\"mdxDefine\":\"Count(^F_GetSelectedMembers('[Store]')^)\"}]");
		TestHost.place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]", "[Measures].[h17Picked]");
		TestHost.place(clientId, 1, "[Store]", "[h17Mine]");
		String html = cells(clientId);
		// h17Picked counts the selected Store members, so each of the two rows shows 2.
		assertTrue(html, html.contains("<td>USA</td><td>4,132</td><td>2</td>") && html.contains("<td>Mexico</td><td>626</td><td>2</td>"));
		// An argument of text around a user property reaches the function whole.
		ReportJobsTest.sql("merge into t_user_property key (c_id) values (?, ?, ?)", "h17region", "region", "region");
		// The argument (^U_region^), parentheses included, reaches GetSelectedMembers whole. The
		// parse gives a Parameter call whose name ends in the property's value, as the expected
		// string shows.
		assertEquals("Parameter(\"_BOF_AutoParam_SelectedMembers_North\")", result("OlapQueryClientService", "parseMDXDefine",
				"[\"^F_GetSelectedMembers((^U_region^))^\",\"" + clientId + "\"]"));
		result("OlapQueryClientService", "addCustomMember", "[\"" + clientId + "\",{\"name\":\"h17North\",\"alias\":\"h17North\","
				+ "\"type\":\"LOCAL\",\"hierarchyName\":\"[Measures]\",\"mdxDefine\":\"Count(^F_GetSelectedMembers((^U_region^))^)\"}]");
		TestHost.place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]", "[Measures].[h17North]");
		// a used member whose selected-members argument is text around a user property: removed, its parameter released
		result("OlapQueryService", "removeCustomMember", "[\"" + clientId + "\",\""
				+ CalculationJobsTest.idOf(result("OlapQueryService", "getCustomMembers", "[\"" + clientId + "\"]"), "h17North") + "\"]");
		// The table is read again after h17North is removed; the expected header shows Unit Sales
		// and h17Picked as the columns.
		html = cells(clientId);
		assertTrue(html, html.contains("<td>Unit Sales</td><td>h17Picked</td></tr><tr><td>USA</td><td>4,132</td><td>2</td></tr>"));
		tree().deleteCatalogElement("APDS.h17fn");
	}

	/** J31: an alert script reading a real result through ScriptHelper and writing what it read into the cells. */
	@Test
	public void alertScriptUsesTheScriptHelper() throws Exception {
		String clientId = TestHost.analysis(TestHost.salesCube("h17js"));
		TestHost.place(clientId, 1, "[Store]", "[Store].[USA].Children");
		TestHost.place(clientId, 0, "[Time]", "[Time].[2023]", "[Time].[2024]");
		// The script runs as onWarning with the query result in args[0]. It takes the unique name
		// of the second row member, OR, since the rows are CA, OR, WA. It then builds a text from
		// the column and row sizes, the column position count and two position checks. Finally it
		// rewrites each cell at OR and [Time].[2024] as that text followed by the cell's raw
		// value.
		String script = "function onWarning() { var h = Packages.bof.olap.script.ScriptHelper, res = args[0];"
				+ " var row = h.getRowPosition(res).get(1).getMembers()[0].getUniqueName();"
				+ " var text = h.getColumnSize(res) + 'x' + h.getRowSize(res) + ' ' + h.getColumnPosition(res).size() + ' '"
				+ " + h.isSpecifiedCellPostionContainMemberPath(res, 1, 1, [row]) + ' ' + h.isSpecifiedCellPostionContainMemberPath(res, 0, 0, [row]);"
				+ " var cells = h.getCellsByMemberPath(res, [row, '[Time].[2024]']);"
				+ " for (var i = 0; i < cells.size(); i++) cells.get(i).setFormattedValue(text + ' ' + cells.get(i).getValue()); }";
		result("OlapQueryClientService", "createWarning", "[\"" + clientId + "\",{\"name\":\"h17Script\",\"advancedScript\":\"" + script + "\"}]");
		String html = cells(clientId);
		// For OR the text reads 2x3 (two Time columns, three states), then 2 column positions,
		// then true for position (1,1), which lies on OR, and false for (0,0), which does not. The
		// raw value 661 follows. The CA and WA cells keep their numbers.
		assertTrue(html, html.contains("<td>CA</td><td>745</td><td>634</td>") && html.contains("<td>OR</td><td>858</td><td>2x3 2 true false 661</td>")
				&& html.contains("<td>WA</td><td>638</td><td>596</td>"));
		tree().deleteCatalogElement("APDS.h17js");
	}

	/** Error paths: a parameter before its cube, a type neither side accepts, an unknown hierarchy, a script without its function. */
	@Test
	public void errorPaths() throws Exception {
		try {
			// The parameter names a cube, APCUBE.h17none.Sales, that does not exist. The import
			// throws META_CUBE_NOT_EXIST and stores nothing, as the assertNull below checks.
			tree().importResources(new ByteArrayInputStream(("<resources><OLAP_PARAM id=\"APPARAM.h17none.Sales.h17P\" name=\"h17P\""
					+ " cubeId=\"APCUBE.h17none.Sales\" order=\"0\"/></resources>").getBytes("UTF-8")), "PARAMS");
			fail();
		} catch (BOFException e) {
			assertEquals(OlapErrorCode.META_CUBE_NOT_EXIST, e.getErrorCode());
		}
		assertNull(tree().getCatalogElementById("APPARAM.h17none.Sales.h17P"));

		String folder = tree().createFolder("PARAMS", "h17err", "h17err", null, null, false).getId();
		// An empty folder exports as a bare resources root. The XML declaration is stripped first
		// so the comparison ignores it.
		assertEquals("<resources/>", new String(export(folder), "UTF-8").replaceAll("<\\?xml.*\\?>", ""));
		// A FOLDER element imported into this PARAMS folder adds no child and raises no error.
		tree().importResources(new ByteArrayInputStream("<resources><FOLDER id=\"h17folder\" name=\"h17folder\" order=\"0\"/></resources>"
				.getBytes("UTF-8")), folder);
		assertTrue(tree().getChildElements(folder).isEmpty());
		// A plain folder has no reference resource, so getRefResource returns null.
		assertNull(((MetadataModule) meta().getMetadataModule()).getRefResource(tree().getCatalogElementById(folder)));
		tree().deleteCatalogElement(folder);

		String clientId = TestHost.analysis(TestHost.salesCube("h17err"));
		// The unknown hierarchy [Nowhere] makes the function fail to initialise. TestHost.call
		// returns the error in its answer instead of throwing, so errorCode is read from it.
		assertEquals("FUNCTION_CANNOT_INIT", TestHost.call("OlapQueryClientService", "parseMDXDefine",
				"[\"^F_GetUserAccessibleMembers('[Nowhere]')^\",\"" + clientId + "\"]").get("errorCode"));

		try {
			// Fires onWarning against a script that never defines that function, with no arguments
			// and a null first argument. The test expects a ClassCastException; the empty catch
			// accepts it, and any other exception fails the test.
			meta().getMacroService().fire(null, "olapQuery", "onWarning", new Object[0], Arrays.asList("var h17 = 1;"), true);
			fail();
		} catch (ClassCastException e) {
		}
		tree().deleteCatalogElement("APDS.h17err");
	}

	/** The table of an analysis: its rows and cells, without their attributes or any other markup. */
	private static String cells(String clientId) throws Exception {
		// The first replace keeps td and tr tags but drops their attributes, e.g. <td class="x">
		// becomes <td>; \b stops longer tag names from matching. The second replace removes every
		// other tag, so only rows, cells and their text remain.
		return TestHost.table(clientId).replaceAll("<(/?t[dr])\\b[^>]*>", "<$1>").replaceAll("<(?!/?t[dr]>)[^>]*>", "");
	}

	/**
	 * Exports all given ids together into one byte array that importResources can read back.
	 */
	private static byte[] export(String... ids) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tree().exportResources(Arrays.asList(ids), out);
		return out.toByteArray();
	}
}
