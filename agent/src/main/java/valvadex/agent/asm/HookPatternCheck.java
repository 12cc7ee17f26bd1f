/*
 * Inspects class bytes without loading them. readMethods lists each declared method with flags
 * decoded from its access bits and types taken from its descriptor. isHooked tells whether a
 * service or method class visitor would wrap any method. It chains Probe, then ServiceCV or
 * MethodCV, then Sink. Sink answers every method with one shared marker visitor, so Probe getting
 * anything else back means the visitor in between wrapped it. Method code is skipped, so only
 * declarations are looked at.
 */
package valvadex.agent.asm;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

public class HookPatternCheck {

	public static class MethodDesc {
		public int access;
		public String name;
		public String desc;
		public boolean isStatic;
		public boolean isAbstract;
		public boolean isNative;
		public boolean isSynthetic;
		public boolean isBridge;
		public String returnType;
		public String[] paramTypes;
	}

	/**
	 * Reads all methods declared by the supplied class bytes (including private and
	 * package-private) along with their key modifiers and JVM signature.
	 */
	public static List<MethodDesc> readMethods(byte[] bytes) {
		final List<MethodDesc> methods = new ArrayList<MethodDesc>();
		new ClassReader(bytes).accept(new ClassVisitor(IASM.API) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodDesc m = new MethodDesc();
				m.access = access;
				m.name = name;
				m.desc = desc;
				m.isStatic = (access & Opcodes.ACC_STATIC) != 0;
				m.isAbstract = (access & Opcodes.ACC_ABSTRACT) != 0;
				m.isNative = (access & Opcodes.ACC_NATIVE) != 0;
				m.isSynthetic = (access & Opcodes.ACC_SYNTHETIC) != 0;
				m.isBridge = (access & Opcodes.ACC_BRIDGE) != 0;
				m.returnType = Type.getReturnType(desc).getClassName();
				m.paramTypes = paramTypes(desc);
				methods.add(m);
				// Returning null tells ASM not to visit the method's contents.
				return null;
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		return methods;
	}

	public static String[] paramTypes(String desc) {
		// A null or empty descriptor gives an empty array, and a malformed one does too through
		// the catch below.
		if (desc == null || desc.length() == 0) {
			return new String[0];
		}
		try {
			Type[] args = Type.getArgumentTypes(desc);
			String[] names = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				names[i] = args[i].getClassName();
			}
			return names;
		} catch (Throwable t) {
			return new String[0];
		}
	}

	public static boolean isHooked(byte[] bytes, String internalName, String token, boolean service) {
		List<HookingSet> sets = HookingSet.getHookingMethodSet(token);
		// With no hooking sets for the token, it answers false without parsing the bytes.
		if (sets.isEmpty()) {
			return false;
		}
		Sink sink = new Sink();
		// Only the first hooking set for the token is checked.
		ClassVisitor cv = service ? new ServiceCV(sink, sets.get(0), internalName)
				: new MethodCV(sink, sets.get(0), internalName);
		Probe probe = new Probe(cv, sink.mark);
		new ClassReader(bytes).accept(probe, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		// True once at least one method was wrapped, since Probe never resets the flag.
		return probe.hooked;
	}

	private static class Sink extends ClassVisitor {
		final MethodVisitor mark = new MethodVisitor(IASM.API) {
		};

		Sink() {
			super(IASM.API);
		}

		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			return mark;
		}
	}

	private static class Probe extends ClassVisitor {
		private final MethodVisitor mark;
		boolean hooked;

		Probe(ClassVisitor cv, MethodVisitor mark) {
			super(IASM.API, cv);
			this.mark = mark;
		}

		// a wrapping visitor replaced the sink's marker, so the method got hooked
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			if (super.visitMethod(access, name, desc, signature, exceptions) != mark) {
				hooked = true;
			}
			// Null is enough, because the probe only needs the identity check above and not the
			// method contents.
			return null;
		}
	}
}
