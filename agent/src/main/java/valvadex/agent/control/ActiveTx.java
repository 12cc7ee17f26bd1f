/*
 * Builds a MapValue snapshot of one TraceContext for a caller on another thread. It covers
 * identity, timings, SQL and fetch totals, what the transaction is doing now, the live thread
 * stack, and optionally the tail of its profile. Nothing here locks the context, so each value is
 * read as it stands at that moment.
 */
package valvadex.agent.control;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.SysJMX;

/**
 * A running transaction as seen from another thread.
 */
public class ActiveTx {

	/** act_status: what the transaction is doing now */
	private static final int STATUS_METHOD = 0;
	private static final int STATUS_SQL = 1;
	private static final int STATUS_HTTPC = 2;

	/**
	 * The snapshot of one running transaction. profileStep holds its last stepMax steps (none when stepMax is 0):
	 * mode, steps (Step.toBytes) and active_index, the indexes of the steps still open.
	 */
	public static MapValue detailOf(TraceContext ctx, int stepMax) {
		MapValue d = new MapValue();
		Thread t = ctx.thread;
		int elapsed = ctx.getElapsedTime();
		d.put("txid", ctx.txid);
		put(d, "tx_name", ctx.serviceName);
		d.put("tx_hash", ctx.service_hash);
		put(d, "method", ctx.http_method);
		d.put("elapsed", elapsed);
		// CPU time is reported only when both the thread and a start value exist, and the check
		// below drops a negative reading. For example, startCpu 200 and a current value of 950
		// give cputime 750.
		long cpu = t == null || ctx.startCpu < 0 ? -1 : SysJMX.getThreadCPU(t);
		if (cpu >= 0) {
			d.put("cputime", cpu - ctx.startCpu);
		}
		if (t != null) {
			d.put("threadId", t.getId());
			d.put("threadStateName", t.getState().name());
		}
		d.put("sqlCount", ctx.sql_count);
		d.put("sqlTime", ctx.sql_time);
		d.put("fetchCount", ctx.rs_count);
		d.put("fetchTime", ctx.rs_time);
		d.put("ip", ctx.remoteIp == null ? "" : ctx.remoteIp);
		d.put("wclientId", ctx.wclientId);
		put(d, "http_query", ctx.http_query);

		// ctx.sql and active_httpc_hash are copied to locals once, so the test and the puts below
		// see the same value even if the transaction thread changes them meanwhile.
		SqlStepX sql = ctx.sql;
		int httpc = ctx.active_httpc_hash;
		// SQL wins over an HTTP call when both are set. act_elapsed is the time since that step
		// began, floored at 0: elapsed 900 with start_time 700 gives 200.
		if (sql != null) {
			d.put("act_status", STATUS_SQL);
			d.put("act_sql", sql.hash);
			d.put("act_elapsed", Math.max(0, elapsed - sql.start_time));
		} else if (httpc != 0) {
			d.put("act_status", STATUS_HTTPC);
			d.put("act_httpc", httpc);
			d.put("act_elapsed", Math.max(0, elapsed - ctx.httpc_stime));
		} else {
			d.put("act_status", STATUS_METHOD);
		}

		ListValue cs = d.newList("callstack");
		// With no thread, the callstack list is still added, just empty.
		StackTraceElement[] stack = t == null ? new StackTraceElement[0] : t.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			cs.add(stack[i].toString());
		}

		if (stepMax > 0) {
			MapValue ps = new MapValue();
			Step[] all = ctx.profile.getSteps();
			// Keeps only the last stepMax steps: 50 steps with stepMax 20 copies indexes 30 to 49,
			// and with fewer steps than stepMax all are kept.
			int from = Math.max(0, all.length - stepMax);
			Step[] steps = new Step[all.length - from];
			System.arraycopy(all, from, steps, 0, steps.length);
			ps.put("mode", 1);
			ps.put("steps", new BlobValue(Step.toBytes(steps)));
			ListValue ai = ps.newList("active_index");
			int[] open = ctx.profile.getActiveIndex();
			for (int i = 0; i < open.length; i++) {
				ai.add(open[i]);
			}
			d.put("profileStep", ps);
		}
		return d;
	}

	/**
	 * Skips null strings, so an absent value leaves no key at all rather than a null entry.
	 */
	private static void put(MapValue d, String key, String value) {
		if (value != null) {
			d.put(key, value);
		}
	}
}
