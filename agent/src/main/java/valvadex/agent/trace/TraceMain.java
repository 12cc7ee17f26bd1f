/*
 * Opens a transaction with a fresh txid, start time and thread CPU time, and registers it with
 * TraceContextManager. At its end it builds a TxPack from the context and sends it. In between,
 * method hooks push and pop MethodStepX steps on the same context's Profile.
 */
package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.body.TraceHttpBody;
import valvadex.lang.pack.TxPack;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

/**
 * Start and end of a transaction. Only the outermost entry on a thread starts one, and only that one ends it.
 */
public class TraceMain {

	/** A new transaction on this thread, or null when the thread already runs one. */
	public static TraceContext startTx(String name) {
		if (TraceContextManager.getLocalContext() != null) {
			return null;
		}
		TraceContext ctx = new TraceContext();
		ctx.txid = KeyGen.next();
		ctx.thread = Thread.currentThread();
		ctx.startTime = System.currentTimeMillis();
		ctx.startCpu = SysJMX.getThreadCPU(ctx.thread);
		ctx.serviceName = name;
		ctx.service_hash = HashUtil.hash(name);
		// The context and packs carry only the hash of the service name; the text itself is
		// registered here.
		DataTextAgent.SERVICE.add(ctx.service_hash, name);
		TraceContextManager.start(ctx);
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable thr) {
		if (ctx == null) {
			return;
		}
		try {
			// Done first, so the throwable the entry ended with counts unless an earlier error was
			// already set.
			ctx.setError(thr);
			// Elapsed is taken before the body hooks run, so sending bodies does not add to it.
			int elapsed = ctx.getElapsedTime();
			ctx.closed = true;
			// end hooks
			TraceHttpBody.endTx(ctx);
			TxPack p = new TxPack();
			p.txid = ctx.txid;
			p.name = ctx.serviceName;
			p.method = ctx.http_method;
			p.ip = ctx.remoteIp;
			p.query = ctx.http_query;
			p.status = ctx.status;
			p.startTime = ctx.startTime;
			p.elapsed = elapsed;
			p.sql_count = ctx.sql_count;
			p.sql_time = ctx.sql_time;
			p.method_count = ctx.method_count;
			p.error = ctx.error;
			p.steps = Step.toBytes(ctx.profile.getSteps());
			DataPackSender.send(p);
		} catch (Throwable t) {
			Logger.println("TraceMain", 10, "endTx " + t, t);
		} finally {
			// The transaction is always removed from the active list, even when building or
			// sending the pack throws.
			TraceContextManager.end(ctx);
		}
	}

	/** A method step pushed on the thread's transaction, for endMethod; null when the thread runs none. */
	public static Object startMethod(int hash, String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return null;
		}
		MethodStepX step = new MethodStepX();
		step.hash = hash;
		DataTextAgent.METHOD.add(hash, name);
		step.start_time = ctx.getElapsedTime();
		ctx.profile.push(step);
		// The LocalContext carries the context, so endMethod updates the right transaction even if
		// the thread's context has changed since.
		return new LocalContext(ctx, step);
	}

	public static void endMethod(Object stat, Throwable thr) {
		if (stat == null) {
			return;
		}
		LocalContext lc = (LocalContext) stat;
		MethodStepX step = (MethodStepX) lc.step;
		step.elapsed = lc.ctx.getElapsedTime() - step.start_time;
		lc.ctx.method_count++;
		lc.ctx.method_time += step.elapsed;
		// Popping also closes any steps opened inside this one that never ended.
		lc.ctx.profile.pop(step);
		lc.ctx.handleMethodErrorStack(thr);
	}
}
