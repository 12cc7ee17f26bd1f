/*
 * Remote call step: after the common header come the host int, the query text, elapsed, start_cpu
 * and a long error.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.Value;

/** A call to a remote service: host hash (HOST text) and its query. */
public class RemoteStep extends Step {
	public int host;
	public String query;
	public int elapsed;
	public int start_cpu;
	public long error;

	public byte getStepType() {
		// Matches case 20 in Step.create.
		return 20;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(host);
		Value.writeText(out, query);
		out.writeInt(elapsed);
		out.writeInt(start_cpu);
		// error takes eight bytes, as in HttpcStepX and SocketStep.
		out.writeLong(error);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		host = in.readInt();
		query = Value.readText(in);
		elapsed = in.readInt();
		start_cpu = in.readInt();
		error = in.readLong();
	}
}
