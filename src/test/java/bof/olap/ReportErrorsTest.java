package bof.olap;

import static bof.olap.TestHost.call;
import static bof.olap.TestHost.login;
import static bof.olap.TestHost.place;
import static bof.olap.TestHost.table;
import static org.junit.Assert.assertEquals;

import net.sf.json.util.JSONUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The refusals of the report jobs, through the gateway: stepping past either end of the undo steps,
 * a bad parameter property, saving without write permission, and a clientId the session does not hold.
 */
public class ReportErrorsTest {

	static String cube;

	@BeforeClass
	public static void dataSource() throws Exception {
		login("admin");
		cube = TestHost.salesCube("r15errors");
	}

	/** The error code that a client service method answers. */
	static Object error(String method, String params) throws Exception {
		return call("OlapQueryClientService", method, "[" + params + "]").get("errorCode");
	}

	static String analysis() throws Exception {
		String c = TestHost.analysis(cube);
		place(c, 1, "[Store]", "[Store].[All Stores].Children");
		place(c, 0, "[Measures]", "[Measures].[Unit Sales]");
		table(c);
		return c;
	}

	@Test
	public void stepsPastEitherEnd() throws Exception {
		login("admin");
		String c = JSONUtils.quote(analysis());
		assertEquals("OLAP.OLAP_OUT_OF_STEP", error("goBackward", c));
		assertEquals("OLAP.OLAP_OUT_OF_STEP", error("goForward", c));
	}

	@Test
	public void refusedCalls() throws Exception {
		login("admin");
		String c = JSONUtils.quote(analysis());
		call("OlapQueryClientService", "placeMembersOnDice", "[" + c + ",\"[Time]\",\"[Time]\",[\"[Time].[2023]\"]]");
		assertEquals("OLAP.OLAPQUERY_SET_PROP_ERROR", error("setOutputParamInfo", c
				+ ",\"_BOF_Dice_CustomerMember__Time_\",\"r15nosuch\",\"x\""));

		login("user");
		assertEquals("OLAP.OLAP_QUERY_CLIENTID_ERROR", error("refreshData", c));
		String mine = JSONUtils.quote(analysis());
		assertEquals("NO_PURVIEW", error("saveOlapReport", mine + ",\"APDS.r15errors\",\"r15denied\",\"r15denied\",\"\""));
	}
}
