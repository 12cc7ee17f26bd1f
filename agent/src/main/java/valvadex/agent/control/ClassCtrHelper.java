/*
 * Inspects classes that are already loaded in the JVM through the shared JavaAgent.instrumentation
 * handle. It can list up to a page of loaded classes as parallel column lists, describe one class
 * as a short summary or an ASM text disassembly, and redefine classes from their current bytecode.
 * It can also list a class's methods, with flags showing whether hook patterns from the property
 * file and the patterns currently in ConfHook match each method. getClasses feeds redefineClasses,
 * and getClassMethods uses getClasses, putClassSummary and pointsTo to build its result.
 */
package valvadex.agent.control;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.HookPatternCheck;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.control.profile.DynaProfileControl;
import valvadex.lang.conf.ConfigMake;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.util.Textifier;
import valvadex.org.objectweb.asm.util.TraceClassVisitor;
import valvadex.util.BytesClassLoader;
import valvadex.util.ClassUtil;
import valvadex.util.StringUtil;

public class ClassCtrHelper {
	
	/**
	 * isIgnore drops names that start with one of these prefixes or contain one of the indexFilter
	 * substrings; the "[L" prefix matches object-array class names.
	 */
	static String[] startFilter = { "sun.reflect.", "java.lang.invoke", "jdk.internal", "oshi.", "com.sun.jna", "com.sun.proxy.", "[L" };
	static String[] indexFilter = { "$$Lambda" };
	/**
	 * Row i of every column list describes the same class. The filter is a case-insensitive
	 * substring, so "Servlet" becomes "servlet" and matches "javax.servlet.http.HttpServlet"; an
	 * empty filter keeps every class. Classes are taken in getAllLoadedClasses order.
	 */
	public static MapValue getLoadedClassList(String filter, boolean excludeAgent) {
		int COUNT_PER_PAGE = 100;
		MapValue p = new MapValue();
		ListValue indexLv  = p.newList("index");
		ListValue typeLv   = p.newList("type");
		ListValue nameLv   = p.newList("name");
		ListValue superClassLv = p.newList("superClass");
		ListValue interfacesLv = p.newList("interfaces");
		ListValue resourceLv   = p.newList("resource");
		ListValue classLoaderLv = p.newList("classloader");
		ListValue traceMethodLv = p.newList("trace_method");
		ListValue traceArgLv    = p.newList("trace_arg");
		ListValue traceReturnLv = p.newList("trace_return");
		// Without instrumentation the map still carries every column key, just with empty lists.
		if (JavaAgent.instrumentation == null) {
			return p;
		}
		Class[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		
		if (loadedClasses == null) return p;
		
		List<Class> classList = new ArrayList<>();
		for (int i = 0; i < loadedClasses.length; i++) {
			Class clazz = loadedClasses[i];
			String lowerName = clazz.getName().toLowerCase();
			if (StringUtil.isNotEmpty(filter) && !lowerName.contains(filter.toLowerCase()))
				continue;
			if (isIgnore(clazz.getName()))
				continue;
			if (excludeAgent && isAgentClass(clazz))
				continue;

			classList.add(clazz);
			// The check comes after the add, so the result holds at most 100 classes.
			if (classList.size() >= COUNT_PER_PAGE)
				break;
		}
		
		int totalCount = classList.size();
		int inx = 1;
		for (int i = 0; i < totalCount; i++) {
			try {
				indexLv.add(inx++);
				Class clazz = classList.get(i);
				// Array classes are neither interfaces nor primitives, so they get "C".
				typeLv.add(clazz.isInterface() ? "I" : clazz.isPrimitive() ? "P" : "C");
				nameLv.add(clazz.getName());
		
				String superClassName = "";
				Class superClass = clazz.getSuperclass();
				if (superClass != null) {
					superClassName = superClass.getName();
				}
				superClassLv.add(superClassName);

				StringBuffer sb = new StringBuffer();
				Class[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int j = 0; j < interfaces.length; j++) {
						sb.append(interfaces[j].getName());
						if (j < interfaces.length - 1)
							sb.append(",");
					}
				}
				interfacesLv.add(sb.toString());

				// class loader
				try {
					ClassLoader classLoader = clazz.getClassLoader();
					// Bootstrap classes report a null loader; the system loader is substituted so
					// the resource lookup below has a loader to call.
					if (classLoader == null) {
						classLoader = ClassLoader.getSystemClassLoader();
						classLoaderLv.add("system");
					} else if (classLoader instanceof BytesClassLoader) {
						classLoaderLv.add("valvadex");
					} else {
						classLoaderLv.add(classLoader.getClass().getName());
					}

					// resource
					String resource = "";
					try {
						URL url = classLoader.getResource(clazz.getName().replace('.', '/') + ".class");
						if (url != null) {
							resource = url.toString();
						}
					} catch (Throwable e) {
					}
					resourceLv.add(resource);
				} catch (Exception e) {
					resourceLv.add("");
					if (classLoaderLv.size() < resourceLv.size())
						classLoaderLv.add("");
				}
		
				// Interfaces get empty strings in all three trace columns.
				if (!clazz.isInterface()) {
					DynaProfileControl.read(DynaProfileControl.methodProfile,  traceMethodLv, clazz.getName());
					DynaProfileControl.read(DynaProfileControl.capArgProfile,  traceArgLv,    clazz.getName());
					DynaProfileControl.read(DynaProfileControl.capReturnProfile, traceReturnLv, clazz.getName());
				} else {
					traceMethodLv.add("");
					traceArgLv.add("");
					traceReturnLv.add("");
				}
			} catch (Exception e) {
				return p;
			}
		}

		return p;
	}
	
