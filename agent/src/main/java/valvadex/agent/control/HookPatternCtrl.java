/*
 * Handles one control request that adds, removes or lists class.method+desc tokens under the two
 * hook pattern keys of the agent's property file. For add and remove, handle builds a Request, and
 * addOrRemove validates it and replays any stored result for the same req_id. change then checks
 * that the class can be hooked (add only) and, under the Configure lock, writes the file, reads it
 * back and force-reloads. Only after reloadApplied sees the new value in ConfHook does it reload
 * the transformer and redefine the loaded classes. Every step records outcome codes in one
 * MapValue, which replaces the request pack's contents. The static answered map is shared across
 * calls, and list merges file tokens with applied tokens and adds loaded-class counts.
 */
package valvadex.agent.control;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.HookPatternCheck;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.util.BaseConfig;
import valvadex.lang.conf.ConfigMake;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.ClassUtil;
import valvadex.util.FileUtil;
import valvadex.util.StrMatch;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

// 한 클래스 토큰을 hook_service_patterns / hook_method_patterns 에 추가·제거·전체조회하는 3-command 요청 1개.
public class HookPatternCtrl {

    /**
     * hookType "service" selects SERVICE_KEY; any other value selects METHOD_KEY.
     */
    private static final String SERVICE_KEY = "hook_service_patterns";
    private static final String METHOD_KEY = "hook_method_patterns";

    /**
     * ANSWERED_MAX caps how many replayable results are kept; REQ_ID_MAX is the longest req_id
     * badField accepts.
     */
    private static final int ANSWERED_MAX = 100;
    private static final int REQ_ID_MAX = 128;

    // 같은 req_id 로 다시 온 요청에는 이미 처리한 결과를 돌려준다. 최대 개수를 둬 옛 값이 밀려나게 한다.
    private static StringKeyLinkedMap<MapValue> answered = new StringKeyLinkedMap<MapValue>().setMax(ANSWERED_MAX);

    /**
     * Raw request fields plus values derived from them; addOrRemove sets memoKey and dup later,
     * and handle reads them after the response is built.
     */
    static class Request {
        String cmd;
        String hookType;
        String cls;
        String method;
        String desc;
        String reqId;

        boolean service;
        String key;
        String token;     // class.method + desc 토큰
        String internal;  // '/' 로 구분한 내부 클래스 이름
        String memoKey;
        boolean dup;

        Request(ParamPack p) {
            cmd = StringUtil.trimEmpty(p.getText("cmd"));
            hookType = StringUtil.trimEmpty(p.getText("hook_type"));
            cls = StringUtil.trimEmpty(p.getText("class"));
            method = StringUtil.trimEmpty(p.getText("method"));
            desc = StringUtil.trimEmpty(p.getText("desc"));
            reqId = StringUtil.trimEmpty(p.getText("req_id"));
            // The key is chosen before validation, so an invalid hook_type briefly maps to
            // METHOD_KEY; badField rejects it before any file access.
            service = "service".equals(hookType);
            key = service ? SERVICE_KEY : METHOD_KEY;
            // Example: class "a.b.Foo", method "run", desc "(I)V" gives token "a.b.Foo.run(I)V"
            // and internal "a/b/Foo".
            token = cls + "." + method + desc;
            internal = cls.replace('.', '/');
        }
    }

    public static void handle(ParamPack p) {
        long start = System.currentTimeMillis();
        Request r = new Request(p);
        boolean list = "list".equals(r.cmd);

        // 결과는 새 MapValue 에 모은 뒤 p 를 비우고 응답으로 담는다.
        MapValue out = new MapValue();
        // Catching Throwable turns any failure into an INTERNAL_ERROR response; fields already put
        // before the failure stay in out.
        try {
            if (list) {
                out.put("tokens", list());
            } else {
                addOrRemove(r, out);
            }
        } catch (Throwable t) {
            out.put("reason", "INTERNAL_ERROR");
            out.put("detail", t.toString());
        }
        // The response replaces the request parameters in the same pack rather than going out in a
        // new one.
        p.clear();
        p.setMapValue(out);

        // List requests return here, so they are never stored in answered and never logged.
        if (list) {
            return;
        }
        // memoKey is null when req_id is empty or the request failed validation; any other result,
        // including an INTERNAL_ERROR one, is stored unless it was itself a replay.
        if (r.memoKey != null && !r.dup) {
            // 결과가 확정된 뒤에 기록한다.
            answered.put(r.memoKey, out);
        }
        log(r, out, System.currentTimeMillis() - start);
    }

