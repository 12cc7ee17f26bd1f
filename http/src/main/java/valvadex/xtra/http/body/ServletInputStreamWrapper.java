/*
 * Wraps a request ServletInputStream so that every byte the application reads is also copied into
 * a BodyBuffer. Each read forwards to the delegate and then appends the bytes actually returned.
 * End of input, or close, triggers a one-time completion and HttpBodyCapture.flushRequestBody. The
 * readiness, listener and available calls pass straight through without capture.
 */
package valvadex.xtra.http.body;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.body.BodyBuffer;

/**
 * HTTP Request InputStream Wrapper
 * HttpServletRequest.getInputStream()을 통해 반환된 원본 스트림을 wrap하여 요청 본문(Body) 수집
 */
public class ServletInputStreamWrapper extends ServletInputStream {
	private final ServletInputStream delegate;
	private final BodyBuffer buffer;
	/**
	 * Set by the first onEof, so repeated -1 reads and a later close flush the body only once.
	 */
	private boolean eofSent;

	public ServletInputStreamWrapper(ServletInputStream delegate, BodyBuffer buffer) {
		this.delegate = delegate;
		this.buffer = buffer;
		this.eofSent = false;
	}

	@Override
	public int read() throws IOException {
		int b = delegate.read();
		if (b == -1) {
			onEof();
		} else {
			// Here b is in the range 0 to 255, because -1 was handled above.
			buffer.appendByte(b);
		}
		return b;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int len = delegate.read(b);
		if (len == -1) {
			onEof();
		} else if (len > 0) {
			buffer.append(b, 0, len);
		}
		return len;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int bytesRead = delegate.read(b, off, len);
		if (bytesRead == -1) {
			onEof();
		} else if (bytesRead > 0) {
			buffer.append(b, off, bytesRead);
			if (ConfTrace.debug_http_body_enabled) {
				Logger.println("HttpBody", 10, "read " + bytesRead + " bytes, total=" + buffer.length() + "/" + buffer.capacity());
			}
		}
		return bytesRead;
	}

	@Override
	public int readLine(byte[] b, int off, int len) throws IOException {
		int bytesRead = delegate.readLine(b, off, len);
		if (bytesRead == -1) {
			onEof();
		} else if (bytesRead > 0) {
			// The count returned by readLine includes the newline byte when one was read, so
			// captured lines keep their own line endings.
			buffer.append(b, off, bytesRead);
		}
		return bytesRead;
	}

	@Override
	public void close() throws IOException {
		// Closing before EOF still flushes whatever has been read so far.
		onEof();
		delegate.close();
	}

	@Override
	public boolean isFinished() {
		return delegate.isFinished();
	}

	@Override
	public boolean isReady() {
		return delegate.isReady();
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		// The listener is registered on the delegate, so asynchronous callbacks come from the
		// container's stream; data is captured only when the application reads through this
		// wrapper.
		delegate.setReadListener(readListener);
	}

	@Override
	public int available() throws IOException {
		return delegate.available();
	}

	private void onEof() {
		if (!eofSent) {
			eofSent = true;
			buffer.markComplete();
			// EOF 도달 시 한 번만 요청 본문을 flush
			HttpBodyCapture.flushRequestBody(buffer);
		}
	}
}
