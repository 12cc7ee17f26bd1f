/*
 * A string value, type 4, written through Value.writeText as a UTF-8 byte length followed by the
 * bytes, with null sent as length -1.
 */
package valvadex.lang.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TextValue extends Value {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return 4;
	}

	public void write(DataOutputStream out) throws IOException {
		writeText(out, value);
	}

	public void read(DataInputStream in) throws IOException {
		value = readText(in);
	}

	/** Quoted and escaped, so that any text prints on one line. */
	public String toString() {
		if (value == null) {
			return "null";
		}
		// The capacity is the length plus the two quotes, and any escapes grow the builder past
		// that.
		StringBuilder sb = new StringBuilder(value.length() + 2).append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '"':
				case '\\':
					sb.append('\\').append(c);
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					// Other control characters below space become a backslash, the letter u and
					// four hex digits, so char 1 prints as that prefix followed by 0001.
					if (c < ' ') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.append('"').toString();
	}
}
