/*
 * Message step carrying its title and desc as text after the common header, with no duration.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.Value;

/** A message with its title and description as plain text. */
public class MessageStepX extends Step {
	public String title;
	public String desc;

	public byte getStepType() {
		// Matches case 22 in Step.create; getElapsed keeps the base 0.
		return 22;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		Value.writeText(out, title);
		Value.writeText(out, desc);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		title = Value.readText(in);
		desc = Value.readText(in);
	}
}
