/*
 * Each byte is xored into the hash and then multiplied, with int overflow wrapping. A null gives
 * 0, while empty input leaves the starting value unchanged.
 */
package valvadex.util;

import java.nio.charset.StandardCharsets;

/** A stable 32-bit hash (FNV-1a) of text ids; the same text gives the same hash on every JVM. */
public class HashUtil {

	public static int hash(String s) {
		return s == null ? 0 : hash(s.getBytes(StandardCharsets.UTF_8));
	}

	public static int hash(byte[] b) {
		if (b == null)
			return 0;
		int h = 0x811c9dc5;
		for (int i = 0; i < b.length; i++) {
			h ^= b[i] & 0xff;
			h *= 0x01000193;
		}
		return h;
	}
}
