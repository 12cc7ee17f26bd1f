/*
 * Accumulates pool rows from every reader of a collector pass into one static TagCountPack. The
 * pack is created by the first prepare and sent, then dropped, by sendAndReset. Each row appends
 * one value to every column list, so the columns stay equal in length and index i across them is
 * one pool. Nothing here locks the pack, so prepare and sendAndReset belong on one thread, with
 * sendAndReset closing the pass.
 */
package valvadex.agent.control.ds;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.NullValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * One javax_dbcon_pool TagCountPack a collector pass: a row per DB pool, in columns of equal length.
 */
public class JavaXDBConPoolFold {
	static Configure conf = Configure.getInstance();
	static TagCountPack pack = null;

	public static void prepare(String classId, StringKeyLinkedMap<CNT> pool) {
		if (pack == null) {
			pack = new TagCountPack();
			pack.category = "javax_dbcon_pool";
			// The time is rounded down to a 5-second boundary when the first pool of the pass
			// arrives, so 12345 ms becomes 10000.
			pack.time = DateUtil.now() / 5000 * 5000;
			if (StringUtil.isNotEmpty(conf.OKIND_NAME))
				pack.putTag("okindName", conf.OKIND_NAME);
			if (StringUtil.isNotEmpty(conf.ONODE_NAME))
				pack.putTag("onodeName", conf.ONODE_NAME);
			pack.putTag("oname", SecurityMaster.getInstance().ONAME);
			pack.tags.put("!rectype", 2);
		}
		StringEnumer en = pool.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			CNT cnt = pool.get(key);
			// @id is the hash of the pool name, so the same name gives the same id in every pass.
			pack.fields.internList("@id").add(HashUtil.hash(key));
			pack.fields.internList("pool").add(key);
			pack.fields.internList("class").add(classId);
			pack.fields.internList("act").add(cnt.act);
			pack.fields.internList("idle").add(cnt.idle);
			// tot is derived here: 3 active and 7 idle give 10.
			pack.fields.internList("tot").add(cnt.act + cnt.idle);
			addOrNull(pack.fields.internList("max.k"), cnt.max);
			// pools sharing a name have no single state
			addOrNull(pack.fields.internList("state.k"), cnt.count > 1 ? -1 : cnt.state);
		}
	}

	/**
	 * An unknown (negative) value goes out as NullValue, so the column still gets its entry and
	 * keeps its length.
	 */
	private static void addOrNull(ListValue lv, int value) {
		if (value < 0)
			lv.add(NullValue.value);
		else
			lv.add(value);
	}

	/**
	 * After sending, the pack is cleared whether or not one existed, so the next prepare starts a
	 * fresh pack with a fresh time.
	 */
	public static void sendAndReset() {
		if (pack != null)
			DataPackSender.send(pack);
		pack = null;
	}
}
