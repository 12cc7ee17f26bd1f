/*
 * An ASM class visitor that rewrites the body accessors of request and response classes, so that
 * the stream, reader or writer they return passes through TraceHttpBody.wrap. The instrumentation
 * classes choose the target class and the servlet package. visitMethod picks the four accessors by
 * exact name and descriptor, and an inner visitor patches each of their reference returns. Every
 * other method passes through unchanged.
 */
package valvadex.agent.instrumentation.httpbody;

import java.util.HashSet;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.body.TraceHttpBody;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Makes getInputStream, getReader, getOutputStream and getWriter of a container's request or
 * response class return TraceHttpBody.wrap(this, result, kind) instead of their result.
 */
public class HttpBodyCV extends ClassVisitor implements Opcodes {
	/** the container classes rewritten: Tomcat's facades, javax or jakarta by their interfaces */
	public static final HashSet<String> CLASSES = new HashSet<String>();
	static {
		CLASSES.add("org/apache/catalina/connector/RequestFacade");
		CLASSES.add("org/apache/catalina/connector/ResponseFacade");
	}

	private static final String BRIDGE = TraceHttpBody.class.getName().replace('.', '/');
	private static final String WRAP_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;I)Ljava/lang/Object;";

	private final String servlet;
	private final int flavor;

	/**
	 * @param servlet the servlet API package, "javax/servlet/" or "jakarta/servlet/"
	 * @param flavor TraceHttpBody.JAVAX or TraceHttpBody.JAKARTA
	 */
	public HttpBodyCV(ClassVisitor cv, String servlet, int flavor) {
		super(IASM.API, cv);
		this.servlet = servlet;
		this.flavor = flavor;
	}

	/** The class is rewritten when it directly implements the flavor's request or response. */
	public static boolean isTarget(String[] interfaces, String servlet) {
		// Only the interfaces the class declares itself count; a class that gets them through a
		// superclass is not matched.
		for (int i = 0; interfaces != null && i < interfaces.length; i++) {
			if (interfaces[i].equals(servlet + "http/HttpServletRequest")
					|| interfaces[i].equals(servlet + "http/HttpServletResponse")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Methods with no body to patch, and bridge methods, are left alone.
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC | ACC_BRIDGE)) != 0) {
			return mv;
		}
		int kind = kind(name, desc);
		if (kind < 0) {
			return mv;
		}
		// One int carries both the servlet flavor and the accessor kind to wrap.
		final int code = flavor + kind;
		// The internal name of the declared return type, used for the cast back after wrap.
		final String ret = Type.getReturnType(desc).getInternalName();
		return new MethodVisitor(IASM.API, mv) {
			@Override
			public void visitInsn(int opcode) {
				// Every ARETURN in the method is patched, so every return path is wrapped.
				if (opcode == ARETURN) {
					// The stack holds the result; ALOAD 0 pushes this, and SWAP orders the two as
					// this, result, the argument order wrap takes.
					mv.visitVarInsn(ALOAD, 0);
					mv.visitInsn(SWAP);
					mv.visitLdcInsn(Integer.valueOf(code));
					mv.visitMethodInsn(INVOKESTATIC, BRIDGE, "wrap", WRAP_SIGNATURE, false);
					// wrap returns Object, so the cast restores the declared type that the ARETURN
					// and its callers expect.
					mv.visitTypeInsn(CHECKCAST, ret);
				}
				mv.visitInsn(opcode);
			}
		};
	}

	private int kind(String name, String desc) {
		// The descriptor must match exactly, with this flavor's package, so a method of the same
		// name with another signature is skipped.
		if (name.equals("getInputStream") && desc.equals("()L" + servlet + "ServletInputStream;")) {
			return TraceHttpBody.INPUT_STREAM;
		} else if (name.equals("getReader") && desc.equals("()Ljava/io/BufferedReader;")) {
			return TraceHttpBody.READER;
		} else if (name.equals("getOutputStream") && desc.equals("()L" + servlet + "ServletOutputStream;")) {
			return TraceHttpBody.OUTPUT_STREAM;
		} else if (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;")) {
			return TraceHttpBody.WRITER;
		}
		return -1;
	}
}
