/*
 * Loads JDBC drivers and a pool through a class loader that rewrites them with AgentTransformer,
 * attaches a TraceContext to the thread by hand, runs statements and inspects the recorded steps.
 * The H2 and Hikari test checks the connection, SQL and close steps, literal escaping with
 * encrypted parameters, and the error hash. The MariaDB test checks that autocommit changes,
 * commits and rollbacks show up as SQL steps, and it is skipped when no server answers.
 */
package valvadex.agent.trace.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ParamSecurity;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;

class SqlTraceTest {
	/** .ci/run starts this server with the database and user (see the README) */
	static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/valvadex_test?user=valvadex&password=valvadex&connectTimeout=2000";

	/** Defines the classes under the prefixes itself, each as AgentTransformer rewrites it. */
	static class AgentLoader extends ClassLoader {
		private final String[] prefixes;

		AgentLoader(String... prefixes) {
			super(SqlTraceTest.class.getClassLoader());
			this.prefixes = prefixes;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				// Prefixes are tried in turn until one defines the class; names under none, such
				// as java.sql, come from the parent so the interfaces are shared.
				for (int i = 0; c == null && i < prefixes.length; i++) {
					if (name.startsWith(prefixes[i])) {
						String path = name.replace('.', '/');
						try (InputStream in = getParent().getResourceAsStream(path + ".class")) {
							byte[] b = in.readAllBytes();
							byte[] t = AgentTransformer.getInstance().transform(this, path, null, null, b);
							// A null from transform means the class is defined as read.
							b = t == null ? b : t;
							c = defineClass(name, b, 0, b.length);
						} catch (Exception e) {
							throw new ClassNotFoundException(name, e);
						}
					}
				}
				return c != null ? c : super.loadClass(name, resolve);
			}
		}
	}

	static TraceContext attach() {
		// A bare context with a start time, attached to the current thread so the rewritten
		// drivers record into it; each test detaches it in finally.
		TraceContext ctx = new TraceContext();
		ctx.startTime = System.currentTimeMillis();
		TraceContextManager.attach(ctx);
		return ctx;
	}

	static List<SqlStepX> sqlSteps(TraceContext ctx) {
		List<SqlStepX> out = new ArrayList<SqlStepX>();
		for (Step s : ctx.profile.getSteps()) {
			if (s instanceof SqlStepX) {
				out.add((SqlStepX) s);
			}
		}
		return out;
	}

	static Object call(Object target, String method, Class<?> type, Object arg) throws Exception {
		// getMethod finds public methods only, and type must match the declared parameter exactly,
		// e.g. int.class for setMaximumPoolSize.
		return target.getClass().getMethod(method, type).invoke(target, arg);
	}

	@Test
	void poolStatementsAndClose() throws Exception {
		// Both H2 and Hikari are rewritten, so both the pool's proxy connection and H2's
		// statements carry hooks.
		AgentLoader loader = new AgentLoader("org.h2.", "com.zaxxer.hikari.");
		DataSource h2 = (DataSource) loader.loadClass("org.h2.jdbcx.JdbcDataSource").getConstructor().newInstance();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
		// made during setup is still there for the traced block.
		call(h2, "setURL", String.class, "jdbc:h2:mem:sqltrace;DB_CLOSE_DELAY=-1");
		Object cfg = loader.loadClass("com.zaxxer.hikari.HikariConfig").getConstructor().newInstance();
		call(cfg, "setDataSource", DataSource.class, h2);
		call(cfg, "setMaximumPoolSize", int.class, 1);
		DataSource ds = (DataSource) loader.loadClass("com.zaxxer.hikari.HikariDataSource").getConstructor(cfg.getClass())
				.newInstance(cfg);
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			// Setup runs before attach, so none of it is recorded.
			s.execute("CREATE TABLE t (id INT, name VARCHAR(10)); INSERT INTO t VALUES (5, 'x')");
		}
		TraceContext ctx = attach();
		SQLException bad;
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			s.executeQuery("SELECT name FROM t WHERE id = 5 AND name = 'x'").close();
			assertEquals(1, s.executeUpdate("UPDATE t SET name = 'y' WHERE id = 5"));
			// The thrown exception is kept so its class and message can be compared with the
			// recorded error.
			bad = assertThrows(SQLException.class, () -> s.execute("SELEC broken"));
		} finally {
			TraceContextManager.detach();
			((AutoCloseable) ds).close();
		}
		Step[] steps = ctx.profile.getSteps();
		// The first step is the connection fetch, hashed from the URL without its ;-options, and
		// the last is the close of the pool's proxy connection.
		assertEquals(HashUtil.hash("jdbc:h2:mem:sqltrace"), ((DBCStep) steps[0]).hash);
		assertEquals(HashUtil.hash("[ProxyConnection].CLOSE-DBC()"), ((MethodStepX) steps[steps.length - 1]).hash);

		List<SqlStepX> sql = sqlSteps(ctx);
		assertEquals(3, sql.size());
		assertEquals(3, ctx.sql_count);
		// ctx.sql is null once the statements end, so no statement is left as the current one.
		assertNull(ctx.sql);
		SqlStepX select = sql.get(0);
		assertEquals(HashUtil.hash("SELECT name FROM t WHERE id = # AND name = '#'"), select.hash);
		assertEquals(HashUtil.hash("jdbc:h2:mem:sqltrace"), select.dbc);
		BYTE crc = new BYTE();
		// The literals 5 and 'x' are stored encrypted in p1; decrypt fills crc, which must equal
		// the stored pcrc.
		assertEquals("5,'x'", new String(ParamSecurity.decrypt(select.p1, crc)));
		assertEquals(select.pcrc, crc.value);
		assertEquals(HashUtil.hash("UPDATE t SET name = '#' WHERE id = #"), sql.get(1).hash);
		// A statement that succeeded records an error of 0.
		assertEquals(0, sql.get(1).error);
		// the thrown class's name in the high half, its message in the low half: a negative hash here
		long error = sql.get(2).error;
		assertEquals(HashUtil.hash(bad.getClass().getName()), BitUtil.getHigh(error));
		assertEquals(HashUtil.hash(bad.getMessage()), BitUtil.getLow(error));
		assertTrue(BitUtil.getLow(error) < 0);
		// The failed statement also marks the transaction with an error.
		assertNotEquals(0, ctx.error);
	}

	@Test
	void mariaDbTransactionSteps() throws Exception {
		// Only the MariaDB driver is rewritten here, and no pool is involved.
		AgentLoader loader = new AgentLoader("org.mariadb.jdbc.");
		Driver driver = (Driver) loader.loadClass("org.mariadb.jdbc.Driver").getConstructor().newInstance();
		Connection c = null;
		try {
			c = driver.connect(MARIADB, new Properties());
		} catch (SQLException e) {
			// assumeTrue(false) skips the test instead of failing it when the server cannot be
			// reached.
			assumeTrue(false, "no MariaDB server answers: " + e);
		}
		TraceContext ctx;
		try (Connection conn = c; Statement s = c.createStatement()) {
			// The temporary table is made before attach, so only the later statements are
			// recorded; InnoDB gives it commit and rollback.
			s.execute("CREATE TEMPORARY TABLE tx (id INT) ENGINE=InnoDB");
			ctx = attach();
			// setAutoCommit is traced as the SQL the driver sends, with its value escaped to #.
			c.setAutoCommit(false);
			s.executeUpdate("INSERT INTO tx VALUES (1)");
			c.commit();
			s.executeUpdate("INSERT INTO tx VALUES (2)");
			c.rollback();
		} finally {
			TraceContextManager.detach();
		}
		// Commit and rollback appear as SQL steps with these texts, in call order.
		String[] texts = { "set autocommit=#", "INSERT INTO tx VALUES (#)", "COMMIT", "INSERT INTO tx VALUES (#)", "ROLLBACK" };
		List<SqlStepX> sql = sqlSteps(ctx);
		assertEquals(texts.length, sql.size());
		for (int i = 0; i < texts.length; i++) {
			assertEquals(HashUtil.hash(texts[i]), sql.get(i).hash, texts[i]);
			// The connection hash comes from the URL without its port and query string.
			assertEquals(HashUtil.hash("jdbc:mariadb://127.0.0.1/valvadex_test"), sql.get(i).dbc, texts[i]);
		}
	}
}
