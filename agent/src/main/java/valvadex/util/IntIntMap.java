/*
 * An int-to-int map over a boxed HashMap. Every method is synchronized on the instance, so the
 * read and write in add happen as one step.
 */
package valvadex.util;

import java.util.HashMap;
import java.util.Iterator;

public class IntIntMap {
	private final HashMap<Integer, Integer> map;

	public IntIntMap() {
		this(16, 0.75f);
	}

	public IntIntMap(int initCapacity, float loadFactor) {
		map = new HashMap<Integer, Integer>(initCapacity, loadFactor);
	}

	/** 0 when absent. */
	public synchronized int get(int key) {
		Integer v = map.get(key);
		return v == null ? 0 : v.intValue();
	}

	public synchronized void put(int key, int value) {
		map.put(key, value);
	}

	/** Adds delta to the current value (0 when absent) and returns the sum. */
	public synchronized int add(int key, int delta) {
		// The call to get re-enters the monitor already held, which Java allows. Without the lock
		// around both steps, two concurrent adds could lose a delta.
		int v = get(key) + delta;
		map.put(key, v);
		return v;
	}

	public synchronized boolean containsKey(int key) {
		return map.containsKey(key);
	}

	/** A copy of the keys. */
	public synchronized int[] keys() {
		int[] out = new int[map.size()];
		Iterator<Integer> it = map.keySet().iterator();
		// The size is taken under the same lock as the iteration, so it.next() never runs past the
		// end.
		for (int i = 0; i < out.length; i++)
			out[i] = it.next();
		return out;
	}

	public synchronized int size() {
		return map.size();
	}
}
