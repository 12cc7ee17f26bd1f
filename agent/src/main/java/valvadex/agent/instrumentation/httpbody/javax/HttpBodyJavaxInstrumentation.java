/*
 * Chooses which classes get the javax body rewrite. Only a class named in HttpBodyCV.CLASSES that
 * directly implements a javax.servlet request or response interface gets an HttpBodyCV; every
 * other class passes through.
 */
package valvadex.agent.instrumentation.httpbody.javax;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.httpbody.HttpBodyCV;
import valvadex.agent.trace.body.TraceHttpBody;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Body capture for javax.servlet containers: Tomcat's request and response facades (up to
 * Tomcat 9) hand their streams and readers to HttpBodyCapture of valvadex.xtra.http.
 */
public class HttpBodyJavaxInstrumentation extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// A facade that implements the jakarta interfaces fails this test and is left to the
		// jakarta instrumentation.
		if (HttpBodyCV.CLASSES.contains(className) && HttpBodyCV.isTarget(classDesc.interfaces, "javax/servlet/")) {
			return new HttpBodyCV(cv, "javax/servlet/", TraceHttpBody.JAVAX);
		}
		return cv;
	}
}
