/*
 * Reads process facts from the platform MXBeans: the host and pid come from splitting the runtime
 * name at '@', and per-thread CPU time is read only when the JVM both supports and enables it.
 */
package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/** Host and pid from the runtime name "pid@host" (Java 8 has no ProcessHandle). */
public class SysJMX {

	public static String getHostName() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Without '@', indexOf gives -1, so the whole runtime name is returned.
		return name.substring(name.indexOf('@') + 1);
	}

	/** CPU time of the thread in ms; -1 when the JVM does not measure it. */
	public static long getThreadCPU(Thread t) {
		try {
			ThreadMXBean tm = ManagementFactory.getThreadMXBean();
			long ns = tm.isThreadCpuTimeSupported() && tm.isThreadCpuTimeEnabled() ? tm.getThreadCpuTime(t.getId()) : -1;
			// Nanoseconds become milliseconds by integer division, e.g. 2,500,000 ns gives 2 ms; a
			// negative reading, as for a thread no longer alive, is reported as -1.
			return ns < 0 ? -1 : ns / 1000000L;
		} catch (Throwable e) {
			return -1;
		}
	}

	/** -1 when the runtime name does not start with the pid. */
	public static int getProcessPID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		int at = name.indexOf('@');
		try {
			return Integer.parseInt(at < 0 ? name : name.substring(0, at));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
