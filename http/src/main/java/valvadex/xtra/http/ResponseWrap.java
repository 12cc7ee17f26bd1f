/*
 * Adapts a servlet response to the agent's Response and ResponseHeaders interfaces: it reads the
 * status and headers, writes plain or HTML replies, redirects, and sets the client-id cookie. The
 * writing methods log any failure and return false instead of throwing, while getHeader lets
 * exceptions pass through.
 */
package valvadex.xtra.http;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.util.Hexa32;

public class ResponseWrap implements Response, ResponseHeaders {
	HttpServletResponse res;

	public ResponseWrap(HttpServletResponse res) {

		this.res = res;
	}
	/**
	 * Shared by all instances: once any getStatus call hits NoSuchMethodError, every later call on
	 * any wrapper returns 200 without touching the response.
	 */
	private static boolean isOldServlet = false;
	public int getStatus() {
		try {
			if (isOldServlet)
				return 200;
			return res.getStatus();
		} catch (java.lang.NoSuchMethodError t){
			isOldServlet = true;
			return 200;
		} catch (Throwable t) {
			return 200;
		}
	}
	public boolean sendMessage(String text) {
		try {
			// If getOutputStream was already used on this response, the container's getWriter
			// throws IllegalStateException, which the catch turns into a false result.
			PrintWriter pw = res.getWriter();
			pw.println(text);
			return true;
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
			return false;
		}
	}
	public boolean sendHtml(String html) {
		try {
			res.setContentType(ConfThrottle.throttle_rejected_html_content_type);
			res.setCharacterEncoding("UTF8");
			res.getWriter().println(html);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
			return false;
		}
		return true;
	}

	public boolean sendRedirect(String url) {
		try {
			res.sendRedirect(url);
		} catch (Throwable e) {
			Logger.println("A501", 10, e.getMessage());
			return false;
		}
		return true;
	}

	public boolean setNewClientCookie(long wclientid) {

		Cookie c = new Cookie("VALVADEX", Hexa32.toString32(wclientid));
		// A max age of Integer.MAX_VALUE seconds makes the cookie effectively permanent, and path
		// "/" sends it with requests to every path of the host.
		c.setMaxAge(Integer.MAX_VALUE);
		c.setPath("/");
		if (ConfUser._has_wclient_cookie_domain) {
			c.setDomain(ConfUser.wclient_cookie_domain);
		}
		this.res.addCookie(c);

		return true;
	}

	public String getHeader(String key) {

		return this.res.getHeader(key);
	}

	public Enumeration getResponseHeaderNames() {
		try {
			Collection names = res.getHeaderNames();
			if (names == null)
				return null;
			// Adapts the header-name collection to the Enumeration the interface expects. A null
			// collection, or any error such as a missing getHeaderNames method, yields null
			// instead of an empty enumeration.
			return new IteratorEnumeration(names.iterator());
		} catch (Throwable e) {
			return null;
		}
	}

}
