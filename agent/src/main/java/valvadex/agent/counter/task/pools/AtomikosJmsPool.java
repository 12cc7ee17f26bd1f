/*
 * Reads Atomikos JMS pool beans the same way as the data source collector, but never adds to the
 * active and idle maps it receives, so JMS pools are left out of the database totals. The per-name
 * CNT entries go only to JavaXJmsConPoolFold.prepare, and the collector thread sends that pack
 * later. The pass runs only when the JMS pool flag, pool detail and tagcount_subset_v2 are all on.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.JavaXJmsConPoolFold;
import valvadex.agent.trace.ConPool;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

public class AtomikosJmsPool implements IConnPoolObject {

	public static String className = "AtomikosJmsPool";

	static Configure conf = Configure.getInstance();

	public String id() {
		return className;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.atomikos_jms_pool_enabled)
			return false;
		// The rows have no other destination than the JMS fold, so the pass is skipped when detail
		// or the v2 tag-count output is off.
		if (!(ConfPool.pool_detail_enabled && conf.tagcount_subset_v2_enabled))
			return false;
		try {
			StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
				protected CNT create(String key) {
					return new CNT();
				}
			};
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object o = poolEnum.nextElement().get();
				if (o == null)
					continue;
				// Unlike the data source path, this loop does not check for the non-pooling bean
				// class.
				String name = AtomikosPoolReflect.name(o, className);
				int v[] = AtomikosPoolReflect.read(className, o);
				addDetail(detail, name, v);
			}
			// An empty detail map skips prepare, so no pack is created when no live bean was
			// found.
			if (detail.size() > 0) {
				JavaXJmsConPoolFold.prepare(className, detail);
			}
			return true;
		} catch (Throwable e) {
			Logger.println("AtomikosJmsPool", 60 * 60000, e + ",hotfix: atomikos_jms_pool_enabled=false");
		}

		return false;
	}

	private void addDetail(StringKeyLinkedMap<CNT> detail, String name, int v[]) {
		CNT cnt = detail.intern(name);
		cnt.add(v[AtomikosPoolReflect.ACT], v[AtomikosPoolReflect.IDLE], v[AtomikosPoolReflect.MAX]);
		// The state is always recorded here, with no dbcon_pool_state_enabled check.
		cnt.setState(v[AtomikosPoolReflect.STATE]);
		if (ConfPool.debug_pool_detail_enabled)
			Logger.println("DBPOOL", className + ": pool=" + name + " act=" + cnt.act + " idle=" + cnt.idle + " max="
					+ cnt.max + " state=" + cnt.state);
	}
}
