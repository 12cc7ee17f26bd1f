/*
 * Turns servlet-container entries into transactions. startHttpService returns one of three tokens,
 * which the same entry then passes to reject and endHttpService: the running TraceContext for a
 * nested entry, a Stat without a context for a throttled request, or a Stat holding a new context.
 * Request data comes from reflective getter calls cached per class. The response is wrapped by a
 * ResponseWrap constructor found per response class; it supplies status, headers, the client
 * cookie and the rejection page. Any failure is logged, and the request then runs untraced.
 */
package valvadex.agent.trace;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.util.BytesClassLoader;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

/**
 * Start and end of HTTP transactions, called by the code that HttpServiceCV and the valve visitors inject. Only the
 * outermost hooked entry of a request starts and ends its transaction. The request is read by reflection; the
 * response goes through the ResponseWrap of the API's jar, defined over the response's class loader.
 */
public class TraceHttpValve {
	private static final String COOKIE = "VALVADEX";

	/**
	 * One cache per servlet API flavor, because javax and jakarta responses need wrappers from
	 * different jars.
	 */
	private static final ClassValue<Constructor<?>> javaxWrap = new WrapClass("valvadex.xtra.http.jar", "valvadex.xtra.http.ResponseWrap");
	private static final ClassValue<Constructor<?>> jakartaWrap = new WrapClass("valvadex.xtra.jakarta.jar", "valvadex.xtra.jakarta.ResponseWrap");

	/** What the outermost entry started; a throttled request has a response but no context. */
	private static class Stat {
		final TraceContext ctx;
		final Response res;

		Stat(TraceContext ctx, Response res) {
			this.ctx = ctx;
			this.res = res;
		}
	}

	public static Object startJavaxValve(Object req, Object res) {
		return startHttpService(req, res, false);
	}

	public static Object startJakartaValve(Object req, Object res) {
		return startHttpService(req, res, true);
	}

	/**
	 * An inner entry gets the running context back, a throttled request a Stat without context, a request without a
	 * URI null; else a new transaction named by the URI.
	 */
	public static Object startHttpService(Object req, Object res, boolean jakarta) {
		TraceContext cur = TraceContextManager.getLocalContext();
		// Nested entry: returning the running context makes its end only record the error.
		if (cur != null)
			return cur;
		try {
			// The response is wrapped first so that a throttled request can still be answered.
			Response wrap = wrap(res, jakarta);
			int limit = ConfThrottle.throttle_active_tx_limit;
			// A negative limit turns throttling off; with a limit of 100 and 100 transactions
			// active, this request is rejected.
			if (limit >= 0 && TraceContextManager.size() >= limit)
				return new Stat(null, wrap);
			String uri = (String) call(req, "getRequestURI");
			if (uri == null)
				return null;
			String method = (String) call(req, "getMethod");
			String query = (String) call(req, "getQueryString");
			String ip = (String) call(req, "getRemoteAddr");
			long wclientId = 0;
			if (ConfUser.wclient_cookie_enabled) {
				// a client without the cookie gets a new id in it
				wclientId = Hexa32.toLong32(cookie(req, COOKIE));
				// A new id is issued only when there is a wrapper to set the cookie on.
				if (wclientId == 0 && wrap != null) {
					wclientId = KeyGen.next();
					wrap.setNewClientCookie(wclientId);
				}
			}
			TraceContext ctx = TraceMain.startTx(uri);
			if (ctx == null)
				return null;
			ctx.http_method = method;
			ctx.http_query = query;
			ctx.remoteIp = ip;
			ctx.wclientId = wclientId;
			return new Stat(ctx, wrap);
		} catch (Throwable t) {
			Logger.println("A510", 10, "http start " + t, t);
			return null;
		}
	}

	/** Non-null for a throttled request, after sending the rejected page or redirect: the entry then returns. */
	public static Object reject(Object stat) {
		// A context, or anything that is not a Stat, lets the request go on.
		if (!(stat instanceof Stat) || ((Stat) stat).ctx != null)
			return null;
		Response res = ((Stat) stat).res;
		if (res != null) {
			if (StringUtil.isNotEmpty(ConfThrottle.throttle_rejected_url))
				res.sendRedirect(ConfThrottle.throttle_rejected_url);
			else
				res.sendHtml(ConfThrottle.throttle_rejected_html);
		}
		return stat;
	}

