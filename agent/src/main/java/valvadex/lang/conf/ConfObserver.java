/*
 * Keeps named callbacks in insertion order; adding a name again replaces its callback but keeps
 * its place.
 */
package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hooks run after each configuration apply, one per name.
 */
public class ConfObserver {
	private static Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		Runnable[] list;
		synchronized (ConfObserver.class) {
			// A snapshot, so the callbacks run outside the lock and may add observers; a failing
			// callback does not stop the rest.
			list = observers.values().toArray(new Runnable[0]);
		}
		for (int i = 0; i < list.length; i++) {
			try {
				list[i].run();
			} catch (Throwable t) {
			}
		}
	}
}
