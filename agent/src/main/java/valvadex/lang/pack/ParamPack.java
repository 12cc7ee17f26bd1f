/*
 * A command name plus a keyed value map, with typed getters and setters that delegate straight to
 * the map; the wire form is cmd followed by the map.
 */
package valvadex.lang.pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/** A command (cmd) and its arguments; the agent sends the same pack back filled with the answer. */
public class ParamPack extends Pack {
	public String cmd;
	/**
	 * Not final: setMapValue swaps it, and the getters and write then use the new map.
	 */
	private MapValue map = new MapValue();

	public String getText(String key) {
		return map.getText(key);
	}

	public int getInt(String key) {
		return map.getInt(key);
	}

	public long getLong(String key) {
		return map.getLong(key);
	}

	public boolean getBoolean(String key) {
		return map.getBoolean(key);
	}

	public Value get(String key) {
		return map.get(key);
	}

	public void put(String key, Value v) {
		map.put(key, v);
	}

	public void put(String key, String s) {
		map.put(key, s);
	}

	public void put(String key, int n) {
		map.put(key, n);
	}

	public void put(String key, long n) {
		map.put(key, n);
	}

	public void put(String key, boolean b) {
		map.put(key, b);
	}

	public Value remove(String key) {
		return map.remove(key);
	}

	public ListValue newList(String key) {
		return map.newList(key);
	}

	public void clear() {
		map.clear();
	}

	public void setMapValue(MapValue m) {
		// Stores the reference itself, so later changes to m show up in this pack and the reverse.
		map = m;
	}

	public MapValue getMapValue() {
		// The live map, not a copy; editing it changes what write sends.
		return map;
	}

	public byte getPackType() {
		return 1;
	}

	public void write(DataOutputStream out) throws IOException {
		Value.writeText(out, cmd);
		map.write(out);
	}

	public void read(DataInputStream in) throws IOException {
		cmd = Value.readText(in);
		map.read(in);
	}
}
