/*
 * Decides whether to wrap servlet request and response streams for body capture, and sends
 * captured request bodies to the trace and the log sink. Each wrap method returns the object it
 * was given unchanged unless capture is enabled, a trace context exists on the current thread and
 * the object is not already wrapped. Otherwise it creates a BodyBuffer capped at
 * trace_http_body_max_size and returns a capturing wrapper. Request wrapping is recorded in a
 * request attribute shared by the stream and reader paths, and response wrapping in a flag on the
 * TraceContext, so each side is wrapped once. The request wrappers call flushRequestBody when they
 * reach end of input.
 */
package valvadex.xtra.http.body;

import java.io.BufferedReader;
import java.io.PrintWriter;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.agent.trace.body.ContentTypeChecker;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;

/**
 * HTTP Body 수집 유틸리티
 * Request/Response Body 캡처를 위한 공통 로직 제공
 */
public class HttpBodyCapture {

	/**
	 * Request의 InputStream을 wrap
	 */
	public static Object wrapInputStream(Object request, Object original) {
		if (original == null) {
			return null;
		}

		// ServletInputStream이 아니면 wrap 하지 않음
		if (!(original instanceof ServletInputStream)) {
			// Objects of any other type pass through untouched, so callers can hand in whatever
			// they received.
			return original;
		}

		ServletInputStream originalStream = (ServletInputStream) original;

		if (!ConfTrace.trace_http_body_enabled) {
			return original;
		}

		// 이미 wrap된 스트림이면 skip
		if (original instanceof ServletInputStreamWrapper) {
			return original;
		}

		HttpServletRequest req = null;
		try {
			// A cast can only fail here with ClassCastException for a non-HTTP request; it is
			// logged and the stream is left unwrapped.
			req = (HttpServletRequest) request;
		} catch (Throwable t) {
			Logger.println("HttpBody", 30, "skip inputStream cast failed " + t);
			return original;
		}
		// This attribute is shared with wrapReader: once either the stream or the reader of a
		// request is wrapped, the other one is returned as is.
		if (req.getAttribute("valvadex.req.body.wrapped") != null) {
			return original;
		}
		String contentType = req.getContentType();
		if (!ContentTypeChecker.checkAllowed(contentType)) {
			if (ConfTrace.debug_http_body_enabled) {
				Logger.println("HttpBody", "skip inputStream contentType=" + contentType);
			}
			return original;
		}

		// 압축된 요청 본문은 skip
		String encoding = req.getHeader("Content-Encoding");
		// This is a substring match, so for example "x-gzip" or "gzip, deflate" also skips
		// capture. Only the stream path checks this header; wrapReader does not.
		if (encoding != null && (encoding.contains("gzip") || encoding.contains("deflate"))) {
			if (ConfTrace.debug_http_body_enabled) {
				Logger.println("HttpBody", "skip inputStream encoding=" + encoding);
			}
			return original;
		}

		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return original;
		}

		int maxSize = ConfTrace.trace_http_body_max_size;
		String charset = req.getCharacterEncoding();
		// The request's declared charset goes to the buffer; getCharacterEncoding returns null
		// when the request names none.
		BodyBuffer buffer = new BodyBuffer(maxSize, charset);

		// The attribute is set only after every check passes, so a stream skipped for a missing
		// context does not stop a later getReader from being wrapped.
		req.setAttribute("valvadex.req.body.wrapped", Boolean.TRUE);

		if (ConfTrace.debug_http_body_enabled) {
			Logger.println("HttpBody", "wrapped inputStream contentType=" + contentType
				+ " uri=" + req.getRequestURI());
		}

