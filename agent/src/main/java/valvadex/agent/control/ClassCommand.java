/*
 * Dispatches on p.cmd to ClassCtrHelper and writes the result back into the same pack, which
 * DataPackSender then queues back to the collector. A command not listed here leaves the pack
 * untouched.
 */
package valvadex.agent.control;

import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BlobValue;

/**
 * The class inspection commands of the collector, each answered in the pack that asked: a listing under "text", a
 * failure under "error", a map's keys as they are.
 */
public class ClassCommand {

	public static void handle(ParamPack p) {
		String className = p.getText("className");
		if ("LOADED_CLASS_LIST".equals(p.cmd)) {
			p.getMapValue().putAll(ClassCtrHelper.getLoadedClassList(p.getText("filter"), p.getBoolean("excludeAgent")));
		} else if ("CLASS_INFO".equals(p.cmd)) {
			p.put("text", ClassCtrHelper.getClassInfo(className, p.getBoolean("detail")));
		} else if ("CLASS_INFO_BIN".equals(p.cmd)) {
			ClassCtrHelper.ClassInfo o = ClassCtrHelper.getClassInfoBin(className, p.getBoolean("detail"));
			// The class bytes are optional, but the text is always put.
			if (o.bytes != null) {
				p.put("bytes", new BlobValue(o.bytes));
			}
			p.put("text", o.txt);
		} else if ("CLASS_METHODS".equals(p.cmd)) {
			p.getMapValue().putAll(ClassCtrHelper.getClassMethods(className));
		} else if ("CLASS_REDEFINE".equals(p.cmd)) {
			String error = ClassCtrHelper.getClassRedefine(className);
			// A null from getClassRedefine means success, and the pack gets "redefined " plus the
			// class name under text. Otherwise the returned string goes under error.
			p.put(error == null ? "text" : "error", error == null ? "redefined " + className : error);
		}
	}
}
