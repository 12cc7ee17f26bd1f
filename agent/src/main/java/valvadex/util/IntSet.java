/*
 * A synchronized set of ints, where putting a duplicate has no effect.
 */
package valvadex.util;

import java.util.HashSet;

public class IntSet {
	private final HashSet<Integer> set = new HashSet<Integer>();

	public synchronized void put(int v) {
		set.add(v);
	}

	public synchronized boolean contains(int v) {
		return set.contains(v);
	}
}
