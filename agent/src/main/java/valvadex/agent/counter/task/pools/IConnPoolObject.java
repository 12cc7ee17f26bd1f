/*
 * One reader per ConPool key: id names the key, and process adds into the two count maps.
 * PoolObjectReflect returns false from process when its pass threw.
 */
package valvadex.agent.counter.task.pools;

import valvadex.util.IntIntMap;

/**
 * Reads the pools that ConPool holds under id() and adds their counts by the hash of each pool's
 * name.
 */
public interface IConnPoolObject {
	public String id();

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle);
}
