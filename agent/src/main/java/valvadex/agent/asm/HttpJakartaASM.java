/*
 * Adds jakarta.servlet targets to HTTP tracing: the HttpServlet class and every class that
 * directly implements the Filter interface. Both are rewritten by HttpServiceCV, which wraps only
 * methods whose descriptor takes jakarta or javax request and response types. The reserved names
 * let the transformer tell which classes to offer.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * The jakarta.servlet defaults beside HttpServiceASM, through the same HttpServiceCV. The configured sets and the
 * container classes that HttpServiceASM names already reach HttpServiceCV, which tells the API by the descriptor.
 */
public class HttpJakartaASM extends IASM {
	private static final String FILTER = "jakarta/servlet/Filter";
	private HashSet<String> servlets = new HashSet<String>();

	public HttpJakartaASM() {
		// The default servlet is chosen once, at construction; a later change of
		// hook_http_default_enabled only takes effect through the check in transform.
		if (ConfHook.hook_http_default_enabled) {
			servlets.add("jakarta/servlet/http/HttpServlet");
		}
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(servlets);
		classSet.addInterface(FILTER);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Both flags are read on each call, so turning either off stops new classes from being
		// wrapped.
		if (!ConfHook.hook_http_enabled || !ConfHook.hook_http_default_enabled)
			return cv;
		if (servlets.contains(className))
			return new HttpServiceCV(cv, className);
		// Only directly declared interfaces are checked, so a class that inherits Filter from a
		// superclass is not matched here.
		for (int i = 0; i < classDesc.interfaces.length; i++) {
			if (FILTER.equals(classDesc.interfaces[i]))
				return new HttpServiceCV(cv, className);
		}
		return cv;
	}
}
