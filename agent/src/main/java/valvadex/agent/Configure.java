/*
 * Loads the agent's settings from a properties file, publishes them as public fields and lets the
 * Conf classes and observers refresh after each load. The first getInstance loads the settings at
 * once. When the thread runs, it checks the file's modification time every three seconds and
 * reloads on any change. A reload swaps in a new Properties, recomputes every field, runs each
 * Conf class's apply and only then notifies ConfObserver. A system property always wins over the
 * file for the same key.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.FileUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * valvadex.conf in the agent's home; a system property of the same name overrides the file.
 */
public class Configure extends Thread {
	private static Configure instance;

	/**
	 * Creating the instance sets up the daemon thread and loads once, but does not start the
	 * thread, so polling begins only when a caller starts it.
	 */
	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.setDaemon(true);
			instance.setName("ValvaDex-Configure");
			instance.reload();
		}
		return instance;
	}

	public final File home;
	private final File propertyFile;
	private Properties property = new Properties();
	/**
	 * -1 never equals a lastModified value, so the first reload always loads, even when the file
	 * is missing.
	 */
	private long last_load = -1;

	public String obj_name;
	public String OKIND_NAME;
	public String ONODE_NAME;
	public String net_collector_ip;
	public int net_collector_tcp_port;
	public int net_send_max_bytes;
	public boolean tagcount_subset_v2_enabled;
	public boolean trace_sql_normalize_enabled;
	public boolean view_class_detail_enabled;
	public boolean active_http_query_enabled;
	public int http_query_max_length;

	private Configure() {
		home = findHome();
		String conf = System.getProperty("valvadex.config");
		// valvadex.config names a file anywhere; otherwise valvadex.conf is looked up in the home
		// directory.
		propertyFile = conf != null ? new File(conf) : new File(home, "valvadex.conf");
	}

	/**
	 * Resolution order is the valvadex.home property, then the directory of the agent jar, then
	 * the working directory.
	 */
	private static File findHome() {
		String home = System.getProperty("valvadex.home");
		if (home == null) {
			try {
				File jar = new File(Configure.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				home = jar.isFile() ? jar.getParent() : ".";
			} catch (Throwable t) {
				home = ".";
			}
			// Publishing the resolved home lets Logger place logs/valvadex.log in the same
			// directory.
			System.setProperty("valvadex.home", home);
		}
		return new File(home);
	}

	public void run() {
		while (true) {
			ThreadUtil.sleep(3000);
			reload();
		}
	}

	public File getPropertyFile() {
		return propertyFile;
	}

	/** Reads the file again when it changed since the last load. */
	public synchronized boolean reload() {
		// File.lastModified is 0 for a missing file. A missing file therefore loads once with all
		// defaults, moving last_load from -1 to 0, and then causes no reloads until it appears.
		if (propertyFile.lastModified() == last_load) {
			return false;
		}
		reloadForce();
		return true;
	}

	public synchronized void reloadForce() {
		// The time is taken before reading, so an edit made while the file is being read changes
		// the time again and is picked up on the next poll.
		last_load = propertyFile.lastModified();
		Properties p = new Properties();
		FileInputStream in = null;
		try {
			// An unreadable or missing file leaves p empty, so every field takes its default.
			if (propertyFile.canRead()) {
				in = new FileInputStream(propertyFile);
				p.load(in);
			}
		} catch (Throwable t) {
		} finally {
			FileUtil.close(in);
		}
		// The whole set is replaced, so a key removed from the file returns to its default on the
		// next apply.
		property = p;
		apply();
		// Observers run after apply, so they read the new field values; for example,
		// SecurityMaster rereads obj_name.
		ConfObserver.run();
	}

	private void apply() {
		obj_name = getValue("obj_name", SysJMX.getHostName());
		OKIND_NAME = getValue("okind_name", null);
		ONODE_NAME = getValue("onode_name", null);
		net_collector_ip = getValue("net_collector_ip", "127.0.0.1");
		net_collector_tcp_port = getInt("net_collector_tcp_port", 6100);
		net_send_max_bytes = getInt("net_send_max_bytes", 10 * 1024 * 1024);
		tagcount_subset_v2_enabled = getBoolean("tagcount_subset_v2_enabled", false);
		trace_sql_normalize_enabled = getBoolean("trace_sql_normalize_enabled", false);
		view_class_detail_enabled = getBoolean("view_class_detail_enabled", false);
		active_http_query_enabled = getBoolean("active_http_query_enabled", false);
		http_query_max_length = getInt("http_query_max_length", 1000);
		// Conf classes
		ConfHook.apply(this);
		ConfInstrumentation.apply(this);
		ConfTrace.apply(this);
		ConfPool.apply(this);
		ConfThrottle.apply(this);
		ConfUser.apply(this);
		ConfLogSink.apply(this);
		ConfActiveTxDump.apply(this);
	}

	public String getValue(String key) {
		// The system property uses the bare key, e.g. -Dnet_collector_tcp_port=6200 overrides the
		// file entry.
		String v = System.getProperty(key);
		if (v == null) {
			v = property.getProperty(key);
		}
		return v == null ? null : v.trim();
	}

	public String getValue(String key, String def) {
		String v = getValue(key);
		return v == null ? def : v;
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key);
		// An empty value gives the default; any other value is true only when it reads "true"
		// ignoring case, so "yes" gives false.
		return v == null || v.length() == 0 ? def : Boolean.parseBoolean(v);
	}

	public int getInt(String key, int def) {
		try {
			String v = getValue(key);
			// An unparsable value such as "10k" throws inside the try and yields the default.
			return v == null || v.length() == 0 ? def : Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}
	}

	public int getInt(String key, int def, int min) {
		// The value is raised to at least min: a configured -5 with min 1 gives 1, and a missing
		// key gives max(def, min).
		return Math.max(getInt(key, def), min);
	}

	public long getLong(String key, long def) {
		try {
			String v = getValue(key);
			return v == null || v.length() == 0 ? def : Long.parseLong(v);
		} catch (Exception e) {
			return def;
		}
	}
}
