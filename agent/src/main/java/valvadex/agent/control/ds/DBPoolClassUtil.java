/*
 * Gates the per-pool detail of a pass on tagcount_subset_v2_enabled before JavaXDBConPoolFold
 * collects it.
 */
package valvadex.agent.control.ds;

import valvadex.agent.Configure;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.util.StringKeyLinkedMap;

public class DBPoolClassUtil {
	static Configure conf = Configure.getInstance();

	/**
	 * The per-pool detail of one reader's pass, by pool name. It goes out in the pass's
	 * javax_dbcon_pool TagCountPack when tagcount_subset_v2_enabled; a reader with no pool adds no row.
	 */
	public static void poolDetail(String classId, StringKeyLinkedMap<CNT> detail) {
		// An empty detail map adds nothing, so a pass that found no pool neither creates nor
		// changes the pack.
		if (conf.tagcount_subset_v2_enabled && detail.size() > 0)
			JavaXDBConPoolFold.prepare(classId, detail);
	}
}
