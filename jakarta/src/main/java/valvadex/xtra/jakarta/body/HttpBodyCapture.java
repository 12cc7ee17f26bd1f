/*
 * Decides whether to wrap the body streams and readers a servlet container hands back, and emits
 * captured request bodies. Each wrap method returns the original whenever capture is off, the
 * object has an unexpected type, it was already wrapped, or there is no current trace context.
 * Otherwise it returns a wrapper that holds a new BodyBuffer sized by trace_http_body_max_size.
 * The request wrappers call flushRequestBody once at end of input, which either stores the buffer
 * on the trace context or emits it at once.
 */
package valvadex.xtra.jakarta.body;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.PrintWriter;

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
 * HTTP 요청/응답 본문을 캡처하기 위한 정적 유틸리티 클래스. Servlet (jakarta.servlet) 스트림을 래핑하여 본문 데이터를
 * 캡처합니다.
 */
public class HttpBodyCapture {

    /**
     * HttpServletRequest의 getInputStream() 메서드 호출 후, 반환된 ServletInputStream을 래핑.
     * 
     * @param request
     *            HttpServletRequest 객체 (jakarta.servlet.http.HttpServletRequest)
     * @param original
     *            래핑할 원본 ServletInputStream
     * @return 래핑된 ServletInputStreamWrapper 또는 원본 (조건 미충족 시)
     */
    public static Object wrapInputStream(Object request, Object original) {
        // Null in gives null out, and an object of another type comes back unchanged, so the
        // caller can always use the return value in place of the original.
        if (original == null)
            return null;
        if (!(original instanceof ServletInputStream))
            return original;
        
        ServletInputStream originalStream = (ServletInputStream) original;

        if (!ConfTrace.trace_http_body_enabled) {
            return original;
        }

        // A wrapper returned earlier is passed back as is, so the same stream is never wrapped
        // twice.
        if (original instanceof ServletInputStreamWrapper) {
            return original;
        }

        HttpServletRequest req = null;
        try {
            // A request of the wrong type makes this cast throw; the failure is logged and the
            // original stream is returned.
            req = (HttpServletRequest) request;
        } catch (Throwable t) {
            Logger.println("HttpBodyJakarta", 30, "skip inputStream cast failed " + t);
            return original;
        }

        // 이미 래핑된 경우 건너뜀 (동일 요청에서 중복 래핑 방지)
        if (req.getAttribute("valvadex.req.body.wrapped") != null) {
            // wrapReader sets and checks this same attribute, so only the first of getInputStream
            // or getReader to be wrapped captures the body of a request.
            return original;
        }

        // Content-Type 필터 확인
        String contentType = req.getContentType();
        // ContentTypeChecker decides which media types are captured; a rejected or absent type
        // leaves the stream unwrapped.
        if (!ContentTypeChecker.checkAllowed(contentType)) {
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBodyJakarta", "skip inputStream contentType=" + contentType);
            }
            return original;
        }

