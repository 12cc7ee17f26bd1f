/*
 * Hands out the array's strings once each, in order. nextString past the end throws
 * NoSuchElementException, so check hasMoreElements first.
 */
package valvadex.util;

import java.util.NoSuchElementException;

/** Walks a fixed array of keys, so the map it came from may change meanwhile. */
public class StringEnumer {
	private final String[] keys;
	private int pos;

	public StringEnumer(String[] keys) {
		this.keys = keys;
	}

	public boolean hasMoreElements() {
		return pos < keys.length;
	}

	public String nextString() {
		if (pos >= keys.length)
			throw new NoSuchElementException();
		return keys[pos++];
	}
}