    private static void addOrRemove(Request r, MapValue out) {
        // Defaults are seeded first so every add/remove response carries all six fields, even when
        // it is rejected early; later steps overwrite them.
        out.put("rejected", false);
        out.put("conf", "");
        out.put("applied", false);
        out.put("redefine", "");
        out.put("loaded", 0);
        out.put("redefined", 0);

        // badField names the first invalid field, and that name becomes the BAD_REQUEST detail.
        String bad = badField(r);
        if (bad != null) {
            reject(out, "BAD_REQUEST", bad);
            return;
        }
        if (r.reqId.length() > 0) {
            // 같은 req_id·명령·토큰으로 이미 답한 요청이면 그 결과를 그대로 돌려준다.
            r.memoKey = r.reqId + "\n" + r.cmd + "\n" + r.hookType + "\n" + r.token;
            MapValue before = answered.get(r.memoKey);
            if (before != null) {
                // The stored fields are copied into the fresh out map, and dup keeps handle from
                // storing them again.
                out.putAll(before);
                r.dup = true;
                return;
            }
        }

        // An empty list means no loaded class was found; change and canAdd then work with c0 ==
        // null.
        List<Class> classes = ClassCtrHelper.getClasses(r.cls);
        classes = change(r, classes, out);
        // A rejected response keeps loaded = 0. Otherwise the count is taken from the list change
        // returned, which is re-queried when the redefine step was reached.
        if (!out.getBoolean("rejected")) {
            out.put("loaded", classes.size());
        }
    }

    // 설정을 바꾸고 적용되면 transformer 를 다시 불러 재 enhance(redefine)까지 돌린다. 어디서 멈춰도 classes 는 그때 기준 집합이라 그대로 돌려준다.
    private static List<Class> change(Request r, List<Class> classes, MapValue out) {
        boolean adding = "add".equals(r.cmd);
        // Only the first found class is checked for interface, class loader, bytecode and
        // supertypes.
        Class c0 = classes.isEmpty() ? null : classes.get(0);

        // add 만 등록하면 실제로 탈 수 있는지를 먼저 검사한다.
        if (adding && !canAdd(r, c0, out)) {
            return classes;
        }

        // 설정 파일 읽기·쓰기·리로드를 Configure 잠금 안에서 한다.
        synchronized (Configure.getInstance()) {
            boolean written = adding ? writeAdd(r, c0, out) : writeRemove(r, out);
            if (!written) {
                return classes;
            }
            if (!reloadApplied(r, out, adding)) {
                return classes;
            }
        }

        // transformer를 다시 불러야 바뀐 패턴이 적용된다.
        AgentTransformer.getInstance().reload();

        // 리로드 뒤 클래스를 다시 조회해 redefine 한다.
        classes = ClassCtrHelper.getClasses(r.cls);
        // The removing flag lets redefine skip classes that were never instrumented.
        redefine(r, classes, out, !adding);
        return classes;
    }

