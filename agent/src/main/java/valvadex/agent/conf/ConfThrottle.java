/*
 * Holds the settings for rejecting requests while too many transactions are active: the limit, and
 * the page or redirect that a rejected request gets. apply() refreshes all four with the same
 * defaults.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfThrottle {
	/**
	 * Used as throttle_rejected_html when the configuration gives none.
	 */
	private static final String DEFAULT_HTML = "<html><body><h1>Server busy</h1>Please try again later.</body></html>";
	/**
	 * The content type that goes with throttle_rejected_html, "text/html" by default.
	 */
	public static String throttle_rejected_html_content_type = "text/html";
	/** a request is rejected while this many transactions are active; -1: no limit */
	public static int throttle_active_tx_limit = -1;
	/** the page a rejected request gets, unless throttle_rejected_url redirects it */
	public static String throttle_rejected_html = DEFAULT_HTML;
	/**
	 * Empty by default.
	 */
	public static String throttle_rejected_url = "";

	public static void apply(Configure conf) {
		throttle_rejected_html_content_type = conf.getValue("throttle_rejected_html_content_type", "text/html");
		throttle_active_tx_limit = conf.getInt("throttle_active_tx_limit", -1);
		throttle_rejected_html = conf.getValue("throttle_rejected_html", DEFAULT_HTML);
		throttle_rejected_url = conf.getValue("throttle_rejected_url", "");
	}
}
