/*
 * Wraps a response PrintWriter so that text written by the application reaches the real writer and
 * is also copied into a BodyBuffer. Each override writes to the delegate first and then appends
 * the same characters. Closing marks the buffer complete but, unlike the request wrappers, flushes
 * nothing anywhere.
 */
package valvadex.xtra.http.body;

import java.io.PrintWriter;

import valvadex.agent.trace.body.BodyBuffer;

/**
 * HTTP PrintWriter Wrapper
 * HttpServletResponse.getWriter()를 통해 반환된 PrintWriter를 wrap하여 응답 본문(Body)을 수집
 */
public class PrintWriterWrapper extends PrintWriter {
	private final PrintWriter delegate;
	private final BodyBuffer buffer;

	public PrintWriterWrapper(PrintWriter delegate, BodyBuffer buffer) {
		// Because the superclass is built on the delegate, inherited methods such as print(int)
		// and print(char) go through the overridden write methods and are captured too.
		super(delegate);
		this.delegate = delegate;
		this.buffer = buffer;
	}

	@Override
	public void write(int c) {
		delegate.write(c);
		buffer.appendString(String.valueOf((char) c));
	}

	@Override
	public void write(char[] buf) {
		delegate.write(buf);
		buffer.appendChars(buf, 0, buf.length);
	}

	@Override
	public void write(char[] buf, int off, int len) {
		delegate.write(buf, off, len);
		buffer.appendChars(buf, off, len);
	}

	@Override
	public void write(String s) {
		delegate.write(s);
		buffer.appendString(s);
	}

	@Override
	public void write(String s, int off, int len) {
		delegate.write(s, off, len);
		// Only the written slice is captured; for s="hello", off=1 and len=3, the buffer gets
		// "ell".
		buffer.appendString(s.substring(off, off + len));
	}

	@Override
	public void print(String s) {
		delegate.print(s);
		buffer.appendString(s);
	}

	@Override
	public void println(String s) {
		delegate.println(s);
		// The buffer records "\n" for the line end, even though the delegate writes the platform
		// line separator.
		buffer.appendString(s);
		buffer.appendString("\n");
	}

	@Override
	public void println() {
		delegate.println();
		buffer.appendString("\n");
	}

	@Override
	public void flush() {
		delegate.flush();
	}

	@Override
	public void close() {
		// Writer가 닫히면 버퍼를 완료 상태로 표시
		buffer.markComplete();
		delegate.close();
	}

	@Override
	public boolean checkError() {
		return delegate.checkError();
	}
}
