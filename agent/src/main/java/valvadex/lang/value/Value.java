/*
 * Holds the base of the wire format's typed values and its shared codec. writeValue puts the type
 * byte from getValueType and then lets the subclass write its payload. readValue reads that byte,
 * creates the matching empty subclass and lets it read its payload, so each subclass's write and
 * read must mirror each other byte for byte. Text and blobs share one length-prefixed encoding,
 * and textOf, longOf and booleanOf supply the lenient conversions used by the list and map
 * getters.
 */
package valvadex.lang.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A typed value of the wire format. writeValue/readValue prefix the type byte:
 * 0 null, 1 boolean, 2 decimal, 3 double, 4 text, 5 blob, 6 list, 7 map.
 */
public abstract class Value {

	public abstract byte getValueType();

	public abstract void write(DataOutputStream out) throws IOException;

	public abstract void read(DataInputStream in) throws IOException;

	public static void writeValue(DataOutputStream out, Value v) throws IOException {
		if (v == null) {
			// A Java null is sent as the shared NullValue, so the reader sees type 0 rather than a
			// gap in the stream.
			v = NullValue.value;
		}
		out.writeByte(v.getValueType());
		v.write(out);
	}

	public static Value readValue(DataInputStream in) throws IOException {
		byte type = in.readByte();
		Value v;
		switch (type) {
			case 0:
				return NullValue.value;
			case 1:
				v = new BooleanValue();
				break;
			case 2:
				v = new DecimalValue();
				break;
			case 3:
				v = new DoubleValue();
				break;
			case 4:
				v = new TextValue();
				break;
			case 5:
				v = new BlobValue();
				break;
			case 6:
				v = new ListValue();
				break;
			case 7:
				v = new MapValue();
				break;
			default:
				// An unknown type byte stops the read, since the length of its payload cannot be
				// known and the stream position would be lost.
				throw new IOException("unknown value type " + type);
		}
		v.read(in);
		return v;
	}

	/** A string as its UTF-8 length (-1 for null) and bytes; no 64 KB limit as with writeUTF. */
	public static void writeText(DataOutputStream out, String s) throws IOException {
		writeBlob(out, s == null ? null : s.getBytes("UTF-8"));
	}

	public static String readText(DataInputStream in) throws IOException {
		byte[] b = readBlob(in);
		return b == null ? null : new String(b, "UTF-8");
	}

	public static void writeBlob(DataOutputStream out, byte[] b) throws IOException {
		if (b == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(b.length);
			out.write(b);
		}
	}

	public static byte[] readBlob(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		// The array is sized from the count in the stream before any bytes arrive, and readFully
		// throws EOFException if fewer bytes follow.
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	/** Text of a value for getText/getString: null for absent or NullValue, the plain string of a TextValue. */
	static String textOf(Value v) {
		return v == null || v instanceof NullValue ? null : v instanceof TextValue ? ((TextValue) v).value : v.toString();
	}

	/** Number of a value for getInt/getLong: 0 when absent or not a number. */
	static long longOf(Value v) {
		if (v instanceof DecimalValue) {
			return ((DecimalValue) v).value;
		}
		if (v instanceof DoubleValue) {
			return (long) ((DoubleValue) v).value;
		}
		if (v instanceof TextValue) {
			try {
				// Only whole numbers in decimal parse. Text such as "1.5", or a TextValue holding
				// a null string, throws here, is caught and gives 0.
				return Long.parseLong(((TextValue) v).value.trim());
			} catch (RuntimeException e) {
			}
		}
		return 0;
	}

	static boolean booleanOf(Value v) {
		if (v instanceof BooleanValue) {
			return ((BooleanValue) v).value;
		}
		// Text counts as true only when it equals "true" ignoring case. Any other value is true
		// when longOf gives a non-zero number, so DecimalValue 2 is true and an absent value is
		// false.
		return v instanceof TextValue ? "true".equalsIgnoreCase(((TextValue) v).value) : longOf(v) != 0;
	}
}
