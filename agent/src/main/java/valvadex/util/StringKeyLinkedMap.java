/*
 * A synchronized map from strings to values that keeps insertion order and can cap its size: after
 * every put and setMax, evict removes entries from the oldest end until at most max remain. intern
 * gets a value or makes one through the create hook, which a subclass must override for intern to
 * add keys.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * String-keyed map in insertion order. With setMax the oldest entries are dropped beyond the limit.
 * keys() and values() walk a copy, so the map may change while they are read.
 */
public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, V> map = new LinkedHashMap<String, V>();
	private int max = Integer.MAX_VALUE;

	public synchronized StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		evict();
		return this;
	}

	/** The value made by intern for a missing key; subclasses override it. */
	protected V create(String key) {
		throw new UnsupportedOperationException("create " + key);
	}

	/** The value of key, created and put when missing. */
	public synchronized V intern(String key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			// Because put may evict, a max of 0 drops the new entry at once, though intern still
			// returns it.
			put(key, v);
		}
		return v;
	}

	public synchronized V get(String key) {
		return map.get(key);
	}

	/** A new key goes last; the old value is returned. */
	public synchronized V put(String key, V value) {
		// Replacing a key keeps its old position, so the key is not moved away from eviction.
		V old = map.put(key, value);
		evict();
		return old;
	}

	public synchronized V remove(String key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized StringEnumer keys() {
		return new StringEnumer(map.keySet().toArray(new String[map.size()]));
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}

	private void evict() {
		Iterator<String> it = map.keySet().iterator();
		// With max 2 and keys a and b, putting c removes a, the first key in the iteration.
		for (int n = map.size(); n > max; n--) {
			it.next();
			it.remove();
		}
	}
}
