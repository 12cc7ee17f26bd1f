/*
 * Expands ${name} references in property values from system properties, writing the results back
 * into p.
 */
package valvadex.lang.conf;

import java.util.Properties;

public class ConfigValueUtil {

	/**
	 * Replaces each ${name} in the values by the system property of that name; a reference to an unset property stays
	 * as it is. Returns p.
	 */
	public static Properties replaceSysProp(Properties p) {
		for (String key : p.stringPropertyNames()) {
			String v = p.getProperty(key);
			StringBuilder sb = new StringBuilder();
			int from = 0;
			int x;
			while ((x = v.indexOf("${", from)) >= 0) {
				int y = v.indexOf('}', x + 2);
				if (y < 0)
					break;
				String sys = System.getProperty(v.substring(x + 2, y));
				// Example: with a.dir set to /opt, "${a.dir}/${b}" becomes "/opt/${b}" when b is
				// unset. Replaced text is not scanned again, and an unclosed "${" leaves the rest
				// as it is.
				sb.append(v, from, x).append(sys != null ? sys : v.substring(x, y + 1));
				from = y + 1;
			}
			if (from > 0)
				p.setProperty(key, sb.append(v.substring(from)).toString());
		}
		return p;
	}
}