    // 등록하려는 클래스가 실제로 탈 수 있는 상태인지 본다.
    private static boolean canAdd(Request r, Class c0, MapValue out) {
        // 계측 제외 대상인 클래스는 안 탄다.
        if (AgentTransformer.getInstance().ignoreInstrument(r.internal, c0 != null && c0.getClassLoader() == null)) {
            reject(out, "NOT_INSTRUMENTED", "IGNORED");
            return false;
        }
        if (c0 != null && c0.isInterface()) {
            reject(out, "NOT_INSTRUMENTED", "INTERFACE");
            return false;
        }
        // trace_from_stack 모드에선 method 패턴 등록을 거절한다.
        if (!r.service && ConfTrace.trace_from_stack_enabled) {
            reject(out, "PROFILE_FROM_STACK", null);
            return false;
        }
        // 이미 로드된 클래스의 바이트코드에 패턴이 걸리지 않으면 거절한다.
        if (c0 != null && !isHooked(r, c0)) {
            reject(out, "NOT_INSTRUMENTED", "IGNORED");
            return false;
        }
        return true;
    }

    /**
     * Returns true when no bytecode is available, when HookPatternCheck reports that the token
     * would hook this class, or when the check throws.
     */
    private static boolean isHooked(Request r, Class c0) {
        try {
            byte[] bytes = ClassUtil.getByteCode(c0);
            return bytes == null || HookPatternCheck.isHooked(bytes, r.internal, r.token, r.service);
        } catch (Throwable t) {
            // 바이트를 못 읽거나 검사에 실패해도 거부하지 않고 통과시킨다.
            return true;
        }
    }

    /**
     * Returns true when a reload should follow. EXISTED still returns true, so the reload and
     * redefine run even when the file already has the token.
     */
    private static boolean writeAdd(Request r, Class c0, MapValue out) {
        File file = Configure.getInstance().getPropertyFile();
        if (unreadable(file)) {
            reject(out, "CONF_UNREADABLE", null);
            return false;
        }
        // 실제 쓸 값은 파일 기준으로 잡는다. 파일에 항목이 아예 없으면 외부 설정 값을 이어받는다.
        String inFile = ConfigMake.load(file).getText(r.key);
        String base = inFile == null ? outside(r.key) : StringUtil.trimEmpty(inFile);
        if (inFile != null && hasToken(base, r.token)) {
            out.put("conf", "EXISTED");
            return true;
        }
        String value;
        if (base.length() == 0) {
            value = r.token;
        } else if (hasToken(base, r.token)) {
            value = base;
        } else {
            // Example: base "a.B.x()V" and token "c.D.y()V" give "a.B.x()V,c.D.y()V".
            value = base + "," + r.token;
        }
        // 다른 패턴이나 supers/interfaces 설정과 겹치면 막는다.
        if (overlaps(r, c0, value, out)) {
            return false;
        }
        ConfigMake.add(file, r.key, value);
        return written(file, r.key, value, "ADDED", out);
    }

    /**
     * ABSENT returns true, so reloadApplied still runs and confirms that the applied value lacks
     * the token.
     */
    private static boolean writeRemove(Request r, MapValue out) {
        File file = Configure.getInstance().getPropertyFile();
        if (unreadable(file)) {
            reject(out, "CONF_UNREADABLE", null);
            return false;
        }
        // 파일에 항목이 없으면 외부 설정 값을 기준으로 한다.
        String inFile = ConfigMake.load(file).getText(r.key);
        String base = inFile == null ? outside(r.key) : StringUtil.trimEmpty(inFile);
        if (!hasToken(base, r.token)) {
            out.put("conf", "ABSENT");
            return true;
        }
        String rest = without(base, r.token);
        // The key is deleted only when it was in the file, nothing remains and there is no outside
        // value; deleting it otherwise would let the outside value apply again.
        if (inFile != null && rest.length() == 0 && outside(r.key).length() == 0) {
            // 남는 값도 외부 값도 없으면 키를 지운다.
            ConfigMake.remove(file, r.key);
            return written(file, r.key, null, "REMOVED", out);
        }
        // 남은 값을 기록한다. 비어 있으면 빈 값으로 외부 값을 덮는다.
        ConfigMake.add(file, r.key, rest);
        return written(file, r.key, rest, "REMOVED", out);
    }

    /**
     * A missing file does not count as unreadable; only an existing file whose contents cannot be
     * read does.
     */
    private static boolean unreadable(File file) {
        return file.exists() && FileUtil.readAll(file) == null;
    }

