/*
 * An ordered list of values, type 6. The add overloads wrap Java primitives and strings in value
 * objects, and the typed getters convert them back through Value.textOf and longOf. On the wire an
 * int count comes first, then each element with its own type byte, so lists can hold maps and
 * lists to any depth.
 */
package valvadex.lang.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ListValue extends Value {
	private final ArrayList<Value> list = new ArrayList<Value>();

	/** A null value is kept as NullValue, so the list keeps its length. */
	public void add(Value v) {
		list.add(v == null ? NullValue.value : v);
	}

	public void add(String s) {
		add(s == null ? NullValue.value : new TextValue(s));
	}

	public void add(int n) {
		add(new DecimalValue(n));
	}

	public void add(long n) {
		add(new DecimalValue(n));
	}

	public void add(boolean b) {
		add(new BooleanValue(b));
	}

	public int size() {
		return list.size();
	}

	public Value get(int i) {
		return list.get(i);
	}

	public String getString(int i) {
		return textOf(list.get(i));
	}

	public int getInt(int i) {
		// The narrowing cast keeps the low 32 bits, so a stored 4294967297 reads as 1.
		return (int) longOf(list.get(i));
	}

	public long getLong(int i) {
		return longOf(list.get(i));
	}

	public byte getValueType() {
		return 6;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(list.size());
		for (int i = 0; i < list.size(); i++) {
			writeValue(out, list.get(i));
		}
	}

	public void read(DataInputStream in) throws IOException {
		// read replaces the content rather than appending to it, and a zero or negative count
		// leaves the list empty.
		list.clear();
		for (int i = in.readInt(); i > 0; i--) {
			list.add(readValue(in));
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			sb.append(i > 0 ? "," : "").append(list.get(i));
		}
		return sb.append(']').toString();
	}
}
