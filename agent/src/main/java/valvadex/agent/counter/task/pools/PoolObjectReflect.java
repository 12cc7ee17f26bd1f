/*
 * Base reader for connection pools. collect walks the weak references ConPool holds under a key
 * and reads act, idle and max from each live object through reflective member paths. It adds them
 * into the shared count maps by name hash. Subclasses only supply the paths or override read. A
 * pass can also build a per-name CNT detail, which goes to DBPoolClassUtil when
 * pool_detail_enabled. putCounts later copies the collector thread's maps into the counter pack.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Reads pool objects by reflection, with no compile-time tie to their library. A reader names each
 * value by a path of members joined by '.', each a no-argument method or else a field; of paths
 * joined by ',' the first that reads wins.
 */
public class PoolObjectReflect implements IConnPoolObject {
	/**
	 * Indexes into the three-element array that read returns.
	 */
	public static final int ACT = 0;
	public static final int IDLE = 1;
	public static final int MAX = 2;

	private final String id;
	private final String name;
	private final String act;
	private final String idle;
	/**
	 * Protected so that a subclass's read can fetch the max on its own, as C3P0DataSourcePool
	 * does.
	 */
	protected final String max;

	protected PoolObjectReflect(String id, String name, String act, String idle, String max) {
		this.id = id;
		this.name = name;
		this.act = act;
		this.idle = idle;
		this.max = max;
	}

	public String id() {
		return id;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		return collect(id, db_num_active, db_num_idle);
	}

	/** Counts every live pool under the ConPool key classId. */
	protected boolean collect(String classId, IntIntMap db_num_active, IntIntMap db_num_idle) {
		try {
			StringKeyLinkedMap<CNT> detail = detailMap();
			Enumeration<WeakReference<Object>> en = ConPool.getObjectEnum(classId);
			while (en.hasMoreElements()) {
				// A pool that has been garbage collected reads null from its weak reference and is
				// skipped.
				Object o = en.nextElement().get();
				if (o == null)
					continue;
				int v[] = read(o);
				// A pool with an unknown active or idle count is left out entirely rather than
				// counted as zero; an unknown max is still accepted.
				if (v[ACT] < 0 || v[IDLE] < 0) {
					Logger.println("DBPOOL", 60, classId + ": counts unavailable on " + o.getClass().getName());
					continue;
				}
				String n = getStringNoException(o, name);
				// A missing or empty name falls back to the key, so unnamed pools under one key
				// share a single count.
				add(classId, StringUtil.isEmpty(n) ? classId : n, v, db_num_active, db_num_idle, detail);
			}
			if (ConfPool.pool_detail_enabled)
				DBPoolClassUtil.poolDetail(classId, detail);
			return true;
		} catch (Throwable t) {
			Logger.println("DBPOOL", 60, classId + ": " + t);
		}
		return false;
	}

	/** act, idle and max of one pool; a negative value is unknown. */
	protected int[] read(Object pool) {
		return new int[] { getIntNoException(pool, act), getIntNoException(pool, idle), getIntNoException(pool, max) };
	}

	/** Adds one pool's values under the hash of its name, and to the detail with pool_detail_enabled. */
	public static void add(String classId, String name, int v[], IntIntMap db_num_active, IntIntMap db_num_idle,
			StringKeyLinkedMap<CNT> detail) {
		// Pools with the same name add into the same hash entry, so two pools named main with 3
		// and 2 active give 5.
		int hash = HashUtil.hash(name);
		// DataTextAgent keeps the hash-to-name text, and DataPackSender resends all such texts at
		// the head of every new connection.
		DataTextAgent.dbc(hash, name);
		db_num_active.add(hash, v[ACT]);
		db_num_idle.add(hash, v[IDLE]);
		if (ConfPool.pool_detail_enabled) {
			CNT cnt = detail.intern(name);
			cnt.add(v[ACT], v[IDLE], v[MAX]);
			if (ConfPool.debug_pool_detail_enabled)
				Logger.println("DBPOOL", classId + ": pool=" + name + " act=" + cnt.act + " idle=" + cnt.idle + " max=" + cnt.max);
		}
	}

	public static StringKeyLinkedMap<CNT> detailMap() {
		return new StringKeyLinkedMap<CNT>() {
			// Supplies a new CNT for a name not yet in the map.
			protected CNT create(String key) {
				return new CNT();
			}
		};
	}

	/**
	 * The counts of the collector's last pass for the counter pack: db_num_active and db_num_idle,
	 * each a map of pool name hash to count. Nothing is put while pool counting is off.
	 */
	public static void putCounts(MapValue data) {
		DBConCountCollectorThread t = DBConCountCollectorThread.getInstance();
		putCounts(data, "db_num_active", t.db_num_active);
		putCounts(data, "db_num_idle", t.db_num_idle);
	}

	private static void putCounts(MapValue data, String key, IntIntMap counts) {
		if (counts == null)
			return;
		MapValue m = new MapValue();
		int keys[] = counts.keys();
		for (int i = 0; i < keys.length; i++)
			m.put(Integer.toString(keys[i]), counts.get(keys[i]));
		data.put(key, m);
	}

	/** The int a path gives, -1 when none reads. */
	public static int getIntNoException(Object o, String paths) {
		Object v = get(o, paths);
		// Any Number is truncated by intValue. A non-numeric value, such as the String "5", still
		// gives -1.
		return v instanceof Number ? ((Number) v).intValue() : -1;
	}

	public static String getStringNoException(Object o, String paths) {
		Object v = get(o, paths);
		return v == null ? null : v.toString();
	}

	/** The value of the first path that reads non-null, else null. */
	public static Object get(Object o, String paths) {
		// Each comma-separated alternative is tried whole from the original object. For "a.b,c",
		// if a.b ends in null, c is tried next.
		String p[] = StringUtil.tokenizer(paths, ",");
		for (int i = 0; p != null && i < p.length; i++) {
			Object v = o;
			String m[] = StringUtil.tokenizer(p[i], ".");
			// A null at any step ends that path with null.
			for (int j = 0; v != null && j < m.length; j++)
				v = member(v, m[j]);
			if (v != null)
				return v;
		}
		return null;
	}

	private static Object member(Object o, String name) {
		try {
			// Methods are searched from the object's class up through its superclasses, and the
			// first zero-argument method of that name wins over any field of the same name.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
						m.setAccessible(true);
						// An exception from the invoked method, or a refused setAccessible,
						// becomes null through the catch below.
						return m.invoke(o);
					}
				}
			}
			Field f = findField(o.getClass(), name);
			// A field is tried only when no matching method exists anywhere in the hierarchy.
			return f != null && setAccessibleNoException(f) ? f.get(o) : null;
		} catch (Throwable t) {
			return null;
		}
	}

	/** A field declared by c or a superclass. */
	public static Field findField(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name))
					return f;
			}
		}
		return null;
	}

	public static boolean setAccessibleNoException(Field f) {
		try {
			f.setAccessible(true);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
