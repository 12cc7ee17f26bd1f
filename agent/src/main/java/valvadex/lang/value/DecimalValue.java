/*
 * A 64-bit integer value, type 2, written as eight big-endian bytes. The int overloads of
 * ListValue and MapValue widen into it, and readValue uses the empty constructor before read.
 */
package valvadex.lang.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DecimalValue extends Value {
	public long value;

	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return 2;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeLong(value);
	}

	public void read(DataInputStream in) throws IOException {
		value = in.readLong();
	}

	public String toString() {
		return String.valueOf(value);
	}
}
