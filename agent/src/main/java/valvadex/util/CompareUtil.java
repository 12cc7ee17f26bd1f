/*
 * Two arrays are equal when they are the same reference or have the same content, and a null
 * matches only another null. compareTo orders longs ascending without subtracting, so it cannot
 * overflow.
 */
package valvadex.util;

import java.security.MessageDigest;

public class CompareUtil {

	/** Same content; the time does not depend on where the first difference is (used for keys). */
	public static boolean equals(byte[] a, byte[] b) {
		return a == b || (a != null && b != null && MessageDigest.isEqual(a, b));
	}

	public static int compareTo(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}
}
