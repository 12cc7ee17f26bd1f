/*
 * Splits a packed long into its two halves. For -1L, both halves give -1.
 */
package valvadex.util;

/** A long that packs two ints: the high and the low 32 bits. */
public class BitUtil {

	public static int getHigh(long v) {
		return (int) (v >>> 32);
	}

	public static int getLow(long v) {
		return (int) v;
	}
}
