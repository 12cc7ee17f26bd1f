/*
 * Checks the agent's pool counting against real pool libraries. A class loader rewrites them with
 * AgentTransformer as they load, and bean sets their properties through public setters found by
 * reflection. The test then builds one pool of each kind, holds one connection, returns another
 * and runs a single pass of DBConCountCollectorThread. Counts are read back through
 * PoolObjectReflect.putCounts, keyed by the hash of each pool's name. Detail packs are captured by
 * a loopback server that serve starts as the collector's TCP end, alongside a minimal Redis
 * responder.
 */
package valvadex.agent.counter.task.pools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.junit.jupiter.api.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.trace.ConPool;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

/**
 * Pool classes rewritten by the agent add themselves to ConPool when built; one collector pass
 * then counts the connections held, and the detail packs reach the collector.
 */
class PoolCountTest {
	/**
	 * Each pool gets its own in-memory H2 database by appending a name to this prefix.
	 */
	static final String H2 = "jdbc:h2:mem:";

	/** The pool libraries, rewritten by the agent's transformer as they load. */
	static final ClassLoader LOADER = new ClassLoader(PoolCountTest.class.getClassLoader()) {
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only the pool libraries' packages are defined here; JDBC and JMS interfaces, H2,
			// ActiveMQ and the test's own classes come from the parent, so casts to DataSource and
			// ConnectionFactory work.
			if (!name.matches("(com\\.zaxxer|org\\.apache\\.commons\\.dbcp2|org\\.apache\\.tomcat\\.jdbc|com\\.mchange|com\\.alibaba|redis\\.clients|com\\.atomikos)\\..*"))
				return super.loadClass(name, resolve);
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null)
					return c;
				String path = name.replace('.', '/');
				try (InputStream in = getParent().getResourceAsStream(path + ".class")) {
					byte[] b = in.readAllBytes(), t = AgentTransformer.getInstance().transform(this, path, null, null, b);
					// The rewritten bytes are defined when transform returns any, otherwise the
					// bytes as read.
					return defineClass(name, t == null ? b : t, 0, (t == null ? b : t).length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}
	};

	@Test
	void onePassCountsTheConnectionsHeld() throws Exception {
		BlockingQueue<Pack> packs = new LinkedBlockingQueue<>();
		Configure conf = Configure.getInstance();
		// Pointing the collector address at the loopback server makes every pack the agent sends
		// land in packs.
		conf.net_collector_ip = "127.0.0.1";
		// The reader loops until the socket fails; the exception then ends its daemon thread
		// quietly.
		conf.net_collector_tcp_port = serve(s -> {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true)
				packs.add(Pack.readPack(in));
		});
		// Redis commands arrive as arrays whose first line starts with *, and each one is answered
		// with a plain +OK.
		int redis = serve(s -> {
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			for (String l; (l = r.readLine()) != null;)
				if (l.startsWith("*"))
					s.getOutputStream().write("+OK\r\n".getBytes());
		});
		// Atomikos writes its logs under these two properties, here a fresh temporary directory.
		String logs = Files.createTempDirectory("atomikos").toString();
		System.setProperty("com.atomikos.icatch.log_base_dir", logs);
		System.setProperty("com.atomikos.icatch.output_dir", logs);

