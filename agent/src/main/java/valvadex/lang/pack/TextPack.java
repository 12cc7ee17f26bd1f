/*
 * Pairs a hash with its text under a kind byte, written as xtype, hash, text.
 */
package valvadex.lang.pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.Value;

/** The text behind a hash that other packs and steps carry; xtype tells which registry (SQL, method...). */
public class TextPack extends Pack {
	public byte xtype;
	public int hash;
	public String text;

	public byte getPackType() {
		// Must match case 2 of Pack.readPack, or the receiver reads the bytes as a different
		// class.
		return 2;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeByte(xtype);
		out.writeInt(hash);
		Value.writeText(out, text);
	}

	public void read(DataInputStream in) throws IOException {
		xtype = in.readByte();
		hash = in.readInt();
		text = Value.readText(in);
	}
}