    /**
     * Reads the file again and compares the trimmed value. A null value expects the key to be
     * gone. On a mismatch the reason is set, but rejected stays false.
     */
    private static boolean written(File file, String key, String value, String conf, MapValue out) {
        String back = ConfigMake.load(file).getText(key);
        boolean ok = value == null ? back == null : value.equals(StringUtil.trim(back));
        if (ok) {
            out.put("conf", conf);
            return true;
        }
        out.put("conf", "FAILED");
        out.put("applied", false);
        out.put("redefine", "SKIPPED");
        out.put("reason", "CONF_WRITE_FAILED");
        return false;
    }

    // 설정을 다시 읽고 패턴이 실제로 반영됐는지 확인한다.
    private static boolean reloadApplied(Request r, MapValue out, boolean adding) {
        Configure.getInstance().reloadForce();
        String patterns = r.service ? ConfHook.hook_service_patterns : ConfHook.hook_method_patterns;
        boolean has = hasToken(patterns, r.token);
        boolean applied = adding ? has : !has;
        out.put("applied", applied);
        if (applied) {
            return true;
        }
        out.put("redefine", "SKIPPED");
        out.put("reason", "NOT_APPLIED");
        return false;
    }

    /**
     * Returns true and records the reject reason on the first overlap found.
     */
    private static boolean overlaps(Request r, Class c0, String value, MapValue out) {
        // 이 클래스를 다른 이름의 클래스 패턴이 함께 잡으면 거절한다.
        List<HookingSet> sets = HookingSet.getHookingMethodSet(value);
        for (int i = 0; i < sets.size(); i++) {
            StrMatch m = sets.get(i).classMatch;
            // A pattern that matches this class but whose text differs from r.internal, such as a
            // wildcard, would hook the class as well, so the request is refused; the detail shows
            // that pattern in dotted form.
            if (m.include(r.internal) && !m.getPattern().equals(r.internal)) {
                reject(out, "OVERLAP_PATTERN", m.getPattern().replace('/', '.'));
                return true;
            }
        }

        // Only the supers and interfaces settings of the same hook type are compared.
        String supers = r.service ? ConfHook.hook_service_supers : ConfHook.hook_method_supers;
        String interfaces = r.service ? ConfHook.hook_service_interfaces : ConfHook.hook_method_interfaces;
        if (c0 == null) {
            // 클래스가 로드되지 않아 super/interface 로 이미 걸리는지 확인할 수 없으니, 그 설정이 있으면 거절한다.
            if (StringUtil.trimEmpty(supers).length() <= 0 && StringUtil.trimEmpty(interfaces).length() <= 0) {
                return false;
            }
            reject(out, "OVERLAP_UNKNOWN", null);
            return true;
        }
        // Only the direct superclass and the directly declared interfaces are looked up, by
        // slash-form name, among the configured class keys.
        Class sup = c0.getSuperclass();
        if (sup != null && HookingSet.getHookingClassMethodSet(supers).containsKey(sup.getName().replace('.', '/'))) {
            reject(out, "OVERLAP_SUPERS", sup.getName());
            return true;
        }
        Map<String, HookingSet> byInterface = HookingSet.getHookingClassMethodSet(interfaces);
        Class[] ifs = c0.getInterfaces();
        for (int i = 0; ifs != null && i < ifs.length; i++) {
            if (byInterface.containsKey(ifs[i].getName().replace('.', '/'))) {
                reject(out, "OVERLAP_INTERFACES", ifs[i].getName());
                return true;
            }
        }
        return false;
    }

