/*
 * A null array and a zero-length one both count as empty.
 */
package valvadex.util;

public class ArrayUtil {

	public static boolean isEmpty(byte[] b) {
		return b == null || b.length == 0;
	}
}
