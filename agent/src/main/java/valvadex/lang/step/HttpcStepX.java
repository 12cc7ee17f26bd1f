/*
 * Outgoing call step: after the common header come the host, port and url ints, the originUrl and
 * driver texts, stepId, elapsed, start_cpu and a long error.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.Value;

/** An outgoing HTTP call: host hash (HOST text), port, url hash (URL text) or the original URL, client driver. */
public class HttpcStepX extends Step {
	public int host;
	public int port;
	public int url;
	public String originUrl;
	public String driver;
	public long stepId;
	public int elapsed;
	public int start_cpu;
	public long error;

	public byte getStepType() {
		// Matches case 19 in Step.create.
		return 19;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(host);
		out.writeInt(port);
		out.writeInt(url);
		// originUrl is written even when url is set; both sides always carry both.
		Value.writeText(out, originUrl);
		Value.writeText(out, driver);
		out.writeLong(stepId);
		out.writeInt(elapsed);
		out.writeInt(start_cpu);
		// error is a long here, unlike the int in DBCStep.
		out.writeLong(error);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		host = in.readInt();
		port = in.readInt();
		url = in.readInt();
		originUrl = Value.readText(in);
		driver = Value.readText(in);
		stepId = in.readLong();
		elapsed = in.readInt();
		start_cpu = in.readInt();
		error = in.readLong();
	}
}