    // 로드된 클래스를 redefine 해 새로 반영된 설정을 곧장 붙인다. 로드 전인 클래스는 로드될 때 새 설정으로 탄다.
    private static void redefine(Request r, List<Class> classes, MapValue out, boolean removing) {
        if (classes.isEmpty()) {
            out.put("redefine", "NOT_LOADED");
            return;
        }
        Class c0 = classes.get(0);
        // On add, interface and ignored classes were already rejected in canAdd; on remove, such a
        // class was never instrumented, so there is nothing to redefine.
        if (removing && (c0.isInterface() || AgentTransformer.getInstance().ignoreInstrument(r.internal, c0.getClassLoader() == null))) {
            skip(out, "NOT_INSTRUMENTED");
            return;
        }
        if (!AgentBoot.can_redefine) {
            skip(out, "REDEFINE_UNSUPPORTED");
            return;
        }
        // The failure marker is cleared before and after, so only a class name recorded during
        // this redefine call is compared with r.internal.
        AgentTransformer.redefineFailed.remove();
        ClassCtrHelper.Redefined done = ClassCtrHelper.redefineClasses(classes);
        String failed = AgentTransformer.redefineFailed.get();
        AgentTransformer.redefineFailed.remove();
        out.put("redefined", done.redefined);
        if (done.redefined == 0) {
            out.put("redefine", "NO_BYTES");
        } else if (done.error != null) {
            out.put("redefine", "ERROR");
            out.put("reason", "REDEFINE_EXCEPTION");
            out.put("detail", done.error);
        } else if (r.internal.equals(failed)) {
            out.put("redefine", "ERROR");
            out.put("reason", "TRANSFORM_FAILED");
        } else if (done.redefined < done.loaded) {
            out.put("redefine", "PARTIAL");
        } else {
            out.put("redefine", "DONE");
        }
    }

    /**
     * Service rows come before method rows, and each hook type keeps its own order.
     */
    private static ListValue list() {
        List<MapValue> rows = new ArrayList<>();
        File file = Configure.getInstance().getPropertyFile();
        // 목록은 리로드하지 않은 현재 파일 내용과 지금 적용된 값을 함께 보여준다.
        // 새 설정 기준 apply/redefine 결과는 add/remove 응답의 applied, redefine, loaded, redefined 로 본다.
        addRows(rows, "service", StringUtil.trimEmpty(ConfigMake.load(file).getText(SERVICE_KEY)), ConfHook.hook_service_patterns);
        addRows(rows, "method", StringUtil.trimEmpty(ConfigMake.load(file).getText(METHOD_KEY)), ConfHook.hook_method_patterns);
        putLoaded(rows);
        ListValue tokens = new ListValue();
        for (int i = 0; i < rows.size(); i++) {
            tokens.add(rows.get(i));
        }
        return tokens;
    }

    /**
     * Example: file "A,B" and applied "B,C" give rows A(conf true, applied false), B(true, true),
     * C(false, true); duplicates within a hook type appear once.
     */
    private static void addRows(List<MapValue> rows, String hookType, String inFile, String inApplied) {
        Set<String> seen = new HashSet<>();
        // 파일에 적힌 토큰을 먼저 넣는다.
        String[] fileTokens = StringUtil.tokenizer(inFile, ",");
        for (int i = 0; fileTokens != null && i < fileTokens.length; i++) {
            if (seen.add(fileTokens[i])) {
                rows.add(row(hookType, fileTokens[i], true, hasToken(inApplied, fileTokens[i])));
            }
        }
        // 적용된 값에만 있는 토큰은 conf=false 로 덧붙인다.
        String[] appliedTokens = StringUtil.tokenizer(inApplied, ",");
        for (int i = 0; appliedTokens != null && i < appliedTokens.length; i++) {
            if (seen.add(appliedTokens[i])) {
                rows.add(row(hookType, appliedTokens[i], false, true));
            }
        }
    }

