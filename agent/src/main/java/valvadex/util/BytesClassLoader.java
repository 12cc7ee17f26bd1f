/*
 * Reads every .class entry of a jar into memory once and defines those classes in a child-first
 * loader over a given parent. load keeps jar bytes by path, shared across parents, and keeps one
 * loader per parent and path, so two requests with the same parent and jar get classes from the
 * same loader. loadClass defines a class from the jar's bytes when the jar has that name and
 * delegates every other name, and all resources, to the parent.
 */
package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Defines the classes of one jar itself (child first) on top of an application's class loader, so that they link
 * against the API classes that loader holds. Other names go to the parent.
 */
public class BytesClassLoader extends ClassLoader {
	/**
	 * Class bytes per jar path, read once and shared by the loaders of different parents.
	 */
	private static final Map<String, Map<String, byte[]>> jars = new HashMap<String, Map<String, byte[]>>();
	private static final Map<ClassLoader, Map<String, BytesClassLoader>> loaders = new WeakHashMap<ClassLoader, Map<String, BytesClassLoader>>();

	private final Map<String, byte[]> classes;

	public BytesClassLoader(ClassLoader parent, Map<String, byte[]> classes) {
		super(parent);
		this.classes = classes;
	}

	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		byte[] b = classes.get(name);
		if (b == null)
			return super.loadClass(name, resolve);
		// Checking findLoadedClass first prevents a second defineClass of the same name, which
		// would throw LinkageError.
		Class<?> c = findLoadedClass(name);
		if (c == null)
			c = defineClass(name, b, 0, b.length);
		if (resolve)
			resolveClass(c);
		return c;
	}

	/**
	 * The class of the jar defined over the parent: one loader per parent and jar, the jar read once.
	 */
	public static synchronized Class<?> load(ClassLoader parent, File jar, String className) throws IOException,
			ClassNotFoundException {
		String key = jar.getPath();
		Map<String, BytesClassLoader> byJar = loaders.get(parent);
		if (byJar == null) {
			byJar = new HashMap<String, BytesClassLoader>();
			loaders.put(parent, byJar);
		}
		BytesClassLoader loader = byJar.get(key);
		if (loader == null) {
			Map<String, byte[]> classes = jars.get(key);
			if (classes == null) {
				classes = read(jar);
				jars.put(key, classes);
			}
			loader = new BytesClassLoader(parent, classes);
			byJar.put(key, loader);
		}
		return loader.loadClass(className);
	}

	private static Map<String, byte[]> read(File jar) throws IOException {
		Map<String, byte[]> classes = new HashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(jar));
		try {
			byte[] buf = new byte[8192];
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				String name = e.getName();
				if (!name.endsWith(".class"))
					continue;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int n;
				// read returns -1 at the end of the current entry, which ends the copy before
				// getNextEntry moves to the next one.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				// The entry "a/b/C.class" becomes the name "a.b.C", since the six characters cut
				// off are ".class".
				classes.put(name.substring(0, name.length() - 6).replace('/', '.'), out.toByteArray());
			}
		} finally {
			in.close();
		}
		return classes;
	}
}
