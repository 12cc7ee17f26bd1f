/*
 * Reads the implementation version from the jar manifest of this package, and falls back to 1.0.0
 * when there is none.
 */
package valvadex;

public class Version {
	public static String getVersion() {
		String v = Version.class.getPackage() == null ? null : Version.class.getPackage().getImplementationVersion();
		return v == null ? "1.0.0" : v;
	}
}