        // 압축 인코딩 건너뜀
        String encoding = req.getHeader("Content-Encoding");
        // Bytes read here would be in their compressed form, so such bodies are skipped. The match
        // uses contains, so a value such as "x-gzip" or a list such as "gzip, br" also matches.
        if (encoding != null && (encoding.contains("gzip") || encoding.contains("deflate"))) {
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBodyJakarta", "skip inputStream encoding=" + encoding);
            }
            return original;
        }

        // Without a current trace context nothing is wrapped and the attribute is not set.
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return original;

        int maxSize = ConfTrace.trace_http_body_max_size;
        String charset = req.getCharacterEncoding();
        // The buffer's charset is the request's declared encoding, which may be null when the
        // client sent none.
        BodyBuffer buffer = new BodyBuffer(maxSize, charset);
        // The attribute is set only after every check passes, so a call that returned the original
        // leaves the request open to wrapping on a later call.
        req.setAttribute("valvadex.req.body.wrapped", Boolean.TRUE);

        if (ConfTrace.debug_http_body_enabled) {
            Logger.println("HttpBodyJakarta", "wrapped inputStream contentType=" + contentType + " uri="
                    + req.getRequestURI());
        }

        return new ServletInputStreamWrapper(originalStream, buffer);
    }

    /**
     * HttpServletRequest의 getReader() 메서드 호출 후, 반환된 BufferedReader를 래핑.
     * 
     * @param request
     *            HttpServletRequest 객체
     * @param original
     *            래핑할 원본 BufferedReader
     * @return 래핑된 BufferedReaderWrapper 또는 원본 (조건 미충족 시)
     */
    public static Object wrapReader(Object request, Object original) {
        // This method differs from wrapInputStream in two ways: it does not check
        // Content-Encoding, and it relies on the request attribute alone to avoid wrapping its own
        // BufferedReaderWrapper.
        if (original == null)
            return null;
        if (!(original instanceof BufferedReader))
            return original;
        
        BufferedReader originalReader = (BufferedReader) original;

        if (!ConfTrace.trace_http_body_enabled) {
            return original;
        }

        HttpServletRequest req = null;
        try {
            req = (HttpServletRequest) request;
        } catch (Throwable t) {
            Logger.println("HttpBodyJakarta", 30, "skip reader cast failed " + t);
            return original;
        }

        // 이미 래핑된 경우 건너뜀 (wrapInputStream과 공유 플래그)
        if (req.getAttribute("valvadex.req.body.wrapped") != null) {
            return original;
        }

        // Content-Type 필터 확인
        String contentType = req.getContentType();
        if (!ContentTypeChecker.checkAllowed(contentType)) {
            if (ConfTrace.debug_http_body_enabled) {
                Logger.println("HttpBodyJakarta", "skip reader contentType=" + contentType);
            }
            return original;
        }

        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return original;

        int maxSize = ConfTrace.trace_http_body_max_size;
        String charset = req.getCharacterEncoding();
        BodyBuffer buffer = new BodyBuffer(maxSize, charset);
        req.setAttribute("valvadex.req.body.wrapped", Boolean.TRUE);

        if (ConfTrace.debug_http_body_enabled) {
            Logger.println("HttpBodyJakarta", "wrapped reader contentType=" + contentType + " uri="
                    + req.getRequestURI());
        }

        return new BufferedReaderWrapper(originalReader, buffer);
    }

    /**
     * HttpServletResponse의 getOutputStream() 메서드 호출 후, 반환된 ServletOutputStream을 래핑.
     *
     * @param response
     *            HttpServletResponse 객체 (jakarta.servlet.http.HttpServletResponse)
     * @param original
     *            래핑할 원본 ServletOutputStream
     * @return 래핑된 ServletOutputStreamWrapper 또는 원본 (조건 미충족 시)
     */
    public static Object wrapOutputStream(Object response, Object original) {
        // On the response side no request attribute is used. The duplicate guard lives on the
        // trace context, so the context has to be looked up before that check.
        if (original == null)
            return null;
        // original이 ServletOutputStream이 아닌 경우
        if (!(original instanceof ServletOutputStream))
            return original;

        ServletOutputStream originalStream = (ServletOutputStream) original;

        if (!ConfTrace.trace_http_body_enabled) {
            return original;
        }

        if (original instanceof ServletOutputStreamWrapper) {
            return original;
        }

        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return original;

        // 이미 response body가 캡처된 경우 중복 래핑 방지
        if (ctx.responseOutputWrapped) {
            // responseOutputWrapped is shared with wrapWriter, so once either getOutputStream or
            // getWriter has been wrapped in a transaction, the other is returned unwrapped.
            return original;
        }

        int maxSize = ConfTrace.trace_http_body_max_size;
        // Unlike the request side, no charset is passed, and the response's encoding is not
        // consulted.
        BodyBuffer buffer = new BodyBuffer(maxSize);

        // The flag and the buffer go onto the context before the wrapper is returned, so the
        // context holds the response buffer. Nothing in this class reads it back.
        ctx.responseOutputWrapped = true;
        ctx.responseBodyBuffer = buffer;

        if (ConfTrace.debug_http_body_enabled) {
            Logger.println("HttpBodyJakarta", "wrapped outputStream txid=" + ctx.txid);
        }

        return new ServletOutputStreamWrapper(originalStream, buffer);
    }

    /**
     * HttpServletResponse의 getWriter() 메서드 호출 후, 반환된 PrintWriter를 래핑.
     * 
     * @param response
     *            HttpServletResponse 객체
     * @param original
     *            래핑할 원본 PrintWriter
     * @return 래핑된 PrintWriterWrapper 또는 원본 (조건 미충족 시)
     */
    public static Object wrapWriter(Object response, Object original) {
        if (original == null)
            return null;
        if (!(original instanceof PrintWriter))
            return original;

        if (!ConfTrace.trace_http_body_enabled) {
            return original;
        }

        if (original instanceof PrintWriterWrapper) {
            return original;
        }

        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return original;

        // This is the same shared flag that wrapOutputStream sets, so a writer after a wrapped
        // stream, or the reverse, is not captured.
        if (ctx.responseOutputWrapped) {
            return original;
        }

        int maxSize = ConfTrace.trace_http_body_max_size;
        BodyBuffer buffer = new BodyBuffer(maxSize);

        ctx.responseOutputWrapped = true;
        ctx.responseBodyBuffer = buffer;

        if (ConfTrace.debug_http_body_enabled) {
            Logger.println("HttpBodyJakarta", "wrapped writer txid=" + ctx.txid);
        }

        PrintWriter originalWriter = (PrintWriter) original;
        return new PrintWriterWrapper(originalWriter, buffer);
    }

    /**
     * HTTP 요청 본문 데이터를 전송.
     * trace_http_request_body_at_end=true: TraceContext에 버퍼를 보관
     * trace_http_request_body_at_end=false: 즉시 TxMessage/LogSink로 전송
     * 
     * @param buffer
     *            전송할 BodyBuffer
     */
    public static void flushRequestBody(BodyBuffer buffer) {
        // With trace_http_request_body_at_end set, the buffer is only stored on the current
        // context, replacing any earlier one, and nothing is emitted here. With no context the
        // buffer is dropped.
        if (ConfTrace.trace_http_request_body_at_end) {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null)
                ctx.requestBodyBuffer = buffer;
            return;
        }

        String content = buffer.getContent();
        // An empty body emits nothing, for example a stream that reaches EOF on its first read.
        if (content == null || content.length() == 0)
            return;

        TraceContext ctx = TraceContextManager.getLocalContext();
        // txid falls back to an empty string, so the log-sink tag is still set when there is no
        // context.
        String txid = ctx != null ? String.valueOf(ctx.txid) : "";

        // step trace
        if (ConfTrace.trace_http_request_body_step_enabled && ctx != null) {
            // The step trace needs a context; the log sink does not. When the buffer hit its
            // limit, " ...(truncated)" is appended so the trace shows the text is partial.
            String msg = content;
            if (buffer.isLimitReached()) {
                msg += " ...(truncated)";
            }
            TxMessage.trace(ctx, "HTTP Request Body", msg);
        }

        // logsink
        if (ConfLogSink.logsink_http_request_body_enabled) {
            // The log sink gets the content unchanged and marks truncation with a tag instead of a
            // suffix.
            sendLogSink("request.body", txid, content, buffer.isLimitReached());
        }

        if (ConfTrace.debug_http_body_enabled) {
            Logger.println("HttpBodyJakarta", "flushRequestBody txid=" + txid + " length=" + content.length());
        }
    }

    private static void sendLogSink(String httpType, String txid, String content, boolean truncated) {
        try {
            LogSinkPack p = new LogSinkPack();
            p.time = DateUtil.currentTime();
            p.category = ConfLogSink.logsink_http_category;
            p.tags.put("http_data_type", httpType);
            p.tags.put("@txid", txid);
            if (truncated) {
                p.tags.put("@truncated", "true");
            }
            p.content = content;
            DataPackSender.sendLogSink(p, false);
        } catch (Throwable e) {
        }
    }

}
