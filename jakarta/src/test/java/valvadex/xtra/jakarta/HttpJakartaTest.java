/*
 * Each test request travels through a Tomcat whose classes were rewritten as they were loaded, and
 * the agent reports it over TCP to a socket the test opened. start() makes everything ready in a
 * fixed order: it opens the listening socket, hands its port to the configuration, reloads, writes
 * the plug-in jar into the agent home, starts the reader thread and only then builds App. The
 * reader thread and the tests share the queue txs. Each test sends requests with get() and takes
 * the packs they produced with next().
 */
package valvadex.xtra.jakarta;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.TxPack;

/**
 * Requests to an embedded Tomcat 10 whose classes the agent rewrote (engine valve, filter chain, HttpServlet), with a
 * stand-in collector: each request is one transaction, a thrown error gives 500, a throttled request none.
 */
class HttpJakartaTest {
	/**
	 * This queue is shared by every test. A pack that one test leaves unread is the first thing
	 * the next test's next() returns.
	 */
	static final BlockingQueue<TxPack> txs = new LinkedBlockingQueue<TxPack>();
	static AutoCloseable app;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// The home is set only when none was given, so a run can pass its own home.
		if (System.getProperty("valvadex.home") == null)
			System.setProperty("valvadex.home", new File("target/valvadex-home").getAbsolutePath());
		// Port 0 picks a free port, and only loopback is bound. accept() is called once, so a
		// backlog of 1 is enough.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("net_collector_tcp_port", String.valueOf(server.getLocalPort()));
		// The port property is set before this reload so that the reload can see it.
		Configure.getInstance().reloadForce();
		// This runs after the reload because it writes into the home the configuration reports.
		homeJar(Configure.getInstance().home);
		// Packs whose startTime is before this moment are dropped, so transactions from earlier
		// work cannot reach the queue.
		long since = System.currentTimeMillis();
		Thread collector = new Thread(() -> {
			// Only the first connection is ever accepted and read. A second agent connection would
			// get no reader.
			try (Socket s = server.accept(); DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
				while (true) {
					Pack p = Pack.readPack(in);
					// Packs that are not TxPack are read and thrown away.
					if (p instanceof TxPack && ((TxPack) p).startTime >= since)
						txs.add((TxPack) p);
				}
			} catch (IOException e) {
			}
		});
		// As a daemon, the thread blocked in read does not keep the JVM alive after the tests.
		collector.setDaemon(true);
		collector.start();
		// App loaded through AgentLoader is a different class from App as the test sees it. That
		// is why the test reaches it only through AutoCloseable and IntSupplier, which both
		// loaders share.
		app = (AutoCloseable) new AgentLoader().loadClass(App.class.getName()).getConstructor().newInstance();
		base = "http://127.0.0.1:" + ((IntSupplier) app).getAsInt();
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	@Test
	void oneTransactionPerRequest() throws Exception {
		assertEquals("200 hello", get("/hello?a=1"));
		TxPack p = next();
		assertEquals("/hello", p.name);
		assertEquals("GET", p.method);
		assertEquals("a=1", p.query);
		assertEquals("127.0.0.1", p.ip);
		assertEquals(200, p.status);
		assertEquals(0, p.error);
		// the filter chain and both HttpServlet.service methods ended inside it without a pack of their own
		assertNull(txs.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void thrownErrorGives500() throws Exception {
		// Only the status is checked, since the body of Tomcat's error page is not fixed here.
		assertTrue(get("/fail").startsWith("500 "));
		TxPack p = next();
		assertEquals("/fail", p.name);
		assertEquals(500, p.status);
		assertNotEquals(0, p.error);
	}

	@Test
	void throttledRequestGetsThePageAndNoTransaction() throws Exception {
		// With an active-transaction limit of 0, the request is expected to get this page with
		// status 200 and a trailing newline.
		System.setProperty("throttle_active_tx_limit", "0");
		System.setProperty("throttle_rejected_html", "<html>busy</html>");
		Configure.getInstance().reloadForce();
		try {
			assertEquals("200 <html>busy</html>\n", get("/hello"));
		} finally {
			System.clearProperty("throttle_active_tx_limit");
			System.clearProperty("throttle_rejected_html");
			Configure.getInstance().reloadForce();
		}
		get("/after");
		assertEquals("/after", next().name);
	}

	static TxPack next() throws InterruptedException {
		TxPack p = txs.poll(15, TimeUnit.SECONDS);
		assertNotNull(p, "no transaction reached the collector");
		return p;
	}

	static String get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		int status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream for 4xx and 5xx, so the error stream is
		// read instead. A /fail request gives "500 " followed by Tomcat's error body.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return status + " " + new String(in.readAllBytes(), UTF_8);
		}
	}

	/** valvadex.xtra.jakarta.jar in the agent's home, made of this module's classes */
	static void homeJar(File home) throws Exception {
		// This is the module's main class output, where ResponseWrap lives. Files.walk needs it to
		// be a directory.
		Path classes = Paths.get(ResponseWrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		home.mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(home, "valvadex.xtra.jakarta.jar")));
				Stream<Path> files = Files.walk(classes.resolve("valvadex"))) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names are relative to the classes root and use '/' separators, as zip
				// entry names do.
				out.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
				Files.copy(p, out);
			}
		}
	}

	/** Tomcat and the servlet API defined apart from the test's loader, every class as the agent rewrites it. */
	static class AgentLoader extends ClassLoader {
		AgentLoader() {
			super(HttpJakartaTest.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Everything else, such as the test itself, the agent, JUnit and the JDK, comes from
			// the parent. The App prefix also covers nested classes such as App$1.
			if (!name.startsWith("org.apache.") && !name.startsWith("jakarta.") && !name.startsWith(App.class.getName()))
				return super.loadClass(name, resolve);
			// The lock and the findLoadedClass check stop a second defineClass of the same name,
			// which would throw LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null)
					return c;
				String path = name.replace('.', '/');
				// The same class files the parent would use are read, but they are defined here
				// after being transformed.
				try (InputStream in = getParent().getResourceAsStream(path + ".class")) {
					if (in == null)
						throw new ClassNotFoundException(name);
					byte[] b = in.readAllBytes();
					byte[] t = AgentTransformer.getInstance().transform(this, path, null, null, b);
					// Under the ClassFileTransformer contract, null means no change, so the
					// original bytes are defined.
					b = t != null ? t : b;
					return defineClass(name, b, 0, b.length);
				} catch (IOException | IllegalClassFormatException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}
	}

	/** The servlet for every path and its Tomcat on a free loopback port; /fail throws. */
	public static class App extends HttpServlet implements AutoCloseable, IntSupplier {
		private final Tomcat tomcat = new Tomcat();

		public App() throws Exception {
			// the JVM takes one URL handler factory: leave it to another Tomcat of this JVM
			TomcatURLStreamHandlerFactory.disable();
			tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
			// Port 0 gives a free port, which getAsInt reads back after start.
			tomcat.setPort(0);
			tomcat.getConnector().setProperty("address", "127.0.0.1");
			Context ctx = tomcat.addContext("", null);
			// This very instance is registered as the servlet, so requests run on the object the
			// test built by reflection.
			Tomcat.addServlet(ctx, "app", this);
			ctx.addServletMappingDecoded("/*", "app");
			tomcat.start();
		}

		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			if (req.getRequestURI().equals("/fail"))
				throw new IllegalStateException("failed on purpose");
			res.getWriter().write("hello");
		}

		public int getAsInt() {
			return tomcat.getConnector().getLocalPort();
		}

		public void close() throws Exception {
			// stop comes before destroy, matching Tomcat's lifecycle order.
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
