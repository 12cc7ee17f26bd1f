/*
 * Holds the header fields of the class under transformation, filled in and passed to each
 * instrumentation's transform.
 */
package valvadex.agent;

/** The header of the class being transformed. */
public class ClassDesc {
	public int version;
	public int access;
	public String name;
	public String superName;
	public String[] interfaces;
	public Class classBeingRedefined;
}
