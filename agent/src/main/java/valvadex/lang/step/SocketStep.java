/*
 * Connect step: after the common header come ipaddr, port and elapsed as ints, then a long error.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A TCP connect to ipaddr (IPv4 packed in an int) and port. */
public class SocketStep extends Step {
	public int ipaddr;
	public int port;
	public int elapsed;
	public long error;

	public byte getStepType() {
		// Matches case 5 in Step.create.
		return 5;
	}

	public int getElapsed() {
		// elapsed is what this step reports as its duration.
		return elapsed;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(ipaddr);
		out.writeInt(port);
		out.writeInt(elapsed);
		out.writeLong(error);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		ipaddr = in.readInt();
		port = in.readInt();
		elapsed = in.readInt();
		error = in.readLong();
	}
}