	/**
	 * For example, "com.x.Foo$$Lambda$12" is ignored through indexFilter even though it has no
	 * ignored prefix.
	 */
	private static boolean isIgnore(String name) {
		for (int i = 0; i < startFilter.length; i++) {
			if (name.startsWith(startFilter[i]))
				return true;
		}
		for (int i = 0; i < indexFilter.length; i++) {
			if (name.indexOf(indexFilter[i]) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Array types are unwrapped to their component type, so "[Lvalvadex.X;" is checked as
	 * "valvadex.X".
	 */
	private static boolean isAgentClass(Class clazz) {
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}
		return clazz.getName().startsWith("valvadex.");
	}
	
	/**
	 * Throws when no loaded class has this exact name. It returns the short description unless the
	 * detail flag or view_class_detail_enabled is set, and it also falls back to that description
	 * if disassembly throws.
	 */
	public static String getClassInfo(String className, boolean detail) {
		Class clazz = getClass(className);
		if (clazz == null) {
			throw new RuntimeException("Not found class " + className);
		}

		if (Configure.getInstance().view_class_detail_enabled == false && detail == false) {
			return ClassUtil.getClassDescription(clazz, false);
		} else {
			try {
				return printDetail(clazz);
			} catch (Throwable t) {
				Logger.println("fail to load " + className + " " + t);
				return ClassUtil.getClassDescription(clazz, false);
			}
		}
	}
	
	static class ClassInfo {
		byte[] bytes;
		String txt;
	}
	
	/**
	 * Behaves like getClassInfo but also returns the raw bytecode, which may be null when
	 * ClassUtil cannot read it.
	 */
	public static ClassInfo getClassInfoBin(String className, boolean detail) {
		Class clazz = getClass(className);
		if (clazz == null) {
			throw new RuntimeException("Not found class " + className);
		}
		ClassInfo o = new ClassInfo();
		o.bytes = ClassUtil.getByteCode(clazz);
		if (Configure.getInstance().view_class_detail_enabled == false && detail == false) {
			o.txt = ClassUtil.getClassDescription(clazz, false);
		} else {
			try {
				o.txt = printDetail(clazz);
			} catch (Throwable t) {
				Logger.println("fail to load " + className + " " + t);
				o.txt = ClassUtil.getClassDescription(clazz, false);
			}
		}
		return o;
	}
	
	/**
	 * ClassReader drives a TraceClassVisitor that prints through a Textifier into the
	 * StringWriter. Closing a StringWriter does not clear its buffer, so the text is still read
	 * after the finally block.
	 */
	private static String printDetail(Class c) throws Exception {
		StringWriter sw = new StringWriter();
		try {
			TraceClassVisitor traceClassVisitor = new TraceClassVisitor(null, new Textifier(), new PrintWriter(sw));
			byte[] classBytes = ClassUtil.getByteCode(c);
			if (classBytes == null)
				return "No class bytes";
			new ClassReader(new ByteArrayInputStream(classBytes)).accept(traceClassVisitor, 0);
		} finally {
			sw.close();
		}
		return sw.toString();
	}
	
	/**
	 * Returns the first exact name match. When several loaders have loaded the same name, which
	 * one is picked depends on the order getAllLoadedClasses returns.
	 */
	private static Class getClass(String className) {
		Class[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		for (Class c : loadedClasses) {
			if (c.getName().equals(className)) {
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Every loaded class with this name is redefined with its current bytes. The return is null on
	 * success, the exception text on failure, or "no class redefined" when no class matched or
	 * none had bytes.
	 */
	public static String getClassRedefine(String className) {
		Class[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		List<ClassDefinition> classDefList = new ArrayList<>();
		for (Class c : loadedClasses) {
			if (c.getName().equals(className)) {
				byte[] body = ClassUtil.getByteCode(c);
				if(body!=null){
					classDefList.add(new ClassDefinition(c,body));
				}else{
					Logger.println("redefine: "+className + " has no body");
				}
				
			}
		}
		if (classDefList.size() > 0) {
			ClassDefinition[] cd = new ClassDefinition[classDefList.size()];
			classDefList.toArray(cd);
			try {
				JavaAgent.instrumentation.redefineClasses(cd);
				return null;
			} catch (Throwable e) {
				Logger.println("redefine: "+className + " " + e);
				return e.toString();
			}
		}
		return "no class redefined";
	}

	/**
	 * 주어진 클래스 이름과 일치하는 로드된 클래스들을 반환.
	 */
	static List<Class> getClasses(String className) {
		List<Class> classes = new ArrayList<>();
		if (JavaAgent.instrumentation == null) return classes;
		Class[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		for (Class c : loadedClasses) {
			if (c.getName().equals(className)) {
				classes.add(c);
			}
		}
		return classes;
	}

	/**
	 * loaded is the number of input classes, redefined is how many had readable bytecode, and
	 * error holds the exception text if redefineClasses threw.
	 */
	static class Redefined {
		int loaded;
		int redefined;
		String error;
	}

	/**
	 * 주어진 클래스 집합을 redefine. 바이트코드를 읽지 못한 클래스는 건너뜀.
	 */
	static Redefined redefineClasses(List<Class> classes) {
		Redefined r = new Redefined();
		r.loaded = classes.size();
		List<ClassDefinition> classDefList = new ArrayList<>();
		for (int i = 0; i < classes.size(); i++) {
			Class c = classes.get(i);
			byte[] body = ClassUtil.getByteCode(c);
			if (body != null) {
				classDefList.add(new ClassDefinition(c, body));
			}
		}
		r.redefined = classDefList.size();
		// When no class has bytes, no redefine call is made and the result keeps redefined at 0
		// and error at null.
		if (classDefList.isEmpty()) {
			return r;
		}
		try {
			JavaAgent.instrumentation.redefineClasses(classDefList.toArray(new ClassDefinition[classDefList.size()]));
		} catch (Throwable e) {
			r.error = e.toString();
		}
		return r;
	}

	/**
	 * 주어진 클래스 이름의 메소드 목록과 hooking 적용 상태를 반환.
	 */
	public static MapValue getClassMethods(String className) {
		// The summary and method list come from the first match only, while "loaded" reports how
		// many classes share the name.
		List<Class> classes = getClasses(className);
		if (classes.isEmpty()) {
			throw new RuntimeException("Not found class " + className);
		}
		Class c0 = classes.get(0);
		MapValue m = new MapValue();
		putClassSummary(m, c0);

		byte[] bytes = ClassUtil.getByteCode(c0);
		ListValue methodLv = m.newList("methods");
		if (bytes != null) {
			// Pattern class matchers are checked against the slash form, so "a.b.C" is tested as
			// "a/b/C".
			String internal = className.replace('.', '/');

			// 설정 파일의 패턴과 현재 적용된 패턴을 각각 판정하기 위한 패턴 집합
			File file = Configure.getInstance().getPropertyFile();
			// The conf_* flags use pattern text read from the property file, while the applied_*
			// flags use the values currently held in ConfHook. A method flagged by one and not the
			// other shows a pattern edited in the file but not applied, or the reverse.
			String fileService = StringUtil.trimEmpty(ConfigMake.load(file).getText("hook_service_patterns"));
			String fileMethod = StringUtil.trimEmpty(ConfigMake.load(file).getText("hook_method_patterns"));
			List<HookingSet> confService = HookingSet.getHookingMethodSet(fileService);
			List<HookingSet> confMethod = HookingSet.getHookingMethodSet(fileMethod);
			List<HookingSet> appliedService = HookingSet.getHookingMethodSet(ConfHook.hook_service_patterns);
			List<HookingSet> appliedMethod = HookingSet.getHookingMethodSet(ConfHook.hook_method_patterns);

			List<HookPatternCheck.MethodDesc> methods = HookPatternCheck.readMethods(bytes);
			for (int i = 0; i < methods.size(); i++) {
				HookPatternCheck.MethodDesc md = methods.get(i);
				MapValue e = new MapValue();
				e.put("name", md.name);
				e.put("desc", md.desc);
				ListValue params = e.newList("params");
				for (int j = 0; j < md.paramTypes.length; j++) {
					params.add(md.paramTypes[j]);
				}
				e.put("return", md.returnType);
				e.put("access", md.access);
				e.put("static", md.isStatic);
				e.put("abstract", md.isAbstract);
				e.put("native", md.isNative);
				e.put("synthetic", md.isSynthetic);
				e.put("bridge", md.isBridge);
				e.put("conf_service", pointsTo(confService, internal, md.name, md.desc));
				e.put("conf_method", pointsTo(confMethod, internal, md.name, md.desc));
				e.put("applied_service", pointsTo(appliedService, internal, md.name, md.desc));
				e.put("applied_method", pointsTo(appliedMethod, internal, md.name, md.desc));
				methodLv.add(e);
			}
		}

		m.put("loaded", classes.size());
		// A missing redefine capability is reported ahead of missing bytecode, so
		// REDEFINE_UNSUPPORTED wins when both hold.
		if (!AgentBoot.can_redefine) {
			m.put("redefinable", false);
			m.put("redefinable_reason", "REDEFINE_UNSUPPORTED");
		} else if (bytes == null) {
			m.put("redefinable", false);
			m.put("redefinable_reason", "NO_CLASS_BYTES");
		} else {
			m.put("redefinable", true);
			m.put("redefinable_reason", "");
		}
		return m;
	}

	/**
	 * A set matches only when its class matcher includes the internal class name and it accepts
	 * the method's name and descriptor together. An empty list yields false.
	 */
	private static boolean pointsTo(List<HookingSet> sets, String internal, String name, String desc) {
		for (int i = 0; i < sets.size(); i++) {
			HookingSet s = sets.get(i);
			if (s.classMatch.include(internal) && s.isA(name, desc)) {
				return true;
			}
		}
		return false;
	}

	private static void putClassSummary(MapValue m, Class c) {
		m.put("type", c.isInterface() ? "I" : c.isPrimitive() ? "P" : "C");
		Class superClass = c.getSuperclass();
		m.put("superClass", superClass == null ? "" : superClass.getName());
		// Interface names are joined with commas and no trailing separator, for example
		// "java.io.Serializable,java.lang.Runnable".
		StringBuffer sb = new StringBuffer();
		Class[] interfaces = c.getInterfaces();
		if (interfaces != null) {
			for (int j = 0; j < interfaces.length; j++) {
				if (j > 0) {
					sb.append(",");
				}
				sb.append(interfaces[j].getName());
			}
		}
		m.put("interfaces", sb.toString());
		m.put("resource", getResource(c));
	}

	/**
	 * Uses the same lookup as the listing, with the system loader standing in for the bootstrap
	 * loader. Any failure or a missing resource gives an empty string.
	 */
	private static String getResource(Class c) {
		try {
			ClassLoader classLoader = c.getClassLoader();
			if (classLoader == null) {
				classLoader = ClassLoader.getSystemClassLoader();
			}
			URL url = classLoader.getResource(c.getName().replace('.', '/') + ".class");
			return url == null ? "" : url.toString();
		} catch (Throwable t) {
			return "";
		}
	}

}