		return new ServletInputStreamWrapper(originalStream, buffer);
	}

	/**
	 * Request의 BufferedReader를 wrap
	 */
	public static Object wrapReader(Object request, Object original) {
		if (original == null) {
			return null;
		}
		if (!(original instanceof BufferedReader)) {
			return original;
		}

		BufferedReader originalReader = (BufferedReader) original;

		if (!ConfTrace.trace_http_body_enabled) {
			return original;
		}

		HttpServletRequest req = null;
		try {
			req = (HttpServletRequest) request;
		} catch (Throwable t) {
			Logger.println("HttpBody", 30, "skip reader cast failed " + t);
			return original;
		}
		// There is no instanceof BufferedReaderWrapper check on this path; the shared request
		// attribute alone prevents wrapping twice.
		if (req.getAttribute("valvadex.req.body.wrapped") != null) {
			return original;
		}
		String contentType = req.getContentType();
		if (!ContentTypeChecker.checkAllowed(contentType)) {
			if (ConfTrace.debug_http_body_enabled) {
				Logger.println("HttpBody", "skip reader contentType=" + contentType);
			}
			return original;
		}

		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return original;
		}

		int maxSize = ConfTrace.trace_http_body_max_size;
		String charset = req.getCharacterEncoding();
		BodyBuffer buffer = new BodyBuffer(maxSize, charset);

		req.setAttribute("valvadex.req.body.wrapped", Boolean.TRUE);

		if (ConfTrace.debug_http_body_enabled) {
			Logger.println("HttpBody", "wrapped reader contentType=" + contentType
				+ " uri=" + req.getRequestURI());
		}

		return new BufferedReaderWrapper(originalReader, buffer);
	}

	/**
	 * Response의 OutputStream을 wrap
	 */
	public static Object wrapOutputStream(Object response, Object original) {
		if (original == null) {
			return null;
		}

		// ServletOutputStream이 아니면 wrap 하지 않음
		if (!(original instanceof ServletOutputStream)) {
			return original;
		}

		ServletOutputStream originalStream = (ServletOutputStream) original;

		if (!ConfTrace.trace_http_body_enabled) {
			return original;
		}

		// 이미 wrap된 스트림이면 skip
		if (original instanceof ServletOutputStreamWrapper) {
			return original;
		}

		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return original;
		}

		// This flag is shared with wrapWriter on the trace context, so only the first of
		// getOutputStream or getWriter in a transaction gets a capturing wrapper.
		if (ctx.responseOutputWrapped) {
			return original;
		}

		int maxSize = ConfTrace.trace_http_body_max_size;
		BodyBuffer buffer = new BodyBuffer(maxSize);

		ctx.responseOutputWrapped = true;
		// The buffer is published on the context for any code that holds it; this class itself
		// never flushes the response body.
		ctx.responseBodyBuffer = buffer;

		if (ConfTrace.debug_http_body_enabled) {
			Logger.println("HttpBody", "wrapped outputStream txid=" + ctx.txid);
		}

		return new ServletOutputStreamWrapper(originalStream, buffer);
	}

	/**
	 * Response의 Writer를 wrap
	 */
	public static Object wrapWriter(Object response, Object original) {
		if (original == null) {
			return null;
		}

		// PrintWriter가 아니면 wrap 하지 않음
		if (!(original instanceof PrintWriter)) {
			return original;
		}

		if (!ConfTrace.trace_http_body_enabled) {
			return original;
		}

		// 이미 wrap된 Writer이면 skip
		if (original instanceof PrintWriterWrapper) {
			return original;
		}

		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return original;
		}

		if (ctx.responseOutputWrapped) {
			return original;
		}

		int maxSize = ConfTrace.trace_http_body_max_size;
		BodyBuffer buffer = new BodyBuffer(maxSize);

		ctx.responseOutputWrapped = true;
		ctx.responseBodyBuffer = buffer;

		if (ConfTrace.debug_http_body_enabled) {
			Logger.println("HttpBody", "wrapped writer txid=" + ctx.txid);
		}

		PrintWriter originalWriter = (PrintWriter) original;
		return new PrintWriterWrapper(originalWriter, buffer);
	}

	/**
	 * Request Body flush (InputStream/Reader 타입 공통)
	 */
	public static void flushRequestBody(BodyBuffer buffer) {
		// In at-end mode the buffer is only stored on the context, even when it is empty, and no
		// trace step or log sink entry is produced here.
		if (ConfTrace.trace_http_request_body_at_end) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				ctx.requestBodyBuffer = buffer;
			}
			return;
		}

		String content = buffer.getContent();
		// Null or empty content produces nothing, for example a POST with no body whose first read
		// returns EOF.
		if (content == null || content.length() == 0) {
			return;
		}

		TraceContext ctx = TraceContextManager.getLocalContext();
		// Without a context the log sink still receives the body, tagged with an empty txid, but
		// no trace step is added.
		String txid = (ctx != null) ? String.valueOf(ctx.txid) : "";

		// Trace 단계 추가
		if (ConfTrace.trace_http_request_body_step_enabled && ctx != null) {
			String msg = content;
			if (buffer.isLimitReached()) {
				msg += " ...(truncated)";
			}
			TxMessage.trace(ctx, "HTTP Request Body", msg);
		}

		// LogSink 전송
		if (ConfLogSink.logsink_http_request_body_enabled) {
			sendLogSink("request.body", txid, content, buffer.isLimitReached());
		}

		if (ConfTrace.debug_http_body_enabled) {
			Logger.println("HttpBody", "flushRequestBody txid=" + txid
				+ " length=" + content.length());
		}
	}

	/**
	 * LogSink 전송 헬퍼 메서드
	 */
	private static void sendLogSink(String httpType, String txid, String content, boolean truncated) {
		// Any failure while building or sending the pack is swallowed, so the log sink can never
		// make the application's read call fail.
		try {
			LogSinkPack p = new LogSinkPack();
			p.time = DateUtil.currentTime();
			p.category = ConfLogSink.logsink_http_category;
			p.tags.put("http_data_type", httpType);
			p.tags.put("@txid", txid);

			if (truncated) {
				// The tag is left out, not set to false, when the body fit within the size limit.
				p.tags.put("@truncated", "true");
			}

			p.content = content;

			DataPackSender.sendLogSink(p, false);
		} catch (Throwable e) {

		}
	}
}
