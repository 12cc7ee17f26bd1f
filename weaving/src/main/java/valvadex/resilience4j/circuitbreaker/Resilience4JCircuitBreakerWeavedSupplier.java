/*
 * Supplier wrapper for the circuit breaker's action. get attaches the captured trace context if
 * the thread holds another one, calls the inner supplier, then restores the previous context or
 * detaches.
 */
package valvadex.resilience4j.circuitbreaker;

import java.util.function.Supplier;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class Resilience4JCircuitBreakerWeavedSupplier<T> implements Supplier<T> {
	TraceContext ctx;
	Supplier<T> orgSupplier;

	public Resilience4JCircuitBreakerWeavedSupplier(TraceContext ctx, Supplier<T> orgSupplier) {
		this.ctx = ctx;
		this.orgSupplier = orgSupplier;
	}

	@Override
	public T get() {
		TraceContext previous = TraceContextManager.getLocalContext();
		// With a null captured context, the thread's state is left as is.
		boolean needsSwitch= ctx != null && previous != ctx;
		try {
			if (needsSwitch) {
				TraceContextManager.attach(ctx);
			}
		} catch (Throwable t) {
		}
		try {
			return orgSupplier.get();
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
