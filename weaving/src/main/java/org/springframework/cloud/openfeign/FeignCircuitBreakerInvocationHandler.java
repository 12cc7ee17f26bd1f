/*
 * Traces Feign client calls made through a circuit breaker. While a trace context is present,
 * invoke may add a message step describing a hard-coded target and may push a method step that is
 * popped once OriginMethod.call() returns or throws. It also records the fallback method under the
 * "fallback" extra field, for Resilience4JCircuitBreakerWeavedFunction to read. asSupplier wraps
 * the supplier so the context, method and arguments travel with it. Each tracing step swallows its
 * own exceptions.
 */
package org.springframework.cloud.openfeign;

import feign.Target;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Supplier;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.value.MapValue;
import valvadex.resilience4j.circuitbreaker.FeignCircuitBreakerWeavedSupplier;
import valvadex.resilience4j.circuitbreaker.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

/**
 * org.springframework.cloud.openfeign:spring-cloud-openfeign-core의 FeignClient Circuit Breaker 위빙
 * 인스럭스 대상은 FeignCircuitBreakerInvocationHandler.java
 */
@Weaving
class FeignCircuitBreakerInvocationHandler implements InvocationHandler {
	/**
	 * Only a Target.HardCodedTarget produces the descriptive message step.
	 */
	private Target<?> target;
	/**
	 * Maps each client method to its fallback method. When the map is null, no fallback info is
	 * recorded.
	 */
	private Map<Method, Method> fallbackMethodMap;

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) {
		// With no context on this thread, all recording is skipped but the call still runs.
		TraceContext ctx = TraceContextManager.getLocalContext();
		LocalContext lc = null;
		try {
			if (ctx != null) {
				if (WeaveConf.trace_openfeign_message_enabled) {
					try {
						if (target instanceof Target.HardCodedTarget) {
							// Feign message text
							String messageName = "OpenFeign";
							final int messageHash = HashUtil.hash(messageName);
							DataTextAgent.MESSAGE.add(messageHash, messageName);
							// Feign message desc
							MessageStep messageStep = new MessageStep();
							messageStep.start_time = ctx.getElapsedTime();
							messageStep.hash = messageHash;
							final StringBuilder desc = new StringBuilder();
							final MapValue attr = new MapValue();
							attr.put("stepId", String.valueOf(KeyGen.next()));
							final Target.HardCodedTarget<?> tgt = (Target.HardCodedTarget<?>) target;
							// Builds four lines: FeignClient, then name, url and type, each on its
							// own line, with no newline after the type.
							desc
								.append("FeignClient")
								.append("\n");
							desc
								.append("name: ")
								.append(tgt.name())
								.append("\n");
							desc
								.append("url: ")
								.append(tgt.url())
								.append("\n");
							desc
								.append("type: ")
								.append(tgt.type().toString());
							messageStep.desc = desc.toString();
							ctx.profile.add(messageStep);
						}
					} catch (Throwable t) {
					}
				}
				// method step
				if (WeaveConf.trace_openfeign_method_enabled && ctx != null) {
					try {
						// Names the step after the runtime class plus ".invoke", for example
						// org.springframework.cloud.openfeign.FeignCircuitBreakerInvocationHandler.invoke.
						final String methodName =
								new StringBuilder()
									.append(getClass().getName())
									.append(".invoke")
									.toString();
						final int hash = HashUtil.hash(methodName);
						DataTextAgent.METHOD.add(hash, methodName);
						final MethodStepX p = new MethodStepX();
						p.start_time = ctx.getElapsedTime();
						p.hash = hash;
						// The step is pushed here and popped in the finally block. lc carries the
						// step there; it stays null when this branch is off or fails, which skips
						// the pop.
						ctx.profile.push(p);
						lc = new LocalContext(ctx, p);
					} catch (Throwable t) {
					}
				}
				try {
					// Resilience4JCircuitBreakerWeavedFunction.apply reads and removes this entry
					// when the fallback runs on the same context.
					if (fallbackMethodMap != null) {
						final Method fallbackMethod = fallbackMethodMap.get(method);
						final MapValue v = new MapValue();
						v.put("declaringClass", fallbackMethod.getDeclaringClass().getName());
						v.put("fallbackMethod", fallbackMethod.getName());
						ctx.setExtraField("fallback", v);
					}
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
		}
		try {
			// invoke
			return OriginMethod.call();
		} finally {
			try {
				if (lc != null) {
					MethodStepX methodStepX = (MethodStepX) lc.step;
					if (ctx != null && methodStepX != null) {
						// Elapsed time is the context clock now minus the start. For example, a
						// start of 120 and a current time of 185 give 65, which is added to
						// method_time.
						methodStepX.elapsed = ctx.getElapsedTime() - methodStepX.start_time;
						ctx.method_count++;
						ctx.method_time += methodStepX.elapsed;
						ctx.profile.pop(methodStepX);
					}
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Takes the supplier from OriginMethod.call() first, then wraps it with the calling thread's
	 * context, the method and its args. If wrapping throws, the bare supplier is returned.
	 */
	private Supplier<Object> asSupplier(final Method method, final Object[] args) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		Supplier<Object> out = (Supplier<Object>) OriginMethod.call();
		try {
			out = new FeignCircuitBreakerWeavedSupplier(ctx, method, args, out);
		} catch (Throwable t) {
		}
		return out;
	}
}
