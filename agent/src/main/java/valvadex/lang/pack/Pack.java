/*
 * Frames typed messages: writePack emits the type byte and then the subclass body, and readPack
 * maps the byte to a fresh subclass that reads its own body. No length is written, so every read
 * must consume exactly what the matching write produced.
 */
package valvadex.lang.pack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A unit sent between the agent and the collector. writePack/readPack prefix the type byte:
 * 1 param, 2 text, 3 counter, 4 tag count, 5 log sink, 6 tx.
 */
public abstract class Pack {

	public abstract byte getPackType();

	public abstract void write(DataOutputStream out) throws IOException;

	public abstract void read(DataInputStream in) throws IOException;

	public static void writePack(DataOutputStream out, Pack p) throws IOException {
		out.writeByte(p.getPackType());
		p.write(out);
	}

	public static Pack readPack(DataInputStream in) throws IOException {
		byte type = in.readByte();
		Pack p;
		switch (type) {
			case 1:
				p = new ParamPack();
				break;
			case 2:
				p = new TextPack();
				break;
			case 3:
				p = new CounterPack1();
				break;
			case 4:
				p = new TagCountPack();
				break;
			case 5:
				p = new LogSinkPack();
				break;
			case 6:
				p = new TxPack();
				break;
			default:
				// With no length prefix the body of an unknown pack cannot be skipped, so the
				// stream is abandoned here.
				throw new IOException("unknown pack type " + type);
		}
		p.read(in);
		return p;
	}
}
