// Stand-in for the host's (BI server's) framework service: holds the platform configuration XML.
package bof.framework;

import bof.util.XmlUtility;

/**
 * The configuration's root may hold an &lt;olapquery&gt; element with the module's settings.
 */
public class Framework implements IFramework {

	private final FrameworkConfiguration configuration;

	/** An empty configuration, &lt;framework/&gt;. */
	public Framework() {
		this("<framework/>");
	}

	public Framework(String configurationXml) {
		configuration = new FrameworkConfiguration(XmlUtility.parse(configurationXml));
	}

	public FrameworkConfiguration getFrameworkConfiguraion() {
		return configuration;
	}
}
