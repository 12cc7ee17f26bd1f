/*
 * Three shared maps from dotted class name to profile text, held in ConcurrentHashMap so any
 * thread may read or write them. read turns one lookup into one list entry.
 */
package valvadex.agent.control.profile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.lang.value.ListValue;

/**
 * What is traced dynamically in each class (dotted name): its traced methods, captured arguments and captured returns.
 */
public class DynaProfileControl {
	public static final Map<String, String> methodProfile = new ConcurrentHashMap<String, String>();
	public static final Map<String, String> capArgProfile = new ConcurrentHashMap<String, String>();
	public static final Map<String, String> capReturnProfile = new ConcurrentHashMap<String, String>();

	/** Adds exactly one entry to out: the profile's text for the class, "" when it has none. */
	public static void read(Map<String, String> profile, ListValue out, String className) {
		// ConcurrentHashMap rejects a null key, so a null className throws here instead of adding
		// "".
		String v = profile.get(className);
		out.add(v == null ? "" : v);
	}
}
