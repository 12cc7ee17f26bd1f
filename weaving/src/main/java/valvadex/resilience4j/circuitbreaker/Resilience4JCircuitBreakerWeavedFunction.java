/*
 * Fallback wrapper that traces a circuit breaker fallback inside the captured trace context. apply
 * attaches that context when needed and takes the "fallback" entry left by
 * FeignCircuitBreakerInvocationHandler.invoke. If the entry supplies both class and method names,
 * it may add a message step and push a method step. The inner function then runs, and afterwards
 * the step is timed and popped and the previous context is restored.
 */
package valvadex.resilience4j.circuitbreaker;

import java.util.function.Function;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.HashUtil;

public class Resilience4JCircuitBreakerWeavedFunction<T> implements Function<Throwable, T> {
	TraceContext ctx;
	Function<Throwable, T> orgFunction;

	public Resilience4JCircuitBreakerWeavedFunction(TraceContext ctx, Function<Throwable, T> orgFunction) {
		this.ctx = ctx;
		this.orgFunction = orgFunction;
	}

	@Override
	public T apply(Throwable t) {
		String fallbackName = null;
		LocalContext lc = null;
		TraceContext previous = TraceContextManager.getLocalContext();
		// Switch only when a context was captured and it differs from the thread's current one.
		boolean needsSwitch= ctx != null && previous != ctx;
		try {
			if (ctx != null) {
				if (needsSwitch) {
					TraceContextManager.attach(ctx);
				}
				// The entry is expected to be a MapValue holding TextValue entries. A missing key
				// leaves that name null, which disables both steps below.
				Value fallbackMapValue = ctx.getExtraField("fallback");
				String declaringClass = null;
				String fallbackMethod = null;
				if (fallbackMapValue != null) {
					MapValue fallbackMap = (MapValue) fallbackMapValue;
					Value declaringClassValue = fallbackMap.get("declaringClass");
					Value fallbackMethodValue = fallbackMap.get("fallbackMethod");
					if (declaringClassValue != null) {
						declaringClass = ((TextValue) declaringClassValue).value;
					}
					if (fallbackMethodValue != null) {
						fallbackMethod = ((TextValue) fallbackMethodValue).value;
					}
					// Removed once read, so a later fallback on the same context does not reuse
					// these names.
					ctx.extraFields().remove("fallback");
				}

				try {
					if (WeaveConf.trace_circuitbreaker_message_enabled && declaringClass != null &&
							fallbackMethod != null) {

						final String messageName = "Resilience4J CircuitBreaker Fallback";
						final int messageHash = HashUtil.hash(messageName);
						DataTextAgent.MESSAGE.add(messageHash, messageName);
						final MessageStep step = new MessageStep();
						step.hash = messageHash;
						step.start_time = ctx.getElapsedTime();

						final StringBuilder desc = new StringBuilder();
						// Example description: "fallback: com.example.UserApiFallback.getUser",
						// "exception: java.io.IOException", "message: timeout", one per line. A
						// null message appends the text null.
						desc
							.append("fallback: ")
							.append(declaringClass)
							.append(".")
							.append(fallbackMethod)
							.append("\n");
						desc
							.append("exception: ")
							.append(t.getClass().getName())
							.append("\n");
						desc
							.append("message: ")
							.append(t.getMessage());
						step.desc = desc.toString();
						ctx.profile.add(step);
					}
				} catch (Throwable ignored) {

				}
				try {
					if (WeaveConf.trace_circuitbreaker_method_enabled && declaringClass != null &&
							fallbackMethod != null) {
						fallbackName =
								new StringBuilder()
									.append(declaringClass)
									.append(".").append(fallbackMethod)
									.toString();
						if (fallbackName != null && fallbackName.length() > 0) {
							final int hash = HashUtil.hash(fallbackName);
							DataTextAgent.METHOD.add(hash, fallbackName);
							final MethodStepX p = new MethodStepX();
							p.start_time = ctx.getElapsedTime();
							p.hash = hash;
							ctx.profile.push(p);
							lc = new LocalContext(ctx, p);
						}
					}
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
		try {
			// The fallback runs even if all the tracing above failed, and its result or exception
			// passes through as is.
			return orgFunction.apply(t);
		} finally {
			try {
				if (lc != null) {
					final MethodStepX step = (MethodStepX) lc.step;
					if (ctx != null && step != null) {
						step.elapsed = ctx.getElapsedTime() - step.start_time;
						ctx.method_count++;
						ctx.method_time += step.elapsed;
						// Called before the pop, with the throwable that triggered the fallback.
						ctx.handleMethodErrorStack(t);
						ctx.profile.pop(step);
					}
				}
				if (needsSwitch) {
					if (previous != null) {
						TraceContextManager.attach(previous);
					} else {
						TraceContextManager.detach();
					}
				}
			} catch (Throwable ignored) {
			}
		}
	}
}
