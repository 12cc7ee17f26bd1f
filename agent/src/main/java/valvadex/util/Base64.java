/*
 * Standard-alphabet Base64 with padding and no line breaks, through java.util.Base64's basic
 * encoder and decoder.
 */
package valvadex.util;

public class Base64 {

	public static String encode(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	/** Throws IllegalArgumentException for text that is not base 64. */
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
