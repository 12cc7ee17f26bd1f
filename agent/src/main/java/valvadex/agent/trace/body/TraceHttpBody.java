/*
 * The container hooks pass a flavor code: the kind of object, 0 to 3, plus JAKARTA for jakarta
 * classes. wrap picks the jar by flavor and the static method by kind, loading HttpBodyCapture
 * once per class loader and keeping its methods in a map for that flavor. endTx, called from
 * TraceMain.endTx, takes the BodyBuffers off the TraceContext and sends each as a message step, a
 * LogSinkPack, or both, as configured.
 */
package valvadex.agent.trace.body;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.BytesClassLoader;
import valvadex.util.DateUtil;

/**
 * The agent's side of HTTP body capture. The rewritten container classes call wrap, which hands
 * the stream or reader to HttpBodyCapture of valvadex.xtra.http or valvadex.xtra.jakarta, loaded
 * from its jar in the agent's home over the class loader of the request or response. endTx sends
 * the bodies kept on the context.
 */
public class TraceHttpBody {
	/** what the rewritten method returns; added to the flavor */
	public static final int INPUT_STREAM = 0, READER = 1, OUTPUT_STREAM = 2, WRITER = 3;
	/**
	 * JAKARTA is added to a kind: a jakarta writer is 3 + 4 = 7.
	 */
	public static final int JAVAX = 0, JAKARTA = 4;

	private static final String[] METHODS = { "wrapInputStream", "wrapReader", "wrapOutputStream", "wrapWriter" };
	private static final Method[] NONE = new Method[0];
	/**
	 * One cache per flavor, keyed by the class loader of the object being wrapped.
	 */
	private static final Map<ClassLoader, Method[]> javax = new WeakHashMap<ClassLoader, Method[]>();
	private static final Map<ClassLoader, Method[]> jakarta = new WeakHashMap<ClassLoader, Method[]>();

	/** What HttpBodyCapture makes of original; original itself when it cannot be reached. */
	public static Object wrap(Object target, Object original, int code) {
		if (original == null || !ConfTrace.trace_http_body_enabled) {
			return original;
		}
		try {
			// Example: code 7 takes the jakarta methods and m[7 % 4], which is m[3], wrapWriter.
			Method[] m = capture(target.getClass().getClassLoader(), code >= JAKARTA);
			// The methods are static, so they are invoked with a null receiver, the container
			// object, and the stream or reader it was about to return.
			return m == NONE ? original : m[code % JAKARTA].invoke(null, target, original);
		} catch (Throwable t) {
			Logger.println("HttpBody", 30, "wrap failed " + t);
			return original;
		}
	}

	/** HttpBodyCapture's wrap methods as loaded over loader, once per loader and flavor. */
	private static synchronized Method[] capture(ClassLoader loader, boolean isJakarta) {
		Map<ClassLoader, Method[]> cache = isJakarta ? jakarta : javax;
		Method[] m = cache.get(loader);
		if (m == null) {
			String jar = isJakarta ? "valvadex.xtra.jakarta.jar" : "valvadex.xtra.http.jar";
			try {
				Class<?> c = BytesClassLoader.load(loader, new File(Configure.getInstance().home, jar),
						isJakarta ? "valvadex.xtra.jakarta.body.HttpBodyCapture" : "valvadex.xtra.http.body.HttpBodyCapture");
				m = new Method[METHODS.length];
				for (int i = 0; i < m.length; i++) {
					m[i] = c.getMethod(METHODS[i], Object.class, Object.class);
				}
			} catch (Throwable t) {
				Logger.println("HttpBody", "no body capture from " + jar + ": " + t);
				// NONE is cached too, so a loader whose jar fails is not retried, and wrap returns
				// the original.
				m = NONE;
			}
			cache.put(loader, m);
		}
		return m;
	}

	/** Sends the request body kept with trace_http_request_body_at_end and the response body. */
	public static void endTx(TraceContext ctx) {
		BodyBuffer req = ctx.requestBodyBuffer;
		BodyBuffer res = ctx.responseBodyBuffer;
		// Cleared before sending, so a second endTx on the same context sends nothing.
		ctx.requestBodyBuffer = null;
		ctx.responseBodyBuffer = null;
		if (req != null) {
			send(ctx, req, "HTTP Request Body", "request.body", ConfTrace.trace_http_request_body_step_enabled,
					ConfLogSink.logsink_http_request_body_enabled);
		}
		if (res != null) {
			send(ctx, res, "HTTP Response Body", "response.body", ConfTrace.trace_http_response_body_step_enabled,
					ConfLogSink.logsink_http_response_body_enabled);
		}
	}

	/** As HttpBodyCapture.flushRequestBody: a message step and a LogSinkPack, nothing for an empty body. */
	private static void send(TraceContext ctx, BodyBuffer buffer, String title, String httpType, boolean step,
			boolean logsink) {
		try {
			String content = buffer.getContent();
			if (content.length() == 0) {
				return;
			}
			if (step) {
				// A cut body gets " ...(truncated)" in the step, while the log pack gets an
				// @truncated tag instead.
				TxMessage.trace(ctx, title, buffer.isLimitReached() ? content + " ...(truncated)" : content);
			}
			if (logsink) {
				LogSinkPack p = new LogSinkPack();
				p.time = DateUtil.currentTime();
				p.category = ConfLogSink.logsink_http_category;
				p.tags.put("http_data_type", httpType);
				// The txid tag ties the log entry to its transaction.
				p.tags.put("@txid", String.valueOf(ctx.txid));
				if (buffer.isLimitReached()) {
					p.tags.put("@truncated", "true");
				}
				p.content = content;
				DataPackSender.sendLogSink(p, false);
			}
		} catch (Throwable t) {
			// Failures are logged and skipped, so ending the transaction goes on.
			Logger.println("HttpBody", 30, "send " + httpType + " failed " + t);
		}
	}
}
