/*
 * The null value, type 0, carries no payload bytes, and readValue returns the one shared instance
 * without reading anything.
 */
package valvadex.lang.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class NullValue extends Value {
	public static final NullValue value = new NullValue();

	public byte getValueType() {
		return 0;
	}

	public void write(DataOutputStream out) {
	}

	public void read(DataInputStream in) {
	}

	public String toString() {
		return "null";
	}
}
