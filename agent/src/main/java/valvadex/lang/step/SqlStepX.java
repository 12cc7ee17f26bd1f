/*
 * SQL step: after the common header come hash, dbc, the xtype byte, the p1 and p2 blobs, pcrc,
 * elapsed, start_cpu and a long error, read back in that order.
 */
package valvadex.lang.step;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.Value;

/**
 * One SQL execution: hash of the statement text, dbc hash of the connection URL, the encrypted
 * literal (p1) and bound (p2) values with their crc, and the error (two text hashes, high and low half).
 */
public class SqlStepX extends Step {
	public int hash;
	public int dbc;
	public byte xtype;
	public byte[] p1;
	public byte[] p2;
	public byte pcrc;
	public int elapsed;
	public int start_cpu;
	public long error;

	public byte getStepType() {
		// Matches case 18 in Step.create.
		return 18;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(hash);
		out.writeInt(dbc);
		out.writeByte(xtype);
		// The blobs pass through as raw bytes; this class neither encrypts nor checks them.
		Value.writeBlob(out, p1);
		Value.writeBlob(out, p2);
		// pcrc is a single byte written after the two blobs.
		out.writeByte(pcrc);
		out.writeInt(elapsed);
		out.writeInt(start_cpu);
		out.writeLong(error);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		hash = in.readInt();
		dbc = in.readInt();
		xtype = in.readByte();
		p1 = Value.readBlob(in);
		p2 = Value.readBlob(in);
		pcrc = in.readByte();
		elapsed = in.readInt();
		start_cpu = in.readInt();
		error = in.readLong();
	}
}
