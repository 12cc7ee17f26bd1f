/*
 * Holds this plugin's tracing switches as static flags, each false unless configuration turns it
 * on. They are read once at class initialisation and read again whenever the Runnable registered
 * with ConfObserver under weaving_plugin_title runs.
 */
package valvadex.resilience4j.circuitbreaker;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@resilience4j-circuitbreaker";

	public static boolean trace_openfeign_method_enabled = false;
	public static boolean trace_openfeign_message_enabled = false;

	public static boolean trace_circuitbreaker_message_enabled = false;
	public static boolean trace_circuitbreaker_method_enabled = false;

	public static boolean trace_circuitbreaker_reactor_method_enabled = false;
	public static boolean trace_circuitbreaker_reactor_message_enabled = false;

	static {
		// Values are loaded before the listener is registered, so the flags hold configured values
		// from the start.
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		final Configure conf = Configure.getInstance();
		// Each key matches its field name, and each defaults to false when the key is absent.
		trace_openfeign_method_enabled = conf.getBoolean("trace_openfeign_method_enabled", false);
		trace_openfeign_message_enabled = conf.getBoolean("trace_openfeign_message_enabled", false);

		trace_circuitbreaker_message_enabled = conf.getBoolean("trace_circuitbreaker_message_enabled", false);
		trace_circuitbreaker_method_enabled = conf.getBoolean("trace_circuitbreaker_method_enabled", false);

		trace_circuitbreaker_reactor_method_enabled = conf.getBoolean("trace_circuitbreaker_reactor_method_enabled", false);
		trace_circuitbreaker_reactor_message_enabled = conf.getBoolean("trace_circuitbreaker_reactor_message_enabled", false);
	}
}
