/*
 * Runs ExampleApp in a child JVM with the built agent jar and points the agent's collector port at
 * a ServerSocket opened by this test. Packs arriving on the accepted socket are read with
 * Pack.readPack. The first test writes a command into the link and waits for counters and the
 * reply. The second test has a reader thread pass TxPacks through the txs queue while the test
 * sends HTTP requests and checks them one by one in order.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TxPack;

/**
 * The example started with the built agent attached (javax, Tomcat 9) and client tracking on, its packs read by a
 * stand-in collector: each request is one transaction with its URI and status, and only the first gets the cookie.
 */
class ExampleAgentTest {
	/**
	 * Filled by the reader thread and drained by assertTx; blocking lets the test wait for a pack
	 * that arrives after its request.
	 */
	final BlockingQueue<TxPack> txs = new LinkedBlockingQueue<TxPack>();

	/** The start: counter packs every 5 seconds, an unknown command answered with an error, the rewritten classes logged. */
	@Test
	void agentStartsWithItsCollectorLink() throws Exception {
		// Port 0 lets the OS pick a free port on loopback; a backlog of 1 is enough for the
		// agent's single connection.
		try (ServerSocket collector = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Port 0 lets the app's Tomcat bind any free port; this test sends no HTTP requests.
			Process app = launch(collector, 0, "agent-start.log");
			try (Socket s = collector.accept(); DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
				// A missing pack fails with SocketTimeoutException after 20 s instead of hanging
				// the test.
				s.setSoTimeout(20000);
				ParamPack cmd = new ParamPack();
				cmd.cmd = "NO_SUCH_COMMAND";
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				Pack.writePack(out, cmd);
				out.flush();
				int counters = 0;
				boolean answered = false;
				// Loops until at least two counter packs and the error reply have both arrived, in
				// any order; other pack types are skipped.
				while (counters < 2 || !answered) {
					Pack p = Pack.readPack(in);
					if (p instanceof CounterPack1) {
						counters++;
						// No request has been made, so no transaction is active when the counters
						// are taken.
						assertEquals(0, ((CounterPack1) p).data.getInt("active_tx"));
					} else if (p instanceof ParamPack) {
						answered = true;
						assertEquals("unknown command NO_SUCH_COMMAND", ((ParamPack) p).getText("error"));
					}
				}
			} finally {
				// waitFor after destroy lets the process exit before its log file is read.
				app.destroy();
				app.waitFor();
			}
			String log = new String(Files.readAllBytes(new File("target/agent-start.log").toPath()));
			// The full log is the failure message, so a missing line can be found.
			assertTrue(log.contains("rewritten org/apache/catalina/core/StandardEngineValve"), log);
		}
	}

	@Test
	void requestsBecomeTransactions() throws Exception {
		// Not opened in try-with-resources, because the reader thread keeps using it; it is closed
		// in the finally block below.
		ServerSocket collector = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Loops until readPack throws IOException, as when the app exits or the socket is closed,
		// and drops every pack that is not a TxPack.
		Thread reader = new Thread(() -> {
			try (Socket s = collector.accept(); DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
				while (true) {
					Pack p = Pack.readPack(in);
					if (p instanceof TxPack)
						txs.add((TxPack) p);
				}
			} catch (IOException e) {
			}
		});
		// Daemon so a reader still blocked in readPack does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();

		int port;
		// The socket is closed right after its port is read, so the app can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process app = launch(collector, port, "example-agent.log", "-Dwclient_cookie_enabled=true");
		try {
			String base = "http://127.0.0.1:" + port;
			// Retries until Tomcat is listening; the first successful request is the /hello whose
			// cookie is checked.
			HttpURLConnection c = waitFor(base + "/hello");
			assertEquals(200, c.getResponseCode());
			String cookie = c.getHeaderField("Set-Cookie");
			assertNotNull(cookie);
			assertTrue(cookie.startsWith("VALVADEX="), cookie);
			assertTx("/hello", 200);

			c = (HttpURLConnection) new URL(base + "/sql").openConnection();
			// Sends back only the name=value part before the first ';'; the agent then treats the
			// client as known and sets no new cookie.
			c.setRequestProperty("Cookie", cookie.split(";")[0]);
			assertEquals(200, c.getResponseCode());
			assertNull(c.getHeaderField("Set-Cookie"));
			assertTx("/sql", 200);

			// An unmapped path still produces a transaction, with status 404.
			assertEquals(404, ((HttpURLConnection) new URL(base + "/nope").openConnection()).getResponseCode());
			assertTx("/nope", 404);
			assertEquals(500, ((HttpURLConnection) new URL(base + "/fail").openConnection()).getResponseCode());
			// The exception thrown by /fail must leave a non-zero error on its transaction.
			assertNotEquals(0, assertTx("/fail", 500).error);
		} finally {
			app.destroy();
			collector.close();
		}
	}

	TxPack assertTx(String name, int status) throws InterruptedException {
		// Waits up to 15 s and takes the next pack in arrival order, so calls must follow the
		// order of the requests.
		TxPack p = txs.poll(15, TimeUnit.SECONDS);
		assertNotNull(p, "no transaction for " + name);
		assertEquals(name, p.name);
		assertEquals(status, p.status);
		return p;
	}

	static Process launch(ServerSocket collector, int port, String log, String... props) throws Exception {
		// Resolved against the working directory, expected to be the example module, so the jar
		// lies in the sibling dist directory.
		File agent = new File("../dist/valvadex.agent.jar").getAbsoluteFile();
		assertTrue(agent.isFile(), "build the agent first: " + agent);
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-javaagent:" + agent,
				"-Dnet_collector_tcp_port=" + collector.getLocalPort()));
		cmd.addAll(Arrays.asList(props));
		cmd.addAll(Arrays.asList("-cp", appClassPath(), "example.ExampleApp", String.valueOf(port)));
		// stdout and stderr both go to target/<log>, the file the first test searches for the
		// rewritten class.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/" + log)).start();
	}

	static HttpURLConnection waitFor(String url) throws Exception {
		// Up to 151 attempts 200 ms apart, about 30 s; the last attempt rethrows its IOException.
		for (int i = 0;; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				// getResponseCode forces the connection, which throws IOException until Tomcat
				// accepts.
				c.getResponseCode();
				return c;
			} catch (IOException e) {
				if (i == 150)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** The test's class path without the agent's own jars: the agent comes only through -javaagent. */
	static String appClassPath() throws Exception {
		List<String> out = new ArrayList<String>();
		// The jar or directory that holds Pack; class path entries are dropped when their path
		// string is exactly equal to it.
		String agent = new File(Pack.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String asm = new File(valvadex.org.objectweb.asm.ClassReader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!e.equals(agent) && !e.equals(asm))
				out.add(e);
		}
		return String.join(File.pathSeparator, out);
	}
}
