/*
 * Holds one static switch that apply() refreshes from the configuration; it is on by default.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfInstrumentation {
	/** rewrites the container's request and response classes for body capture */
	public static boolean instrumentation_http_body_enabled = true;

	public static void apply(Configure conf) {
		instrumentation_http_body_enabled = conf.getBoolean("instrumentation_http_body_enabled", true);
	}
}
