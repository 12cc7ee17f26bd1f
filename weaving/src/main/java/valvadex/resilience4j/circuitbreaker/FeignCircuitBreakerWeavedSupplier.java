/*
 * Supplier wrapper that runs a Feign call inside the trace context captured when the wrapper was
 * built. get attaches that context if the thread holds another one, and may push a method step
 * named after the Feign method. It then calls the inner supplier, pops the step, and restores the
 * previous context or detaches.
 */
package valvadex.resilience4j.circuitbreaker;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

public class FeignCircuitBreakerWeavedSupplier<T> implements Supplier<T> {
	TraceContext ctx;
	Method method;
	Object[] args;
	Supplier<T> supplier;

	public FeignCircuitBreakerWeavedSupplier(TraceContext ctx, Method method, Object[] args, Supplier<T> supplier) {
		this.ctx = ctx;
		this.method = method;
		this.args = args;
		this.supplier = supplier;
	}

	@Override
	public T get() {
		LocalContext lc = null;
		TraceContext previous = TraceContextManager.getLocalContext();
		// Contexts are compared by identity. No switch happens when nothing was captured or when
		// the thread already holds ctx.
		boolean needsSwitch = ctx != null && previous != ctx;
		try {
			if (ctx != null) {
				if (needsSwitch) {
					TraceContextManager.attach(ctx);
				}
				if (WeaveConf.trace_openfeign_method_enabled) {
					// The name is the declaring class, a dot and the method name, for example
					// com.example.UserApi.getUser.
					final String methodName =
							new StringBuilder()
								.append(method.getDeclaringClass().getName())
								.append(".").append(method.getName())
								.toString();
					final int hash = HashUtil.hash(methodName);
					DataTextAgent.METHOD.add(hash, methodName);
					final MethodStepX p = new MethodStepX();
					p.start_time = ctx.getElapsedTime();
					p.hash = hash;
					ctx.profile.push(p);
					lc = new LocalContext(ctx, p);
				}
			}
		} catch (Throwable t) {
		}
		try {
			// invoke
			return supplier.get();
		} finally {
			try {
				if (lc != null) {
					final MethodStepX step = (MethodStepX) lc.step;
					if (ctx != null && step != null) {
						step.elapsed = ctx.getElapsedTime() - step.start_time;
						ctx.method_count++;
						ctx.method_time += step.elapsed;
						ctx.profile.pop(step);
					}
				}
				// Restoring only after a switch leaves a thread that already held ctx untouched.
				// With no previous context, the thread is detached rather than left holding ctx.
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
