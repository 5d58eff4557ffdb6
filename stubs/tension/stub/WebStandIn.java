// Stand-in for the web and workflow server that the app reaches through its `common` addresses
// (webUrl/webloginUrl under /miaoyi/, bpmchttpservice/webupdateserver under /bpmc/), plus the sending
// side of the androidpn push server (POST /push/send hands a notification to prosody over XMPP).
// Plain JDK (com.sun.net.httpserver); data from seed.txt beside this file; state kept in memory,
// files (attachments, update package, uploads) in a temp folder.
// Run: java stubs/tension/stub/WebStandIn.java   (port 18080)   In a test: WebStandIn.start(18080) ... stop().
package tension.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public final class WebStandIn {
    public static final String API_KEY = "1234567890";          // res/raw/androidpn apiKey
    public static final String XMPP_DOMAIN = "localhost";
    public static final String PUSH_RESOURCE = "AndroidpnClient"; // the app's push client resource
    static final String SENDER = "webstandin", SENDER_PASSWORD = "webstandin-push";
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<Integer, WebStandIn> RUNNING = new HashMap<>();

    private final int port;
    private final HttpServer server;
    private final Path files;
    private final Map<String, List<Map<String, String>>> db = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();     // JSESSIONID -> login
    private final List<Map<String, String>> products = new ArrayList<>();
    private int seq = 1;
    private final String xmppHost = "127.0.0.1";
    private final int xmppPort = 5222;

    private final AutoCloseable handle = this::stop;

    /**
     * Starts the stand-in on the port, or returns the one this class already runs there. One started by
     * another class loader (another Robolectric sandbox) is stopped first: its handle is kept in the
     * system properties under "tension.stub.WebStandIn.<port>".
     */
    public static synchronized WebStandIn start(int port) {
        WebStandIn s = RUNNING.get(port);
        if (s != null) return s;
        if (System.getProperties().get("tension.stub.WebStandIn." + port) instanceof AutoCloseable other) {
            try {
                other.close();
            } catch (Exception ignored) {
            }
        }
        try {
            s = new WebStandIn(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        RUNNING.put(port, s);
        System.getProperties().put("tension.stub.WebStandIn." + port, s.handle);
        return s;
    }

    public static void main(String[] args) {
        WebStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("WebStandIn on http://localhost:" + s.port + "/ (files in " + s.files + ")");
    }

    private WebStandIn(int port) throws IOException {
        this.port = port;
        files = Files.createTempDirectory("webstandin");
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "WebStandIn");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public Path filesDir() { return files; }

    public void stop() {
        synchronized (WebStandIn.class) {
            RUNNING.remove(port, this);
            System.getProperties().remove("tension.stub.WebStandIn." + port, handle);
        }
        server.stop(0);
        deleteTree(files);
    }

    /** Back to the seed: reloads it, forgets sessions, products and uploads. */
    public synchronized void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load() throws IOException {
        db.clear();
        sessions.clear();
        products.clear();
        deleteTree(files);
        Files.createDirectories(files);
        for (String line : readSeed().split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split(" \\| ");
            Map<String, String> rec = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                rec.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            db.computeIfAbsent(parts[0].trim(), k -> new ArrayList<>()).add(rec);
        }
        for (Map<String, String> a : all("attachment")) write(files.resolve("att/" + a.get("id") + "/" + a.get("name")), a.get("content"));
        for (Map<String, String> v : all("version")) write(files.resolve("bpmc/" + v.get("package")), v.get("content"));
    }

    private static String readSeed() throws IOException {
        Path p = Paths.get("stubs/tension/stub/seed.txt");
        if (Files.exists(p)) return Files.readString(p, StandardCharsets.UTF_8);
        try (InputStream in = WebStandIn.class.getClassLoader().getResourceAsStream("tension/stub/seed.txt")) {
            if (in == null) throw new IOException("seed.txt not found (stubs/tension/stub/seed.txt or classpath tension/stub/seed.txt)");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {}

    private static Reply xmlReply(String xml) { return new Reply(200, "text/xml;charset=UTF-8", utf8(xml), new HashMap<>()); }

    private static Reply html(int status, String html) { return new Reply(status, "text/html;charset=UTF-8", utf8(html), new HashMap<>()); }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (ctype.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), p);
            r = route(ex, ex.getRequestURI().getPath(), p, body, ctype);
        } catch (Exception e) {
            e.printStackTrace();
            r = html(500, "<html><body>" + esc(String.valueOf(e)) + "</body></html>");
        }
        if (r == null) r = html(404, "<html><body>not found</body></html>");
        ex.getResponseHeaders().set("Content-Type", r.type());
        r.headers().forEach((k, v) -> ex.getResponseHeaders().put(k, List.of(v.split("\n"))));
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(r.body());
        }
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> p, byte[] body, String ctype) throws IOException {
        if (path.equals("/push/send")) return pushSend(p);   // outside the lock: network round trip
        synchronized (this) {
            String base = "http://" + firstNonEmpty(ex.getRequestHeaders().getFirst("Host"), "localhost:" + port);
            String member = sessions.get(cookie(ex, "JSESSIONID"));
            boolean get = "GET".equals(ex.getRequestMethod());
            if (path.startsWith("/upload/") || path.startsWith("/miaoyi/upload/"))
                return serveFile(files.resolve("upload"), path.substring(path.indexOf("/upload/") + 8));
            Reply page = path.startsWith("/miaoyi/") ? marketPage(path.substring(8), p) : null;
            if (page != null) return page;
            if (path.startsWith("/miaoyi/")) {
                String m = path.substring(8);
                switch (m) {
                    case "memberAction!checkMemberLogin.do": return checkLogin(bodyForm(body, ctype));
                    case "login.do": return webLogin(bodyForm(body, ctype));
                    case "goodDetailHttpServiceAction!operateRegisterAddressBySupplierId.do": return places(p);
                    case "goodDetailHttpServiceAction!getUintList.do": return units();
                    case "uploadFileAction!uploadGoodDetailImg.do": return upload(body, ctype, p);
                    case "uploadFileAction!deleteGoodDetailImg.do": return deleteImages(p);
                    case "goodDetailMobileAction!toGoodDetailForm.do": return html(200, releaseFormPage());
                    case "goodDetailMobileAction!saveGoodDetail.do": return saveProduct(p, member);
                    case "downloadFileAction!downLoadWfFile.do": return download(p);
                    default:
                        if (m.endsWith("!approveForm.do")) return get ? formPage(m, p, member, true) : approve(p, member);
                        return null;
                }
            }
            if (path.startsWith("/bpmc/")) {
                String m = path.substring(6);
                switch (m) {
                    case "getWfJobListByCreateId.do": return jobList(p);
                    case "getWfMsgListByCreateId.do": return msgList(p);
                    case "getWfMsgById.do": return msgById(p);
                    case "getWfToolbarByJobAndInstanceId.do": return toolbar(p);
                    case "queryStoryInfoByInstanceId.do": return story(p, base);
                    case "getWfCatalogByUserId.do": return catalogs(p);
                    case "getWfListByCatalogId.do": return workflows(p);
                    case "getPackage.do": return packageCheck(p);
                    default:
                        if (m.endsWith("!approveForm.do")) return get ? formPage(m, p, member, true) : approve(p, member);
                        if (m.endsWith(".do")) return formPage(m, p, member, false);
                        return serveFile(files.resolve("bpmc"), m);
                }
            }
            return null;
        }
    }

    // ------------------------------------------------------------------ members and sessions

    private Reply checkLogin(Map<String, String> p) {
        Map<String, String> m = find("member", "login", p.get("username"));
        String result = m == null ? "N" : !m.get("password").equals(p.get("password")) ? "F" : !"1".equals(m.get("enabled")) ? "S" : "T";
        String body = "";
        if ("T".equals(result)) body = obj("xmlMemberInfo", raw(obj("supplierId", m.get("supplierId"), "memberId", m.get("memberId"),
                "buyerId", m.get("buyerId"), "memberType", m.get("memberType"))));
        String total = "T".equals(result) ? String.valueOf(unreadCount(m.get("login"))) : "0";
        return xmlReply(xml(result, "<totalCount>" + total + "</totalCount>", body));
    }

    /** The fields of a form POST body alone: the login endpoints take no credentials from the URL. */
    private static Map<String, String> bodyForm(byte[] body, String ctype) {
        Map<String, String> f = new HashMap<>();
        if (ctype.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), f);
        return f;
    }

    private Reply webLogin(Map<String, String> p) {
        Map<String, String> m = find("member", "login", p.get("loginId"));
        boolean ok = m != null && m.get("password").equals(p.get("password")) && "1".equals(m.get("enabled"));
        Reply r = xmlReply(xml(ok ? "T" : "F", "", ""));
        if (ok) {
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, m.get("login"));
            r.headers().put("Set-Cookie", "JSESSIONID=" + sid + "; Path=/\nlang=zh_CN; Path=/");
        }
        return r;
    }

    /** A member by login, memberId or supplierId (the app sends supplierId as its userId). */
    private Map<String, String> member(String id) {
        if (id == null) return null;
        for (Map<String, String> m : all("member"))
            if (id.equals(m.get("login")) || id.equals(m.get("memberId")) || id.equals(m.get("supplierId"))) return m;
        return null;
    }

    private String name(String login) {
        Map<String, String> m = find("member", "login", login);
        return m == null ? String.valueOf(login) : m.get("name");
    }

    private int unreadCount(String login) {
        int n = 0;
        for (Map<String, String> msg : all("message")) if (login.equals(msg.get("to")) && "0".equals(msg.get("read"))) n++;
        return n;
    }

    // ------------------------------------------------------------------ workflow (bpmc)

    private Reply jobList(Map<String, String> p) {
        Map<String, String> m = member(p.get("userId"));
        if (m == null) return xmlReply(xml("0", "", "[]"));
        List<String> rows = new ArrayList<>();
        List<Map<String, String>> jobs = new ArrayList<>(all("job"));
        jobs.sort(Comparator.comparing((Map<String, String> j) -> j.get("enterDate")).reversed());
        for (Map<String, String> j : jobs)
            if ("1".equals(j.get("open")) && m.get("login").equals(j.get("assignee"))) rows.add(obj("wfJob", raw(jobJson(j))));
        return xmlReply(xml("1", "", arr(rows)));
    }

    /** The wfJob object, as the task list and the push GetTaskCommand read it. */
    private synchronized String jobJson(String jobId) {
        Map<String, String> j = find("job", "id", jobId);
        return j == null ? null : jobJson(j);
    }

    private String jobJson(Map<String, String> j) {
        Map<String, String> in = find("instance", "id", j.get("instanceId"));
        Map<String, String> wf = find("workflow", "id", in.get("wfId"));
        return obj("instanceId", in.get("id"), "createName", name(in.get("starter")), "sender", name(j.get("sender")),
                "enterDate", j.get("enterDate"), "wfName", wf.get("name"), "id", j.get("id"), "round", j.get("step"),
                "wvFormUrl", wf.get("action") + "!toApproveForm.do?jobId=" + j.get("id") + "&instanceId=" + in.get("id"),
                "vId", wf.get("versionId"), "wfId", wf.get("id"), "wiName", in.get("title"),
                "waName", stepName(wf, Integer.parseInt(j.get("step"))), "isRead", j.get("isRead"));
    }

    private Reply msgList(Map<String, String> p) {
        Map<String, String> m = member(p.get("userId"));
        if (m == null) return xmlReply(xml("0", "", "[]"));
        String status = p.get("status");   // 1: unread, 2: read, otherwise all
        List<Map<String, String>> msgs = new ArrayList<>(all("message"));
        msgs.sort(Comparator.comparing((Map<String, String> x) -> x.get("enterDate")).reversed());
        List<String> rows = new ArrayList<>();
        for (Map<String, String> msg : msgs) {
            if (!m.get("login").equals(msg.get("to"))) continue;
            if ("1".equals(status) && !"0".equals(msg.get("read"))) continue;
            if ("2".equals(status) && !"1".equals(msg.get("read"))) continue;
            rows.add(obj("wfMsg", raw(msgJson(msg))));
        }
        return xmlReply(xml("1", "", arr(rows)));
    }

    private String msgJson(Map<String, String> msg) {
        return obj("id", msg.get("id"), "wfName", msg.get("wfName"), "enterDate", msg.get("enterDate"), "msg", msg.get("msg"));
    }

    private Reply msgById(Map<String, String> p) {
        Map<String, String> msg = find("message", "id", p.get("msgId"));
        if (msg == null) return xmlReply(xml("0", "", "{}"));
        msg.put("read", "1");
        return xmlReply(xml("1", "", obj("wfMsg", raw(msgJson(msg)))));
    }

    private Reply toolbar(Map<String, String> p) {
        Map<String, String> wf = find("workflow", "id", p.get("baseId"));
        String jobId = p.get("jobId");
        boolean start = jobId == null || jobId.isEmpty() || "null".equals(jobId);
        Map<String, String> job = start ? null : find("job", "id", jobId);
        if (wf == null && job != null) wf = find("workflow", "id", find("instance", "id", job.get("instanceId")).get("wfId"));
        if (wf == null || (!start && (job == null || !"1".equals(job.get("open"))))) return xmlReply(xml("0", "", "[]"));
        List<String> rows = new ArrayList<>();
        int sort = 1;
        for (String t : wf.get(start ? "startToolbar" : "toolbar").split(",")) {
            String[] tn = t.split(":", 2);
            rows.add(obj("wfActToolbar", raw(obj("sort", String.valueOf(sort), "name", tn[1],
                    "wfToolbar", raw(obj("id", wf.get("id") + "-tb" + sort, "type", tn[0]))))));
            sort++;
        }
        return xmlReply(xml("1", "<baseId>" + esc(wf.get("id")) + "</baseId>", arr(rows)));
    }

    private Reply story(Map<String, String> p, String base) {
        String id = p.get("instanceId");
        Map<String, String> in = find("instance", "id", id);
        if (in == null) return xmlReply(xml("0", "", "[]"));
        Map<String, String> wf = find("workflow", "id", in.get("wfId"));
        List<String> rows = new ArrayList<>();
        for (Map<String, String> s : all("story")) {
            if (!id.equals(s.get("instanceId"))) continue;
            List<String> atts = new ArrayList<>();
            for (String a : s.get("attachments").split(",")) {
                Map<String, String> att = find("attachment", "id", a.trim());
                if (att != null) atts.add(obj("originalFileName", att.get("name"),
                        "downLoadUrl", base + "/miaoyi/downloadFileAction!downLoadWfFile.do?attId=" + att.get("id")));
            }
            rows.add(obj("storyInfo", raw(obj("actName", s.get("actName"), "isHost", s.get("isHost"), "processor", name(s.get("processor")),
                    "processorDate", s.get("processorDate"), "waitStatus", s.get("waitStatus"), "opinion", s.get("opinion"),
                    "enterDate", s.get("enterDate"), "wfAttachmentList", raw(arr(atts))))));
        }
        for (Map<String, String> j : all("job"))   // steps still waiting: no handling date, no opinion
            if (id.equals(j.get("instanceId")) && "1".equals(j.get("open")))
                rows.add(obj("storyInfo", raw(obj("actName", stepName(wf, Integer.parseInt(j.get("step"))), "isHost", "1",
                        "processor", name(j.get("assignee")), "processorDate", "", "waitStatus", "1", "opinion", "",
                        "enterDate", j.get("enterDate"), "wfAttachmentList", raw("[]")))));
        return xmlReply(xml("1", "", arr(rows)));
    }

    private Reply catalogs(Map<String, String> p) {
        Map<String, String> m = member(p.get("userId"));
        List<String> rows = new ArrayList<>();
        if (m != null)
            for (Map<String, String> c : all("catalog"))
                if (canStart(m, c)) rows.add(obj("cataLog", raw(obj("id", c.get("id"), "name", c.get("name")))));
        return xmlReply(xml(m == null ? "0" : "1", "", arr(rows)));
    }

    private static boolean canStart(Map<String, String> m, Map<String, String> catalog) {
        return ("," + catalog.get("members") + ",").contains("," + m.get("login") + ",");
    }

    private Reply workflows(Map<String, String> p) {
        Map<String, String> m = member(p.get("userId"));
        Map<String, String> c = find("catalog", "id", p.get("cataLogId"));
        if (m == null || c == null || !canStart(m, c)) return xmlReply(xml("0", "", "[]"));
        List<String> rows = new ArrayList<>();
        for (Map<String, String> wf : all("workflow"))
            if (c.get("id").equals(wf.get("catalogId")))
                rows.add(obj("wfList", raw(obj("wfId", wf.get("id"), "wfName", wf.get("name"), "catalogId", c.get("id"),
                        "formUrl", wf.get("action") + "!toStartForm.do"))));
        return xmlReply(xml("1", "", arr(rows)));
    }

    private Reply packageCheck(Map<String, String> p) {
        Map<String, String> v = all("version").isEmpty() ? null : all("version").get(0);
        boolean newer = v != null && compareVersions(v.get("clientVersion"), firstNonEmpty(p.get("clientVersion"), "0")) > 0;
        String head = "<getPackageResult>" + (newer ? "1" : "0") + "</getPackageResult>"
                + (newer ? "<updatePackageName>" + esc(v.get("package")) + "</updatePackageName><clientVersion>"
                + esc(v.get("clientVersion")) + "</clientVersion>" : "");
        return xmlReply(xml("1", head, ""));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    private static String stepName(Map<String, String> wf, int step) {
        String[] steps = wf.get("steps").split(",");
        return step >= 1 && step <= steps.length ? steps[step - 1].split(":")[0] : "";
    }

    private static String stepHandler(Map<String, String> wf, int step) {
        String[] steps = wf.get("steps").split(",");
        return step >= 1 && step <= steps.length ? steps[step - 1].split(":")[1] : null;
    }

    // ------------------------------------------------------------------ form pages and the approval receiver

    /**
     * /bpmc/<action>!<method>.do: a task's form (jobId) or a new workflow's form (baseId); needs the web session.
     * Also GET <action>!approveForm.do (WfApproveFormActivity): the same form with its own 提交 button.
     */
    private Reply formPage(String m, Map<String, String> p, String login, boolean withButton) {
        String action = m.substring(0, Math.max(m.indexOf('!'), 0));
        Map<String, String> wf = find("workflow", "action", action);
        if (wf == null) return null;
        if (login == null) return html(403, page("未登录", "<p>会话已失效，请重新登录。</p>", ""));
        String jobId = p.get("jobId");
        Map<String, String> job = find("job", "id", jobId);
        String script = "var ACTION='" + action + "', BASE='" + wf.get("id") + "';\n" + FORM_SCRIPT;
        String button = withButton ? "<button type='button' onclick='wfPost(location.href)'>提交</button>" : "";
        if (job == null && jobId != null && !jobId.isEmpty() && !"null".equals(jobId))
            return html(200, page(wf.get("name"), "<p>该数据已删除。</p>", EXPIRED.replace("'1'", "'2'")));
        if (job == null) {   // start form
            Map<String, String> c = find("catalog", "id", wf.get("catalogId"));
            if (!canStart(member(login), c)) return html(403, page(wf.get("name"), "<p>无权发起此流程。</p>", ""));
            return html(200, page(wf.get("name"), "<h3>" + esc(wf.get("name")) + "</h3><p>发起人：" + esc(name(login)) + "</p>"
                    + "<form id='wfForm'>标题<br><input name='title' value='" + esc(wf.get("name") + "-" + name(login)) + "'><br>"
                    + "申请说明<br><textarea name='opinion'></textarea></form>" + button, script));
        }
        Map<String, String> in = find("instance", "id", job.get("instanceId"));
        boolean mine = "1".equals(job.get("open")) && login.equals(job.get("assignee"));
        if (mine) job.put("isRead", "1");
        StringBuilder sb = new StringBuilder("<h3>" + esc(wf.get("name")) + "</h3><p>" + esc(in.get("title")) + "（发起人："
                + esc(name(in.get("starter"))) + "）</p><p>当前环节：" + esc(stepName(wf, Integer.parseInt(job.get("step")))) + "</p><table>");
        for (Map<String, String> s : all("story"))
            if (in.get("id").equals(s.get("instanceId")))
                sb.append("<tr><td>").append(esc(s.get("actName"))).append("</td><td>").append(esc(name(s.get("processor"))))
                        .append("</td><td>").append(esc(s.get("opinion"))).append("</td></tr>");
        sb.append("</table><form id='wfForm'><input type='hidden' name='jobId' value='").append(esc(job.get("id")))
                .append("'>审批意见<br><textarea name='opinion'></textarea><br>转交给（登录名）<br><input name='transferTo'></form>")
                .append(button);
        if (!mine) script += "\n" + EXPIRED;
        return html(200, page(wf.get("name"), sb.toString(), script));
    }

    static final String EXPIRED = "window.onload=function(){ if(window.AndroidClientJava) AndroidClientJava.showExpired('1'); };";

    static final String FORM_SCRIPT = String.join("\n",
            "function wfPost(u){",
            " var f=document.getElementById('wfForm'), p=[];",
            " for(var i=0;i<f.elements.length;i++){var e=f.elements[i]; if(e.name) p.push(encodeURIComponent(e.name)+'='+encodeURIComponent(e.value));}",
            " var x=new XMLHttpRequest(); x.open('POST',u,true);",
            " x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');",
            " x.onreadystatechange=function(){ if(x.readyState!=4) return;",
            "  var ok=x.status==200 && x.responseText.indexOf('<result>1</result>')>=0;",
            "  if(!window.AndroidClientJava) { alert(ok?'ok':x.responseText); return; }",
            "  if(ok) AndroidClientJava.showResult();",
            "  else { var m=/<message>([^<]*)<\\/message>/.exec(x.responseText); AndroidClientJava.showTipMessage(m?m[1]:'提交失败'); AndroidClientJava.showTool(); }",
            " };",
            " x.send(p.join('&'));",
            "}",
            "function formSubmit(url,type){ wfPost(url+ACTION+'!approveForm.do?baseId='+BASE+'&toolbarType='+encodeURIComponent(type)); }",
            "function formSubmitByUrl(url){ wfPost(url); }");

    /** <action>!approveForm.do under /miaoyi/ (tasks) or /bpmc/ (new workflows): records the step, moves the workflow on. */
    private Reply approve(Map<String, String> p, String login) {
        if (login == null) return xmlReply(fail("会话已失效，请重新登录。"));
        String now = LocalDateTime.now().format(TS), type = firstNonEmpty(p.get("toolbarType"), "1");
        String opinion = firstNonEmpty(p.get("opinion"), "");
        String jobId = p.get("jobId");
        if (jobId == null || jobId.isEmpty() || "null".equals(jobId)) {   // start a workflow
            Map<String, String> wf = find("workflow", "id", p.get("baseId"));
            if (wf == null) return xmlReply(fail("流程不存在。"));
            if (!canStart(member(login), find("catalog", "id", wf.get("catalogId")))) return xmlReply(fail("无权发起此流程。"));
            String iid = "i" + UUID.randomUUID().toString().substring(0, 8);
            add("instance", "id", iid, "wfId", wf.get("id"), "starter", login,
                    "title", firstNonEmpty(p.get("title"), wf.get("name") + "-" + name(login)), "startDate", now);
            add("story", "instanceId", iid, "actName", "发起", "processor", login, "isHost", "1", "enterDate", now,
                    "processorDate", now, "waitStatus", "1", "opinion", opinion, "attachments", "");
            String j = newJob(iid, wf, 1, stepHandler(wf, 1), login, now);
            return xmlReply(xml("1", "", obj("instanceId", iid, "jobId", j)));
        }
        Map<String, String> job = find("job", "id", jobId);
        if (job == null || !"1".equals(job.get("open"))) return xmlReply(fail("该数据已处理。"));
        if (!login.equals(job.get("assignee"))) return xmlReply(fail("该待办不属于当前用户。"));
        Map<String, String> in = find("instance", "id", job.get("instanceId"));
        Map<String, String> wf = find("workflow", "id", in.get("wfId"));
        int step = Integer.parseInt(job.get("step"));
        String next = null;
        if ("3".equals(type)) {   // hand the step to another member
            Map<String, String> to = find("member", "login", p.get("transferTo"));
            if (to == null || !"1".equals(to.get("enabled")) || login.equals(to.get("login"))) return xmlReply(fail("转交人不存在。"));
            closeJob(job, in, stepName(wf, step) + "(转交" + to.get("name") + ")", opinion, now);
            next = newJob(in.get("id"), wf, step, to.get("login"), login, now);
        } else if ("t11".equals(type)) {   // refused: the workflow ends
            closeJob(job, in, stepName(wf, step), opinion, now);
            notice(in, wf, "您的<span>" + in.get("title") + "</span>未通过" + stepName(wf, step) + "。", now);
        } else {
            closeJob(job, in, stepName(wf, step), opinion, now);
            String h = stepHandler(wf, step + 1);
            if (h != null) next = newJob(in.get("id"), wf, step + 1, h, login, now);
            else notice(in, wf, "您的<span>" + in.get("title") + "</span>已审批完成。", now);
        }
        return xmlReply(xml("1", "", obj("instanceId", in.get("id"), "jobId", next == null ? "" : next)));
    }

    private void closeJob(Map<String, String> job, Map<String, String> in, String actName, String opinion, String now) {
        job.put("open", "0");
        add("story", "instanceId", in.get("id"), "actName", actName, "processor", job.get("assignee"), "isHost", "1",
                "enterDate", job.get("enterDate"), "processorDate", now, "waitStatus", "1", "opinion", opinion, "attachments", "");
    }

    private String newJob(String iid, Map<String, String> wf, int step, String assignee, String sender, String now) {
        String id = "j" + UUID.randomUUID().toString().substring(0, 8);
        add("job", "id", id, "instanceId", iid, "step", String.valueOf(step), "assignee", assignee, "sender", sender,
                "enterDate", now, "isRead", "0", "open", "1");
        return id;
    }

    private void notice(Map<String, String> in, Map<String, String> wf, String msg, String now) {
        add("message", "id", "msg" + UUID.randomUUID().toString().substring(0, 8), "to", in.get("starter"), "wfName", wf.get("name"),
                "enterDate", now, "read", "0", "msg", msg);
    }

    private static String fail(String message) { return xml("0", "<message>" + esc(message) + "</message>", ""); }

    // ------------------------------------------------------------------ files

    private Reply download(Map<String, String> p) throws IOException {
        Map<String, String> a = find("attachment", "id", p.get("attId"));
        if (a == null) return null;
        Reply r = new Reply(200, "application/octet-stream", Files.readAllBytes(files.resolve("att/" + a.get("id") + "/" + a.get("name"))), new HashMap<>());
        r.headers().put("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(a.get("name"), StandardCharsets.UTF_8).replace("+", "%20"));
        return r;
    }

    private static Reply serveFile(Path root, String rel) throws IOException {
        Path f = root.resolve(rel).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) return null;
        String n = f.getFileName().toString().toLowerCase();
        String type = n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f), new HashMap<>());
    }

    // ------------------------------------------------------------------ market (miaoyi)

    private Reply places(Map<String, String> p) {
        Map<String, String> m = member(p.get("supplierId"));
        if (m == null) return xmlReply(xml("0", "", "[]"));
        List<String> rows = new ArrayList<>();
        for (Map<String, String> pl : all("place"))
            if (m.get("supplierId").equals(pl.get("supplierId"))) rows.add(obj("ora", raw(obj("id", pl.get("id"), "name", pl.get("name")))));
        return xmlReply(xml("1", "", arr(rows)));
    }

    private Reply units() {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> u : all("unit")) rows.add(obj("unit", raw(obj("mark", u.get("mark"), "name", u.get("name")))));
        return xmlReply(xml("1", "", arr(rows)));
    }

    /** Multipart with field username and one file part: stored as upload/<username>/<year>/<id>/<file> and s_<file>. */
    private Reply upload(byte[] body, String ctype, Map<String, String> p) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
        if (!bm.find()) return xmlReply(fail("不是multipart请求。"));
        String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + bm.group(1);
        String fileName = null;
        byte[] data = null;
        for (String part : all.split(Pattern.quote(sep))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head), fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fm.find()) {
                fileName = new String(fm.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                data = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (nm.find()) {
                p.put(nm.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String user = p.get("username");
        Map<String, String> m = member(user);
        if (m == null || !"1".equals(m.get("enabled"))) return xmlReply(fail("用户不存在。"));
        if (fileName == null || data == null) return xmlReply(fail("没有文件。"));
        fileName = Paths.get(fileName).getFileName().toString();
        String id = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        String rel = user + "/" + Year.now() + "/" + id + "/";
        Path dir = files.resolve("upload").resolve(rel).normalize();
        if (!dir.startsWith(files.resolve("upload"))) return xmlReply(fail("文件名不合法。"));
        Files.createDirectories(dir);
        Files.write(dir.resolve(fileName), data);
        Files.write(dir.resolve("s_" + fileName), smallCopy(data, fileName));
        return xmlReply(xml("1", "", obj("fileName", fileName, "path", "/upload/" + rel + fileName, "smallPath", "/upload/" + rel + "s_" + fileName)));
    }

    private static byte[] smallCopy(byte[] data, String fileName) {
        try {
            BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(data));
            if (img == null || img.getWidth() <= 160) return data;
            int w = 160, h = Math.max(1, img.getHeight() * w / img.getWidth());
            BufferedImage s = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = s.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String fmt = fileName.toLowerCase().endsWith(".png") ? "png" : "jpg";
            return ImageIO.write(s, fmt, out) ? out.toByteArray() : data;
        } catch (Exception | Error e) {
            return data;
        }
    }

    /** deleteImg(files, user): removes uploaded pictures ("a.jpg|b.jpg|") that no saved product uses. */
    private Reply deleteImages(Map<String, String> p) throws IOException {
        Map<String, String> m = member(p.get("username"));
        if (m == null) return xmlReply(fail("用户不存在。"));
        int n = 0;
        for (String f : firstNonEmpty(p.get("files"), "").split("\\|")) {
            f = f.trim();
            if (f.isEmpty() || f.contains("/") || f.contains("..")) continue;
            boolean used = false;
            for (Map<String, String> pr : products) used |= ("|" + pr.get("files") + "|").contains("|" + f + "|");
            if (used) continue;
            String id = f.contains(".") ? f.substring(0, f.lastIndexOf('.')) : f;
            for (String u : new String[] {m.get("login"), p.get("username")}) {
                Path dir = files.resolve("upload/" + u + "/" + Year.now() + "/" + id);
                if (Files.isDirectory(dir)) { deleteTree(dir); n++; }
            }
        }
        return xmlReply(xml("1", "", obj("deleted", String.valueOf(n))));
    }

    private String releaseFormPage() {
        return page("苗木发布", "<form id='goodForm'>"
                + "<input type='hidden' name='userId'><input type='hidden' name='code'><input type='hidden' name='loginName'>"
                + "<input type='hidden' name='files'><input type='hidden' name='extra'>"
                + "品名<br><input name='name'><br>供应地<br><input name='placeId'><br>单位<br><input name='unitMark'><br>"
                + "价格<br><input name='price'><br>数量<br><input name='quantity'><br>规格<br><input name='spec'><br>"
                + "<div id='imgs'></div><button type='button' onclick='saveGood()'>发布</button></form>", String.join("\n",
                "function setValues(name,place,unit,userId,code,loginName,files,extra){",
                " var f=document.getElementById('goodForm');",
                " f.name.value=name; f.placeId.value=place; f.unitMark.value=unit; f.userId.value=userId; f.code.value=code;",
                " f.loginName.value=loginName; f.files.value=files; f.extra.value=extra;",
                " document.getElementById('imgs').textContent=files; }",
                "function post(u,data,done){ var x=new XMLHttpRequest(); x.open('POST',u,true);",
                " x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');",
                " x.onreadystatechange=function(){ if(x.readyState==4) done(x.status==200 && x.responseText.indexOf('<result>1</result>')>=0); };",
                " x.send(data); }",
                "function saveGood(){ var f=document.getElementById('goodForm'), p=[];",
                " for(var i=0;i<f.elements.length;i++){var e=f.elements[i]; if(e.name) p.push(encodeURIComponent(e.name)+'='+encodeURIComponent(e.value));}",
                " post('goodDetailMobileAction!saveGoodDetail.do', p.join('&'), function(ok){",
                "  if(!window.AndroidClientJava) { alert(ok?'ok':'error'); return; }",
                "  if(ok) AndroidClientJava.addSuccessAndClose(); else AndroidClientJava.addError(); }); }",
                "function deleteImg(files,user){ post('uploadFileAction!deleteGoodDetailImg.do',",
                " 'files='+encodeURIComponent(files)+'&username='+encodeURIComponent(user), function(){}); }"));
    }

    /** Saves a product for the session's member, or for loginName when it names a member with that supplierId. */
    private Reply saveProduct(Map<String, String> p, String login) {
        Map<String, String> m = login != null ? member(login) : member(p.get("loginName"));
        if (login == null && m != null && p.get("userId") != null && !p.get("userId").equals(m.get("supplierId"))) m = null;
        if (m == null || !"1".equals(m.get("enabled"))) return xmlReply(fail("用户不存在。"));
        Map<String, String> place = find("place", "id", p.get("placeId"));
        if (firstNonEmpty(p.get("name"), "").trim().isEmpty()) return xmlReply(fail("产品名称不能为空。"));
        if (place == null || !m.get("supplierId").equals(place.get("supplierId"))) return xmlReply(fail("供应地不正确。"));
        if (find("unit", "mark", p.get("unitMark")) == null) return xmlReply(fail("单位不正确。"));
        Map<String, String> pr = new LinkedHashMap<>();
        pr.put("id", "g" + (seq++));
        pr.put("supplierId", m.get("supplierId"));
        pr.put("login", m.get("login"));
        for (String k : new String[] {"name", "placeId", "unitMark", "price", "quantity", "spec", "files"}) pr.put(k, firstNonEmpty(p.get(k), ""));
        pr.put("status", "待审核");
        pr.put("createDate", LocalDateTime.now().format(TS));
        products.add(pr);
        return xmlReply(xml("1", "", obj("id", pr.get("id"))));
    }

    // ------------------------------------------------------------------ push (XMPP sender)

    /** POST /push/send?memberId&title&message&uri  (or jobId / msgId instead of message: the task / message reply). */
    private Reply pushSend(Map<String, String> p) {
        String memberId = p.get("memberId"), title = firstNonEmpty(p.get("title"), ""), message = p.get("message");
        if (memberId == null || memberId.isEmpty()) return xmlReply(fail("memberId missing"));
        synchronized (this) {
            if (message == null && p.get("jobId") != null) {
                String j = jobJson(p.get("jobId"));
                message = j == null ? "" : xml("1", "", obj("wfJob", raw(j)));
            }
            if (message == null && p.get("msgId") != null) {
                Map<String, String> msg = find("message", "id", p.get("msgId"));
                message = msg == null ? "" : xml("1", "", obj("wfMsg", raw(msgJson(msg))));
            }
        }
        String type;
        try {
            type = push(xmppHost, xmppPort, memberId, title, firstNonEmpty(message, ""), firstNonEmpty(p.get("uri"), ""));
        } catch (IOException e) {
            return xmlReply(fail("push server: " + e));
        }
        return xmlReply(xml("result".equals(type) ? "1" : "0", "<iqType>" + type + "</iqType>", ""));
    }

    /**
     * Sends one androidpn notification IQ to memberId@localhost/AndroidpnClient through the XMPP server,
     * as the account "webstandin" (registered in-band when missing). Returns the type of the answer:
     * "result" (the device took it), "error" (e.g. not online) or "timeout".
     */
    public static String push(String host, int port, String memberId, String title, String message, String uri) throws IOException {
        try (Xmpp x = new Xmpp(host, port)) {
            x.open();
            if (!x.auth(SENDER, SENDER_PASSWORD)) {
                x.send("<iq type='set' id='reg1'><query xmlns='jabber:iq:register'><username>" + SENDER + "</username><password>"
                        + SENDER_PASSWORD + "</password></query></iq>");
                x.answerTo("reg1");
                if (!x.auth(SENDER, SENDER_PASSWORD)) throw new IOException("push sender cannot log in");
            }
            x.open();
            x.send("<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>standin"
                    + UUID.randomUUID().toString().substring(0, 6) + "</resource></bind></iq>");
            if (!"result".equals(x.answerTo("bind1"))) throw new IOException("bind failed");
            String id = "push" + UUID.randomUUID().toString().substring(0, 8);
            x.send("<iq type='set' id='" + id + "' to='" + esc(memberId.toLowerCase()) + "@" + XMPP_DOMAIN + "/" + PUSH_RESOURCE + "'>"
                    + "<notification xmlns='androidpn:iq:notification'><id>" + UUID.randomUUID().toString().replace("-", "").substring(0, 8)
                    + "</id><apiKey>" + API_KEY + "</apiKey><title>" + text(title) + "</title><message>" + text(message)
                    + "</message><uri>" + text(uri) + "</uri></notification></iq>");
            try {
                return x.answerTo(id);
            } catch (java.net.SocketTimeoutException e) {
                return "timeout";
            } finally {
                x.send("</stream:stream>");
            }
        }
    }

    /** Minimal XMPP client stream: top-level elements read by tag depth (prosody escapes < and > in text and attributes). */
    static final class Xmpp implements Closeable {
        final Socket s;
        final BufferedReader in;
        final Writer out;

        Xmpp(String host, int port) throws IOException {
            s = new Socket(host, port);
            s.setSoTimeout(8000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(String x) throws IOException { out.write(x); out.flush(); }

        void open() throws IOException {
            send("<?xml version='1.0'?><stream:stream to='" + XMPP_DOMAIN + "' xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            while (!next().startsWith("<stream:features")) { }
        }

        boolean auth(String user, String password) throws IOException {
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Base64.getEncoder().encodeToString(
                    utf8("\0" + user + "\0" + password)) + "</auth>");
            return next().startsWith("<success");
        }

        /** Reads up to the IQ answering id and returns its type. */
        String answerTo(String id) throws IOException {
            Pattern idp = Pattern.compile("^<iq\\b[^>]*\\bid=['\"]" + id + "['\"]"), tp = Pattern.compile("^<iq\\b[^>]*\\btype=['\"](\\w+)['\"]");
            while (true) {
                String e = next();
                if (idp.matcher(e).find()) {
                    Matcher t = tp.matcher(e);
                    return t.find() ? t.group(1) : "";
                }
            }
        }

        String next() throws IOException {
            StringBuilder el = new StringBuilder();
            int depth = 0;
            while (true) {
                int c = in.read();
                if (c < 0) throw new IOException("XMPP stream closed");
                if (el.length() == 0 && c != '<') continue;
                el.append((char) c);
                if (c != '>') continue;
                String tag = el.substring(el.lastIndexOf("<"));
                if (tag.startsWith("<?") || tag.startsWith("<stream:stream")) { el.setLength(0); continue; }
                if (tag.startsWith("</stream:stream")) throw new IOException("XMPP stream closed");
                if (tag.startsWith("</")) depth--;
                else if (!tag.endsWith("/>")) depth++;
                if (depth == 0) return el.toString();
            }
        }

        public void close() throws IOException { s.close(); }
    }

    // ------------------------------------------------------------------ market pages (the app's local pages, JSON)

    /**
     * The endpoints of the local pages in src/main/assets. They run at file://, so every answer carries
     * Access-Control-Allow-Origin *; the member is the page's userId (the app's LOGINID, a supplierId).
     */
    private Reply marketPage(String m, Map<String, String> p) {
        Map<String, String> me = member(p.get("userId"));
        if (me != null && !"1".equals(me.get("enabled"))) me = null;
        boolean mine = m.startsWith("informationCueMobileAction!") || m.startsWith("contractMobileAction!") || m.startsWith("orderMobileAction!")
                || m.equals("goodDetailMobileAction!getGoodFormData.do") || m.equals("goodDetailMobileAction!saveMyGoodDetail.do")
                || (m.equals("goodDetailMobileAction!getGoodDetailList.do") && p.containsKey("userId"));
        if (mine && me == null) return jsonFail("请先登录。");
        switch (m) {
            case "goodDetailMobileAction!getGoodDetailList.do": return goodList(p, me);
            case "goodDetailMobileAction!getGoodDetail.do": {
                Map<String, String> g = null;
                for (Map<String, String> x : goods()) if (x.get("id").equals(p.get("id"))) g = x;
                return g == null ? jsonFail("该苗木不存在。") : jsonOk("good", goodJson(g));
            }
            case "goodDetailMobileAction!getGoodFormData.do": {
                List<Object> places = new ArrayList<>(), units = new ArrayList<>(), names = new ArrayList<>();
                for (Map<String, String> pl : all("place")) if (me.get("supplierId").equals(pl.get("supplierId"))) places.add(pl);
                units.addAll(all("unit"));
                for (Map<String, String> n : all("standardName")) names.add(n.get("name"));
                return jsonOk("places", places, "units", units, "names", names);
            }
            case "goodDetailMobileAction!saveMyGoodDetail.do": return saveMyGood(p, me);
            case "inquiryMobileAction!getInquiryList.do": return inquiryList(p);
            case "inquiryMobileAction!getInquiryGoodList.do": return inquiryGoods(p);
            case "inquiryMobileAction!getInquiryGoodOrderItemList.do": return quotes(p);
            case "informationCueMobileAction!getInformationCueList.do": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> c : newestFirst(all("reminder")))
                    if (me.get("login").equals(c.get("to")) && c.get("title").contains(firstNonEmpty(p.get("name"), "").trim())) rows.add(c);
                return jsonOk("rows", rows);
            }
            case "informationCueMobileAction!getInformationCue.do": {
                Map<String, String> c = find("reminder", "id", p.get("id"));
                if (c == null || !me.get("login").equals(c.get("to"))) return jsonFail("该提醒不存在。");
                c.put("read", "1");
                return jsonOk("cue", c);
            }
            case "contractMobileAction!getQuoteEnquiryList.do": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> c : newestFirst(all("contract")))
                    if (me.get("supplierId").equals(c.get("supplierId"))) rows.add(contractJson(c));
                return jsonOk("rows", rows);
            }
            case "contractMobileAction!getContract.do": {
                Map<String, String> c = find("contract", "id", p.get("id"));
                if (c == null || !me.get("supplierId").equals(c.get("supplierId"))) return jsonFail("该合同不存在。");
                return jsonOk("contract", contractJson(c), "rows", items("contractGood", "contractId", c.get("id")));
            }
            case "contractMobileAction!saveContractGdList.do": {
                Map<String, String> c = find("contract", "id", p.get("id"));
                if (c == null || !me.get("supplierId").equals(c.get("supplierId"))) return jsonFail("该合同不存在。");
                return saveSupply(c, "contractGood", "contractId", p, "1".equals(p.get("type")));
            }
            case "orderMobileAction!getProductOrderList.do": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> o : newestFirst(all("order")))
                    if (me.get("buyerId").equals(o.get("buyerId")) || me.get("supplierId").equals(o.get("supplierId"))) rows.add(orderJson(o, me));
                return jsonOk("rows", rows);
            }
            case "orderMobileAction!getProductOrder.do": {
                Map<String, String> o = find("order", "id", p.get("id"));
                if (o == null || !(me.get("buyerId").equals(o.get("buyerId")) || me.get("supplierId").equals(o.get("supplierId"))))
                    return jsonFail("该订单不存在。");
                return jsonOk("order", orderJson(o, me), "rows", items("orderItem", "orderId", o.get("id")));
            }
            case "orderMobileAction!submitPofsdList.do": {
                Map<String, String> o = find("order", "id", p.get("id"));
                if (o == null || !me.get("supplierId").equals(o.get("supplierId"))) return jsonFail("该订单不存在。");
                return saveSupply(o, "orderItem", "orderId", p, true);
            }
            default: return null;
        }
    }

    /** Seed products and the ones released through the release form (under review). */
    private List<Map<String, String>> goods() {
        List<Map<String, String>> l = new ArrayList<>(all("good"));
        for (Map<String, String> pr : products) {
            Map<String, String> g = new LinkedHashMap<>(pr);
            g.put("status", "INTHEREVIEW");
            g.put("updateDate", pr.get("createDate"));
            StringBuilder pics = new StringBuilder();
            for (String f : pr.get("files").split("\\|"))
                if (f.contains(".")) pics.append(",/upload/").append(pr.get("login")).append("/").append(Year.now()).append("/").append(f, 0, f.lastIndexOf('.')).append("/").append(f);
            g.put("pictures", pics.toString());
            l.add(g);
        }
        l.sort(Comparator.comparing((Map<String, String> g) -> firstNonEmpty(g.get("updateDate"), "")).reversed());
        return l;
    }

    /** The market lists products on sale; with userId (我的苗木) the member's products, by status. */
    private Reply goodList(Map<String, String> p, Map<String, String> me) {
        String name = firstNonEmpty(p.get("name"), "").trim(), status = firstNonEmpty(p.get("status"), "");
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> g : goods()) {
            boolean shown = me == null ? "PUTAWAY".equals(g.get("status"))
                    : me.get("supplierId").equals(g.get("supplierId")) && (status.isEmpty() || status.equals(g.get("status")));
            if (shown && g.get("name").contains(name)) rows.add(goodJson(g));
        }
        return jsonOk("rows", rows);
    }

    private Map<String, Object> goodJson(Map<String, String> g) {
        Map<String, Object> j = new LinkedHashMap<>();
        for (String k : new String[] {"id", "name", "spec", "price", "quantity", "code", "placeId", "unitMark", "status", "updateDate"})
            j.put(k, firstNonEmpty(g.get(k), ""));
        Map<String, String> place = find("place", "id", g.get("placeId")), unit = find("unit", "mark", g.get("unitMark"));
        j.put("place", place == null ? "" : place.get("name"));
        j.put("unit", unit == null ? "" : unit.get("name"));
        j.put("supplier", partyName("supplierId", g.get("supplierId")));
        List<Object> pics = new ArrayList<>();
        for (String large : firstNonEmpty(g.get("pictures"), "").split(",")) {
            int slash = large.lastIndexOf('/');
            if (slash >= 0) pics.add(Map.of("small", large.substring(0, slash + 1) + "s_" + large.substring(slash + 1), "large", large));
        }
        j.put("pictures", pics);
        return j;
    }

    /** 编辑苗木: a new product (no id) or one of the member's; saved products go to review. */
    private Reply saveMyGood(Map<String, String> p, Map<String, String> me) {
        String id = firstNonEmpty(p.get("id"), "");
        Map<String, String> g = id.isEmpty() ? null : find("good", "id", id);
        if (!id.isEmpty() && (g == null || !me.get("supplierId").equals(g.get("supplierId")))) return jsonFail("该苗木不存在。");
        Map<String, String> place = find("place", "id", p.get("placeId"));
        if (firstNonEmpty(p.get("name"), "").trim().isEmpty()) return jsonFail("产品名称不能为空。");
        if (place == null || !me.get("supplierId").equals(place.get("supplierId"))) return jsonFail("供应地不正确。");
        if (find("unit", "mark", p.get("unitMark")) == null) return jsonFail("单位不正确。");
        if (!number(p.get("price")) || !number(p.get("quantity"))) return jsonFail("价格和数量须为数字。");
        if (g == null) {
            g = new LinkedHashMap<>();
            g.put("id", "g" + UUID.randomUUID().toString().substring(0, 8));
            g.put("supplierId", me.get("supplierId"));
            all("good").add(g);
        }
        for (String k : new String[] {"name", "spec", "price", "unitMark", "quantity", "placeId", "code", "pictures"})
            g.put(k, firstNonEmpty(p.get(k), "").trim());
        g.put("status", "INTHEREVIEW");
        g.put("updateDate", LocalDateTime.now().format(TS));
        return jsonOk("good", goodJson(g));
    }

    /** 询价单: by project name (field projectName), product name (goodName) or either (""). */
    private Reply inquiryList(Map<String, String> p) {
        String text = firstNonEmpty(p.get("text"), "").trim(), field = firstNonEmpty(p.get("field"), "");
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> q : newestFirst(all("inquiry"))) {
            boolean byProject = q.get("projectName").contains(text), byGood = false;
            for (Map<String, String> g : all("inquiryGood")) byGood |= q.get("id").equals(g.get("inquiryId")) && g.get("name").contains(text);
            if ("projectName".equals(field) ? byProject : "goodName".equals(field) ? byGood : byProject || byGood) rows.add(inquiryJson(q));
        }
        return jsonOk("rows", rows);
    }

    private Map<String, Object> inquiryJson(Map<String, String> q) {
        Map<String, Object> j = new LinkedHashMap<>(q);
        j.put("buyer", partyName("buyerId", q.get("buyerId")));
        j.put("goodCount", String.valueOf(items("inquiryGood", "inquiryId", q.get("id")).size()));
        return j;
    }

    private Reply inquiryGoods(Map<String, String> p) {
        Map<String, String> q = find("inquiry", "id", p.get("inquiryId"));
        if (q == null) return jsonFail("该询价单不存在。");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> g : items("inquiryGood", "inquiryId", q.get("id")))
            if (String.valueOf(g.get("name")).contains(firstNonEmpty(p.get("name"), "").trim())) {
                g.put("quoteCount", String.valueOf(items("quote", "inquiryGoodId", String.valueOf(g.get("id"))).size()));
                rows.add(g);
            }
        return jsonOk("inquiry", inquiryJson(q), "rows", rows);
    }

    /** The quotes on one product of an inquiry. */
    private Reply quotes(Map<String, String> p) {
        Map<String, String> g = find("inquiryGood", "id", p.get("inquiryGoodId"));
        if (g == null) return jsonFail("该询价产品不存在。");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> qt : items("quote", "inquiryGoodId", g.get("id"))) {
            Map<String, String> place = find("place", "id", String.valueOf(qt.get("placeId")));
            qt.put("supplier", partyName("supplierId", String.valueOf(qt.get("supplierId"))));
            qt.put("place", place == null ? "" : place.get("name"));
            rows.add(qt);
        }
        Map<String, Object> good = items("inquiryGood", "id", g.get("id")).get(0);
        good.put("projectName", find("inquiry", "id", g.get("inquiryId")).get("projectName"));
        return jsonOk("good", good, "rows", rows);
    }

    private Map<String, Object> contractJson(Map<String, String> c) {
        Map<String, Object> j = new LinkedHashMap<>(c);
        Map<String, String> q = find("inquiry", "id", c.get("inquiryId"));
        j.put("buyer", partyName("buyerId", c.get("buyerId")));
        j.put("projectName", q == null ? "" : q.get("projectName"));
        return j;
    }

    private Map<String, Object> orderJson(Map<String, String> o, Map<String, String> me) {
        Map<String, Object> j = new LinkedHashMap<>(o);
        double total = 0;
        for (Map<String, Object> i : items("orderItem", "orderId", o.get("id")))
            total += Double.parseDouble(String.valueOf(i.get("price"))) * Double.parseDouble(String.valueOf(i.get("quantity")));
        j.put("buyer", partyName("buyerId", o.get("buyerId")));
        j.put("supplier", partyName("supplierId", o.get("supplierId")));
        j.put("role", me.get("supplierId").equals(o.get("supplierId")) ? "supplier" : "buyer");
        j.put("total", String.format("%.2f", total));
        return j;
    }

    /** The records of a kind that belong to a parent (copies, with the unit's name). */
    private List<Map<String, Object>> items(String kind, String key, String parentId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, String> r : all(kind))
            if (parentId.equals(r.get(key))) {
                Map<String, Object> j = new LinkedHashMap<>(r);
                Map<String, String> unit = find("unit", "mark", r.get("unitMark"));
                if (unit != null) j.put("unit", unit.get("name"));
                l.add(j);
            }
        return l;
    }

    /**
     * A supply list (a contract's goods or an order's items): supply quantity sq_<id> and date sd_<id> of each;
     * confirmed, every quantity must be given and the parent's status becomes 1. Only a pending (0) one.
     */
    private Reply saveSupply(Map<String, String> parent, String kind, String key, Map<String, String> p, boolean confirm) {
        if (!"0".equals(parent.get("status"))) return jsonFail("该单据已确认，不能修改。");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : all(kind)) if (parent.get("id").equals(r.get(key))) rows.add(r);
        for (Map<String, String> r : rows) {
            String q = firstNonEmpty(p.get("sq_" + r.get("id")), "").trim();
            if ((confirm || !q.isEmpty()) && !number(q)) return jsonFail("供货数量不正确：" + r.get("name"));
        }
        for (Map<String, String> r : rows) {
            r.put("supplyQuantity", firstNonEmpty(p.get("sq_" + r.get("id")), "").trim());
            if (r.containsKey("supplyDate")) r.put("supplyDate", firstNonEmpty(p.get("sd_" + r.get("id")), "").trim());
        }
        if (confirm) parent.put("status", "1");
        return jsonOk("status", parent.get("status"));
    }

    private List<Map<String, String>> newestFirst(List<Map<String, String>> l) {
        List<Map<String, String>> s = new ArrayList<>(l);
        s.sort(Comparator.comparing((Map<String, String> r) -> firstNonEmpty(r.get("createDate"), "")).reversed());
        return s;
    }

    /** The name of the member whose supplierId / buyerId this is. */
    private String partyName(String key, String id) {
        Map<String, String> m = find("member", key, id);
        return m == null ? "" : m.get("name");
    }

    private static boolean number(String s) {
        try {
            return Double.parseDouble(s) >= 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Reply jsonOk(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "1");
        for (int i = 0; i < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return jsonReply(m);
    }

    private static Reply jsonFail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "0");
        m.put("message", message);
        return jsonReply(m);
    }

    private static Reply jsonReply(Map<String, Object> m) {
        Reply r = new Reply(200, "application/json;charset=UTF-8", utf8(toJson(m)), new HashMap<>());
        r.headers().put("Access-Control-Allow-Origin", "*");
        return r;
    }

    /** Plain JSON (double quotes) of maps, lists and strings. */
    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) sb.append(sb.length() == 0 ? "{" : ",").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (v instanceof List<?> l) {
            for (Object o : l) sb.append(sb.length() == 0 ? "[" : ",").append(toJson(o));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        sb.append('"');
        for (char c : String.valueOf(v == null ? "" : v).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ------------------------------------------------------------------ small helpers

    private List<Map<String, String>> all(String kind) { return db.computeIfAbsent(kind, k -> new ArrayList<>()); }

    private Map<String, String> find(String kind, String key, String value) {
        if (value == null) return null;
        for (Map<String, String> r : all(kind)) if (value.equals(r.get(key))) return r;
        return null;
    }

    private void add(String kind, String... kv) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        all(kind).add(r);
    }

    /** The reply envelope DomXmlHelper.analyticalXml reads: leaf elements become keys; result first, body last. */
    static String xml(String result, String headExtra, String body) {
        return "<?xml version='1.0' encoding='UTF-8'?><response><head><result>" + result + "</result>" + headExtra
                + "</head><body>" + text(body) + "</body></response>";
    }

    record Raw(String json) {}

    static Raw raw(String json) { return new Raw(json); }

    /** A single-quoted JSON object (org.json reads it): obj("k", "v", "n", raw("{...}")). */
    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(js(String.valueOf(kv[i]))).append(':');
            sb.append(kv[i + 1] instanceof Raw r ? r.json() : js(kv[i + 1] == null ? "" : String.valueOf(kv[i + 1])));
        }
        return sb.append('}').toString();
    }

    static String arr(List<String> items) { return "[" + String.join(",", items) + "]"; }

    static String js(String s) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\'': sb.append("\\'"); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }

    /** Escapes element text (JSON in body, push message text). */
    static String text(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static String page(String title, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
                + esc(title) + "</title></head><body>" + body + "<script>\n" + script + "\n</script></body></html>";
    }

    private static void parseForm(String q, Map<String, String> p) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                p.put(k, v);
            }
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> hs = ex.getRequestHeaders().get("Cookie");
        if (hs != null)
            for (String h : hs)
                for (String c : h.split(";")) {
                    String t = c.trim();
                    if (t.startsWith(name + "=")) return t.substring(name.length() + 1);
                }
        return null;
    }

    private static String firstNonEmpty(String a, String b) { return a == null || a.isEmpty() ? b : a; }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void write(Path f, String content) throws IOException {
        Files.createDirectories(f.getParent());
        Files.writeString(f, content, StandardCharsets.UTF_8);
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) return;
        try (Stream<Path> w = Files.walk(root)) {
            w.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
        }
    }
}
