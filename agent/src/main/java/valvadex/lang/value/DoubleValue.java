/*
 * A double value, type 3, written as eight bytes by writeDouble. Value.longOf truncates it toward
 * zero when it is read as a number, so 2.9 gives 2 and -2.9 gives -2.
 */
package valvadex.lang.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DoubleValue extends Value {
	public double value;

	public DoubleValue() {
	}

	public DoubleValue(double value) {
		this.value = value;
	}

	public byte getValueType() {
		return 3;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeDouble(value);
	}

	public void read(DataInputStream in) throws IOException {
		value = in.readDouble();
	}

	public String toString() {
		return String.valueOf(value);
	}
}
