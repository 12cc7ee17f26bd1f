/*
 * Serves a few servlets from an embedded Tomcat and runs SQL against an in-memory H2 database
 * through a HikariCP pool kept in the static ds. main builds the pool before the server starts,
 * since every handler and the scheduled housekeeping task take connections from ds. route adapts
 * each Handler lambda to a servlet at the same path. The handlers cover a plain reply, a thrown
 * exception, successful and failing SQL, a slow database call, a JSON echo and a Feign call. main
 * then blocks until the server stops.
 */
package example;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * The host application for trying the agent: an embedded Tomcat 9 serving a few servlets, and SQL through a HikariCP
 * pool over an in-memory H2 database. Usage: java [-javaagent:dist/valvadex.agent.jar] -jar example.jar [port]
 */
public class ExampleApp {
	/**
	 * Shared by request threads and the housekeeping thread; it is assigned once in main before
	 * either can run.
	 */
	static HikariDataSource ds;

	public static void main(String[] args) throws Exception {
		// With no argument the port is 8080; a non-numeric argument throws NumberFormatException
		// before anything starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ds = pool();

		Tomcat tomcat = new Tomcat();
		// Tomcat keeps its work files under this fresh temporary directory.
		tomcat.setBaseDir(Files.createTempDirectory("example-tomcat").toString());
		tomcat.setPort(port);
		// getConnector creates the HTTP connector on the port set above; without this call no
		// connector is added.
		tomcat.getConnector();
		// The empty context path puts the servlet paths, such as /hello, at the server root.
		Context ctx = tomcat.addContext("", null);

		// one line per servlet
		route(ctx, "/hello", (req, res) -> res.getWriter().print("hello"));
		// The exception reaches Tomcat, which answers with status 500.
		route(ctx, "/fail", (req, res) -> { throw new RuntimeException("example failure"); });
		route(ctx, "/sql", ExampleApp::sql);
		route(ctx, "/badsql", ExampleApp::badSql);
		route(ctx, "/slow", ExampleApp::slow);
		route(ctx, "/echo", ExampleApp::echo);
		route(ctx, "/feign", FeignExample::feign);

		tomcat.start();
		System.out.println("example listening on port " + port);
		// work outside any request, every 5 seconds
		Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(ExampleApp::housekeeping, 5, 5, TimeUnit.SECONDS);
		// Blocks the main thread until the server receives its shutdown command.
		tomcat.getServer().await();
	}

	/**
	 * Like a servlet method, but it may throw any checked exception, such as SQLException from
	 * JDBC.
	 */
	interface Handler {
		void handle(HttpServletRequest req, HttpServletResponse res) throws Exception;
	}

	/**
	 * The path is used both as the servlet name and as its mapping, so each path can be routed
	 * only once per context.
	 */
	static void route(Context ctx, String path, Handler h) {
		Tomcat.addServlet(ctx, path, new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.setContentType("text/plain;charset=UTF-8");
				try {
					h.handle(req, res);
				} catch (RuntimeException | IOException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		ctx.addServletMappingDecoded(path, path);
	}

	static HikariDataSource pool() throws SQLException {
		HikariConfig c = new HikariConfig();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database, with the table created below, alive for
		// the life of the JVM rather than until its last connection closes.
		c.setJdbcUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		c.setUsername("sa");
		c.setMaximumPoolSize(5);
		HikariDataSource ds = new HikariDataSource(c);
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(40), hits INT)");
			// The SLEEP alias maps to Thread.sleep so /slow can block inside a database call.
			st.execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep(long)'");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO item VALUES (?, ?, 0)")) {
				for (int id = 1; id <= 9; id++) {
					ps.setInt(1, id);
					// Only row 5 is named "x", so the id = 5 AND name = 'x' queries below find
					// exactly one row.
					ps.setString(2, id == 5 ? "x" : "item" + id);
					ps.executeUpdate();
				}
			}
		}
		return ds;
	}

	// Constant literals in the SQL text on purpose: the agent shows them as parameters.
	static void sql(HttpServletRequest req, HttpServletResponse res) throws Exception {
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			int rows = 0;
			try (ResultSet rs = st.executeQuery("SELECT id, name FROM item WHERE id = 5 AND name = 'x'")) {
				while (rs.next())
					rows++;
			}
			// Each /sql call raises row 5's hits by one; housekeeping resets it to 0 once it
			// passes 100.
			int updated = st.executeUpdate("UPDATE item SET hits = hits + 1 WHERE id = 5");
			res.getWriter().print("rows=" + rows + " updated=" + updated);
		}
	}

	static void housekeeping() {
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			st.executeUpdate("UPDATE item SET hits = 0 WHERE hits > 100");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	static void badSql(HttpServletRequest req, HttpServletResponse res) throws Exception {
		try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			// The database rejects the statement; the SQLException is caught and its message
			// written out, so the response stays 200.
			st.executeQuery("SELEC name FROM item");
		} catch (SQLException e) {
			res.getWriter().print("sql error: " + e.getMessage());
		}
	}

	static void slow(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String ms = req.getParameter("ms");
		try (Connection con = ds.getConnection(); Statement st = con.createStatement();
				PreparedStatement ps = con.prepareStatement("CALL SLEEP(?)")) {
			// A quick query runs first, so the request does a fast SQL call before the slow one;
			// its result set is closed without being read.
			st.executeQuery("SELECT id, name FROM item WHERE id = 5 AND name = 'x'").close();
			// Without ms the call sleeps 1000 ms; a non-numeric ms throws NumberFormatException,
			// which gives a 500.
			ps.setLong(1, ms == null ? 1000 : Long.parseLong(ms));
			ps.execute();
		}
		res.getWriter().print("slept " + (ms == null ? "1000" : ms) + " ms");
	}

	static void echo(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// The whole body is read into memory before escaping.
		String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
		StringBuilder sb = new StringBuilder("{\"body\":\"");
		for (char c : body.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		// This replaces the text/plain type set in route, before getWriter is called, because the
		// writer's charset is fixed once it is obtained.
		res.setContentType("application/json;charset=UTF-8");
		res.getWriter().print(sb.append("\"}"));
	}
}
