/*
 * The smallest message step: only an int hash follows the common header, and it has no duration.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A message known only by the hash of its text (MESSAGE text). */
public class SecureMsgStep extends Step {
	public int hash;

	public byte getStepType() {
		// Matches case 15 in Step.create.
		return 15;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(hash);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		hash = in.readInt();
	}
}
