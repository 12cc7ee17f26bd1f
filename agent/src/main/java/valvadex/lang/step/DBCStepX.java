/*
 * Connection step extended with session ids. After the common header it writes six ints: hash,
 * elapsed, sid, serial, inst_id, error.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A connection opened, with the database session it got (sid, serial, instance). */
public class DBCStepX extends Step {
	public int hash;
	public int elapsed;
	public int sid;
	public int serial;
	public int inst_id;
	public int error;

	public byte getStepType() {
		// Matches case 21 in Step.create, a code distinct from DBCStep's 8 because the layout
		// differs.
		return 21;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(hash);
		out.writeInt(elapsed);
		out.writeInt(sid);
		out.writeInt(serial);
		out.writeInt(inst_id);
		// Here error comes last, after the session fields, unlike in DBCStep.
		out.writeInt(error);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		hash = in.readInt();
		elapsed = in.readInt();
		sid = in.readInt();
		serial = in.readInt();
		inst_id = in.readInt();
		error = in.readInt();
	}
}
