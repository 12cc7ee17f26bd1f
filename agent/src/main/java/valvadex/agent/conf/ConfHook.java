/*
 * Holds hook settings as static fields that apply() refreshes from a Configure in one pass.
 * Readers use the fields directly, so the defaults hold until the first apply. getHookSignature
 * folds the fields that decide which classes get hooked into a single hash, which callers compare
 * between reloads. Ignored packages and classes are turned into internal names when applied, so
 * they can be tested against the names the transformer receives.
 */
package valvadex.agent.conf;

import java.io.File;
import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * What the transformer hooks. A change of any pattern changes getHookSignature(), which reloads the ASM list.
 */
public class ConfHook {
	public static boolean _enable_asm_async = true;
	public static boolean _enable_asm_http = true;
	public static boolean _enable_asm_nonhttp = true;
	public static boolean _enable_asm_jdbc = true;
	public static boolean _enable_asm_method = true;

	public static boolean hook_http_enabled = true;
	public static boolean hook_http_default_enabled = true;
	public static String hook_httpservlet_classes = "";
	public static String hook_httpservlet_supers = "";
	public static String hook_http_filters = "";

	public static boolean hook_dbsql_enabled = true;
	public static boolean hook_jdbc_stmt_default_enabled = true;
	public static boolean hook_oracle_stmt_enabled = true;
	public static String hook_jdbc_stmt_classes = "";

	public static boolean hook_dbopen_enabled = true;
	public static boolean hook_connection_open_default_enabled = true;
	public static String hook_connection_open_patterns = "";
	public static boolean hook_connection_close_default_enabled = true;
	public static String hook_connection_close_patterns = "";

	public static boolean hook_default_pool_enabled = true;
	public static boolean hook_hikari_pool_enabled = true;
	public static boolean hook_dbcp_pool_enabled = true;
	public static boolean hook_tomcat_pool_enabled = true;
	public static boolean hook_weblogic_pool_enabled = true;
	public static boolean hook_jeus_pool_enabled = true;
	public static boolean hook_jboss_pool_enabled = true;
	public static boolean hook_jboss_datasource_pool_enabled = true;
	public static boolean hook_jedis_pool_enabled = true;
	public static boolean hook_hybris_pool_enabled = true;
	public static boolean hook_c3p0_pool_enabled = true;
	public static boolean hook_druid_pool_enabled = true;
	public static boolean hook_atomikos_pool_enabled = true;
	/** class=key pairs, comma separated */
	public static String custom_pool_classes = "";

	public static String hook_service_patterns = "";
	public static String hook_service_supers = "";
	public static String hook_service_interfaces = "";
	public static String hook_method_patterns = "";
	public static String hook_method_supers = "";
	public static String hook_method_interfaces = "";

	/** package prefixes, dotted or slashed, comma separated */
	public static String bci_ignore_packages = "";
	/**
	 * Derived from bci_ignore_packages by apply and replaced as a whole array, never edited in
	 * place.
	 */
	private static String[] ignorePackages = new String[0];
	/**
	 * Rebuilt as a new ClassSet on every apply.
	 */
	public static ClassSet hook_ignore_classes = new ClassSet("");

	public static boolean hook_dump_enabled = false;
	/**
	 * A relative path is resolved against the agent home by getDumpBase.
	 */
	public static String hook_dump_dir = "dump-class";
	public static boolean debug_hook_error_enabled = false;

