/*
 * Chooses which classes get the jakarta body rewrite. Only a class named in HttpBodyCV.CLASSES
 * that directly implements a jakarta.servlet request or response interface gets an HttpBodyCV;
 * every other class keeps its visitor untouched.
 */
package valvadex.agent.instrumentation.httpbody.jakarta;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.httpbody.HttpBodyCV;
import valvadex.agent.trace.body.TraceHttpBody;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Body capture for jakarta.servlet containers: Tomcat's request and response facades (Tomcat 10
 * and later, same names as the javax ones) hand their streams and readers to HttpBodyCapture of
 * valvadex.xtra.jakarta.
 */
public class HttpBodyJakartaInstrumentation extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Both tests are needed, since the same class names also serve the javax containers.
		if (HttpBodyCV.CLASSES.contains(className) && HttpBodyCV.isTarget(classDesc.interfaces, "jakarta/servlet/")) {
			return new HttpBodyCV(cv, "jakarta/servlet/", TraceHttpBody.JAKARTA);
		}
		return cv;
	}
}
