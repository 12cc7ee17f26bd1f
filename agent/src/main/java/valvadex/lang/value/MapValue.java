/*
 * A map from string keys to values, type 7, kept in insertion order so that write and toString
 * list the entries in the order they were put. The put overloads wrap primitives and strings, and
 * the getters convert through Value.textOf, longOf and booleanOf, so a missing key gives null, 0
 * or false. getList and getMap return a value only when it is that container type. On the wire an
 * int count is followed by each key as text and then each value with its type byte.
 */
package valvadex.lang.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** String keys to values, in insertion order. */
public class MapValue extends Value {
	private final LinkedHashMap<String, Value> map = new LinkedHashMap<String, Value>();

	public void put(String key, Value v) {
		// Putting an existing key replaces its value but keeps its first position, as
		// LinkedHashMap does.
		map.put(key, v == null ? NullValue.value : v);
	}

	public void put(String key, String s) {
		put(key, s == null ? NullValue.value : new TextValue(s));
	}

	public void put(String key, int n) {
		put(key, new DecimalValue(n));
	}

	public void put(String key, long n) {
		put(key, new DecimalValue(n));
	}

	public void put(String key, boolean b) {
		put(key, new BooleanValue(b));
	}

	public Value get(String key) {
		return map.get(key);
	}

	public String getText(String key) {
		return textOf(map.get(key));
	}

	public int getInt(String key) {
		return (int) longOf(map.get(key));
	}

	public long getLong(String key) {
		return longOf(map.get(key));
	}

	public boolean getBoolean(String key) {
		return booleanOf(map.get(key));
	}

	/** The list under key, or null when absent or not a list. */
	public ListValue getList(String key) {
		Value v = map.get(key);
		return v instanceof ListValue ? (ListValue) v : null;
	}

	public MapValue getMap(String key) {
		Value v = map.get(key);
		return v instanceof MapValue ? (MapValue) v : null;
	}

	/** Puts a new empty list under key, replacing any value there. */
	public ListValue newList(String key) {
		ListValue list = new ListValue();
		map.put(key, list);
		return list;
	}

	/** The list already under key, or a new one put there. */
	public ListValue internList(String key) {
		ListValue list = getList(key);
		return list != null ? list : newList(key);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public Value remove(String key) {
		return map.remove(key);
	}

	public void putAll(MapValue m) {
		// The values of m are added by reference, so later changes to a nested list or map show in
		// both maps. For a key in both maps, m's value wins.
		map.putAll(m.map);
	}

	public Set<String> keys() {
		// The result is a live view of the map. Removing through it removes entries, and changing
		// the map while iterating it can throw ConcurrentModificationException.
		return map.keySet();
	}

	public int size() {
		return map.size();
	}

	public void clear() {
		map.clear();
	}

	public byte getValueType() {
		return 7;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(map.size());
		for (Map.Entry<String, Value> e : map.entrySet()) {
			writeText(out, e.getKey());
			writeValue(out, e.getValue());
		}
	}

	public void read(DataInputStream in) throws IOException {
		// Clearing first means a map reused for reading holds only the entries from the stream.
		map.clear();
		for (int i = in.readInt(); i > 0; i--) {
			String key = readText(in);
			map.put(key, readValue(in));
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Value> e : map.entrySet()) {
			// Keys go through TextValue so they print quoted and escaped. The comma test on
			// sb.length() works because only the opening brace precedes the first entry.
			sb.append(sb.length() > 1 ? "," : "").append(new TextValue(e.getKey())).append(':').append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
