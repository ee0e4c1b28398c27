// Stand-in for the host (BI server) start-up: does the host's part of loading the OLAP module.
package bof.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings (host.properties on the class path, or the file given as first argument) and
 * starts the host with the module.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = args.length > 0 ? new FileInputStream(args[0]) : Start.class.getResourceAsStream("/host.properties")) {
			settings.load(in);
		}
		new Host(settings).join();
	}
}
