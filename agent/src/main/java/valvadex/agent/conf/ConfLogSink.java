/*
 * Holds the log sink's HTTP settings as static fields that apply() refreshes. Sending request and
 * response bodies is off unless enabled, and the category defaults to "http".
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfLogSink {
	public static boolean logsink_http_request_body_enabled = false;
	public static boolean logsink_http_response_body_enabled = false;
	public static String logsink_http_category = "http";

	public static void apply(Configure conf) {
		logsink_http_request_body_enabled = conf.getBoolean("logsink_http_request_body_enabled", false);
		logsink_http_response_body_enabled = conf.getBoolean("logsink_http_response_body_enabled", false);
		logsink_http_category = conf.getValue("logsink_http_category", "http");
	}
}
