/*
 * Writes timestamped, id-tagged lines to the console and to an appended log file, with an optional
 * stack trace. The overloads that take an interval consult checkOk first, so a repeating message
 * with the same id is dropped until the interval has passed. The file is opened lazily on first
 * write and never reopened after a failure.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import valvadex.util.StringKeyLinkedMap;

/**
 * The agent's log: logs/valvadex.log in the agent's home and the console. A caller that passes an interval (seconds)
 * logs its id at most once per interval.
 */
public class Logger {
	/**
	 * Holds the last accepted log time per id, bounded by setMax(1000) so that ids cannot grow the
	 * map without limit.
	 */
	private static final StringKeyLinkedMap<Long> lastLog = new StringKeyLinkedMap<Long>().setMax(1000);
	private static PrintWriter file;
	/**
	 * Once opening the file fails, it is never retried and lines go to the console only.
	 */
	private static boolean fileFailed;

	public static void println(String message) {
		write("Logger", message, null);
	}

	public static void println(String id, String message) {
		write(id, message, null);
	}

	public static void println(String id, Throwable t) {
		write(id, String.valueOf(t), t);
	}

	public static void println(String id, String message, Throwable t) {
		write(id, message, t);
	}

	public static void println(String id, int interval, String message) {
		if (checkOk(id, interval))
			write(id, message, null);
	}

	public static void println(String id, int interval, Throwable t) {
		if (checkOk(id, interval))
			write(id, String.valueOf(t), t);
	}

	public static void println(String id, int interval, String message, Throwable t) {
		if (checkOk(id, interval))
			write(id, message, t);
	}

	/** true when id was not logged within the last interval seconds; marks it logged now */
	public static boolean checkOk(String id, int interval) {
		long now = System.currentTimeMillis();
		synchronized (lastLog) {
			Long last = lastLog.get(id);
			// The multiplication is done in long. With interval 10, a call 9000 ms after the last
			// accepted one is dropped and one at 10000 ms is logged; interval 0 always logs.
			if (last != null && now - last.longValue() < interval * 1000L) {
				return false;
			}
			// The time is recorded only for an accepted call, so dropped calls do not push the
			// window forward.
			lastLog.put(id, now);
		}
		return true;
	}

	/**
	 * The method is synchronized, so lines from concurrent threads neither interleave nor race on
	 * the lazy file open.
	 */
	private static synchronized void write(String id, String message, Throwable t) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + id + "] " + message;
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			line = line + "\n" + sw;
		}
		System.out.println("VALVADEX " + line);
		PrintWriter out = open();
		if (out != null) {
			out.println(line);
			out.flush();
		}
	}

	private static PrintWriter open() {
		if (file == null && !fileFailed) {
			try {
				// Uses the home that Configure.findHome publishes, or the working directory if
				// none is set yet.
				File dir = new File(System.getProperty("valvadex.home", "."), "logs");
				dir.mkdirs();
				// Append mode keeps the lines of earlier runs.
				file = new PrintWriter(new FileOutputStream(new File(dir, "valvadex.log"), true));
			} catch (Throwable e) {
				fileFailed = true;
			}
		}
		return file;
	}
}
