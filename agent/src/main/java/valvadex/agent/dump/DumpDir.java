/*
 * Maps dump ids to files under the configured dump root and guards that mapping. newId picks the
 * first unused id for a second, and hourDir derives a dump's folder from its id. reject checks an
 * id and its files before they are served or deleted, and timeOf turns an id back into
 * milliseconds. newId and exists read the filesystem, so their answer holds only while LOCK is
 * held.
 */
package valvadex.agent.dump;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveTxDump;

/**
 * The dump directory: one folder an hour ("yyyyMMdd-HH"), in it the files of each dump named by its id
 * ("yyyyMMdd-HHmmss", "-2".."-9" for more dumps in the same second) with ".json" and ".txt".
 */
class DumpDir {

	/** Held while a dump is written and cleaned up, and while dumps are deleted on request. */
	static final Object LOCK = new Object();

	static final String[] EXTS = { ".json", ".txt" };
	/**
	 * The digit counts are fixed, so string order equals time order, which the sort in DumpList
	 * relies on.
	 */
	static final Pattern ID = Pattern.compile("\\d{8}-\\d{6}(-[2-9])?");
	static final String ID_FORMAT = "yyyyMMdd-HHmmss";

	/** active_tx_dump_dir, under the agent's home unless it is absolute. */
	static File getDir() {
		File dir = new File(ConfActiveTxDump.active_tx_dump_dir);
		// A relative path is resolved against home, not against the working directory that a bare
		// File would use.
		return dir.isAbsolute() ? dir : new File(Configure.getInstance().home, ConfActiveTxDump.active_tx_dump_dir);
	}

	static void debug(String msg) {
		if (ConfActiveTxDump.debug_active_tx_dump_enabled) {
			Logger.println("ActiveTxDump", msg);
		}
	}

	/** A free id for a dump taken at time, or null when all ids of that second are taken. Call under LOCK. */
	static String newId(File root, Date time) {
		// A new SimpleDateFormat is made on each call, since its instances are not thread-safe;
		// the time is formatted in the default time zone.
		String base = new SimpleDateFormat(ID_FORMAT).format(time);
		for (int seq = 1; seq <= 9; seq++) {
			// The first dump of a second gets the bare id and later ones get -2 to -9, so there
			// are at most nine dumps a second.
			String id = seq == 1 ? base : base + "-" + seq;
			if (!exists(root, id)) {
				return id;
			}
		}
		return null;
	}

	static File hourDir(File root, String id) {
		// The first 11 characters, the yyyyMMdd-HH part, name the hour folder; the id must be at
		// least that long.
		return new File(root, id.substring(0, 11));
	}

	static boolean exists(File root, String id) {
		File hour = hourDir(root, id);
		for (int i = 0; i < EXTS.length; i++) {
			// a file left behind by a failed write keeps its id taken too
			if (new File(hour, id + EXTS[i]).exists() || new File(hour, id + EXTS[i] + ".tmp").exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Why the id cannot be served, or null. ext names the file to serve; null means any file of the dump (each one
	 * present must lie in the directory, e.g. for a delete).
	 */
	static String reject(File root, String id, String ext) {
		if (id == null || !ID.matcher(id).matches()) {
			return "invalid id";
		}
		File hour = hourDir(root, id);
		String[] exts = ext == null ? EXTS : new String[] { ext };
		boolean found = false;
		try {
			// The trailing separator stops a sibling folder whose name merely begins with root's
			// name from passing the prefix test.
			String base = root.getCanonicalPath() + File.separator;
			for (int i = 0; i < exts.length; i++) {
				File f = new File(hour, id + exts[i]);
				// Missing files are skipped, not rejected; the result is "not found" only when
				// none of the checked files exists.
				if (!f.isFile()) {
					continue;
				}
				// a link in the directory must not lead out of it
				if (!f.getCanonicalPath().startsWith(base)) {
					return "outside the dump directory";
				}
				found = true;
			}
		} catch (IOException e) {
			// A failure to build a canonical path is reported as an invalid id instead of being
			// thrown to the requester.
			return "invalid id";
		}
		return found ? null : "not found";
	}

	/** The time an id names, -1 for a malformed one. */
	static long timeOf(String id) {
		try {
			// Only the first 15 characters are parsed, so a -N suffix is ignored and all dumps of
			// one second share one time.
			return new SimpleDateFormat(ID_FORMAT).parse(id.substring(0, 15)).getTime();
		} catch (Exception e) {
			return -1;
		}
	}
}
