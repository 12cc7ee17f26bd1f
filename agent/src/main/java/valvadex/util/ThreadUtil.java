/*
 * Wraps sleep and wait so callers need not handle InterruptedException; the exception is swallowed
 * and the thread's interrupt flag is not set again.
 */
package valvadex.util;

public class ThreadUtil {

	/** Sleeps; an interrupt only ends the sleep early. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** o.wait() for a caller holding o's lock; an interrupt only ends the wait early. */
	public static void wait(Object o) {
		try {
			o.wait();
		} catch (InterruptedException e) {
		}
	}
}
