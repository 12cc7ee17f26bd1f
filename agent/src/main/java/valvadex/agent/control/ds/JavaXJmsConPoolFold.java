/*
 * Gathers per-pool JMS connection figures into one shared TagCountPack that persists across calls
 * until it is sent. The first prepare call in a cycle creates the pack. Each prepare call then
 * adds one row per pool key to parallel column lists, so several callers can add rows to the same
 * pack. sendAndReset sends the pack if one exists and then clears it, so the next prepare starts a
 * new pack with a new time.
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

public class JavaXJmsConPoolFold {
	static Configure conf = Configure.getInstance();
	static TagCountPack pack = null;

	public static void prepare(String classId, StringKeyLinkedMap<CNT> pool) {
		if (pack == null) {
			pack = new TagCountPack();
			pack.category = "javax_jmscon_pool";
			// The time is rounded down to a 5-second boundary, so 12345678 becomes 12345000.
			pack.time = DateUtil.now() / 5000 * 5000;
			if (StringUtil.isNotEmpty(conf.OKIND_NAME))
				pack.putTag("okindName", conf.OKIND_NAME);
			if (StringUtil.isNotEmpty(conf.ONODE_NAME))
				pack.putTag("onodeName", conf.ONODE_NAME);
			pack.putTag("oname", SecurityMaster.getInstance().ONAME);
			pack.tags.put("!rectype", 2);
		}

		// The loop below adds exactly one entry per key to each of these eight lists, which keeps
		// the columns the same length so that index i describes one pool.
		ListValue idLv = pack.fields.internList("@id");
		ListValue poolLv = pack.fields.internList("pool");
		ListValue classLv = pack.fields.internList("class");
		ListValue actLv = pack.fields.internList("act");
		ListValue idleLv = pack.fields.internList("idle");
		ListValue totLv = pack.fields.internList("tot");
		ListValue maxLv = pack.fields.internList("max.k");
		ListValue stateLv = pack.fields.internList("state.k");

		StringEnumer en = pool.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			CNT cnt = pool.get(key);
			idLv.add(HashUtil.hash(key));
			poolLv.add(key);
			classLv.add(classId);
			actLv.add(cnt.act);
			idleLv.add(cnt.idle);
			// The total is derived rather than read, so act 3 and idle 2 give tot 5.
			totLv.add(cnt.act + cnt.idle);
			addOrNull(maxLv, cnt.max);
			// When cnt.count is above 1, -1 is passed, so the state is stored as null instead of a
			// single value.
			addOrNull(stateLv, cnt.count > 1 ? -1 : cnt.state);
		}
	}

	/**
	 * A negative value, such as the -1 used for an unknown max or state, is stored as NullValue
	 * rather than as a number.
	 */
	private static void addOrNull(ListValue lv, int value) {
		if (value < 0)
			lv.add(NullValue.value);
		else
			lv.add(value);
	}

	public static void sendAndReset() {
		if (pack != null) {
			DataPackSender.send(pack);
		}
		// The pack is cleared whether or not it was sent.
		pack = null;
	}
}