	/** End of a valve, with the connector's status. An inner entry only keeps its error for the outermost one. */
	public static void endHttpService(Object stat, Throwable thr, int status) {
		if (stat instanceof TraceContext) {
			((TraceContext) stat).setError(thr);
			return;
		}
		if (!(stat instanceof Stat) || ((Stat) stat).ctx == null)
			return;
		Stat s = (Stat) stat;
		TraceContext ctx = s.ctx;
		try {
			// Any thrown error reports 500, whatever status the connector gave.
			ctx.status = thr != null ? 500 : status;
			if (ConfTrace.trace_http_response_header_enabled && s.res instanceof ResponseHeaders)
				traceHeaders(ctx, (ResponseHeaders) s.res);
		} catch (Throwable t) {
			Logger.println("A511", 10, "http end " + t, t);
		}
		// Kept outside the try, so the transaction ends even when header tracing fails.
		TraceMain.endTx(ctx, thr);
	}

	/** End of a servlet or filter entry: the status comes from the wrapped response. */
	public static void endHttpService(Object stat, Throwable thr) {
		Response res = stat instanceof Stat ? ((Stat) stat).res : null;
		// Without a wrapper, as for a nested entry's TraceContext, the status passed on is 0.
		endHttpService(stat, thr, res == null ? 0 : res.getStatus());
	}

	private static void traceHeaders(TraceContext ctx, ResponseHeaders res) {
		Enumeration names = res.getResponseHeaderNames();
		if (names == null)
			return;
		StringBuilder sb = new StringBuilder();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// Builds one "name: value" line per header; all the lines go into a single message
			// step.
			sb.append(name).append(": ").append(res.getHeader(name)).append('\n');
		}
		if (sb.length() > 0)
			TxMessage.trace(ctx, "HTTP Response Headers", sb.toString());
	}

	private static Response wrap(Object res, boolean jakarta) throws Exception {
		// With a null response, or no wrapper for its class, the request is traced without a
		// response wrapper.
		Constructor<?> c = res == null ? null : (jakarta ? jakartaWrap : javaxWrap).get(res.getClass());
		return c == null ? null : (Response) c.newInstance(res);
	}

	/** The ResponseWrap constructor for each response class, null when its jar can't be loaded. */
	private static class WrapClass extends ClassValue<Constructor<?>> {
		private final String jar, className;

		WrapClass(String jar, String className) {
			this.jar = jar;
			this.className = className;
		}

		protected Constructor<?> computeValue(Class<?> type) {
			try {
				File file = new File(Configure.getInstance().home, jar);
				// Loaded over the response class's own loader; the first public constructor is
				// used and is given the response.
				return BytesClassLoader.load(type.getClassLoader(), file, className).getConstructors()[0];
			} catch (Throwable t) {
				Logger.println("A512", "no " + className + " for " + type.getName() + ": " + t);
				// ClassValue keeps this null as the result for that class, so the jar is not tried
				// again for it.
				return null;
			}
		}
	}

	private static String cookie(Object req, String name) {
		Object cookies = call(req, "getCookies");
		// A missing or failing getCookies yields null, which is treated as no cookie.
		if (!(cookies instanceof Object[]))
			return null;
		Object[] arr = (Object[]) cookies;
		for (int i = 0; i < arr.length; i++) {
			if (name.equals(call(arr[i], "getName")))
				return (String) call(arr[i], "getValue");
		}
		return null;
	}

	/**
	 * For each class, a concurrent map from getter name to Method, so each class and name is
	 * looked up by reflection only once.
	 */
	private static final ClassValue<Map<String, Method>> methods = new ClassValue<Map<String, Method>>() {
		protected Map<String, Method> computeValue(Class<?> type) {
			return new ConcurrentHashMap<String, Method>();
		}
	};

	/** A public no-argument getter of the object by reflection; null when it has none or it fails. */
	private static Object call(Object o, String name) {
		try {
			Map<String, Method> m = methods.get(o.getClass());
			Method x = m.get(name);
			if (x == null) {
				// Failed lookups are not cached, so a missing getter is looked up again on every
				// call.
				x = o.getClass().getMethod(name);
				try {
					// for a public method of a class that is not public
					x.setAccessible(true);
				} catch (Throwable t) {
				}
				m.put(name, x);
			}
			return x.invoke(o);
		} catch (Throwable t) {
			return null;
		}
	}
}
