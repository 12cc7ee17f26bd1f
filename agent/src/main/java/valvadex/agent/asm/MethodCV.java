/*
 * Adds method steps to configured methods: each method that ServiceCV.isTarget accepts is wrapped
 * with ServiceCV's TraceMV in method mode, which uses startMethod and endMethod instead of the
 * transaction hooks.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Wraps each method of mset (the same methods ServiceCV would take) so that it adds a method step, with its elapsed
 * time, to the transaction running on the thread.
 */
public class MethodCV extends ClassVisitor {
	private final HookingSet mset;
	private final String className;

	public MethodCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Uses the same filter as ServiceCV: a body is required, and constructors, bridges and
		// non-matching methods are skipped.
		if (!ServiceCV.isTarget(mv, mset, access, name, desc)) {
			return mv;
		}
		// true selects method-step mode, with an Object state and the hash of the full name passed
		// to startMethod.
		return new ServiceCV.TraceMV(access, desc, mv, ServiceCV.fullName(className, name, desc), true);
	}
}
