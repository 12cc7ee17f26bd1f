/*
 * A map from long keys to values, kept in insertion order, where each operation holds the
 * instance's monitor. keys and values copy the contents under the lock. sortOut copies the entries
 * under the lock, sorts them outside it and builds a new map in that order, leaving this map
 * unchanged.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * long-keyed map in insertion order. It is safe for one thread to read while others put and remove:
 * every method locks the map, and keys(), values() and sortOut() work on a copy.
 */
public class LongKeyLinkedMap<V> {
	private final LinkedHashMap<Long, V> map = new LinkedHashMap<Long, V>();

	public synchronized V get(long key) {
		return map.get(key);
	}

	public synchronized V put(long key, V value) {
		// Replacing an existing key keeps its place in the order.
		return map.put(key, value);
	}

	public synchronized V remove(long key) {
		return map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized long[] keys() {
		long[] out = new long[map.size()];
		Iterator<Long> it = map.keySet().iterator();
		for (int i = 0; i < out.length; i++)
			out[i] = it.next();
		return out;
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}

	/** A new map holding the current entries in the comparator's order. */
	public LongKeyLinkedMap<V> sortOut(Comparator<LongKeyLinkedEntry<V>> c) {
		List<LongKeyLinkedEntry<V>> list = new ArrayList<LongKeyLinkedEntry<V>>();
		synchronized (this) {
			for (Map.Entry<Long, V> e : map.entrySet())
				list.add(new LongKeyLinkedEntry<V>(e.getKey(), e.getValue()));
		}
		// Sorting outside the lock means puts and removes on this map do not wait on the
		// comparator.
		Collections.sort(list, c);
		LongKeyLinkedMap<V> out = new LongKeyLinkedMap<V>();
		for (int i = 0; i < list.size(); i++)
			out.map.put(list.get(i).key, list.get(i).value);
		return out;
	}

	public static class LongKeyLinkedEntry<V> {
		private final long key;
		private final V value;

		LongKeyLinkedEntry(long key, V value) {
			this.key = key;
			this.value = value;
		}

		public long getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