	public static void apply(Configure conf) {
		_enable_asm_async = conf.getBoolean("_enable_asm_async", true);
		_enable_asm_http = conf.getBoolean("_enable_asm_http", true);
		_enable_asm_nonhttp = conf.getBoolean("_enable_asm_nonhttp", true);
		_enable_asm_jdbc = conf.getBoolean("_enable_asm_jdbc", true);
		_enable_asm_method = conf.getBoolean("_enable_asm_method", true);

		hook_http_enabled = conf.getBoolean("hook_http_enabled", true);
		hook_http_default_enabled = conf.getBoolean("hook_http_default_enabled", true);
		hook_httpservlet_classes = conf.getValue("hook_httpservlet_classes", "");
		hook_httpservlet_supers = conf.getValue("hook_httpservlet_supers", "");
		hook_http_filters = conf.getValue("hook_http_filters", "");

		hook_dbsql_enabled = conf.getBoolean("hook_dbsql_enabled", true);
		hook_jdbc_stmt_default_enabled = conf.getBoolean("hook_jdbc_stmt_default_enabled", true);
		hook_oracle_stmt_enabled = conf.getBoolean("hook_oracle_stmt_enabled", true);
		hook_jdbc_stmt_classes = conf.getValue("hook_jdbc_stmt_classes", "");

		hook_dbopen_enabled = conf.getBoolean("hook_dbopen_enabled", true);
		hook_connection_open_default_enabled = conf.getBoolean("hook_connection_open_default_enabled", true);
		hook_connection_open_patterns = conf.getValue("hook_connection_open_patterns", "");
		hook_connection_close_default_enabled = conf.getBoolean("hook_connection_close_default_enabled", true);
		hook_connection_close_patterns = conf.getValue("hook_connection_close_patterns", "");

		hook_default_pool_enabled = conf.getBoolean("hook_default_pool_enabled", true);
		hook_hikari_pool_enabled = conf.getBoolean("hook_hikari_pool_enabled", true);
		hook_dbcp_pool_enabled = conf.getBoolean("hook_dbcp_pool_enabled", true);
		hook_tomcat_pool_enabled = conf.getBoolean("hook_tomcat_pool_enabled", true);
		hook_weblogic_pool_enabled = conf.getBoolean("hook_weblogic_pool_enabled", true);
		hook_jeus_pool_enabled = conf.getBoolean("hook_jeus_pool_enabled", true);
		hook_jboss_pool_enabled = conf.getBoolean("hook_jboss_pool_enabled", true);
		hook_jboss_datasource_pool_enabled = conf.getBoolean("hook_jboss_datasource_pool_enabled", true);
		hook_jedis_pool_enabled = conf.getBoolean("hook_jedis_pool_enabled", true);
		hook_hybris_pool_enabled = conf.getBoolean("hook_hybris_pool_enabled", true);
		hook_c3p0_pool_enabled = conf.getBoolean("hook_c3p0_pool_enabled", true);
		hook_druid_pool_enabled = conf.getBoolean("hook_druid_pool_enabled", true);
		hook_atomikos_pool_enabled = conf.getBoolean("hook_atomikos_pool_enabled", true);
		custom_pool_classes = conf.getValue("custom_pool_classes", "");

		hook_service_patterns = conf.getValue("hook_service_patterns", "");
		hook_service_supers = conf.getValue("hook_service_supers", "");
		hook_service_interfaces = conf.getValue("hook_service_interfaces", "");
		hook_method_patterns = conf.getValue("hook_method_patterns", "");
		hook_method_supers = conf.getValue("hook_method_supers", "");
		hook_method_interfaces = conf.getValue("hook_method_interfaces", "");

		bci_ignore_packages = conf.getValue("bci_ignore_packages", "");
		// Example: "com.foo, org.bar." becomes ["com/foo", "org/bar/"].
		ignorePackages = tokens(bci_ignore_packages);
		hook_ignore_classes = new ClassSet(conf.getValue("hook_ignore_classes", ""));

		hook_dump_enabled = conf.getBoolean("hook_dump_enabled", false);
		hook_dump_dir = conf.getValue("hook_dump_dir", "dump-class");
		debug_hook_error_enabled = conf.getBoolean("debug_hook_error_enabled", false);
	}

	/**
	 * Joins the hooking strings with '|' and the switches as "true"/"false" text, then hashes the
	 * result. _enable_asm_async, the ignore and dump settings, debug_hook_error_enabled and the
	 * per-pool switches other than hook_default_pool_enabled are not part of it, so changing only
	 * those leaves the value the same.
	 */
	public static int getHookSignature() {
		StringBuilder sb = new StringBuilder();
		sb.append(_enable_asm_http).append(_enable_asm_nonhttp).append(_enable_asm_jdbc).append(_enable_asm_method);
		sb.append(hook_httpservlet_classes).append('|').append(hook_httpservlet_supers).append('|').append(hook_http_filters);
		sb.append('|').append(hook_jdbc_stmt_classes).append('|').append(hook_connection_open_patterns);
		sb.append('|').append(hook_connection_close_patterns).append('|').append(custom_pool_classes);
		sb.append('|').append(hook_service_patterns).append('|').append(hook_service_supers).append('|').append(hook_service_interfaces);
		sb.append('|').append(hook_method_patterns).append('|').append(hook_method_supers).append('|').append(hook_method_interfaces);
		sb.append(hook_http_default_enabled).append(hook_jdbc_stmt_default_enabled).append(hook_oracle_stmt_enabled);
		sb.append(hook_connection_open_default_enabled).append(hook_connection_close_default_enabled).append(hook_default_pool_enabled);
		return HashUtil.hash(sb.toString());
	}

	public static boolean isBciIgnorePackages(String className) {
		// Reads the array once into a local, so an apply that replaces it mid-loop does not change
		// this scan.
		String[] pkgs = ignorePackages;
		for (int i = 0; i < pkgs.length; i++) {
			// A plain prefix test: "com/foo" also matches "com/foobar/X", while "com/foo/" matches
			// only that package and below. An empty list returns false.
			if (className.startsWith(pkgs[i])) {
				return true;
			}
		}
		return false;
	}

	public static File getDumpBase() {
		// A relative path is taken under the agent home, and the directory is created if missing
		// on each call.
		File dir = new File(hook_dump_dir);
		if (!dir.isAbsolute()) {
			dir = new File(Configure.getInstance().home, hook_dump_dir);
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * Example: " a.b , ,c/d" gives ["a/b", "c/d"]: blanks are dropped, and a null tokenizer result
	 * gives an empty array.
	 */
	private static String[] tokens(String csv) {
		String[] t = StringUtil.tokenizer(csv, ",");
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (int i = 0; t != null && i < t.length; i++) {
			String s = t[i].trim();
			if (s.length() > 0) {
				out.add(s.replace('.', '/'));
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/** Internal class names, from a comma separated list of dotted or slashed names. */
	public static class ClassSet {
		private final HashSet<String> set = new HashSet<String>();

		ClassSet(String csv) {
			String[] t = tokens(csv);
			for (int i = 0; i < t.length; i++) {
				set.add(t[i]);
			}
		}

		/**
		 * Exact match only, in internal form.
		 */
		public boolean hasKey(String className) {
			return set.contains(className);
		}
	}
}
