/*
 * A value carrying raw bytes, type 5 on the wire. write and read go through Value's writeBlob and
 * readBlob, so a null array travels as length -1 and reads back as null.
 */
package valvadex.lang.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BlobValue extends Value {
	public byte[] value;

	public BlobValue() {
	}

	public BlobValue(byte[] value) {
		this.value = value;
	}

	public byte getValueType() {
		return 5;
	}

	public void write(DataOutputStream out) throws IOException {
		writeBlob(out, value);
	}

	public void read(DataInputStream in) throws IOException {
		value = readBlob(in);
	}

	public String toString() {
		return value == null ? "null" : "blob(" + value.length + ")";
	}
}
