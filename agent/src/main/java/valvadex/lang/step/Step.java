/*
 * The base of the transaction steps: subclasses write the common header first and then their own
 * fields, and read mirrors that. toBytes serializes an array as a type byte plus a body for each
 * step. toObjects walks the bytes back, using create to map each type byte to a fresh subclass.
 */
package valvadex.lang.step;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One recorded piece of a transaction. index is its 0-based order, parent the index of the step
 * that contains it (-1 for none), start_time the ms since the transaction started.
 */
public abstract class Step {
	public int index;
	/**
	 * Starts at -1, so a step that is never attached reads as having no parent.
	 */
	public int parent = -1;
	public int start_time;

	public abstract byte getStepType();

	/** Duration in ms; 0 for steps that have none. */
	public int getElapsed() {
		return 0;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(index);
		out.writeInt(parent);
		out.writeInt(start_time);
	}

	public void read(DataInputStream in) throws IOException {
		index = in.readInt();
		parent = in.readInt();
		start_time = in.readInt();
	}

	/** The steps one after another, each with its type byte. */
	public static byte[] toBytes(Step[] steps) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		try {
			for (int i = 0; i < steps.length; i++) {
				out.writeByte(steps[i].getStepType());
				steps[i].write(out);
			}
		} catch (IOException e) { // a byte array stream does not fail
			throw new IllegalStateException(e);
		}
		return bo.toByteArray();
	}

	public static Step[] toObjects(byte[] b) throws IOException {
		ArrayList<Step> list = new ArrayList<Step>();
		// A null array yields an empty result rather than an error.
		if (b != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			// No count is stored; a byte array stream reports the bytes left, so reading runs to
			// the end, and a truncated body ends in an EOFException from the reads.
			while (in.available() > 0) {
				Step s = create(in.readByte());
				s.read(in);
				list.add(s);
			}
		}
		return list.toArray(new Step[list.size()]);
	}

	/**
	 * A type byte with no case, such as 1, 2 or 4, throws here and aborts the whole toObjects
	 * call.
	 */
	static Step create(byte type) throws IOException {
		switch (type) {
			case 3:
				return new ResultSetStep();
			case 5:
				return new SocketStep();
			case 6:
				return new ActiveStackStep();
			case 7:
				return new MessageStep();
			case 8:
				return new DBCStep();
			case 15:
				return new SecureMsgStep();
			case 17:
				return new MethodStepX();
			case 18:
				return new SqlStepX();
			case 19:
				return new HttpcStepX();
			case 20:
				return new RemoteStep();
			case 21:
				return new DBCStepX();
			case 22:
				return new MessageStepX();
			default:
				throw new IOException("unknown step type " + type);
		}
	}
}
