/*
 * Holds the default SqlTrace and makes new ones bound to a given class loader.
 */
package valvadex.agent.proxy;

/**
 * The java.sql access TraceSQL uses. AgentTransformer swaps java8 for one bound to the loader of java.sql when
 * that loader loads java.sql.Driver or Connection on Java 9+.
 */
public class SqlTraceFactory {
	/** reaches java.sql from the agent's own class loader, as on Java 8 */
	public static final SqlTrace java8 = new SqlTrace(null);

	/**
	 * Each call returns a new instance, whose Method lookups are resolved on that loader and
	 * cached separately.
	 */
	public static SqlTrace create(ClassLoader loader) {
		return new SqlTrace(loader);
	}
}
