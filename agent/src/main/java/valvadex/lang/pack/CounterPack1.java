/*
 * Carries a timestamp and a map of counter values; read mirrors write, the long first and then the
 * map.
 */
package valvadex.lang.pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.MapValue;

/** The agent's periodic counters. */
public class CounterPack1 extends Pack {
	public long time;
	public MapValue data = new MapValue();

	public byte getPackType() {
		// Must stay 3, the case Pack.readPack maps to this class.
		return 3;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeLong(time);
		data.write(out);
	}

	public void read(DataInputStream in) throws IOException {
		time = in.readLong();
		data.read(in);
	}
}
