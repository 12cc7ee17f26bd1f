/*
 * Holds pool counter settings as static fields. Each keeps its default until apply() reads it from
 * the configuration, using that same default when the key is missing.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPool {
	public static boolean counter_pool_enabled = true;
	/** collector pass interval; DBConCountCollectorThread keeps 5 s at least */
	public static long counter_pool_interval = 5000;
	public static boolean pool_detail_enabled = false;
	public static boolean dbcon_pool_state_enabled = false;
	public static boolean debug_pool_detail_enabled = false;
	public static boolean atomikos_pool_enabled = true;
	public static boolean atomikos_jms_pool_enabled = true;
	public static boolean jmx_pool_enabled = false;
	public static boolean tomcat_ds_enabled = false;
	public static boolean weblogic_ds_enabled = false;
	/** ObjectName pattern of the pool MBeans JmxPool reads */
	public static String jmx_pool_query = "*:type=*Pool*,*";

	public static void apply(Configure conf) {
		counter_pool_enabled = conf.getBoolean("counter_pool_enabled", true);
		counter_pool_interval = conf.getLong("counter_pool_interval", 5000);
		pool_detail_enabled = conf.getBoolean("pool_detail_enabled", false);
		dbcon_pool_state_enabled = conf.getBoolean("dbcon_pool_state_enabled", false);
		debug_pool_detail_enabled = conf.getBoolean("debug_pool_detail_enabled", false);
		atomikos_pool_enabled = conf.getBoolean("atomikos_pool_enabled", true);
		atomikos_jms_pool_enabled = conf.getBoolean("atomikos_jms_pool_enabled", true);
		jmx_pool_enabled = conf.getBoolean("jmx_pool_enabled", false);
		tomcat_ds_enabled = conf.getBoolean("tomcat_ds_enabled", false);
		weblogic_ds_enabled = conf.getBoolean("weblogic_ds_enabled", false);
		jmx_pool_query = conf.getValue("jmx_pool_query", "*:type=*Pool*,*");
	}
}
