/*
 * Callable wrapper that runs the inner callable with its captured trace context attached to the
 * current thread. Afterwards it puts back the thread's previous context, or detaches when there
 * was none.
 */
package valvadex.resilience4j.circuitbreaker;

import java.util.concurrent.Callable;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class Resilience4JCircuitBreakerWeavedCallable<T> implements Callable<T> {
	TraceContext ctx;
	Callable<T> orgCallable;

	public Resilience4JCircuitBreakerWeavedCallable(TraceContext ctx, Callable<T> orgCallable) {
		this.ctx = ctx;
		this.orgCallable = orgCallable;
	}

	@Override
	public T call() throws Exception {
		TraceContext previous = TraceContextManager.getLocalContext();

		// Exceptions from the inner call propagate unchanged; only attach and restore failures are
		// swallowed.
		boolean needsSwitch= ctx != null && previous != ctx;
		try {
			if (needsSwitch) {
				TraceContextManager.attach(ctx);
			}
		} catch (Throwable t) {
		}

		try {
			return orgCallable.call();
		} finally {
			try {
				if (needsSwitch) {
					if (previous != null) {
						TraceContextManager.attach(previous);
					} else {
						TraceContextManager.detach();
					}
				}
			} catch (Throwable t) {
			}
		}
	}
}
