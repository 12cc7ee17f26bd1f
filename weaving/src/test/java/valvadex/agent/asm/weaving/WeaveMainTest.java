/*
 * Each run() builds a fresh WeavingLoader over the Spring Cloud jars and this test's own classes,
 * so Host and everything it touches are rewritten by the agent under the flags in force at that
 * moment. home() runs once before the tests and packs the plug-in classes into a jar in a
 * temporary agent home. flags() switches four trace settings together and reloads the
 * configuration. run() opens a transaction on the test thread, calls Host.call() through
 * reflection and returns a copy of the recorded steps.
 */
package valvadex.agent.asm.weaving;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.circuitbreaker.resilience4j.Resilience4JCircuitBreakerFactory;
import org.springframework.cloud.client.circuitbreaker.CircuitBreakerFactory;
import org.springframework.cloud.openfeign.CircuitBreakerNameResolver;
import org.springframework.cloud.openfeign.FeignCircuitBreaker;

import feign.RequestLine;
import feign.Retryer;
import feign.Target;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;
import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.resilience4j.circuitbreaker.WeaveConf;
import valvadex.util.HashUtil;

/**
 * Spring Cloud's classes rewritten by the agent with the built plug-in, in a loader that sees no plug-in class.
 */
public class WeaveMainTest {
	/**
	 * These four switches are always set together by flags().
	 */
	static final String[] FLAGS = { "trace_openfeign_message_enabled", "trace_openfeign_method_enabled",
			"trace_circuitbreaker_message_enabled", "trace_circuitbreaker_method_enabled" };

