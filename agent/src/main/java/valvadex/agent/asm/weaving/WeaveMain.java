/*
 * Loads the weaving plug-in jar once, in the static initializer, splitting its classes into
 * weaving templates keyed by internal name and other classes kept as raw bytes. weaving() runs for
 * each transformed class. When a template carries that class's name and every template field
 * exists in the target with the same descriptor, it first defines the other classes in the
 * target's loader. It then gives each matching method the template body under the original header
 * and keeps the old body as a private synthetic method. Calls to OriginMethod in the template body
 * become direct calls to that renamed method.
 */
package valvadex.agent.asm.weaving;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.FileUtil;
import valvadex.util.SystemUtil;

/**
 * Applies the weaving plug-in (valvadex.weaving.jar in the agent's home). A class marked @Weaving bears the name of
 * the class it changes: each method both declare gets the weaving body, and the original body moves to a private
 * method that OriginMethod.call() invokes with the current parameter values. The weaving class's fields stand for
 * the target's own (same owner name); its other classes are defined in the woven class's loader.
 */
public class WeaveMain implements Opcodes {
	private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	/**
	 * Indexed by Type.getSort(): sorts 1 to 8 are boolean through double in this order, and slot 0
	 * (void) is never used for boxing.
	 */
	private static final String[] BOXES = { null, "Boolean", "Character", "Byte", "Short", "Integer", "Float", "Long",
			"Double" };

	/** weaving classes by internal name */
	private static final Map<String, ClassNode> weaves = new HashMap<String, ClassNode>();
	/** the plug-in's other classes by class name */
	private static final Map<String, byte[]> others = new LinkedHashMap<String, byte[]>();
	/**
	 * Filled by defineMethod on first use and reused after that.
	 */
	private static Method defineClass;

	static {
		// The jar is read only when it is readable. A failure is logged, and whatever entries were
		// loaded before it stay in the maps.
		File jar = new File(Configure.getInstance().home, "valvadex.weaving.jar");
		try {
			if (jar.canRead()) {
				load(jar);
				Logger.println("WeaveMain", "weaving " + weaves.keySet() + " from " + jar);
			}
		} catch (Throwable t) {
			Logger.println("WeaveMain", "cannot read " + jar, t);
		}
	}

	private static void load(File file) throws Exception {
		JarFile jar = new JarFile(file);
		try {
			Enumeration<JarEntry> en = jar.entries();
			while (en.hasMoreElements()) {
				JarEntry e = en.nextElement();
				if (!e.getName().endsWith(".class")) {
					continue;
				}
				byte[] b = read(jar.getInputStream(e));
				ClassNode cn = new ClassNode();
				// The tree decides whether a class is a template; the raw bytes of the other
				// classes are what define() later hands to the loader.
				new ClassReader(b).accept(cn, ClassReader.SKIP_FRAMES);
				// The marker is looked for only among invisible, class-retention annotations.
				if (isWeaving(cn.invisibleAnnotations)) {
					weaves.put(cn.name, cn);
				} else {
					// Keyed by dotted name because Class.forName and defineClass both take that
					// form.
					others.put(cn.name.replace('/', '.'), b);
				}
			}
		} finally {
			jar.close();
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The loop stops when read returns -1 at end of stream, or 0.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			FileUtil.close(in);
		}
	}

