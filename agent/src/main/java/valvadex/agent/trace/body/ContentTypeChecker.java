/*
 * Matches a content type against a lower-cased list taken from ConfTrace, splitting the setting
 * again whenever its String object changes.
 */
package valvadex.agent.trace.body;

import java.util.Arrays;

import valvadex.agent.conf.ConfTrace;

/**
 * Tells whether a body of the given content type may be captured: its media type (parameters
 * dropped, case ignored) must be one of trace_http_body_content_types, where "type/*" takes any
 * subtype.
 */
public class ContentTypeChecker {
	private static String conf;
	private static String[] allowed = new String[0];

	public static boolean checkAllowed(String contentType) {
		if (contentType == null) {
			return false;
		}
		int semi = contentType.indexOf(';');
		// Example: "Text/HTML; charset=UTF-8" becomes "text/html".
		String type = (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
		String[] list = allowed();
		for (int i = 0; i < list.length; i++) {
			String a = list[i];
			if (a.endsWith("/*") ? type.startsWith(a.substring(0, a.length() - 1)) : type.equals(a)) {
				return true;
			}
		}
		return false;
	}

	/** The configured list, split again only when the setting changed. */
	private static synchronized String[] allowed() {
		String c = ConfTrace.trace_http_body_content_types;
		// Compares by reference: only a different String object triggers a new split.
		if (c != conf) {
			String[] parts = c == null ? new String[0] : c.toLowerCase().split(",");
			int n = 0;
			for (int i = 0; i < parts.length; i++) {
				String p = parts[i].trim();
				if (p.length() > 0) {
					// Empty entries, such as the one in "a,,b", are squeezed out in place.
					parts[n++] = p;
				}
			}
			allowed = Arrays.copyOf(parts, n);
			conf = c;
		}
		return allowed;
	}
}
