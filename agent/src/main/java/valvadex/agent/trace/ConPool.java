/*
 * Keeps a list of weak references to pool instances for each pool-class key. add is synchronized
 * and publishes a fresh list each time, while keys and getObjectEnum read the map for whoever
 * lists the pools.
 */
package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

/**
 * Pool objects by the key ConnectionPoolASM gives their class, added by the rewritten constructors.
 * They are held weakly, so a pool the application drops is not kept alive.
 */
public class ConPool {
	private static StringKeyLinkedMap<List<WeakReference<Object>>> pools = new StringKeyLinkedMap<List<WeakReference<Object>>>();

	/**
	 * Called at the end of each constructor of a pool class. A pool met again (a constructor calling
	 * another) is not added twice; cleared references are dropped. A new list replaces the old one,
	 * so an enumeration already handed out is not disturbed.
	 */
	public static synchronized void add(String key, Object pool) {
		List<WeakReference<Object>> old = pools.get(key);
		List<WeakReference<Object>> list = new ArrayList<WeakReference<Object>>();
		// Copies the live references of the old list; finding the same instance ends the call at
		// once and leaves the old list in place.
		for (int i = 0; old != null && i < old.size(); i++) {
			Object o = old.get(i).get();
			// Compares by identity rather than equals, so two equal but distinct pools are both
			// kept.
			if (o == pool)
				return;
			if (o != null)
				list.add(old.get(i));
		}
		list.add(new WeakReference<Object>(pool));
		pools.put(key, list);
	}

	public static StringEnumer keys() {
		return pools.keys();
	}

	public static Enumeration<WeakReference<Object>> getObjectEnum(String key) {
		List<WeakReference<Object>> list = pools.get(key);
		// An unknown key gives an empty enumeration rather than null.
		return Collections.enumeration(list == null ? Collections.<WeakReference<Object>> emptyList() : list);
	}
}
