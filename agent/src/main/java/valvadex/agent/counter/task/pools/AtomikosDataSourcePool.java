/*
 * Samples the Atomikos data source beans that ConPool tracks under this class id. Beans that have
 * been collected or that are non-pooling are skipped. Each remaining bean is read through
 * AtomikosPoolReflect, and its active and idle counts are added to the caller's maps, keyed by the
 * hash of its resource name. When detail is enabled, per-name CNT entries are filled and passed to
 * DBPoolClassUtil.poolDetail after the loop. A disabled flag, or any throwable (which is logged),
 * returns false.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

public class AtomikosDataSourcePool implements IConnPoolObject {
	public static String className = "AtomikosDataSourcePool";

	public String id() {
		return className;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.atomikos_pool_enabled)
			return false;
		try {
			StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
				protected CNT create(String key) {
					return new CNT();
				}
			};
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				// The entries are weak references, so a bean that has been collected yields null
				// and is skipped.
				Object o = poolEnum.nextElement().get();
				if (o == null)
					continue;
				if (AtomikosPoolReflect.checkNonPooling(o.getClass()))
					continue;
				String name = AtomikosPoolReflect.name(o, className);
				// Counts are keyed by the hash of the name, so two beans with the same name add
				// into the same map entry.
				int hash = HashUtil.hash(name);
				DataTextAgent.dbc(hash, name);
				int v[] = AtomikosPoolReflect.read(className, o);
				// When the connectionPool field cannot be read, ACT and IDLE keep their default of
				// 0, so the bean adds nothing to the totals.
				db_num_active.add(hash, v[AtomikosPoolReflect.ACT]);
				db_num_idle.add(hash, v[AtomikosPoolReflect.IDLE]);
				if (ConfPool.pool_detail_enabled)
					addDetail(detail, name, v);
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			// This returns true only after every bean has been walked without a throwable.
			return true;
		} catch (Throwable e) {
			Logger.println("AtomikosDataSourcePool", 60 * 60000, e + ",hotfix: atomikos_pool_enabled=false");
		}
		return false;
	}

	private void addDetail(StringKeyLinkedMap<CNT> detail, String name, int v[]) {
		CNT cnt = detail.intern(name);
		cnt.add(v[AtomikosPoolReflect.ACT], v[AtomikosPoolReflect.IDLE], v[AtomikosPoolReflect.MAX]);
		// The state is recorded only when dbcon_pool_state_enabled is set; otherwise the CNT keeps
		// whatever state it already had.
		if (ConfPool.dbcon_pool_state_enabled)
			cnt.setState(v[AtomikosPoolReflect.STATE]);
		if (ConfPool.debug_pool_detail_enabled)
			Logger.println("DBPOOL", className + ": pool=" + name + " act=" + cnt.act + " idle=" + cnt.idle + " max="
					+ cnt.max + " state=" + cnt.state);
	}
}
