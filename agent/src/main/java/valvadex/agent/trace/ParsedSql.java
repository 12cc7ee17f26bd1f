/*
 * Holder built by TraceSQL.escapeLiteral: the hash of the registered SQL text, and the literals
 * removed from it.
 */
package valvadex.agent.trace;

/**
 * An SQL text with its literals cut out: the hash of the escaped text and the literals.
 */
public class ParsedSql {
	public final int sqlHash;
	/** the literals in order, joined with ','; null when there are none */
	public final String param;

	public ParsedSql(int sqlHash, String param) {
		this.sqlHash = sqlHash;
		this.param = param;
	}
}
