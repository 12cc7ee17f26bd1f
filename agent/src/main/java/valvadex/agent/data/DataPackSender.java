/*
 * A single daemon thread owns the collector socket. send queues any pack, and run connects, puts
 * the known texts at the head of the queue, then drains the queue onto the socket until it closes,
 * retrying after 3 seconds. A reader thread per connection reads incoming packs, fills each
 * ParamPack through handle, and queues it back. The queue is the only state shared between
 * callers, the writer and the reader, and every access to it holds its monitor.
 */
package valvadex.agent.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.control.ClassCommand;
import valvadex.agent.control.HookPatternCtrl;
import valvadex.agent.dump.ActiveTxDumpCommand;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TextPack;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

/**
 * The TCP link to the collector: packs go out in the order they are sent, and each command (a ParamPack) that comes in
 * is answered on the same link by its handler.
 */
public class DataPackSender extends Thread {
	/**
	 * Above this many waiting packs, the oldest is dropped, so a long outage loses the earliest
	 * packs and keeps the newest.
	 */
	private static final int QUEUE_MAX = 10000;
	private static DataPackSender instance;

	public static synchronized DataPackSender getInstance() {
		if (instance == null) {
			instance = new DataPackSender();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	private final LinkedList<Pack> queue = new LinkedList<Pack>();

	public static void send(Pack p) {
		getInstance().put(p);
	}

	public static void sendLogSink(LogSinkPack p, boolean now) {
		send(p);
	}

	private void put(Pack p) {
		synchronized (queue) {
			if (queue.size() >= QUEUE_MAX) {
				queue.removeFirst();
			}
			queue.add(p);
			// notifyAll wakes the writer from its one-second wait as soon as a pack arrives.
			queue.notifyAll();
		}
	}

	public void run() {
		while (true) {
			Configure conf = Configure.getInstance();
			// A new socket is made for each attempt. The finally closes it on any exit, which also
			// ends that connection's reader, since its next read fails.
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(conf.net_collector_ip, conf.net_collector_tcp_port), 3000);
				Logger.println("DataPackSender", "connected to " + conf.net_collector_ip + ":" + conf.net_collector_tcp_port);
				final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				// The reader starts before the texts are queued, so commands can be answered while
				// the backlog drains.
				startReader(socket, in);
				List<TextPack> texts = DataTextAgent.all();
				synchronized (queue) {
					// Texts go in front of everything already waiting, and this insert is not
					// limited by QUEUE_MAX.
					queue.addAll(0, texts);
				}
				write(socket, out);
			} catch (Throwable t) {
				Logger.println("DataPackSender", 60, "collector " + conf.net_collector_ip + ":" + conf.net_collector_tcp_port + " " + t);
			} finally {
				FileUtil.close(socket);
			}
			// Waits 3 seconds after any disconnect or failure before connecting again.
			ThreadUtil.sleep(3000);
		}
	}

	private void write(Socket socket, DataOutputStream out) throws Exception {
		while (!socket.isClosed()) {
			Pack p;
			synchronized (queue) {
				// Flushes only when the queue runs dry, so a burst goes out in one buffer. The
				// one-second wait also lets the loop recheck isClosed.
				if (queue.isEmpty()) {
					out.flush();
					queue.wait(1000);
					continue;
				}
				p = queue.removeFirst();
			}
			// Written outside the lock, so send never waits on the network. A write failure throws
			// out to run, which then reconnects.
			Pack.writePack(out, p);
		}
	}

	private void startReader(final Socket socket, final DataInputStream in) {
		Thread reader = new Thread("ValvaDex-CommandReader") {
			public void run() {
				try {
					while (true) {
						Pack p = Pack.readPack(in);
						// Only ParamPacks are answered, and any other incoming pack is ignored.
						if (p instanceof ParamPack) {
							handle((ParamPack) p);
							// The same pack object goes back with its answer filled in, through
							// the normal queue.
							send(p);
						}
					}
				} catch (Throwable t) {
					FileUtil.close(socket);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Fills the command's pack with its answer. */
	public static void handle(ParamPack p) {
		String cmd = p.cmd;
		try {
			// A null cmd switches on the empty string, so it reaches default instead of throwing
			// NullPointerException.
			switch (cmd == null ? "" : cmd) {
			// commands
			case "ACTIVE_TX_DUMP": ActiveTxDumpCommand.handle(p); break;
			case "LOADED_CLASS_LIST": ClassCommand.handle(p); break;
			case "CLASS_INFO": ClassCommand.handle(p); break;
			case "CLASS_INFO_BIN": ClassCommand.handle(p); break;
			case "CLASS_METHODS": ClassCommand.handle(p); break;
			case "CLASS_REDEFINE": ClassCommand.handle(p); break;
			case "HOOK_PATTERN": HookPatternCtrl.handle(p); break;
			default:
				p.put("error", "unknown command " + cmd);
			}
		} catch (Throwable t) {
			p.put("error", t.toString());
		}
	}
}
