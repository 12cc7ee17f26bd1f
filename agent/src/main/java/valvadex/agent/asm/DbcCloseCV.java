/*
 * Wraps each method that the hooking set matches with a DbcCloseMV, labelled
 * "[SimpleName].CLOSE-DBC()" and passed the hash of that label. Methods that don't match pass
 * through unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

class DbcCloseCV extends ClassVisitor implements Opcodes {
	public String className;
	private HookingSet mset;
	private boolean proxyInvoke;

	public DbcCloseCV(ClassVisitor cv, HookingSet mset, String className) {
		this(cv, mset, className, false);
	}

	public DbcCloseCV(ClassVisitor cv, HookingSet mset, String className, boolean proxyInvoke) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
		this.proxyInvoke = proxyInvoke;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor means the method is dropped downstream, so there is nothing to wrap.
		if (mv == null)
			return mv;

		if (mset.isA(name, desc)) {
			Logger.println("BCI", "jdbc-con-close " + className);
			// The field itself is overwritten with the part after the last '/', so later matches
			// and their log lines reuse the shortened name.
			className = StringUtil.cutLastString(className, '/');

			final String fullname = new StringBuilder(100).append("[").append(className).append("].").append("CLOSE-DBC()")
					.toString();
			return new DbcCloseMV(access, desc, mv, HashUtil.hash(fullname), fullname, proxyInvoke);
		}

		return mv;
	}

}
