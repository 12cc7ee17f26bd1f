/*
 * Answers ClassWriter's question about the nearest common superclass of two internal names. It
 * reads each class's superclass chain from its class bytes and returns the first entry of the
 * second chain that the first chain also holds. The loader comes from AgentTransformer.hookingCtx,
 * so that value must be set for the class being written; a null loader falls back to system
 * resources. An interface, an unreadable class or any exception gives java/lang/Object.
 */
package valvadex.agent.asm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.AgentTransformer;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.FileUtil;

/**
 * Computes frames from the class files of the loader being hooked, read as resources, so that no class is loaded
 * (and none through the agent's own loader) while a class is transformed.
 */
public class ValvaDexClassWriter extends ClassWriter {
	private static final String OBJECT = "java/lang/Object";

	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	protected String getCommonSuperClass(String type1, String type2) {
		if (type1.equals(type2)) {
			return type1;
		}
		ClassLoader loader = AgentTransformer.hookingCtx.get();
		try {
			List<String> supers1 = supers(type1, loader);
			List<String> supers2 = supers(type2, loader);
			if (supers1 == null || supers2 == null) {
				return OBJECT;
			}
			// Example: a/B extends a/A and a/C extends a/A. supers1 is [a/B, a/A,
			// java/lang/Object] and supers2 is [a/C, a/A, java/lang/Object]. a/C is not in supers1
			// but a/A is, so a/A is returned. supers2 runs nearest first, so the first hit is the
			// closest shared class.
			for (int i = 0; i < supers2.size(); i++) {
				if (supers1.contains(supers2.get(i))) {
					return supers2.get(i);
				}
			}
		} catch (Throwable t) {
		}
		return OBJECT;
	}

	/** The type and its superclasses up to Object; null for an interface or a class file that cannot be read. */
	private static List<String> supers(String type, ClassLoader loader) throws Exception {
		List<String> out = new ArrayList<String>();
		// Object's super name is null, which ends the walk after java/lang/Object has been added.
		while (type != null) {
			ClassReader cr = read(type, loader);
			if (cr == null || AsmUtil.isInterface(cr.getAccess())) {
				return null;
			}
			out.add(type);
			type = cr.getSuperName();
		}
		return out;
	}

	private static ClassReader read(String type, ClassLoader loader) throws Exception {
		String res = type + ".class";
		InputStream in = loader != null ? loader.getResourceAsStream(res) : ClassLoader.getSystemResourceAsStream(res);
		if (in == null) {
			return null;
		}
		try {
			return new ClassReader(in);
		} finally {
			// The stream is closed even when ClassReader throws on bad bytes.
			FileUtil.close(in);
		}
	}
}
