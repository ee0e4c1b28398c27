// Stand-in for the host's (BI server's) system settings: the defaults of SysParams, overridden by the start's settings.
package com.galtanor.config;

import com.galtanor.util.SysParams;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigService {

	private static final ConfigService instance = new ConfigService();

	private final Map<String, String> values = new ConcurrentHashMap<String, String>(SysParams.DEFAULTS);

	public static ConfigService getInstance() {
		return instance;
	}

	/** The value of a SysParams key, null when neither set nor defaulted. */
	public String getConfigValue(String key) {
		return values.get(key);
	}

	public void setConfigValue(String key, String value) {
		values.put(key, value);
	}

	/** Takes every SysParams key the properties give. */
	public void load(Properties settings) {
		for (String key : SysParams.DEFAULTS.keySet()) {
			if (settings.getProperty(key) != null) {
				values.put(key, settings.getProperty(key));
			}
		}
	}
}
