/*
 * Wraps a request BufferedReader so that each character the application reads is also copied into
 * a BodyBuffer. Every read path first forwards to the delegate and then appends what came back.
 * Reaching end of input, or closing the reader, marks the buffer complete and passes it to
 * HttpBodyCapture.flushRequestBody, at most once per wrapper.
 */
package valvadex.xtra.http.body;

import java.io.BufferedReader;
import java.io.IOException;

import valvadex.agent.trace.body.BodyBuffer;

/**
 * HTTP BufferedReader Wrapper
 * HttpServletRequest.getReader()를 통해 반환된 BufferedReader를 wrap하여 요청 본문(Body)을 수집
 */
public class BufferedReaderWrapper extends BufferedReader {
	private final BufferedReader delegate;
	private final BodyBuffer buffer;
	/**
	 * Guards onEof so that another read at end of input, or a close after EOF, does not flush the
	 * same body a second time.
	 */
	private boolean eofSent;

	public BufferedReaderWrapper(BufferedReader delegate, BodyBuffer buffer) {
		super(delegate);
		this.delegate = delegate;
		this.buffer = buffer;
		this.eofSent = false;
	}

	@Override
	public int read() throws IOException {
		int ch = delegate.read();
		if (ch == -1) {
			onEof();
		} else {
			buffer.appendString(String.valueOf((char) ch));
		}
		return ch;
	}

	@Override
	public int read(char[] cbuf) throws IOException {
		int len = delegate.read(cbuf);
		if (len == -1) {
			onEof();
		} else if (len > 0) {
			buffer.appendChars(cbuf, 0, len);
		}
		return len;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int charsRead = delegate.read(cbuf, off, len);
		if (charsRead == -1) {
			onEof();
		} else if (charsRead > 0) {
			buffer.appendChars(cbuf, off, charsRead);
		}
		return charsRead;
	}

	@Override
	public String readLine() throws IOException {
		String line = delegate.readLine();
		if (line == null) {
			onEof();
		} else {
			// readLine strips the line terminator, so one \n is recorded per line whatever the
			// source used; for example, input "a\r\nb" is captured as "a\nb\n".
			buffer.appendString(line);
			buffer.appendString("\n");
		}
		return line;
	}

	@Override
	public boolean ready() throws IOException {
		return delegate.ready();
	}

	@Override
	public void close() throws IOException {
		// Closing before EOF still flushes, so a partly read body is reported as it stands.
		onEof();
		delegate.close();
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped characters never reach the buffer, so the captured body can have gaps.
		return delegate.skip(n);
	}

	@Override
	public boolean markSupported() {
		return delegate.markSupported();
	}

	@Override
	public void mark(int readAheadLimit) throws IOException {
		delegate.mark(readAheadLimit);
	}

	@Override
	public void reset() throws IOException {
		delegate.reset();
	}

	private void onEof() {
		if (!eofSent) {
			eofSent = true;
			buffer.markComplete();
			HttpBodyCapture.flushRequestBody(buffer);
		}
	}
}
