/*
 * Deletes dumps to keep the directory within age, count and size limits, and deletes single dumps
 * by id. cleanup walks the list from DumpList.scan, newest first, and picks a reason for each
 * dump. It deletes each chosen dump through delete, then removes the hour folders that successful
 * deletes left empty. delete checks the id with DumpDir.reject before it touches any file.
 */
package valvadex.agent.dump;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Logger;

/**
 * Removes dumps: the old ones after each write, and those a delete request names. Callers hold DumpDir.LOCK.
 */
class DumpCleanup {

	static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Keeps the newest dumps that are younger than keepDays, at most keepFiles of them and keepMb together
	 * (keepDays and keepFiles 0 or less: no limit). A dump's .json and .txt count as one; the newest always stays.
	 */
	static void cleanup(File root, int keepDays, int keepFiles, long keepMb) {
		List<DumpList.Entry> all = DumpList.scan(root);
		// DAY widens keepDays to long, so 30 days is 2592000000 ms with no int overflow; with
		// keepDays 0 oldest is simply now, and the keepDays > 0 test skips the age limit.
		long oldest = System.currentTimeMillis() - keepDays * DAY;
		long maxBytes = keepMb * 1024 * 1024;
		long bytes = 0;
		List<File> hours = new ArrayList<File>();
		for (int i = 0; i < all.size(); i++) {
			DumpList.Entry e = all.get(i);
			// The running total includes every newer dump, even one deleted for another reason, so
			// with keepMb 1 and dumps of 600 KB each, the second (1228800 bytes in all, above
			// 1048576) and every older one go.
			bytes += e.bytes();
			// past the first limit every older dump goes too
			String why = i == 0 ? null
					: keepDays > 0 && e.time < oldest ? "active_tx_dump_keep_days"
					: keepFiles > 0 && i >= keepFiles ? "active_tx_dump_keep_files"
					: bytes > maxBytes ? "active_tx_dump_keep_mb" : null;
			// Only the hour folders of dumps actually deleted are checked for emptiness; a failed
			// delete leaves its folder alone.
			if (why != null && delete(root, e.id, why) == null) {
				hours.add(DumpDir.hourDir(root, e.id));
			}
		}
		removeEmpty(hours);
	}

	/** Deletes the files of one dump; null when done, else why not. */
	static String delete(File root, String id, String why) {
		// With no extension given, every present file of the dump must resolve inside root; an id
		// with no file gives "not found" and nothing is deleted.
		String bad = DumpDir.reject(root, id, null);
		if (bad != null) {
			return bad;
		}
		File hour = DumpDir.hourDir(root, id);
		boolean ok = true;
		for (int i = 0; i < DumpDir.EXTS.length; i++) {
			File f = new File(hour, id + DumpDir.EXTS[i]);
			// A file already gone counts as deleted, and a failed delete of one file does not stop
			// the attempt on the other.
			ok &= !f.exists() || f.delete();
		}
		if (!ok) {
			return "cannot delete";
		}
		Logger.println("ActiveTxDump", "dump " + id + " deleted: " + why);
		return null;
	}

	/** Removes the hour directories left empty. */
	static void removeEmpty(List<File> hours) {
		for (int i = 0; i < hours.size(); i++) {
			String[] left = hours.get(i).list();
			// list() is null when the folder is gone or unreadable; only a folder that lists as
			// empty is removed.
			if (left != null && left.length == 0) {
				hours.get(i).delete();
			}
		}
	}
}
