/*
 * A flat record of one transaction written field by field. read follows write exactly, so a new
 * field must go in at the same spot in both.
 */
package valvadex.lang.pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valvadex.lang.value.Value;

/** A finished transaction: its name, times, counts, error (text hash) and steps (Step.toBytes). */
public class TxPack extends Pack {
	public long txid;
	public String name;
	public String method;
	public String ip;
	public String query;
	public int status;
	public long startTime;
	public int elapsed;
	public long sql_count;
	public long sql_time;
	public long method_count;
	public int error;
	/**
	 * Already serialized: the bytes come from Step.toBytes and turn back into steps with
	 * Step.toObjects.
	 */
	public byte[] steps;

	public byte getPackType() {
		return 6;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeLong(txid);
		Value.writeText(out, name);
		Value.writeText(out, method);
		Value.writeText(out, ip);
		Value.writeText(out, query);
		out.writeInt(status);
		out.writeLong(startTime);
		// elapsed is an int while startTime is a long; the reader uses the same widths.
		out.writeInt(elapsed);
		out.writeLong(sql_count);
		out.writeLong(sql_time);
		out.writeLong(method_count);
		out.writeInt(error);
		// steps goes last as a blob, so its bytes are carried without the pack knowing the step
		// types.
		Value.writeBlob(out, steps);
	}

	public void read(DataInputStream in) throws IOException {
		txid = in.readLong();
		name = Value.readText(in);
		method = Value.readText(in);
		ip = Value.readText(in);
		query = Value.readText(in);
		status = in.readInt();
		startTime = in.readLong();
		elapsed = in.readInt();
		sql_count = in.readLong();
		sql_time = in.readLong();
		method_count = in.readLong();
		error = in.readInt();
		steps = Value.readBlob(in);
	}
}
