/*
 * Queues classes reported while they load and redefines each one later on a single daemon thread,
 * once the JVM lists it as loaded. add only appends under the queue lock. run takes entries in
 * arrival order and polls find until the class appears, then hands the saved bytes to the agent's
 * instrumentation.
 */
package valvadex.agent.util;

import java.lang.instrument.ClassDefinition;
import java.util.LinkedList;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;

/**
 * Classes handed over while they load are transformed later on this thread: they are redefined with their original
 * bytes, which runs the transformer on them again with classBeingRedefined set.
 */
public class AsyncRunner extends Thread {
	private static AsyncRunner instance;

	/**
	 * Created lazily under the class lock, so callers that race on first use still get one started
	 * thread; as a daemon it does not keep the JVM alive.
	 */
	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	private static class Hook {
		ClassLoader loader;
		String className;
		byte[] body;
	}

	private final LinkedList<Hook> queue = new LinkedList<Hook>();

	public void add(ClassLoader loader, String className, byte[] body) {
		Hook h = new Hook();
		h.loader = loader;
		// Loaders report internal names with slashes, but Class.getName, which find compares
		// against, uses dots.
		h.className = className.replace('/', '.');
		h.body = body;
		synchronized (queue) {
			queue.add(h);
			queue.notifyAll();
		}
	}

	public void run() {
		while (true) {
			Hook h;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						// An interrupt while idle ends the thread, and any entries still queued
						// are never processed.
						return;
					}
				}
				h = queue.removeFirst();
			}
			try {
				// the class is still being defined by its loader: wait until it is there
				Class c = null;
				// 50 tries 100 ms apart give about five seconds; after that, or with no
				// instrumentation, the entry is dropped without a log line.
				for (int i = 0; i < 50 && c == null; i++) {
					c = find(h);
					if (c == null) {
						Thread.sleep(100);
					}
				}
				if (c != null && JavaAgent.instrumentation != null) {
					JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, h.body));
				}
			} catch (Throwable t) {
				Logger.println("AsyncRunner", 10, h.className + " " + t);
			}
		}
	}

	private static Class find(Hook h) {
		Class[] loaded = JavaAgent.instrumentation == null ? new Class[0] : JavaAgent.instrumentation.getAllLoadedClasses();
		for (int i = 0; i < loaded.length; i++) {
			// The loader is compared by identity because one name can be loaded by several
			// loaders; a null loader matches only null.
			if (loaded[i].getName().equals(h.className) && loaded[i].getClassLoader() == h.loader) {
				return loaded[i];
			}
		}
		return null;
	}
}
