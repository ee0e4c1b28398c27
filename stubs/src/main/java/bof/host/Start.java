// Stand-in for the host (BI server) start-up: does the host's part of loading the OLAP module.
package bof.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the settings (host.properties on the class path, or the file given as first argument) and
 * opens the repository, running the module's upgrade tasks.
 */
public class Start {

	private static final Logger log = Logger.getLogger(Start.class);

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = args.length > 0 ? new FileInputStream(args[0]) : Start.class.getResourceAsStream("/host.properties")) {
			settings.load(in);
		}
		Repository repository = new Repository(settings.getProperty("repository.url"));
		log.info("OLAP module repository at version " + repository.open("olap"));
	}
}
