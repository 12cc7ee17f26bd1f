/*
 * Counts pools from MBeans of the platform MBeanServer instead of from object references. read is
 * shared with TomcatDataSource and WebLogicDS10, which pass their own query and attribute names.
 * Results go through PoolObjectReflect.add, so JMX pools land in the same hash-keyed maps and
 * detail as reflected ones.
 */
package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.counter.task.pools.PoolObjectReflect;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Pools that publish their counts as MBeans of the platform server (Hikari, tomcat-jdbc,
 * commons-pool), found by the ObjectName pattern jmx_pool_query.
 */
public class JmxPool {
	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		read("JmxPool", ConfPool.jmx_pool_query, "ActiveConnections,NumActive", "IdleConnections,NumIdle",
				"MaxTotal,MaxActive", db_num_active, db_num_idle);
	}

	/**
	 * Counts every MBean of the query that has the act and idle attributes, each a list of names
	 * joined by ','. A pool is named by the ObjectName's name or Name key, else by the whole ObjectName.
	 */
	static void read(String classId, String query, String act, String idle, String max, IntIntMap db_num_active,
			IntIntMap db_num_idle) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			StringKeyLinkedMap<CNT> detail = PoolObjectReflect.detailMap();
			// A malformed query makes the ObjectName constructor throw, which the catch logs, and
			// nothing is counted for this pass.
			for (ObjectName on : server.queryNames(new ObjectName(query), null)) {
				int v[] = { attr(server, on, act), attr(server, on, idle), attr(server, on, max) };
				// MBeans lacking either count are skipped rather than counted as zero.
				if (v[PoolObjectReflect.ACT] < 0 || v[PoolObjectReflect.IDLE] < 0)
					continue;
				String name = on.getKeyProperty("name") != null ? on.getKeyProperty("name") : on.getKeyProperty("Name");
				// A quoted value such as "\"main\"" is unquoted to main. With neither key present,
				// the full ObjectName string is the name.
				name = name == null ? on.toString() : name.startsWith("\"") ? ObjectName.unquote(name) : name;
				PoolObjectReflect.add(classId, name, v, db_num_active, db_num_idle, detail);
			}
			if (ConfPool.pool_detail_enabled)
				DBPoolClassUtil.poolDetail(classId, detail);
		} catch (Throwable t) {
			Logger.println("DBPOOL", 60, classId + ": " + t);
		}
	}

	/** The first of the attributes that gives a number, -1 when none does. */
	private static int attr(MBeanServer server, ObjectName on, String names) {
		String n[] = StringUtil.tokenizer(names, ",");
		for (int i = 0; n != null && i < n.length; i++) {
			try {
				Object v = server.getAttribute(on, n[i]);
				if (v instanceof Number)
					return ((Number) v).intValue();
			} catch (Exception e) {
			}
		}
		return -1;
	}
}
