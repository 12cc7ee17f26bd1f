/*
 * Passes every write, flush and close to a jakarta.servlet output stream and copies the written
 * bytes into a BodyBuffer. A write reaches the delegate before it is copied, so bytes from a write
 * the delegate rejects with an exception are never recorded. close marks the buffer complete
 * before the delegate is closed.
 */
package valvadex.xtra.jakarta.body;

import java.io.IOException;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import valvadex.agent.trace.body.BodyBuffer;

/**
 * HTTP Response OutputStream Wrapper: copies what HttpServletResponse.getOutputStream() writes into
 * the response body buffer, which stays on the trace context and is sent when the transaction ends.
 */
public class ServletOutputStreamWrapper extends ServletOutputStream {
	private final ServletOutputStream delegate;
	private final BodyBuffer buffer;

	public ServletOutputStreamWrapper(ServletOutputStream delegate, BodyBuffer buffer) {
		this.delegate = delegate;
		this.buffer = buffer;
	}

	@Override
	public void write(int b) throws IOException {
		// Recorded only after the client got it; print(...) of ServletOutputStream comes here too.
		delegate.write(b);
		buffer.appendByte(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		delegate.write(b);
		// Recorded as offset 0, length b.length, the same bytes as the delegate write.
		buffer.append(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		delegate.write(b, off, len);
		// off and len are shared with the delegate call, so the buffer holds exactly what went
		// out.
		buffer.append(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		// Flushing changes nothing in the buffer and is only passed through.
		delegate.flush();
	}

	@Override
	public void close() throws IOException {
		// Marking complete comes first, so it happens even when the delegate's close throws.
		buffer.markComplete();
		delegate.close();
	}

	@Override
	public boolean isReady() {
		// Readiness comes from the delegate; the wrapper holds no non-blocking state.
		return delegate.isReady();
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		// The listener belongs on the delegate, since that stream signals when writing is
		// possible.
		delegate.setWriteListener(writeListener);
	}
}
