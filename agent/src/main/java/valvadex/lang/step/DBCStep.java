/*
 * Connection step: the common header, then hash, elapsed and error as ints, read back in the same
 * order.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A connection opened: hash of its URL (DBC text). */
public class DBCStep extends Step {
	public int hash;
	public int elapsed;
	public int error;

	public byte getStepType() {
		// Matches case 8 in Step.create; getElapsed exposes elapsed as the step's duration.
		return 8;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(hash);
		out.writeInt(elapsed);
		out.writeInt(error);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		hash = in.readInt();
		elapsed = in.readInt();
		error = in.readInt();
	}
}
