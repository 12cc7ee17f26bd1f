/*
 * Intercepts Resilience4J circuit breaker run calls. It wraps both the action and the fallback
 * with the calling thread's trace context, which lets each wrapper reattach that context on
 * whatever thread it later runs. The wrapping is done before OriginMethod.call() is invoked.
 */
package org.springframework.cloud.circuitbreaker.resilience4j;

import java.util.function.Function;
import java.util.function.Supplier;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.resilience4j.circuitbreaker.Resilience4JCircuitBreakerWeavedFunction;
import valvadex.resilience4j.circuitbreaker.Resilience4JCircuitBreakerWeavedSupplier;

@Weaving
public class Resilience4JCircuitBreaker {
	public <T> T run(Supplier<T> toRun, Function<Throwable, T> fallback) {
		// Wrapping failures are swallowed. Whatever was already reassigned stays, and the call
		// still proceeds.
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			toRun = new Resilience4JCircuitBreakerWeavedSupplier(ctx, toRun);
			fallback = new Resilience4JCircuitBreakerWeavedFunction(ctx, fallback);
		} catch (Throwable t) {
		}
		return (T) OriginMethod.call();
	}
}
