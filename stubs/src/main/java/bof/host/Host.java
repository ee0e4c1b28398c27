// Stand-in for the host (BI server): creates its services on the repository, wires and activates the
// OLAP module's three services, and serves them over HTTP.
package bof.host;

import bof.catalogtree.CatalogTreeModule;
import bof.chart.ChartService;
import bof.decisionpanel.DecisionPanelModule;
import bof.framework.Framework;
import bof.macro.MacroService;
import bof.metadata.MetadataModule;
import bof.olap.OlapMetadataService;
import bof.olap.OlapQueryService;
import bof.olap.client.OlapQueryClientService;
import bof.olap.export.OlapExportServlet;
import bof.param.ParameterPanelService;
import bof.repository.DAOModule;
import bof.repository.OperationLogModule;
import bof.state.StateModule;
import bof.usermanager.UserManagerModule;

import com.galtanor.expression.function.GetUserProperty;
import com.galtanor.repository.GaltaNorDAOFactory;

import java.net.InetSocketAddress;
import java.util.Properties;

import olapserver.XmlaServer;

import org.apache.log4j.Logger;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.h2.jdbcx.JdbcDataSource;

public class Host {

	private static final Logger log = Logger.getLogger(Host.class);

	private final XmlaServer olapServer;

	private final Server server;

	private final String version;

	/**
	 * Starts the OLAP server stand-in when olapserver.port is set, opens the repository (running the
	 * module's upgrades), wires the module and starts the web server on http.port (0: any free port).
	 */
	public Host(Properties settings) throws Exception {
		String port = settings.getProperty("olapserver.port");
		olapServer = port == null ? null : new XmlaServer(settings.getProperty("olapserver.cubes"), Integer.parseInt(port)).start();
		String url = settings.getProperty("repository.url");
		version = new Repository(url).open("olap");
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(url);
		ds.setUser("sa");

		StateModule state = new StateModule();
		UserManagerModule users = new UserManagerModule(state, ds);
		CatalogTreeModule catalogTree = new CatalogTreeModule(ds, state, users);
		ParameterPanelService panels = new ParameterPanelService();
		MacroService macros = new MacroService(ds);
		GaltaNorDAOFactory.setDataSource(ds);
		GetUserProperty.setValueSource(name -> users.getUserProperty(state.getCurrentUser().getId(), name));

		OlapMetadataService metadata = OlapMetadataService.getInstance();
		metadata.setDaoModule(new DAOModule(ds));
		metadata.setMetadataModule(new MetadataModule());
		metadata.setDpModule(new DecisionPanelModule());
		metadata.setLogModule(new OperationLogModule());
		metadata.setCatalogTreeModule(catalogTree);
		metadata.setStateModule(state);
		metadata.setUserManagerModule(users);
		metadata.setFramework(new Framework());
		metadata.setMacroService(macros);

		OlapQueryService query = OlapQueryService.getInstance();
		query.setStateModule(state);
		query.setMetadataService(metadata);
		query.setCatalogTreeModule(catalogTree);
		query.setMacroService(macros);
		query.setParameterPanelService(panels);
		query.setChartService(new ChartService(ds));

		OlapQueryClientService client = OlapQueryClientService.getInstance();
		client.setParameterPanelService(panels);
		client.setStateModule(state);
		client.setOlapQueryService(query);
		client.setCatalogTreeService(catalogTree);
		client.setOlapMetadataService(metadata);

		metadata.activate();
		query.activate();
		client.activate();

		server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("http.port", "0"))));
		WebAppContext web = new WebAppContext();
		web.setContextPath("/");
		web.setBaseResource(new ResourceCollection(Resource.newResource(settings.getProperty("web.module", "src/main/webapp")),
				Resource.newResource(settings.getProperty("web.host", "stubs/webapp"))));
		web.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration(), new WebXmlConfiguration() });
		web.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		web.setParentLoaderPriority(true);
		StandardJarScanner jars = new StandardJarScanner();
		jars.setScanClassPath(false);
		web.setAttribute(JarScanner.class.getName(), jars);
		web.addServlet(new ServletHolder(new ServiceGateway(state, users)), "/service");
		ServletHolder export = new ServletHolder(OlapExportServlet.class);
		export.setInitParameter("From-Encoding", settings.getProperty("export.fromEncoding", "UTF-8"));
		export.setInitParameter("To-Encoding", settings.getProperty("export.toEncoding", "ISO-8859-1"));
		web.addServlet(export, "/olapexport");
		server.setHandler(web);
		server.start();
		log.info("OLAP module at repository version " + version + ", served on http://127.0.0.1:" + getPort()
				+ (olapServer == null ? "" : ", OLAP server stand-in at " + olapServer.getUrl()));
	}

	public String getVersion() {
		return version;
	}

	public int getPort() {
		return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public XmlaServer getOlapServer() {
		return olapServer;
	}

	public Server getServer() {
		return server;
	}

	public void join() throws InterruptedException {
		server.join();
	}

	public void stop() throws Exception {
		server.stop();
		if (olapServer != null) {
			olapServer.stop();
		}
	}
}
