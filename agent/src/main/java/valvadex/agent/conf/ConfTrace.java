/*
 * Holds the trace settings as static fields that the rest of the agent reads directly. apply
 * reloads every field from a Configure. Each key has the same name as its field, and each default
 * matches the field's initializer. So a key that is never set keeps the value the class starts
 * with.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfTrace {
	/** SQL literals and bound values are kept, encrypted with the paramkey */
	public static boolean trace_sql_param_enabled = true;
	public static String trace_sql_param_encoding = "UTF-8";
	public static int _sql_param_dump_mode = 0;
	/** an SQL slower than this is recorded as a slow_sql error */
	public static int trace_error_sql_time_max = 30000;
	public static int trace_error_jdbc_fetch_max = 10000;
	public static boolean trace_from_stack_enabled = false;

	/**
	 * HTTP body capture is off unless trace_http_body_enabled is set; the other body settings only
	 * add to it.
	 */
	public static boolean trace_http_body_enabled = false;
	public static int trace_http_body_max_size = 4096;
	public static boolean trace_http_request_body_at_end = false;
	public static boolean trace_http_request_body_step_enabled = true;
	public static boolean debug_http_body_enabled = false;
	/** the response headers of a transaction as a message step */
	public static boolean trace_http_response_header_enabled = false;
	/** media types whose bodies are captured; "type/*" takes any subtype */
	public static String trace_http_body_content_types = "application/json,application/xml,text/*,application/x-www-form-urlencoded";
	public static boolean trace_http_response_body_step_enabled = true;

	/**
	 * Each call overwrites every field, so a key removed from the configuration goes back to its
	 * default instead of keeping an earlier value. Until the first call, the initializers above
	 * are in effect.
	 */
	public static void apply(Configure conf) {
		trace_sql_param_enabled = conf.getBoolean("trace_sql_param_enabled", true);
		trace_sql_param_encoding = conf.getValue("trace_sql_param_encoding", "UTF-8");
		_sql_param_dump_mode = conf.getInt("_sql_param_dump_mode", 0);
		trace_error_sql_time_max = conf.getInt("trace_error_sql_time_max", 30000);
		trace_error_jdbc_fetch_max = conf.getInt("trace_error_jdbc_fetch_max", 10000);
		trace_from_stack_enabled = conf.getBoolean("trace_from_stack_enabled", false);

		trace_http_body_enabled = conf.getBoolean("trace_http_body_enabled", false);
		trace_http_body_max_size = conf.getInt("trace_http_body_max_size", 4096, 1);
		trace_http_request_body_at_end = conf.getBoolean("trace_http_request_body_at_end", false);
		trace_http_request_body_step_enabled = conf.getBoolean("trace_http_request_body_step_enabled", true);
		debug_http_body_enabled = conf.getBoolean("debug_http_body_enabled", false);
		trace_http_response_header_enabled = conf.getBoolean("trace_http_response_header_enabled", false);
		trace_http_body_content_types = conf.getValue("trace_http_body_content_types",
				"application/json,application/xml,text/*,application/x-www-form-urlencoded");
		trace_http_response_body_step_enabled = conf.getBoolean("trace_http_response_body_step_enabled", true);
	}
}
