/*
 * A step holding only the sample sequence number after the common step header.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Marks where a stack sample (seq) of the running transaction was taken. */
public class ActiveStackStep extends Step {
	public long seq;

	public byte getStepType() {
		// Must match case 6 in Step.create.
		return 6;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeLong(seq);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		seq = in.readLong();
	}
}
