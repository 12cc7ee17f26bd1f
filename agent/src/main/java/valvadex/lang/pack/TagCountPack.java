/*
 * Serializes category, time, tags and fields in that order, and read mirrors it. Here category
 * comes before time, unlike LogSinkPack.
 */
package valvadex.lang.pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/** Rows of a category: tags name the source, fields hold one list per column. */
public class TagCountPack extends Pack {
	public String category;
	public long time;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public void putTag(String key, String value) {
		// Same as tags.put with a string value.
		tags.put(key, value);
	}

	public byte getPackType() {
		// Matches case 4 of Pack.readPack.
		return 4;
	}

	public void write(DataOutputStream out) throws IOException {
		Value.writeText(out, category);
		out.writeLong(time);
		tags.write(out);
		fields.write(out);
	}

	public void read(DataInputStream in) throws IOException {
		category = Value.readText(in);
		time = in.readLong();
		tags.read(in);
		fields.read(in);
	}
}
