/*
 * Picks the methods of the MariaDB connection class to instrument and hands each to
 * MariaDbTransactionMV. commit()V and rollback()V get the literal COMMIT or ROLLBACK text.
 * setAutoCommit(Z)V gets null, which makes the method visitor trace the boolean flag instead.
 * Every other method passes through unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class MariaDbTransactionCV extends ClassVisitor implements Opcodes {
	private String className;

	public MariaDbTransactionCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor means the method is dropped downstream, so there is nothing to wrap.
		if (mv == null) {
			return mv;
		}

		// Both name and descriptor must match, so overloads with other signatures are left alone.
		if ("commit".equals(name) && "()V".equals(desc)) {
			Logger.println("BCI", "jdbc-mariadb-transaction " + className + '.' + name + desc);
			return new MariaDbTransactionMV(access, desc, mv, "COMMIT");
		}
		if ("rollback".equals(name) && "()V".equals(desc)) {
			Logger.println("BCI", "jdbc-mariadb-transaction " + className + '.' + name + desc);
			return new MariaDbTransactionMV(access, desc, mv, "ROLLBACK");
		}
		if ("setAutoCommit".equals(name) && "(Z)V".equals(desc)) {
			Logger.println("BCI", "jdbc-mariadb-transaction " + className + '.' + name + desc);
			// Null SQL tells MariaDbTransactionMV to use the autocommit start hook with the
			// boolean argument.
			return new MariaDbTransactionMV(access, desc, mv, null);
		}

		return mv;
	}

}
