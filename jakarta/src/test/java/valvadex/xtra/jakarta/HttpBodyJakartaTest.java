/*
 * Starts an Echo servlet on an embedded Tomcat defined by TomcatLoader, which passes the bytes of
 * each class in HttpBodyCV.CLASSES through the agent transformer before defining it. The servlet
 * starts a trace transaction, reads the posted JSON, writes it back and ends the transaction. It
 * then passes the steps to a sink that records each MessageStep's desc by its hash. With
 * trace_http_body_enabled set and the configuration reloaded, the request and response body
 * messages must both equal the JSON sent.
 */
package valvadex.xtra.jakarta;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.junit.jupiter.api.Test;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.instrumentation.httpbody.HttpBodyCV;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * A JSON POST to an embedded Tomcat 10 whose request and response facades the agent rewrote: the
 * servlet's transaction gets the request body step when the body is read, and the response body
 * step when it ends.
 */
class HttpBodyJakartaTest {
	/**
	 * Maps a MessageStep hash to its desc. It is filled on a Tomcat request thread and read only
	 * after the server is stopped.
	 */
	private final Map<Integer, String> messages = new HashMap<Integer, String>();

	@Test
	void postBodyIsCaptured() throws Exception {
		// Only set when not given, so a home passed from outside takes precedence.
		if (System.getProperty("valvadex.home") == null) {
			System.setProperty("valvadex.home", new File("target/valvadex-home").getAbsolutePath());
		}
		System.setProperty("trace_http_body_enabled", "true");
		// Configure reads the property just set only after this forced reload; the finally block
		// clears the property and reloads again so later tests run with body tracing off.
		Configure.getInstance().reloadForce();
		HttpJakartaTest.homeJar(Configure.getInstance().home);
		String json = "{\"name\":\"valvadex\",\"n\":[1,2]}";
		Consumer<Step[]> sink = steps -> {
			for (Step s : steps) {
				if (s instanceof MessageStep) {
					messages.put(((MessageStep) s).hash, ((MessageStep) s).desc);
				}
			}
		};
		// Echo comes from TomcatLoader, so it is a different class from the test's own Echo. It is
		// reached only through AutoCloseable, IntSupplier and Consumer, which both loaders share;
		// a cast to Echo would throw ClassCastException.
		try (AutoCloseable echo = (AutoCloseable) new TomcatLoader().loadClass(Echo.class.getName())
				.getConstructor(Consumer.class).newInstance(sink)) {
			// The connector was bound to port 0, so the real port is read back after start.
			URL url = new URL("http://127.0.0.1:" + ((IntSupplier) echo).getAsInt() + "/echo");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			c.getOutputStream().write(json.getBytes(UTF_8));
			assertEquals(json, new String(c.getInputStream().readAllBytes(), UTF_8));
		} finally {
			System.clearProperty("trace_http_body_enabled");
			Configure.getInstance().reloadForce();
		}
		// Message keys are the hashes of these names, so the lookups use HashUtil.hash, the same
		// as MessageStep.hash.
		assertEquals(json, messages.get(HashUtil.hash("HTTP Request Body")));
		assertEquals(json, messages.get(HashUtil.hash("HTTP Response Body")));
	}

	/** Tomcat and the servlet API defined apart from the test's loader, the facades as the agent rewrites them. */
	static class TomcatLoader extends ClassLoader {
		TomcatLoader() {
			// The test's loader is the parent; every class outside the three prefixes below is
			// delegated to it.
			super(HttpBodyJakartaTest.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// This is the same per-name lock that ClassLoader.loadClass uses, so two threads
			// cannot define one class twice, which would make defineClass throw LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				// Tomcat, the servlet API and every class whose name starts with Echo's (its
				// nested classes too) are defined here. That way the rewritten facades and Echo's
				// superclass HttpServlet all come from this one loader.
				if (c == null && (name.startsWith("org.apache.") || name.startsWith("jakarta.") || name.startsWith(Echo.class.getName()))) {
					String path = name.replace('.', '/');
					// The bytes are read from the parent's resources; a null stream means no such
					// class file, so loading falls through to the parent.
					try (InputStream in = getParent().getResourceAsStream(path + ".class")) {
						byte[] b = in == null ? null : in.readAllBytes();
						if (b != null && HttpBodyCV.CLASSES.contains(path)) {
							// A transformer returns null when it leaves a class unchanged. A
							// listed class must be rewritten, so null fails the test here rather
							// than letting it run with the original facade.
							b = AgentTransformer.getInstance().transform(this, path, null, null, b);
							if (b == null) {
								throw new IllegalStateException("the agent left " + path + " as it was");
							}
						}
						c = b == null ? null : defineClass(name, b, 0, b.length);
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					} catch (IllegalClassFormatException e) {
						throw new IllegalStateException(e);
					}
				}
				// Classes not defined above go to the normal parent-first loadClass.
				return c != null ? c : super.loadClass(name, resolve);
			}
		}
	}

	/** The servlet and its Tomcat on a free loopback port; each POST is one transaction. */
	public static class Echo extends HttpServlet implements AutoCloseable, IntSupplier {
		private final Tomcat tomcat = new Tomcat();
		private final Consumer<Step[]> sink;

		public Echo(Consumer<Step[]> sink) throws Exception {
			this.sink = sink;
			// Keeps this Tomcat from installing its URL stream handler factory, which the JVM
			// allows to be set only once.
			TomcatURLStreamHandlerFactory.disable();
			tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
			// Port 0 is replaced by a free port when the server starts; getAsInt reports it.
			tomcat.setPort(0);
			tomcat.getConnector().setProperty("address", "127.0.0.1");
			Context ctx = tomcat.addContext("", null);
			Tomcat.addServlet(ctx, "echo", this);
			ctx.addServletMappingDecoded("/echo", "echo");
			tomcat.start();
		}

		protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// The transaction is started by hand; ending it in finally closes it even if the read
			// fails, and the sink gets the steps only after endTx has run.
			TraceContext ctx = TraceMain.startTx("/echo");
			try {
				// The input stream and writer come from the rewritten request and response
				// facades, so reading the body and writing the reply are both captured.
				res.getWriter().write(new String(req.getInputStream().readAllBytes(), UTF_8));
			} finally {
				TraceMain.endTx(ctx, null);
				sink.accept(ctx.profile.getSteps());
			}
		}

		public int getAsInt() {
			return tomcat.getConnector().getLocalPort();
		}

		public void close() throws Exception {
			// stop closes the connector and its threads, and destroy then frees the server's
			// resources.
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
