/*
 * Gives wall-clock time and a monotonic millisecond reading. Differences between nanoToMillis
 * values stay correct when the system clock is set.
 */
package valvadex.util;

public class DateUtil {

	/** Epoch milliseconds. */
	public static long now() {
		return System.currentTimeMillis();
	}

	public static long currentTime() {
		return now();
	}

	/** Monotonic milliseconds for measuring durations; not a wall-clock time. */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}
}
