/*
 * Chooses which classes get an HttpServiceCV. A class qualifies if it is registered in
 * WeavingHookSet.http, listed as a servlet, has a listed direct superclass, or directly declares a
 * listed filter interface. The built-in servlet and filter names are added only when default
 * hooking is enabled.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpServiceASM extends IASM implements Opcodes {

	/**
	 * These sets are built from configuration once, when the instance is created.
	 */
	public HashSet<String> servlets = HookingSet.getHookingClassSet(ConfHook.hook_httpservlet_classes);
	public HashSet<String> supers = HookingSet.getHookingClassSet(ConfHook.hook_httpservlet_supers);
	public HashSet<String> filters = HookingSet.getHookingClassSet(ConfHook.hook_http_filters);

	public HttpServiceASM() {

		if (ConfHook.hook_http_default_enabled) {
			// << Servlet >>
			servlets.add("javax/servlet/http/HttpServlet");
			servlets.add("weblogic/servlet/jsp/JspBase"); // WebLogic
			servlets.add("org/apache/catalina/core/ApplicationFilterChain");
			servlets.add("com/caucho/server/dispatch/ServletFilterChain"); // Resin
			servlets.add("com/caucho/server/dispatch/PageFilterChain"); // Resin

			// << Filter >>
			filters.add("javax/servlet/Filter");
		}

	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(servlets);
		// The filter interface is reserved even when default hooking is off and it is missing from
		// filters.
		classSet.addInterface("javax/servlet/Filter");
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		// When HTTP hooking is off, every class passes through unchanged.
		if (!ConfHook.hook_http_enabled)
			return cv;

		if (WeavingHookSet.http.get(className) != null) {
			return new HttpServiceCV(cv, className);
		} else if (servlets.contains(className)) {
			return new HttpServiceCV(cv, className);
		} else if (supers.contains(classDesc.superName)) {
			return new HttpServiceCV(cv, className);
		} else {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				if (filters.contains(classDesc.interfaces[i])) {
					return new HttpServiceCV(cv, className);
				}
			}
		}

		return cv;
	}

}
