/*
 * Defines the contract shared by all instrumentations: transform either returns the given visitor
 * or wraps it, and reserved reports the class and interface names the instrumentation targets.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * One instrumentation: returns cv unchanged when the class is not its target, else a visitor that wraps it.
 */
public abstract class IASM {
	/**
	 * All agent visitors are built against this ASM API level.
	 */
	public static final int API = Opcodes.ASM9;

	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);

	/** Names the classes and interfaces this instrumentation targets. */
	public void reserved(ReservedSet classSet) {
	}
}
