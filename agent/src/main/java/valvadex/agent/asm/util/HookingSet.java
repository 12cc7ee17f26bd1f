/*
 * Parses comma-separated hook patterns into one set per class and answers whether a method name
 * and descriptor is listed. getHookingClassMethodSet splits each token at its last dot before any
 * '(' and files the method part under the class's internal name. Each set keeps parallel name
 * matchers and descriptors, which isA scans in order. The other static parsers build plain class
 * sets and class-to-key maps from the same comma syntax.
 */
package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.util.StrMatch;
import valvadex.util.StringUtil;

/**
 * One class pattern with its method patterns. Patterns are comma separated tokens: `a.b.C.m(I)V`, `a.b.C.m`, `a.b.C.*`,
 * `a.b.*.m`; the last '.' splits the class from the method, and a method without a descriptor matches every descriptor.
 */
public class HookingSet {
	public StrMatch classMatch;
	/**
	 * names and descs are parallel: entry i of each comes from the same add call, and a null
	 * descriptor matches any descriptor.
	 */
	private final List<StrMatch> names = new ArrayList<StrMatch>();
	private final List<String> descs = new ArrayList<String>();

	public HookingSet(String classPattern) {
		this.classMatch = new StrMatch(classPattern);
	}

	/** nameDesc: `m`, `m(I)V` or `*` */
	public void add(String nameDesc) {
		// Example: "m(I)V" gives name "m" and descriptor "(I)V", while "*" gives name "*" and a
		// null descriptor.
		int x = nameDesc.indexOf('(');
		names.add(new StrMatch(x < 0 ? nameDesc : nameDesc.substring(0, x)));
		descs.add(x < 0 ? null : nameDesc.substring(x));
	}

	public boolean isA(String name, String desc) {
		for (int i = 0; i < names.size(); i++) {
			String d = descs.get(i);
			// The name is tested through StrMatch, but a given descriptor must be equal character
			// for character.
			if (names.get(i).include(name) && (d == null || d.equals(desc))) {
				return true;
			}
		}
		return false;
	}

	/** One set per class pattern, in the order the patterns first appear. */
	public static List<HookingSet> getHookingMethodSet(String patterns) {
		return new ArrayList<HookingSet>(getHookingClassMethodSet(patterns).values());
	}

	/** The sets keyed by class pattern (internal form). */
	public static Map<String, HookingSet> getHookingClassMethodSet(String patterns) {
		Map<String, HookingSet> sets = new LinkedHashMap<String, HookingSet>();
		String[] tokens = StringUtil.tokenizer(patterns, ",");
		for (int i = 0; tokens != null && i < tokens.length; i++) {
			String t = tokens[i].trim();
			int paren = t.indexOf('(');
			// The dot is looked for only before '(', so the descriptor never affects the split.
			// Example: "a.b.C.m(I)V" splits at index 5 into class "a/b/C" and method "m(I)V".
			int dot = (paren < 0 ? t : t.substring(0, paren)).lastIndexOf('.');
			// A token with no dot, or with a dot only at its start, has no class part and is
			// skipped. Tokens for a class already seen are added to that class's existing set.
			if (dot <= 0) {
				continue;
			}
			String cls = t.substring(0, dot).replace('.', '/');
			HookingSet set = sets.get(cls);
			if (set == null) {
				set = new HookingSet(cls);
				sets.put(cls, set);
			}
			set.add(t.substring(dot + 1));
		}
		return sets;
	}

	/** Class names (internal form) of a comma separated list. */
	public static HashSet<String> getHookingClassSet(String classes) {
		HashSet<String> set = new HashSet<String>();
		String[] tokens = StringUtil.tokenizer(classes, ",");
		for (int i = 0; tokens != null && i < tokens.length; i++) {
			String t = tokens[i].trim();
			if (t.length() > 0) {
				set.add(t.replace('.', '/'));
			}
		}
		return set;
	}

	/** `a.b.Pool` or `a.b.Pool:key` tokens: internal class name to key (the dotted class name when none is given). */
	public static Map<String, String> getClassAndKey(String classes) {
		Map<String, String> map = new HashMap<String, String>();
		String[] tokens = StringUtil.tokenizer(classes, ",");
		for (int i = 0; tokens != null && i < tokens.length; i++) {
			String t = tokens[i].trim();
			int x = t.indexOf(':');
			String cls = x < 0 ? t : t.substring(0, x).trim();
			if (cls.length() > 0) {
				// Example: "a.b.Pool:main" maps a/b/Pool to "main", and "a.b.Pool" maps a/b/Pool
				// to "a.b.Pool". A later token for the same class replaces the earlier key.
				map.put(cls.replace('.', '/'), x < 0 ? cls : t.substring(x + 1).trim());
			}
		}
		return map;
	}
}
