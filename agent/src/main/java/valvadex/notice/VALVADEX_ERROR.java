/*
 * Shared Throwable markers for slow SQL and oversized fetches. The super call turns off
 * suppression and stack capture, so reusing one instance carries no stale trace.
 */
package valvadex.notice;

/**
 * Conditions the agent records as errors though nothing was thrown. Shared and without a stack.
 */
public class VALVADEX_ERROR extends Throwable {
	public static final VALVADEX_ERROR slow_sql = new VALVADEX_ERROR("slow sql, over trace_error_sql_time_max");
	public static final VALVADEX_ERROR too_many_records = new VALVADEX_ERROR(
			"too many records fetched, over trace_error_jdbc_fetch_max");

	private VALVADEX_ERROR(String message) {
		super(message, null, false, false);
	}
}
