package bof.olap;

import static bof.olap.TestHost.call;
import static bof.olap.TestHost.encode;
import static bof.olap.TestHost.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The way a user goes, through the gateway over HTTP: log in, create a data source on the OLAP server
 * stand-in, add its cube, lay out and execute a query, and export the result as CSV.
 */
public class UserWalkTest {

	@Test
	public void analyseAndExportAsCsv() throws Exception {
		TestHost.logout();
		assertEquals("USER_NOT_LOGIN", call("OlapMetadataService", "getAllWarningStyle", "[]").get("errorCode"));
		assertEquals("admin", result("Login", "login", "[\"admin\",\"admin\"]"));

		String clientId = TestHost.analysis(TestHost.salesCube("walk"));
		TestHost.place(clientId, 1, "[Store]", "[Store].[All Stores].Children");
		TestHost.place(clientId, 0, "[Measures]", "[Measures].[Unit Sales]");
		String html = TestHost.table(clientId);
		assertTrue(html, html.contains(">USA</td>") && html.contains(">4,132</td>"));

		String csv = TestHost.post("/olapexport", "clientId=" + encode(clientId) + "&type=CSV", "GBK");
		assertEquals("\"Store\",\"Unit Sales\"\n\"USA\",\"4,132\"\n\"Mexico\",\"626\"", csv.trim());
	}
}
