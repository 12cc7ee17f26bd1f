/*
 * Tracks active transactions in two ways: by txid in a shared map for listing, and per thread in a
 * ThreadLocal for the hooks. start and end keep both in step.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.util.LongKeyLinkedMap;

/**
 * The running transactions, and the one of each thread.
 */
public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	private static final LongKeyLinkedMap<TraceContext> entry = new LongKeyLinkedMap<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	/** Runs the current thread under ctx, as when a task continues a transaction on another thread. */
	public static void attach(TraceContext ctx) {
		// Sets only the thread's context; the transaction stays listed once, under its txid.
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}

	static void start(TraceContext ctx) {
		entry.put(ctx.txid, ctx);
		local.set(ctx);
	}

	static void end(TraceContext ctx) {
		entry.remove(ctx.txid);
		// A thread now attached to another transaction keeps that context.
		if (local.get() == ctx) {
			local.remove();
		}
	}

	public static int size() {
		return entry.size();
	}

	/** The active transactions, each with its elapsed time as of now. */
	public static LongKeyLinkedMap<TraceContext> getContextList() {
		long now = System.currentTimeMillis();
		Enumeration<TraceContext> en = entry.values();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			// Elapsed times are refreshed on each call, and the live map itself is returned rather
			// than a copy.
			ctx.currentElapsed = now - ctx.startTime;
		}
		return entry;
	}
}
