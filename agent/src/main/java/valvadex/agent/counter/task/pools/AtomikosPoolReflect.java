/*
 * Extracts pool figures from Atomikos beans by reflection. read returns a four-slot array indexed
 * by ACT, IDLE, MAX and STATE. Max comes from getMaxPoolSize. The counts come from following the
 * connectionPool field to its connections list, where each entry counts as active when its current
 * proxy handle is in use. Field lookups are cached per class key, with hits and misses kept in
 * separate sets capped at 60, so a missing field is searched for and logged once per key. The
 * initialized map remembers beans that were seen with a live pool.
 */
package valvadex.agent.counter.task.pools;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class AtomikosPoolReflect {
	/**
	 * These are positions in the array returned by read.
	 */
	public static final int ACT = 0;
	public static final int IDLE = 1;
	public static final int MAX = 2;
	public static final int STATE = 3;

	private static final String NON_POOLING = "com.atomikos.jdbc.AtomikosNonPoolingDataSourceBean";

	private static StringKeyLinkedMap<Field> fieldCache = new StringKeyLinkedMap<Field>().setMax(60);

	private static StringLinkedSet fieldMiss = new StringLinkedSet().setMax(60);
	/**
	 * Because this is a WeakHashMap, entries go away when their bean is collected.
	 */
	private static Map<Object, Boolean> initialized = new WeakHashMap<Object, Boolean>();

	public static String name(Object bean, String fallback) {
		String name = PoolObjectReflect.getStringNoException(bean, "getUniqueResourceName");
		if (StringUtil.isEmpty(name))
			name = fallback;
		return name;
	}

	/**
	 * The walk follows the whole superclass chain, so a subclass of the non-pooling bean is also
	 * detected.
	 */
	public static boolean checkNonPooling(Class<?> c) {
		boolean found = false;
		while (c != null && !found) {
			found = NON_POOLING.equals(c.getName());
			c = c.getSuperclass();
		}
		return found;
	}

	public static int[] read(String classId, Object bean) {
		// The defaults are 0 active, 0 idle, and -1 for max and state; the JMS fold stores -1 as
		// null.
		int v[] = { 0, 0, -1, -1 };
		v[MAX] = maxPoolSize(classId, bean);
		Field poolField = field(classId, bean.getClass(), "connectionPool", true);
		if (poolField == null) {
			// Without the field, the state stays -1 and both counts stay 0.
			return v;
		}
		Object pool = value(poolField, bean);
		if (pool != null) {
			initialized.put(bean, Boolean.TRUE);
			v[STATE] = 1;
			countConnections(classId, pool, v);
		} else {
			// A null pool reads as 0 when the bean had a live pool on an earlier read, and as 1
			// otherwise. For example, a first read with a null pool gives 1, and a live read
			// followed by a null read gives 0.
			v[STATE] = initialized.containsKey(bean) ? 0 : 1;
		}
		return v;
	}

	private static void countConnections(String classId, Object pool, int v[]) {
		// If the connections field is absent, value returns null and snapshot returns an empty
		// array, so both counts end at 0.
		Object list = value(field(classId, pool.getClass(), "connections", true), pool);
		Object xpcs[] = snapshot(list);
		int total = 0;
		int act = 0;
		for (int i = 0; i < xpcs.length; i++) {
			if (xpcs[i] == null)
				continue;
			total++;
			if (checkHandleOpen(classId, xpcs[i]))
				act++;
		}
		v[ACT] = act;
		// Idle is the remainder, so 5 non-null entries with 2 open handles give act 2 and idle 3.
		v[IDLE] = total - act;
	}

	private static boolean checkHandleOpen(String classId, Object xpc) {
		boolean open = false;
		Object handle = value(field(classId, xpc.getClass(), "currentProxy", true), xpc);
		if (handle != null) {
			// For a proxy, the fields are read from its invocation handler rather than from the
			// proxy object.
			Object h = Proxy.isProxyClass(handle.getClass()) ? Proxy.getInvocationHandler(handle) : handle;
			// useCount is looked up as not required, so its absence is not logged before the
			// closed field is tried.
			Field useCount = field(classId, h.getClass(), "useCount", false);
			if (useCount != null) {
				Object n = value(useCount, h);
				open = (n instanceof Integer) && ((Integer) n).intValue() > 0;
			} else {
				// The connection counts as open only when closed is exactly Boolean.FALSE, so a
				// missing or unreadable closed field counts as not open.
				open = Boolean.FALSE.equals(value(field(classId, h.getClass(), "closed", true), h));
			}
		}
		return open;
	}

	private static Object[] snapshot(Object list) {
		Object arr[] = new Object[0];
		if (list instanceof List<?>) {
			try {
				// The counting loop works on this array copy, and a failure yields an empty array.
				arr = ((List<?>) list).toArray();
			} catch (Throwable t) {
				arr = new Object[0];
			}
		}
		return arr;
	}

	private static int maxPoolSize(String classId, Object bean) {
		int max = PoolObjectReflect.getIntNoException(bean, "getMaxPoolSize");
		// A negative result is logged and returned unchanged, and it becomes the MAX value.
		if (max < 0) {
			Logger.println("DBPOOL", 60, classId + ": getMaxPoolSize unavailable on " + bean.getClass().getName());
		}
		return max;
	}

	private static Object value(Field f, Object target) {
		Object v = null;
		if (f != null) {
			try {
				v = f.get(target);
			} catch (Throwable t) {
				v = null;
			}
		}
		return v;
	}

	private static Field field(String classId, Class<?> c, String name, boolean required) {
		// The identity hash of the Class is part of the key, so same-named classes from different
		// class loaders get separate cache entries.
		String key = c.getName() + "@" + Integer.toHexString(System.identityHashCode(c)) + "#" + name;
		Field found = fieldCache.get(key);
		if (found == null && !fieldMiss.contains(key)) {
			found = PoolObjectReflect.findField(c, name);
			// A field is cached only if it is both found and made accessible; otherwise the key is
			// recorded as a miss.
			if (found != null && PoolObjectReflect.setAccessibleNoException(found)) {
				fieldCache.put(key, found);
				if (ConfPool.debug_pool_detail_enabled)
					Logger.println("DBPOOL", classId + ": field cached " + key);
			} else {
				fieldMiss.put(key);
				if (required)
					Logger.println("DBPOOL", 60, classId + ": " + name
							+ (found == null ? " not found" : " not accessible") + " on " + c.getName()
							+ ", Atomikos pool values not collected");
				// This reset keeps a field that was found but is not accessible from being
				// returned.
				found = null;
			}
		}
		return found;
	}
}
