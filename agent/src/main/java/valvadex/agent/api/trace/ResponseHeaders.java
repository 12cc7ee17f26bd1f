/*
 * Lets agent code look up response headers by name and list their names, independent of the
 * servlet API.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

/**
 * Read access to the headers of an HTTP response.
 */
public interface ResponseHeaders {
	String getHeader(String key);

	Enumeration getResponseHeaderNames();
}