	@BeforeAll
	static void home() throws Exception {
		Path home = Files.createTempDirectory("weave-home");
		// The whole class tree that holds WeaveConf is copied into the jar.
		Path classes = location(WeaveConf.class);
		try (OutputStream out = Files.newOutputStream(home.resolve("valvadex.weaving.jar"));
				JarOutputStream jar = new JarOutputStream(out); Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Windows '\' separators become '/', as jar entry names need.
				jar.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
				jar.write(Files.readAllBytes(f));
			}
		}
		// The home is set in @BeforeAll, so it is in place before any test reloads the
		// configuration.
		System.setProperty("valvadex.home", home.toString());
	}

	static Path location(Class<?> c) throws Exception {
		// This is the code source of the class, which is either a directory or a jar, and it is
		// used as a loader URL.
		return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	@Test
	void feignFallbackStepsUnderTheTransaction() throws Exception {
		flags(true);
		List<Step> steps = run();
		String api = Api.class.getName() + ".hello";
		// The expected order is the Feign message, the handler's invoke, the API call, the
		// fallback message and the API method again.
		MessageStep feign = (MessageStep) steps.get(0);
		assertEquals(HashUtil.hash("OpenFeign"), feign.hash);
		assertTrue(feign.desc.contains("url: http://127.0.0.1:1"), feign.desc);
		MethodStepX invoke = (MethodStepX) steps.get(1);
		assertEquals(HashUtil.hash("org.springframework.cloud.openfeign.FeignCircuitBreakerInvocationHandler.invoke"),
				invoke.hash);
		// pushed on the circuit breaker's thread, under the invocation
		MethodStepX call = (MethodStepX) steps.get(2);
		assertEquals(HashUtil.hash(api), call.hash);
		assertEquals(invoke.index, call.parent);
		MessageStep fallback = (MessageStep) steps.get(3);
		assertEquals(HashUtil.hash("Resilience4J CircuitBreaker Fallback"), fallback.hash);
		assertTrue(fallback.desc.startsWith("fallback: " + api + "\nexception: "), fallback.desc);
		assertEquals(HashUtil.hash(api), ((MethodStepX) steps.get(4)).hash);
		// The exact count makes sure no other step was recorded.
		assertEquals(5, steps.size());

		flags(false);
		// With the flags off, a new loader rewrites the same classes and records no step at all.
		assertEquals(List.of(), run());
	}

	@Test
	void classWithoutWeavingIsUnchanged() throws Exception {
		assertTrue(WeaveMain.hasWeave());
		ClassDesc cd = new ClassDesc();
		cd.name = "valvadex/agent/asm/weaving/WeaveMainTest";
		byte[] b = {};
		// assertSame shows the very array that was passed in comes back for a class with no
		// weaving.
		assertSame(b, WeaveMain.weaving(getClass().getClassLoader(), b, cd));
	}

	static void flags(boolean on) {
		for (String f : FLAGS) {
			System.setProperty(f, String.valueOf(on));
		}
		// The reload comes after the properties are set, so the next run() sees them.
		Configure.getInstance().reloadForce();
	}

	/** Host.call() in the weaving loader, inside a transaction; the fallback answers. */
	static List<Step> run() throws Exception {
		// A new loader per call means classes are transformed again with the current flags.
		// Including this test's location puts Host, Api and ApiFallback in the weaving loader.
		ClassLoader loader = new WeavingLoader(location(Resilience4JCircuitBreakerFactory.class),
				location(FeignCircuitBreaker.class), location(WeaveMainTest.class));
		TraceContext ctx = TraceMain.startTx("/feign");
		try {
			assertEquals("fallback", loader.loadClass(Host.class.getName()).getMethod("call").invoke(null));
			// The steps are copied before endTx closes the transaction.
			return new ArrayList<>(List.of(ctx.profile.getSteps()));
		} finally {
			// The transaction is always ended, even when the assertion fails.
			TraceMain.endTx(ctx, null);
		}
	}

	/** Child-first for its own jars, transformed by the agent; plug-in classes only if defined in it. */
	static class WeavingLoader extends URLClassLoader {
		WeavingLoader(Path... paths) throws Exception {
			// Exactly the first three paths become URLs, and any others are ignored.
			super(new URL[] { paths[0].toUri().toURL(), paths[1].toUri().toURL(), paths[2].toUri().toURL() },
					WeaveMainTest.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				// Plug-in classes are never taken from the parent. Only a copy already defined in
				// this loader passes this check.
				if (c == null && name.startsWith("valvadex.resilience4j.")) {
					throw new ClassNotFoundException(name);
				}
				// Child-first: a class found in this loader's own URLs is defined and transformed
				// here, and anything else is left to the parent.
				if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
					c = findClass(name);
				}
				return c != null ? c : super.loadClass(name, resolve);
			}
		}

		protected Class<?> findClass(String name) throws ClassNotFoundException {
			try (InputStream in = findResource(name.replace('.', '/') + ".class").openStream()) {
				byte[] b = in.readAllBytes();
				// A null result means no change, so the original bytes are defined.
				byte[] t = AgentTransformer.getInstance().transform(this, name.replace('.', '/'), null, null, b);
				return defineClass(name, t == null ? b : t, 0, t == null ? b.length : t.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	public interface Api {
		@RequestLine("GET /hello")
		String hello();
	}

	public static class ApiFallback implements Api {
		public String hello() {
			return "fallback";
		}
	}

	public static class Host {
		public static Object call() throws Exception {
			FeignCircuitBreaker.Builder b = FeignCircuitBreaker.builder();
			set(b, "circuitBreakerFactory", CircuitBreakerFactory.class, new Resilience4JCircuitBreakerFactory(
					CircuitBreakerRegistry.ofDefaults(), TimeLimiterRegistry.ofDefaults(), null));
			set(b, "circuitBreakerNameResolver", CircuitBreakerNameResolver.class,
					(CircuitBreakerNameResolver) (n, t, m) -> "api");
			// Without retries, the single failed attempt goes straight to the fallback.
			b.retryer(Retryer.NEVER_RETRY);
			// The target's name is "api" and its URL is the one the test expects to see in the
			// Feign message.
			return b.target(new Target.HardCodedTarget<>(Api.class, "api", "http://127.0.0.1:1"), new ApiFallback())
					.hello();
		}

		/** The builder's setters are package-private. */
		static void set(Object b, String name, Class<?> type, Object value) throws Exception {
			// The method is looked up by name and exact parameter type, so the declared type must
			// match the builder's setter.
			Method m = FeignCircuitBreaker.Builder.class.getDeclaredMethod(name, type);
			m.setAccessible(true);
			m.invoke(b, value);
		}
	}
}
