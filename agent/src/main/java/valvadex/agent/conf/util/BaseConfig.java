/*
 * Copies the file properties into a fresh Properties, then overwrites them with every system
 * property, so the caller's object is never changed.
 */
package valvadex.agent.conf.util;

import java.util.Properties;

/**
 * The configuration as the agent sees it: the given file properties, with system properties of the same names over
 * them.
 */
public class BaseConfig {

	public static Properties create(Properties file) {
		Properties p = new Properties();
		p.putAll(file);
		Properties sys = System.getProperties();
		for (String key : sys.stringPropertyNames()) {
			p.setProperty(key, sys.getProperty(key));
		}
		return p;
	}
}
