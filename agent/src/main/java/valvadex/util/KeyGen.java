/*
 * Each call advances a shared atomic counter by a fixed step and then mixes the result. The loop
 * runs again only in the case where the mix gives zero.
 */
package valvadex.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public class KeyGen {
	private static final AtomicLong seq = new AtomicLong(new SecureRandom().nextLong());

	/**
	 * A random-looking, non-zero id. A counter from a random start goes through a one-to-one mix
	 * (splitmix64), so no id repeats within a JVM.
	 */
	public static long next() {
		long z;
		do {
			z = seq.addAndGet(0x9E3779B97F4A7C15L);
			z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
			z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
			z = z ^ (z >>> 31);
		} while (z == 0);
		return z;
	}
}
