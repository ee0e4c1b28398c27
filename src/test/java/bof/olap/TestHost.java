package bof.olap;

import bof.host.Host;
import bof.net.sf.json.JSONObject;
import bof.state.IStateModule;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The program as the tests start it: the host with an in-memory repository, the OLAP server stand-in on
 * the sample cube and the web server, on free ports; and a browser's session against it.
 */
public class TestHost {

	private static Host host;

	public static synchronized Host host() throws Exception {
		if (host == null) {
			CookieHandler.setDefault(new CookieManager());
			Properties settings = new Properties();
			settings.setProperty("repository.url", "jdbc:h2:mem:olap;DB_CLOSE_DELAY=-1");
			settings.setProperty("olapserver.port", "0");
			host = new Host(settings);
		}
		return host;
	}

	/** The XMLA address of the OLAP server stand-in. */
	public static String olapServerUrl() throws Exception {
		return host().getOlapServer().getUrl();
	}

	/** Calls a service method through the gateway; the answer's JSON object. */
	public static JSONObject call(String className, String methodName, String params) throws Exception {
		return JSONObject.fromString(post("/service", "className=" + encode(className) + "&methodName=" + encode(methodName)
				+ "&params=" + encode(params), "UTF-8"));
	}

	/** Calls a service method through the gateway and gives its result; fails on an error answer. */
	public static Object result(String className, String methodName, String params) throws Exception {
		JSONObject answer = call(className, methodName, params);
		if (!answer.has("result")) {
			throw new AssertionError(className + "." + methodName + ": " + answer);
		}
		return answer.get("result");
	}

	/** Forgets the browser's session: its next call is not logged in. */
	public static void logout() throws Exception {
		host();
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
	}

	/** Logs a new browser's session in as a sample user (whose password is the name). */
	public static void login(String user) throws Exception {
		logout();
		result("Login", "login", "[\"" + user + "\",\"" + user + "\"]");
	}

	/** Creates a data source named name on the OLAP server stand-in with its cube Sales; the cube's id. */
	public static String salesCube(String name) throws Exception {
		String dsId = (String) result("OlapMetadataService", "createDataSource", "[{\"name\":\"" + name + "\",\"url\":\""
				+ olapServerUrl() + "\",\"xmlDataSource\":\"Provider=MSOLAP;Data Source=Stub\",\"catalog\":\"Demo\"}]");
		result("OlapMetadataService", "addCubesToDataSource", "[\"" + dsId + "\",[{\"name\":\"Sales\"}]]");
		return "APCUBE." + name + ".Sales";
	}

	/** Starts an analysis of a cube; its clientId. */
	public static String analysis(String cubeId) throws Exception {
		return ((JSONObject) result("OlapQueryClientService", "create", "[\"" + cubeId + "\"]")).getString("clientId");
	}

	/** Places members (MDX, each a JSON string) of a hierarchy on an axis (0 columns, 1 rows). */
	public static void place(String clientId, int axis, String hierarchy, String... members) throws Exception {
		result("OlapQueryClientService", "placeMembersOnAxis", "[\"" + clientId + "\"," + axis + ",\"" + hierarchy + "\",\""
				+ hierarchy + "\",[\"" + String.join("\",\"", members) + "\"]]");
	}

	/** Executes an analysis; the HTML of its table. */
	public static String table(String clientId) throws Exception {
		return ((JSONObject) result("OlapQueryClientService", "refreshData", "[\"" + clientId + "\"]")).getString("html");
	}

	/**
	 * Binds the browser's own session to this thread, as the host does for a request it serves: for what
	 * the host calls on the running program.
	 */
	public static void bindSession() throws Exception {
		SessionHandler sessions = ((WebAppContext) host().getServer().getHandler()).getSessionHandler();
		for (HttpCookie c : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies()) {
			if (c.getName().equals("JSESSIONID")) {
				OlapQueryService.getInstance().getStateModule().setSession(sessions.getSession(sessions.getSessionIdManager().getId(c.getValue())));
			}
		}
	}

	/** Ends what bindSession began. */
	public static void unbindSession() throws Exception {
		IStateModule state = OlapQueryService.getInstance().getStateModule();
		((WebAppContext) host().getServer().getHandler()).getSessionHandler().complete(state.getSession());
		state.setSession(null);
	}

	public static String post(String path, String form, String charset) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + host().getPort() + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			in.transferTo(body);
		}
		return body.toString(charset);
	}

	public static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
