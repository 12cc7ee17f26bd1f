/*
 * Method step: after the common header come hash, elapsed and start_cpu as ints, then component
 * and exception as texts.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.Value;

/** A method call: hash of its name (METHOD text), or a component name with its exception. */
public class MethodStepX extends Step {
	public int hash;
	public int elapsed;
	public int start_cpu;
	public String component;
	public String exception;

	public byte getStepType() {
		// Matches case 17 in Step.create.
		return 17;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(hash);
		out.writeInt(elapsed);
		out.writeInt(start_cpu);
		Value.writeText(out, component);
		// Both texts are written for every step, whichever of hash or component is in use.
		Value.writeText(out, exception);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		hash = in.readInt();
		elapsed = in.readInt();
		start_cpu = in.readInt();
		component = Value.readText(in);
		exception = Value.readText(in);
	}
}