		// pool name -> opens a connection
		Map<String, Callable<AutoCloseable>> pools = new LinkedHashMap<>();
		// Keys are the names each pool is expected to be counted under: the pool name where one is
		// set, otherwise the JDBC URL.
		pools.put("hk", ((DataSource) bean("com.zaxxer.hikari.HikariDataSource", "jdbcUrl", H2 + "hk", "poolName", "hk",
				"registerMbeans", true))::getConnection);
		pools.put(H2 + "dbcp", ((DataSource) bean("org.apache.commons.dbcp2.BasicDataSource", "url", H2 + "dbcp"))::getConnection);
		pools.put("tc", ((DataSource) bean("org.apache.tomcat.jdbc.pool.DataSource", "url", H2 + "tc", "driverClassName",
				"org.h2.Driver", "name", "tc"))::getConnection);
		pools.put(H2 + "c3p0", ((DataSource) bean("com.mchange.v2.c3p0.ComboPooledDataSource", "jdbcUrl", H2 + "c3p0"))::getConnection);
		// Built but never asked for a connection, to show that counting it does not start its
		// pool.
		Object unused = bean("com.mchange.v2.c3p0.ComboPooledDataSource", "jdbcUrl", H2 + "unused");
		pools.put("dr", ((DataSource) bean("com.alibaba.druid.pool.DruidDataSource", "url", H2 + "dr", "name", "dr"))::getConnection);
		Properties xa = new Properties();
		xa.setProperty("URL", H2 + "xa");
		pools.put("xa", ((DataSource) bean("com.atomikos.jdbc.AtomikosDataSourceBean", "uniqueResourceName", "xa",
				"xaDataSourceClassName", "org.h2.jdbcx.JdbcDataSource", "xaProperties", xa, "maxPoolSize", 5,
				"localTransactionMode", true))::getConnection);
		// JedisPool is built through its host and port constructor so that it talks to the local
		// Redis responder.
		Object jedis = LOADER.loadClass("redis.clients.jedis.JedisPool").getConstructor(String.class, int.class)
				.newInstance("127.0.0.1", redis);
		Method resource = jedis.getClass().getMethod("getResource");
		// The Jedis pool is expected under RedisJedisPool.className rather than a name of its own.
		pools.put(RedisJedisPool.className, () -> (AutoCloseable) resource.invoke(jedis));
		// The JMS pool wraps an in-VM, non-persistent ActiveMQ broker with JMX off, so no outside
		// broker is needed.
		ConnectionFactory mq = (ConnectionFactory) bean("com.atomikos.jms.AtomikosConnectionFactoryBean", "uniqueResourceName", "mq",
				"xaConnectionFactory", new ActiveMQXAConnectionFactory("vm://pool5?broker.persistent=false&broker.useJmx=false"),
				"maxPoolSize", 5, "localTransactionMode", true);
		pools.put("mq", mq::createConnection);

		// each pool: one connection held, one given back
		List<AutoCloseable> held = new ArrayList<>();
		// Opening two connections and closing one leaves every pool with exactly one active
		// connection and at least one idle.
		for (Callable<AutoCloseable> open : pools.values()) {
			held.add(open.call());
			open.call().close();
		}
		// Detail packs, JMX-read pools and the v2 tag count setting are switched on just for the
		// pass and switched off at the end.
		ConfPool.pool_detail_enabled = ConfPool.jmx_pool_enabled = conf.tagcount_subset_v2_enabled = true;
		// process is reached through reflection and invoked once on the singleton, giving exactly
		// one counting pass at this moment.
		Method pass = DBConCountCollectorThread.class.getDeclaredMethod("process");
		pass.setAccessible(true);
		pass.invoke(DBConCountCollectorThread.getInstance());

