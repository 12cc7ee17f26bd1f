/*
 * Fetch step: after the common header come four ints in the order dbc, sqlhash, fetch, elapsed.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Rows fetched from a result set of the statement sqlhash on connection dbc. */
public class ResultSetStep extends Step {
	public int dbc;
	public int sqlhash;
	public int fetch;
	public int elapsed;

	public byte getStepType() {
		// Matches case 3 in Step.create.
		return 3;
	}

	public int getElapsed() {
		// elapsed is what this step reports as its duration.
		return elapsed;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(dbc);
		out.writeInt(sqlhash);
		out.writeInt(fetch);
		out.writeInt(elapsed);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		dbc = in.readInt();
		sqlhash = in.readInt();
		fetch = in.readInt();
		elapsed = in.readInt();
	}
}
