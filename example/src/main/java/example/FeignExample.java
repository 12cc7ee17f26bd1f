/*
 * Builds a Feign client for Greeting once, on first use, with every call wrapped in a Resilience4j
 * circuit breaker and GreetingFallback as the fallback. set uses reflection to give the builder
 * its breaker factory and name resolver. The client is then kept in a static field and shared by
 * every /feign request.
 */
package example;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.cloud.circuitbreaker.resilience4j.Resilience4JCircuitBreakerFactory;
import org.springframework.cloud.client.circuitbreaker.CircuitBreakerFactory;
import org.springframework.cloud.openfeign.CircuitBreakerNameResolver;
import org.springframework.cloud.openfeign.FeignCircuitBreaker;

import feign.RequestLine;
import feign.Retryer;
import feign.Target;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;

/**
 * /feign: a Feign client built through FeignCircuitBreaker with a Resilience4JCircuitBreakerFactory and no Spring
 * application context. Its server (loopback port 1) is down, so each call fails over to the fallback.
 */
public class FeignExample {
	public interface Greeting {
		@RequestLine("GET /greeting")
		String greeting();
	}

	public static class GreetingFallback implements Greeting {
		public String greeting() {
			return "fallback greeting";
		}
	}

	/**
	 * Null until the first client() call, then reused; it is read and written only inside the
	 * synchronized client().
	 */
	private static Greeting client;

	static void feign(HttpServletRequest req, HttpServletResponse res) throws Exception {
		res.getWriter().print("feign: " + client().greeting());
	}

	/**
	 * synchronized so concurrent first requests cannot build two clients.
	 */
	static synchronized Greeting client() throws Exception {
		if (client == null) {
			FeignCircuitBreaker.Builder b = FeignCircuitBreaker.builder();
			set(b, "circuitBreakerFactory", CircuitBreakerFactory.class, new Resilience4JCircuitBreakerFactory(
					CircuitBreakerRegistry.ofDefaults(), TimeLimiterRegistry.ofDefaults(), null));
			set(b, "circuitBreakerNameResolver", CircuitBreakerNameResolver.class,
					(CircuitBreakerNameResolver) (name, target, method) -> "greeting");
			// With retries off, a refused connection goes straight to the fallback instead of
			// being tried again.
			b.retryer(Retryer.NEVER_RETRY);
			// Nothing answers on loopback port 1, so the call fails and the fallback supplies
			// "fallback greeting".
			client = b.target(new Target.HardCodedTarget<>(Greeting.class, "greeting", "http://127.0.0.1:1"),
					new GreetingFallback());
		}
		return client;
	}

	/** The builder's setters for the factory and the name resolver are package-private (Spring sets them). */
	private static void set(FeignCircuitBreaker.Builder b, String name, Class<?> type, Object value) throws Exception {
		// getDeclaredMethod needs the exact declared parameter type, so callers pass the interface
		// class; value.getClass() on a lambda or implementation class would not match.
		Method m = FeignCircuitBreaker.Builder.class.getDeclaredMethod(name, type);
		// Without this, invoke would throw IllegalAccessException when called from outside the
		// builder's package.
		m.setAccessible(true);
		m.invoke(b, value);
	}
}
