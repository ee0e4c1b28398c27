package bof.olap;

import static bof.olap.TestHost.call;
import static bof.olap.TestHost.encode;
import static bof.olap.TestHost.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.net.sf.json.JSONObject;

import org.junit.Test;

/**
 * The way a user goes, through the gateway over HTTP: log in, create a data source on the OLAP server
 * stand-in, add its cube, lay out and execute a query, and export the result as CSV.
 */
public class UserWalkTest {

	@Test
	public void analyseAndExportAsCsv() throws Exception {
		assertEquals("USER_NOT_LOGIN", call("OlapMetadataService", "getAllWarningStyle", "[]").get("errorCode"));
		assertEquals("admin", result("Login", "login", "[\"admin\",\"admin\"]"));

		String dsId = (String) result("OlapMetadataService", "createDataSource", "[{\"name\":\"walk\",\"url\":\""
				+ TestHost.olapServerUrl() + "\",\"xmlDataSource\":\"Provider=MSOLAP;Data Source=Stub\",\"catalog\":\"Demo\"}]");
		assertEquals(true, result("OlapMetadataService", "addCubesToDataSource", "[\"" + dsId + "\",[{\"name\":\"Sales\"}]]"));
		String clientId = ((JSONObject) result("OlapQueryClientService", "create", "[\"APCUBE.walk.Sales\"]")).getString("clientId");
		result("OlapQueryClientService", "placeMembersOnAxis", "[\"" + clientId
				+ "\",1,\"[Store]\",\"[Store]\",[\"[Store].[All Stores].Children\"]]");
		result("OlapQueryClientService", "placeMembersOnAxis", "[\"" + clientId
				+ "\",0,\"[Measures]\",\"[Measures]\",[\"[Measures].[Unit Sales]\"]]");
		String html = ((JSONObject) result("OlapQueryClientService", "refreshData", "[\"" + clientId + "\"]")).getString("html");
		assertTrue(html, html.contains(">USA</td>") && html.contains(">4,132</td>"));

		String csv = TestHost.post("/olapexport", "clientId=" + encode(clientId) + "&type=CSV", "GBK");
		assertEquals("\"Store\",\"Unit Sales\"\n\"USA\",\"4,132\"\n\"Mexico\",\"626\"", csv.trim());
	}
}