    /**
     * The token is split at its last '.'. Example: "a.b.Foo.run(I)V" gives class "a.b.Foo", method
     * "run", desc "(I)V". A token with no '.' past index 0 leaves all three empty.
     */
    private static MapValue row(String hookType, String token, boolean conf, boolean applied) {
        String cls = "";
        String method = "";
        String desc = "";
        int x = token.lastIndexOf('.');
        if (x > 0) {
            cls = token.substring(0, x);
            String rest = token.substring(x + 1);
            int y = rest.indexOf('(');
            method = y < 0 ? rest : rest.substring(0, y);
            desc = y < 0 ? "" : rest.substring(y);
        }
        MapValue m = new MapValue();
        m.put("hook_type", hookType);
        m.put("token", token);
        m.put("class", cls);
        m.put("method", method);
        m.put("desc", desc);
        m.put("params", params(desc));
        // Wildcard rows get loaded = 0 in putLoaded, because their class text is not one class
        // name.
        m.put("wildcard", cls.indexOf('*') >= 0 || method.indexOf('*') >= 0);
        m.put("conf", conf);
        m.put("applied", applied);
        return m;
    }

    private static ListValue params(String desc) {
        ListValue params = new ListValue();
        String[] types = HookPatternCheck.paramTypes(desc);
        for (int i = 0; i < types.length; i++) {
            params.add(types[i]);
        }
        return params;
    }

    /**
     * Counts are keyed by dotted name to match Class.getName. Each loaded class is scanned once,
     * and rows that share a class share one counter. With no Instrumentation every count stays 0.
     */
    private static void putLoaded(List<MapValue> rows) {
        Map<String, int[]> counts = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            MapValue row = rows.get(i);
            String cls = row.getText("class");
            if (row.getBoolean("wildcard") || cls.length() <= 0) {
                continue;
            }
            counts.put(cls, new int[1]);
        }
        if (JavaAgent.instrumentation != null && !counts.isEmpty()) {
            Class[] loaded = JavaAgent.instrumentation.getAllLoadedClasses();
            for (int i = 0; loaded != null && i < loaded.length; i++) {
                int[] n = counts.get(loaded[i].getName());
                if (n != null) {
                    n[0]++;
                }
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            MapValue row = rows.get(i);
            int[] n = counts.get(row.getText("class"));
            row.put("loaded", row.getBoolean("wildcard") || n == null ? 0 : n[0]);
        }
    }

    // 설정 파일 밖(시스템 프로퍼티 등)에서 오는 hook 설정 값.
    private static String outside(String key) {
        Properties p = ConfigValueUtil.replaceSysProp(BaseConfig.create(new Properties()));
        return StringUtil.trimEmpty(p.getProperty(key));
    }

    /**
     * Only an exact match of a whole comma-separated entry counts; a token that is a prefix of an
     * entry does not match.
     */
    private static boolean hasToken(String csv, String token) {
        String[] tokens = StringUtil.tokenizer(csv, ",");
        if (tokens == null) {
            return false;
        }
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every matching entry and keeps the others in order; example: "A,B,A" without "A" gives
     * "B", and a null csv gives "".
     */
    private static String without(String csv, String token) {
        String[] tokens = StringUtil.tokenizer(csv, ",");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; tokens != null && i < tokens.length; i++) {
            if (tokens[i].equals(token)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(tokens[i]);
        }
        return sb.toString();
    }

    /**
     * The order of the checks decides which field is reported when several are invalid.
     */
    private static String badField(Request r) {
        if (!"add".equals(r.cmd) && !"remove".equals(r.cmd)) {
            return "cmd";
        }
        if (!"service".equals(r.hookType) && !"method".equals(r.hookType)) {
            return "hook_type";
        }
        if (r.cls.length() == 0) {
            return "class";
        }
        if (r.method.length() == 0) {
            return "method";
        }
        // 제어문자나 설정 문법 문자를 conf 파일에 그대로 써 다른 키나 줄을 끼워 넣지 못하게 한다.
        if (hasIllegalChar(r.cls)) {
            return "class";
        }
        if (hasIllegalChar(r.method)) {
            return "method";
        }
        if (hasIllegalChar(r.desc)) {
            return "desc";
        }
        // class must be a dotted name with no empty segment and no internal-name or descriptor
        // characters; example: "a..B" and "a/b/C" are both rejected.
        if (r.cls.startsWith(".") || r.cls.endsWith(".") || r.cls.indexOf("..") >= 0 || hasAny(r.cls, "/;[()<>")) {
            return "class";
        }
        // method 에는 이름만 온다.
        if (hasAny(r.method, ".();/[")) {
            return "method";
        }
        // desc 는 비었거나 '(' 로 시작해 ')' 뒤에 반환 타입이 붙은 시그니처여야 한다.
        if (r.desc.length() > 0 && (!r.desc.startsWith("(") || r.desc.indexOf(')') < 0 || r.desc.endsWith(")") || r.desc.indexOf('.') >= 0)) {
            return "desc";
        }
        if (r.reqId.length() > 0) {
            if (r.reqId.length() > REQ_ID_MAX || !isPrintable(r.reqId)) {
                return "req_id";
            }
        }
        return null;
    }

    // 공백·제어문자·비 ASCII 문자와 설정 문법 문자, 와일드카드 '*'를 막는다.
    private static boolean hasIllegalChar(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Rejects space and control chars (up to 0x20), DEL and above (0x7f and up), and the
            // chars , = : \ # ! *.
            if (c <= 0x20 || c >= 0x7f || ",=:\\#!*".indexOf(c) >= 0) {
                return true;
            }
        }
        // ${...} 는 설정을 다시 읽을 때 치환될 수 있으니 막는다.
        return s.indexOf("${") >= 0;
    }

