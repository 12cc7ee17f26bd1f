/*
 * Scans the dump root into one entry per id, with the byte sizes of its .json and .txt files,
 * sorted newest first. run answers a list request by filling parallel lists in the parameter pack,
 * one index per dump, and then adds the total. DumpCleanup uses scan alone. Each scan reads the
 * directory afresh, and nothing is kept between calls.
 */
package valvadex.agent.dump;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;

/**
 * The dumps in the directory, newest first: for cmd=list (at most `max` of them, default 100) and for the cleanup.
 */
class DumpList {

	static final int LIST_DEFAULT = 100;
	static final int LIST_MAX = 1000;

	final File root;
	final long now;
	final int max;

	DumpList(File root, ParamPack p, long now) {
		this.root = root;
		this.now = now;
		int n = p.getInt("max");
		// Zero or a negative value asks for the default of 100, and anything above 1000 is capped
		// at 1000.
		this.max = n <= 0 ? LIST_DEFAULT : Math.min(n, LIST_MAX);
	}

	/** Fills id, time, age (seconds), json and txt (bytes, -1 for no file) and total. */
	String run(ParamPack p) {
		List<Entry> all = scan(root);
		ListValue id = p.newList("id");
		ListValue time = p.newList("time");
		ListValue age = p.newList("age");
		ListValue json = p.newList("json");
		ListValue txt = p.newList("txt");
		// total counts every dump found, even those beyond max, so the reply shows how many were
		// left out.
		int n = Math.min(max, all.size());
		for (int i = 0; i < n; i++) {
			Entry e = all.get(i);
			id.add(e.id);
			time.add(e.time);
			// Whole seconds, truncated: a dump 1999 ms old gives 1.
			age.add((now - e.time) / 1000);
			json.add(e.json);
			txt.add(e.txt);
		}
		p.put("total", all.size());
		return "total=" + all.size() + " listed=" + n;
	}

	/** Every dump with a .json or .txt file; written files only, not a .tmp. */
	static List<Entry> scan(File root) {
		List<Entry> out = new ArrayList<Entry>();
		Map<String, Entry> byId = new HashMap<String, Entry>();
		File[] hours = root.listFiles();
		for (int h = 0; hours != null && h < hours.length; h++) {
			File[] files = hours[h].isDirectory() ? hours[h].listFiles() : null;
			for (int i = 0; files != null && i < files.length; i++) {
				String name = files[i].getName();
				int dot = name.lastIndexOf('.');
				// The last dot splits the id from the extension, so a temporary name.json.tmp
				// gives the id name.json, which fails the id pattern and is skipped.
				String id = dot < 0 ? null : name.substring(0, dot);
				// only files where their id puts them
				if (id == null || !DumpDir.ID.matcher(id).matches() || !hours[h].getName().equals(id.substring(0, 11))) {
					continue;
				}
				String ext = name.substring(dot);
				if (!".json".equals(ext) && !".txt".equals(ext)) {
					continue;
				}
				Entry e = byId.get(id);
				if (e == null) {
					// The first file of an id creates its entry, and the sibling file then fills
					// the other size on the same entry.
					byId.put(id, e = new Entry(id));
					out.add(e);
				}
				if (".json".equals(ext)) {
					e.json = files[i].length();
				} else {
					e.txt = files[i].length();
				}
			}
		}
		Collections.sort(out);
		return out;
	}

	static class Entry implements Comparable<Entry> {
		final String id;
		final long time;
		long json = -1;
		long txt = -1;

		Entry(String id) {
			this.id = id;
			this.time = DumpDir.timeOf(id);
		}

		long bytes() {
			// A missing file is -1 and counts as 0 bytes.
			return Math.max(json, 0) + Math.max(txt, 0);
		}

		/** Newest first: ids sort by time, and "-2" after the plain id of the same second. */
		public int compareTo(Entry o) {
			// The string order is reversed; with fixed-width digits that is reverse time order,
			// and a longer id ending in -2 sorts before the bare id of the same second.
			return o.id.compareTo(id);
		}
	}
}