		MapValue data = new MapValue();
		PoolObjectReflect.putCounts(data);
		pools.remove("mq"); // JMS pools go to their detail pack only
		for (String name : pools.keySet()) {
			// Count maps are keyed by the decimal string of HashUtil.hash of the pool name.
			String hash = Integer.toString(HashUtil.hash(name));
			assertEquals(1, data.getMap("db_num_active").getInt(hash), name);
			assertTrue(data.getMap("db_num_idle").getInt(hash) >= 1, name);
		}
		// With registerMbeans set, the Hikari pool is also read from its MBean under its JMX
		// object name and counted there as well.
		assertEquals(1, data.getMap("db_num_active").getInt(Integer.toString(HashUtil.hash("com.zaxxer.hikari:type=Pool (hk)"))),
				"the same Hikari pool read by JmxPool from its MBean");
		assertTrue(data.getMap("db_num_active").containsKey(Integer.toString(HashUtil.hash(H2 + "unused"))));
		assertNull(PoolObjectReflect.get(unused, "poolManager"), "an unused c3p0 data source is counted, not started");
		Map<String, MapValue> detail = new HashMap<>();
		// Detail packs arrive asynchronously; the loop waits up to 15 seconds for each pack, skips
		// other pack types, and stops once both the JMS and JDBC categories have been seen.
		while (detail.size() < 2) {
			Pack p = packs.poll(15, TimeUnit.SECONDS);
			assertNotNull(p, "detail packs at the collector");
			if (p instanceof TagCountPack)
				detail.put(((TagCountPack) p).category, ((TagCountPack) p).fields);
		}
		assertEquals(1, column(detail.get("javax_jmscon_pool"), "mq", "act"));
		assertEquals(1, column(detail.get("javax_dbcon_pool"), "hk", "act"));
		assertEquals(10, column(detail.get("javax_dbcon_pool"), "hk", "max.k"), "Hikari's default maximum");
		for (AutoCloseable c : held)
			c.close();
		ConfPool.pool_detail_enabled = ConfPool.jmx_pool_enabled = conf.tagcount_subset_v2_enabled = false;
	}

	@Test
	void aPoolBuiltThroughTwoConstructorsIsHeldOnce() {
		Object pool = new Object();
		// Adding the same object twice under one name, as two rewritten constructors would, must
		// still list it once.
		ConPool.add("PoolCountTest", pool);
		ConPool.add("PoolCountTest", pool);
		assertEquals(1, Collections.list(ConPool.getObjectEnum("PoolCountTest")).size());
	}

	/** The value in column of the row of pool. */
	static int column(MapValue fields, String pool, String column) {
		// The detail fields are parallel lists: the index of pool in the pool list selects the row
		// to read in the column's list.
		ListValue names = fields.getList("pool");
		for (int i = 0; i < names.size(); i++)
			if (pool.equals(names.getString(i)))
				return fields.getList(column).getInt(i);
		throw new AssertionError(pool + " not in " + names);
	}

	/** A bean of the rewritten class cls with the given properties set. */
	static Object bean(String cls, Object... props) throws Exception {
		Object b = LOADER.loadClass(cls).getConstructor().newInstance();
		for (int i = 0; i < props.length; i += 2) {
			// The setter name comes from the property name, e.g. jdbcUrl gives setJdbcUrl; props
			// must alternate name and value.
			String p = (String) props[i], setter = "set" + Character.toUpperCase(p.charAt(0)) + p.substring(1);
			Object v = props[i + 1];
			// Picks the first public one-argument setter of that name whose parameter type, boxed
			// when primitive, accepts the value, e.g. Integer 5 fits setMaxPoolSize(int); no match
			// makes get() throw.
			Arrays.stream(b.getClass().getMethods()).filter(m -> m.getName().equals(setter) && m.getParameterCount() == 1
					&& MethodType.methodType(m.getParameterTypes()[0]).wrap().returnType().isInstance(v)).findFirst().get().invoke(b, v);
		}
		return b;
	}

	interface Peer {
		void talk(Socket s) throws Exception;
	}

	interface Task {
		void run() throws Exception;
	}

	/** A loopback server that hands each connection to peer on a daemon thread; returns its port. */
	static int serve(Peer peer) throws Exception {
		// Port 0 lets the system pick a free port, binding to loopback keeps the server local, and
		// 50 is the backlog.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The accept loop runs on its own daemon thread, and each connection gets another, so a
		// peer that blocks never stops new connections and none keeps the JVM alive.
		daemon(() -> {
			while (true) {
				Socket s = ss.accept();
				daemon(() -> peer.talk(s));
			}
		});
		return ss.getLocalPort();
	}

	static void daemon(Task task) {
		// Any exception ends the task silently; a closed socket ends a peer loop this way.
		Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
