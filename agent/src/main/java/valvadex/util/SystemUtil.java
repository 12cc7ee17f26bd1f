/*
 * Works out the running Java major version once, at class load, from java.specification.version,
 * and exposes checks against it.
 */
package valvadex.util;

public class SystemUtil {
	/** Major Java version: "1.5" gives 5, "1.8" gives 8, "11" gives 11. */
	private static final int JAVA_VERSION = javaVersion(System.getProperty("java.specification.version", "1.8"));

	public static final boolean IS_JAVA_1_5 = JAVA_VERSION == 5;

	/** Java 9 or later. */
	public static boolean IS_JAVA_OVER9() {
		return JAVA_VERSION >= 9;
	}

	static int javaVersion(String spec) {
		try {
			// A "1." prefix is cut off before parsing; an unparsable value falls back to 8, as
			// does a missing property through its default.
			return Integer.parseInt(spec.startsWith("1.") ? spec.substring(2) : spec);
		} catch (NumberFormatException e) {
			return 8;
		}
	}
}