    /**
     * True when s contains any single char from chars.
     */
    private static boolean hasAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    // 공백 없는 출력 가능한 ASCII 문자만 허용한다.
    private static boolean isPrintable(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x21 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }

    /**
     * rejected marks refusals made before or instead of any configuration change; detail is added
     * only when given.
     */
    private static void reject(MapValue out, String reason, String detail) {
        out.put("rejected", true);
        out.put("reason", reason);
        if (detail != null) {
            out.put("detail", detail);
        }
    }

    /**
     * Used after the configuration is applied, so rejected stays false and only the redefine stage
     * is reported as skipped.
     */
    private static void skip(MapValue out, String reason) {
        out.put("redefine", "SKIPPED");
        out.put("reason", reason);
    }

    /**
     * One line per add/remove call, written after the response is complete; for a replay the
     * stored outcome is logged with dup=true.
     */
    private static void log(Request r, MapValue out, long ms) {
        String detail = out.getText("detail");
        StringBuffer sb = new StringBuffer();
        if ("BAD_REQUEST".equals(out.getText("reason"))) {
            // 검증을 통과하지 못한 요청 필드는 로그에 남기지 않는다.
            sb.append("rejected=true reason=BAD_REQUEST detail=").append(oneLine(detail));
        } else {
            sb.append(r.cmd).append(' ').append(r.key).append(' ').append(r.token);
            sb.append(" req=").append(r.reqId.length() == 0 ? "-" : r.reqId);
            sb.append(" rejected=").append(out.getBoolean("rejected"));
            sb.append(" conf=").append(StringUtil.trimEmpty(out.getText("conf")));
            sb.append(" applied=").append(out.getBoolean("applied"));
            sb.append(" redefine=").append(StringUtil.trimEmpty(out.getText("redefine")));
            sb.append(" loaded=").append(out.getInt("loaded"));
            sb.append(" redefined=").append(out.getInt("redefined"));
            sb.append(" reason=").append(StringUtil.trimEmpty(out.getText("reason")));
            if (detail != null) {
                sb.append(" detail=").append(oneLine(detail));
            }
            if (r.dup) {
                sb.append(" dup=true");
            }
        }
        // BAD_REQUEST 도 ms 는 붙인다.
        sb.append(" ms=").append(ms);
        Logger.println("HOOK_PATTERN", sb.toString());
    }

    /**
     * Replaces line breaks with spaces so a multi-line detail stays on the one log line; null
     * becomes "".
     */
    private static String oneLine(String s) {
        return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ');
    }
}
