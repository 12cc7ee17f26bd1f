/*
 * The long is read as unsigned base 32, so negative longs print as long digit strings and still
 * parse back. For example, 32 gives "10".
 */
package valvadex.util;

/** A long as base-32 text (digits 0-9a-v, read as unsigned), safe in a cookie value. */
public class Hexa32 {

	public static String toString32(long v) {
		return Long.toUnsignedString(v, 32);
	}

	/** The long of toString32's text; 0 for null or text that is not base 32. */
	public static long toLong32(String s) {
		try {
			return s == null ? 0 : Long.parseUnsignedLong(s.trim(), 32);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
