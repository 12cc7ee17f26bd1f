// A small stand-in for the collector server, which this project cannot have: it prints the agent's packs and sends it commands.
package valvadex.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.TxPack;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.DBCStepX;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.RemoteStep;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.step.SocketStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

/**
 * java -jar collector.jar [port] (default 6100): listens on loopback, prints one line per pack
 * received (a TxPack adds one line per step), and sends each line of standard input
 * ("CMD key=value ...") as a ParamPack to every connected agent.
 */
public class Collector {
	static final Map<Long, String> texts = new ConcurrentHashMap<Long, String>();
	static final List<DataOutputStream> agents = new CopyOnWriteArrayList<DataOutputStream>();

	public static void main(String[] args) throws IOException {
		final ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 6100, 50, InetAddress.getLoopbackAddress());
		System.out.println("LISTEN " + server.getLocalSocketAddress());
		Thread accept = new Thread("accept") {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						new Thread("agent " + s.getRemoteSocketAddress()) {
							public void run() {
								serve(s);
							}
						}.start();
					} catch (IOException e) {
						System.out.println("ACCEPT FAILED " + e);
					}
				}
			}
		};
		accept.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				command(line.trim());
			}
		}
	}

	static void serve(Socket s) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			agents.add(out);
			System.out.println("CONNECT " + s.getRemoteSocketAddress());
			while (true) {
				System.out.println(print(Pack.readPack(in)));
			}
		} catch (EOFException e) {
			System.out.println("DISCONNECT " + s.getRemoteSocketAddress());
		} catch (IOException e) {
			System.out.println("DISCONNECT " + s.getRemoteSocketAddress() + " " + e);
		} finally {
			agents.remove(out);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** "CMD a=1 b=x,2" becomes a ParamPack with cmd CMD, a the number 1 and b the list ["x",2]. */
	static void command(String line) {
		String[] w = line.split("\\s+");
		ParamPack p = new ParamPack();
		p.cmd = w[0];
		for (int i = 1; i < w.length; i++) {
			int eq = w[i].indexOf('=');
			if (eq <= 0) {
				System.out.println("IGNORED " + w[i] + " (not key=value)");
				continue;
			}
			String v = w[i].substring(eq + 1);
			if (v.indexOf(',') >= 0) {
				ListValue list = new ListValue();
				for (String item : v.split(",")) {
					list.add(value(item));
				}
				p.put(w[i].substring(0, eq), list);
			} else {
				p.put(w[i].substring(0, eq), value(v));
			}
		}
		if (agents.isEmpty()) {
			System.out.println("NO AGENT for " + p.cmd);
		}
		for (DataOutputStream out : agents) {
			try {
				synchronized (out) {
					Pack.writePack(out, p);
					out.flush();
				}
				System.out.println("SENT " + p.cmd + " " + p.getMapValue());
			} catch (IOException e) {
				System.out.println("SEND FAILED " + p.cmd + " " + e);
			}
		}
	}

	static Value value(String s) {
		return s.matches("\\d{1,18}") ? new DecimalValue(Long.parseLong(s)) : new TextValue(s);
	}

	static String print(Pack pack) throws IOException {
		if (pack instanceof TextPack) {
			TextPack t = (TextPack) pack;
			texts.put(key(t.xtype, t.hash), String.valueOf(t.text));
			return "TEXT " + typeName(t.xtype) + " #" + t.hash + " " + line(t.text);
		}
		if (pack instanceof CounterPack1) {
			CounterPack1 c = (CounterPack1) pack;
			return "COUNTER " + c.time + " " + c.data;
		}
		if (pack instanceof TagCountPack) {
			TagCountPack t = (TagCountPack) pack;
			return "TAGCOUNT " + t.category + " " + t.time + " tags=" + t.tags + " fields=" + t.fields;
		}
		if (pack instanceof LogSinkPack) {
			LogSinkPack l = (LogSinkPack) pack;
			return "LOGSINK " + l.category + " " + l.time + " tags=" + l.tags + " " + new TextValue(l.content);
		}
		if (pack instanceof ParamPack) {
			ParamPack p = (ParamPack) pack;
			return "ANSWER " + p.cmd + " " + p.getMapValue();
		}
		TxPack t = (TxPack) pack;
		StringBuilder sb = new StringBuilder("TX txid=").append(t.txid).append(" name=").append(t.name)
				.append(" method=").append(t.method).append(" status=").append(t.status).append(" elapsed=").append(t.elapsed)
				.append("ms ip=").append(t.ip).append(" query=").append(t.query).append(" sql=").append(t.sql_count)
				.append('/').append(t.sql_time).append("ms error=").append(t.error == 0 ? "-" : text(5, t.error));
		Map<Integer, Integer> depth = new HashMap<Integer, Integer>();
		for (Step s : Step.toObjects(t.steps)) {
			Integer d = s.parent < 0 ? null : depth.get(s.parent);
			int n = d == null ? 0 : d + 1;
			depth.put(s.index, n);
			sb.append('\n');
			for (int i = 0; i <= n; i++) {
				sb.append("  ");
			}
			sb.append('[').append(s.index).append("] ").append(step(s)).append(' ').append(s.getElapsed()).append("ms");
		}
		return sb.toString();
	}

	/** Kind and text of a step, with its texts resolved through the TextPacks received. */
	static String step(Step s) {
		switch (s.getStepType()) {
			case 17: {
				MethodStepX m = (MethodStepX) s;
				return m.component != null ? "METHOD " + m.component + (m.exception != null ? " exception=" + m.exception : "")
						: "METHOD " + text(6, m.hash);
			}
			case 18: {
				SqlStepX q = (SqlStepX) s;
				boolean params = q.p1 != null && q.p1.length > 0 || q.p2 != null && q.p2.length > 0;
				return "SQL " + line(text(2, q.hash)) + (q.dbc != 0 ? " @" + text(3, q.dbc) : "") + (params ? " +params" : "") + error(q.error);
			}
			case 21: {
				DBCStepX c = (DBCStepX) s;
				return "DBC " + (c.hash == 0 ? "(opening)" : text(3, c.hash)) + (c.sid != 0 ? " sid=" + c.sid : "") + error(c.error);
			}
			case 8: {
				DBCStep c = (DBCStep) s;
				return "DBC " + (c.hash == 0 ? "(opening)" : text(3, c.hash)) + error(c.error);
			}
			case 20: {
				RemoteStep r = (RemoteStep) s;
				return "REMOTE " + text(10, r.host) + " " + r.query + error(r.error);
			}
			case 5: {
				SocketStep k = (SocketStep) s;
				int a = k.ipaddr;
				return "SOCKET " + (a >>> 24) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255) + ":" + k.port + error(k.error);
			}
			case 19: {
				HttpcStepX h = (HttpcStepX) s;
				return "HTTPC " + text(10, h.host) + (h.port > 0 ? ":" + h.port : "")
						+ (h.originUrl != null ? h.originUrl : text(4, h.url)) + error(h.error);
			}
			case 7: {
				MessageStep m = (MessageStep) s;
				return "MESSAGE " + text(11, m.hash) + (m.value != 0 ? " #" + m.value : "") + (m.desc != null ? " " + line(m.desc) : "");
			}
			case 22: {
				MessageStepX m = (MessageStepX) s;
				return "MESSAGE " + m.title + (m.desc != null ? " " + line(m.desc) : "");
			}
			case 3:
				return "RESULTSET fetch=" + ((ResultSetStep) s).fetch;
			case 15:
				return "MESSAGE " + text(11, ((SecureMsgStep) s).hash);
			default:
				return "STEP(" + s.getStepType() + ")";
		}
	}

	/** A step error: two error text hashes, in the high and low half of the long. */
	static String error(long e) {
		if (e == 0) {
			return "";
		}
		int hi = (int) (e >>> 32), lo = (int) e;
		return " ERROR " + (hi != 0 ? text(5, hi) + (lo != 0 ? ", " : "") : "") + (lo != 0 ? text(5, lo) : "");
	}

	static String line(String s) {
		return s.trim().replaceAll("\\s*\n\\s*", " | ");
	}

	static String text(int type, int hash) {
		String s = texts.get(key(type, hash));
		return s != null ? line(s) : "#" + hash;
	}

	static long key(int type, int hash) {
		return (long) type << 32 | hash & 0xffffffffL;
	}

	static String typeName(byte type) {
		switch (type) {
			case 1:
				return "service";
			case 2:
				return "sql";
			case 3:
				return "dbc";
			case 4:
				return "url";
			case 5:
				return "error";
			case 6:
				return "method";
			case 10:
				return "host";
			case 11:
				return "message";
			default:
				return String.valueOf(type);
		}
	}
}