	private static boolean isWeaving(List<AnnotationNode> annotations) {
		if (annotations != null) {
			for (AnnotationNode a : annotations) {
				if (WEAVING.equals(a.desc)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasWeave() {
		return weaves.size() > 0;
	}

	/** The class with its woven methods, or the same bytes when no weaving class names it. */
	public static synchronized byte[] weaving(ClassLoader loader, byte[] bytes, ClassDesc classDesc) throws Exception {
		// Templates are keyed by internal name, so classDesc.name must use that form to match.
		ClassNode w = weaves.get(classDesc.name);
		if (w == null) {
			return bytes;
		}
		ClassNode cn = new ClassNode();
		new ClassReader(bytes).accept(cn, ClassReader.SKIP_FRAMES);
		// All or nothing: template code refers to fields under the target's owner name, so a
		// single missing field leaves the class unwoven.
		for (FieldNode f : w.fields) {
			if (!hasField(cn, f)) {
				Logger.println("WeaveMain", cn.name + " has no field " + f.name + " " + f.desc + ", not woven");
				return bytes;
			}
		}
		// Helper classes are defined before any method is woven, and this happens even when no
		// method ends up matching.
		define(loader);
		// The loop runs over a copy because replacements are appended to cn.methods, while m
		// itself is changed in place into the renamed original.
		for (MethodNode m : new ArrayList<MethodNode>(cn.methods)) {
			// Skips <init> and <clinit>.
			if (m.name.charAt(0) == '<') {
				continue;
			}
			for (MethodNode wm : w.methods) {
				if (wm.name.equals(m.name) && wm.desc.equals(m.desc)) {
					cn.methods.add(weave(cn.name, m, wm));
				}
			}
		}
		// Uses the writer that AgentTransformer chooses for this class.
		ClassWriter cw = AgentTransformer.getClassWriter(classDesc);
		cn.accept(cw);
		Logger.println("WeaveMain", "woven " + cn.name);
		return cw.toByteArray();
	}

	private static boolean hasField(ClassNode cn, FieldNode f) {
		for (FieldNode t : cn.fields) {
			if (t.name.equals(f.name) && t.desc.equals(f.desc)) {
				return true;
			}
		}
		return false;
	}

	/** Renames the original m to a private method and gives back wm's body under m's header and annotations. */
	private static MethodNode weave(final String owner, final MethodNode m, MethodNode wm) {
		// Example: method "get" keeps its body as "valvadex$get", and the replacement takes the
		// name "get".
		final String origin = "valvadex$" + m.name;
		final boolean isStatic = (m.access & ACC_STATIC) != 0;
		final MethodNode r = new MethodNode(m.access, m.name, m.desc, m.signature, m.exceptions.toArray(new String[0]));
		r.visibleAnnotations = m.visibleAnnotations;
		r.visibleParameterAnnotations = m.visibleParameterAnnotations;
		r.visibleAnnotableParameterCount = m.visibleAnnotableParameterCount;
		// Visible annotations move to the replacement, so they appear only on the method callers
		// actually reach.
		m.visibleAnnotations = null;
		m.visibleParameterAnnotations = null;
		m.visibleAnnotableParameterCount = 0;
		m.name = origin;
		// Example: public static becomes private static synthetic. Other flags such as final are
		// kept.
		m.access = m.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE | ACC_SYNTHETIC;
		// The template body is replayed into r through this filter, which changes only calls whose
		// owner is OriginMethod.
		wm.accept(new MethodVisitor(IASM.API, r) {
			public void visitMethodInsn(int opcode, String o, String name, String desc, boolean itf) {
				if (!ORIGIN.equals(o)) {
					super.visitMethodInsn(opcode, o, name, desc, itf);
					return;
				}
				// OriginMethod.call() -> this.origin(current parameter values), result boxed
				int slot = 0;
				// slot counts local-variable slots: this takes 0, and long or double take two.
				// Example: an instance (int, long, String) method loads slots 0, 1, 2 and 4.
				if (!isStatic) {
					super.visitVarInsn(ALOAD, slot++);
				}
				for (Type t : Type.getArgumentTypes(m.desc)) {
					super.visitVarInsn(t.getOpcode(ILOAD), slot);
					slot += t.getSize();
				}
				// The renamed method is private, so an instance call uses INVOKESPECIAL on the
				// target class itself.
				super.visitMethodInsn(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin, m.desc, false);
				Type ret = Type.getReturnType(m.desc);
				// A void method yields null so a value still stands where the call's result was.
				// Arrays and objects (sort ARRAY or above) are left as they are.
				if (ret.getSort() == Type.VOID) {
					super.visitInsn(ACONST_NULL);
				} else if (ret.getSort() < Type.ARRAY) {
					String box = "java/lang/" + BOXES[ret.getSort()];
					super.visitMethodInsn(INVOKESTATIC, box, "valueOf", "(" + ret.getDescriptor() + ")L" + box + ";", false);
				}
			}
		});
		return r;
	}

	/** Defines the plug-in's other classes in the loader, unless it sees them already. */
	private static void define(ClassLoader loader) throws Exception {
		// Classes the loader can already see are skipped. initialize is false so no static
		// initializer runs during the check.
		for (Map.Entry<String, byte[]> e : others.entrySet()) {
			try {
				Class.forName(e.getKey(), false, loader);
			} catch (ClassNotFoundException x) {
				byte[] b = e.getValue();
				// Defined with a null ProtectionDomain.
				defineMethod().invoke(loader, e.getKey(), b, 0, b.length, null);
			}
		}
	}

	/** ClassLoader.defineClass made accessible; on Java 9 and later java.lang is first opened to the agent. */
	private static Method defineMethod() throws Exception {
		if (defineClass == null) {
			Instrumentation inst = JavaAgent.instrumentation;
			// The module calls go through reflection so this code also runs before Java 9.
			// java.lang in Object's module is opened to WeaveMain's module so that setAccessible
			// on defineClass succeeds.
			if (inst != null && SystemUtil.IS_JAVA_OVER9()) {
				Method getModule = Class.class.getMethod("getModule");
				Set<Object> agent = Collections.singleton(getModule.invoke(WeaveMain.class));
				Instrumentation.class.getMethod("redefineModule", Class.forName("java.lang.Module"), Set.class, Map.class,
						Map.class, Set.class, Map.class).invoke(inst, getModule.invoke(Object.class), Collections.emptySet(),
						Collections.emptyMap(), Collections.singletonMap("java.lang", agent), Collections.emptySet(),
						Collections.emptyMap());
			}
			Method m = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class,
					int.class, ProtectionDomain.class);
			m.setAccessible(true);
			defineClass = m;
		}
		return defineClass;
	}
}
