/*
 * Looks up java.sql methods by name at first use and calls them reflectively on objects passed as
 * Object. getUrl goes from connection to DatabaseMetaData to URL, and getConnection goes from
 * statement to connection. Each Method is resolved once per instance and then reused.
 */
package valvadex.agent.proxy;

import java.lang.reflect.Method;

/**
 * Calls on java.sql objects made through reflection, so that the agent needs no link to java.sql: from Java 9 on,
 * java.sql is defined by the platform class loader, which the boot class path does not see.
 */
public class SqlTrace {
	private final ClassLoader loader;
	/**
	 * The fields are volatile, so a Method assigned by one thread is seen by the others; threads
	 * that race here may each resolve it, and the lookup simply runs again.
	 */
	private volatile Method getConnection, getMetaData, getURL;

	/** loader: the loader of java.sql, or null for the agent's own loader */
	SqlTrace(ClassLoader loader) {
		this.loader = loader;
	}

	/** The URL of a java.sql.Connection, as its DatabaseMetaData tells it. */
	public String getUrl(Object conn) throws Exception {
		if (getURL == null) {
			// getMetaData is set before getURL, and getURL is the field tested, so a thread that
			// sees getURL set also sees getMetaData.
			getMetaData = method("java.sql.Connection", "getMetaData");
			getURL = method("java.sql.DatabaseMetaData", "getURL");
		}
		// Exceptions from the reflective calls propagate to the caller.
		return (String) getURL.invoke(getMetaData.invoke(conn));
	}

	/** The connection of a java.sql.Statement. */
	public Object getConnection(Object stmt) throws Exception {
		if (getConnection == null) {
			getConnection = method("java.sql.Statement", "getConnection");
		}
		return getConnection.invoke(stmt);
	}

	private Method method(String className, String name) throws Exception {
		// With a loader given, the class is looked up there without running its static
		// initialization.
		Class<?> c = loader == null ? Class.forName(className) : Class.forName(className, false, loader);
		return c.getMethod(name);
	}
}
