/*
 * Serializes a timestamped text entry with a category and tags. read must consume the fields in
 * the order write emits them: time, category, tags, content.
 */
package valvadex.lang.pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/** A piece of log content (e.g. a captured HTTP body) with its tags. */
public class LogSinkPack extends Pack {
	public long time;
	public String category;
	public MapValue tags = new MapValue();
	public String content;

	public byte getPackType() {
		// Matches case 5 of Pack.readPack.
		return 5;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeLong(time);
		Value.writeText(out, category);
		tags.write(out);
		Value.writeText(out, content);
	}

	public void read(DataInputStream in) throws IOException {
		time = in.readLong();
		category = Value.readText(in);
		tags.read(in);
		content = Value.readText(in);
	}
}
