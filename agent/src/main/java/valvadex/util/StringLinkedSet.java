/*
 * Keeps strings as keys of a StringKeyLinkedMap whose values are all Boolean.TRUE; each method
 * delegates to that map, so its ordering and limit rules apply.
 */
package valvadex.util;

/** String set in insertion order; with setMax the oldest are dropped beyond the limit. */
public class StringLinkedSet {
	private final StringKeyLinkedMap<Boolean> map = new StringKeyLinkedMap<Boolean>();

	public StringLinkedSet setMax(int max) {
		map.setMax(max);
		return this;
	}

	public void put(String key) {
		map.put(key, Boolean.TRUE);
	}

	public boolean contains(String key) {
		return map.containsKey(key);
	}

	public void remove(String key) {
		map.remove(key);
	}

	public int size() {
		return map.size();
	}
}
