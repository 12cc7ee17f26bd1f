/*
 * Helpers for reflection and instrumentation. getByteCode returns the bytes a class was defined
 * from. It reads the class's .class resource first; failing that, it retransforms the class once
 * with a temporary transformer that only records the bytes it is handed. getClassDescription
 * renders a Java-like outline of a class from reflection. The retransform path needs
 * JavaAgent.instrumentation to be set and the class to be modifiable.
 */
package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import valvadex.agent.JavaAgent;

public class ClassUtil {

	/**
	 * The bytes the class was defined from: its .class resource, which is what a redefine must start from so that the
	 * transformer applies the current hooks once. A class without one (generated, or defined from bytes) is read by a
	 * one-shot retransform, which sees it as the agent's transformer leaves it. null when neither works.
	 */
	public static byte[] getByteCode(Class c) {
		// Arrays and primitives have no class file, so there is nothing to read or retransform.
		if (c.isArray() || c.isPrimitive())
			return null;
		InputStream in = null;
		try {
			in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				return out.toByteArray();
			}
		} catch (Throwable t) {
		} finally {
			FileUtil.close(in);
		}
		// A failed resource read lands here too, just like a class that has no resource.
		return retransformed(c);
	}

	/**
	 * The method is synchronized so only one capture transformer is registered at a time. got is a
	 * one-slot array because the anonymous class can write only through a final reference.
	 */
	private static synchronized byte[] retransformed(final Class c) {
		Instrumentation inst = JavaAgent.instrumentation;
		if (inst == null || !inst.isRetransformClassesSupported() || !inst.isModifiableClass(c))
			return null;
		final byte[][] got = new byte[1][];
		ClassFileTransformer capture = new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] b) {
				if (redefined == c)
					got[0] = b;
				// Returning null leaves the class as it is, so the retransform only observes the
				// bytes.
				return null;
			}
		};
		// The true flag registers the transformer as retransform-capable; without it,
		// retransformClasses would not call the transformer.
		inst.addTransformer(capture, true);
		try {
			inst.retransformClasses(c);
		} catch (Throwable t) {
		} finally {
			// Removing in finally means a failed retransform leaves no capturing transformer
			// behind.
			inst.removeTransformer(capture);
		}
		// got[0] is still null when retransformClasses threw or the transformer never saw c.
		return got[0];
	}

	/**
	 * A plain listing of the class as declared: modifiers, super class, interfaces, then its fields, constructors and
	 * methods (only the public ones when publicOnly).
	 */
	public static String getClassDescription(Class c, boolean publicOnly) {
		StringBuilder sb = new StringBuilder();
		String mods = Modifier.toString(c.getModifiers() & Modifier.classModifiers());
		sb.append(mods).append(mods.length() > 0 ? " " : "").append(c.isInterface() ? "interface " : "class ").append(c.getName());
		if (c.getSuperclass() != null)
			sb.append(" extends ").append(c.getSuperclass().getName());
		Class[] ifs = c.getInterfaces();
		for (int i = 0; i < ifs.length; i++)
			sb.append(i > 0 ? ", " : c.isInterface() ? " extends " : " implements ").append(ifs[i].getName());
		sb.append(" {\n");
		try {
			Field[] fields = c.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				if (publicOnly && !Modifier.isPublic(f.getModifiers()))
					continue;
				sb.append('\t').append(modifiers(f.getModifiers() & Modifier.fieldModifiers()));
				sb.append(f.getType().getTypeName()).append(' ').append(f.getName()).append(";\n");
			}
			members(sb, c.getDeclaredConstructors(), publicOnly);
			members(sb, c.getDeclaredMethods(), publicOnly);
		} catch (Throwable t) {
			// a member type the class loader cannot resolve
			sb.append("\t// ").append(t).append('\n');
		}
		return sb.append("}\n").toString();
	}

	private static void members(StringBuilder sb, Executable[] list, boolean publicOnly) {
		for (int i = 0; i < list.length; i++) {
			Executable m = list[i];
			if (publicOnly && !Modifier.isPublic(m.getModifiers()))
				continue;
			sb.append('\t').append(modifiers(m.getModifiers() & Modifier.methodModifiers()));
			// Constructors have no return type, so only methods print one.
			if (m instanceof java.lang.reflect.Method)
				sb.append(((java.lang.reflect.Method) m).getReturnType().getTypeName()).append(' ');
			sb.append(m.getName()).append('(');
			Class[] p = m.getParameterTypes();
			for (int j = 0; j < p.length; j++)
				sb.append(j > 0 ? ", " : "").append(p[j].getTypeName());
			sb.append(')');
			Class[] ex = m.getExceptionTypes();
			for (int j = 0; j < ex.length; j++)
				sb.append(j > 0 ? ", " : " throws ").append(ex[j].getName());
			sb.append(";\n");
		}
	}

	private static String modifiers(int mod) {
		String s = Modifier.toString(mod);
		return s.length() > 0 ? s + " " : "";
	}
}
