/*
 * Message step: after the common header come hash, value as a long, time and desc.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.Value;

/** A message: hash of its name (MESSAGE text), a value, its duration (time) and a description. */
public class MessageStep extends Step {
	public int hash;
	public long value;
	public int time;
	public String desc;

	public byte getStepType() {
		// Matches case 7 in Step.create.
		return 7;
	}

	public int getElapsed() {
		// The duration is held in time, not in a field named elapsed.
		return time;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(hash);
		out.writeLong(value);
		out.writeInt(time);
		Value.writeText(out, desc);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		hash = in.readInt();
		value = in.readLong();
		time = in.readInt();
		desc = Value.readText(in);
	}
}
