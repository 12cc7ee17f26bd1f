/*
 * A boolean value, type 1, written as the single byte of writeBoolean. The no-argument constructor
 * leaves it false until readValue calls read to fill it from the stream.
 */
package valvadex.lang.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BooleanValue extends Value {
	public boolean value;

	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return 1;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeBoolean(value);
	}

	public void read(DataInputStream in) throws IOException {
		value = in.readBoolean();
	}

	public String toString() {
		return String.valueOf(value);
	}
}
