/*
 * Formats IP addresses as text. The int form shifts out each byte, with an unsigned shift for the
 * top byte so values above 127 stay positive; the byte form relies on InetAddress.
 */
package valvadex.util;

import java.net.InetAddress;

public class IPUtil {

	/** The address held in an int, high byte first, e.g. 0x7f000001 gives "127.0.0.1". */
	public static String toString(int ip) {
		return (ip >>> 24) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}

	/** Dotted text of a 4-byte address (an IPv6 one of 16 bytes too); "" for null or another length. */
	public static String toString(byte[] ip) {
		try {
			return ip == null ? "" : InetAddress.getByAddress(ip).getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}
}
