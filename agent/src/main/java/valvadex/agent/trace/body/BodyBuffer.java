/*
 * Collects a captured body up to a limit of units. Bytes go into a growing array and chars into a
 * StringBuilder, and length counts both against the same capacity. getContent decodes the bytes
 * and appends the chars.
 */
package valvadex.agent.trace.body;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Holds the first bytes or chars of an HTTP body, up to its capacity. What does not fit is
 * dropped and marks the buffer as cut; nothing is kept once it is marked complete.
 */
public class BodyBuffer {
	private final int capacity;
	private final Charset charset;
	private byte[] bytes = new byte[0];
	private final StringBuilder chars = new StringBuilder();
	/**
	 * Bytes plus chars kept so far; never more than capacity.
	 */
	private int length;
	private boolean limitReached;
	private boolean complete;

	public BodyBuffer(int capacity) {
		this(capacity, null);
	}

	/** Bytes are decoded with the charset; a missing or unknown one reads as UTF-8. */
	public BodyBuffer(int capacity, String charset) {
		// A negative capacity becomes 0, so every append is dropped and marks the buffer as cut.
		this.capacity = Math.max(0, capacity);
		Charset cs;
		try {
			cs = charset == null ? null : Charset.forName(charset);
		} catch (Exception e) {
			cs = null;
		}
		this.charset = cs != null ? cs : Charset.forName("UTF-8");
	}

	public synchronized void appendByte(int b) {
		if (room(1) == 1) {
			grow(length + 1);
			bytes[length++] = (byte) b;
		}
	}

	public synchronized void append(byte[] b, int off, int len) {
		int n = room(len);
		if (n > 0) {
			grow(length + n);
			System.arraycopy(b, off, bytes, length, n);
			length += n;
		}
	}

	public synchronized void appendChars(char[] c, int off, int len) {
		int n = room(len);
		if (n > 0) {
			chars.append(c, off, n);
			length += n;
		}
	}

	public synchronized void appendString(String s) {
		if (s == null) {
			return;
		}
		int n = room(s.length());
		if (n > 0) {
			chars.append(s, 0, n);
			length += n;
		}
	}

	/** How many of len units fit; a shortfall marks the buffer as cut. */
	private int room(int len) {
		// A complete buffer, or a non-positive len, returns 0 without marking the buffer as cut.
		if (complete || len <= 0) {
			return 0;
		}
		// Example: capacity 10, length 6 and len 8 give n = 4 and mark the buffer as cut.
		int n = Math.min(len, capacity - length);
		if (n < len) {
			limitReached = true;
		}
		return n;
	}

	private void grow(int need) {
		if (need > bytes.length) {
			// Grows to twice the size plus 64, capped at capacity: from empty, with capacity 1000,
			// the first byte allocates 64.
			bytes = Arrays.copyOf(bytes, Math.min(capacity, Math.max(need, bytes.length * 2 + 64)));
		}
	}

	public synchronized void markComplete() {
		complete = true;
	}

	/** The decoded bytes followed by the chars. */
	public synchronized String getContent() {
		// The bytes kept are length minus the chars; they are decoded and placed before all the
		// chars.
		int nb = length - chars.length();
		return nb == 0 ? chars.toString() : new String(bytes, 0, nb, charset) + chars;
	}

	public synchronized boolean isLimitReached() {
		return limitReached;
	}

	public synchronized int length() {
		return length;
	}

	public int capacity() {
		return capacity;
	}
}
