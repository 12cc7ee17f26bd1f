/*
 * Keeps the client-cookie settings as static fields; apply rereads them from a Configure and
 * precomputes _has_wclient_cookie_domain as whether the domain is non-empty.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringUtil;

public class ConfUser {
	public static String wclient_cookie_domain = "";
	public static boolean _has_wclient_cookie_domain = false;
	/** clients are told apart by the VALVADEX cookie, set on a request that has none */
	public static boolean wclient_cookie_enabled = false;

	public static void apply(Configure conf) {
		wclient_cookie_domain = conf.getValue("wclient_cookie_domain", "");
		_has_wclient_cookie_domain = StringUtil.isNotEmpty(wclient_cookie_domain);
		wclient_cookie_enabled = conf.getBoolean("wclient_cookie_enabled", false);
	}
}
