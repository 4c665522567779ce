// Stand-in for the app's backend (test code, not part of the app). It answers, from the data it
// holds (see Store and backend-data.json), every call the app makes: the REST API under /api/...
// (Retrofit and loopj, Basic auth or username/password query), the ASMX GET calls
// /service/onsite.asmx/Operation?..., the SOAP 1.1 POSTs to /service/onsite.asmx, Download.ashx and
// the image URLs Picasso loads. It listens on 127.0.0.1 ports 80 and 8080 (http) and 443 (https,
// key "stub" of the PKCS12 store named by javax.net.ssl.trustStore, password
// javax.net.ssl.trustStorePassword, both set for the app's JVM by pom.xml); the app's *.example
// host names reach it through -Djdk.net.hosts.file=stubs/hosts, and it routes by path only. Tests
// call ensureStarted(); main runs it until killed.
package planroomstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import static planroomstub.Store.*;

public final class BackendServer {

    /** JVM-wide marker (shared by every class loader, e.g. Robolectric's sandboxes): the reset action. */
    private static final String RUNNING = "planroomstub.BackendServer.reset";
    private static final Object LOCK = new Object();
    private static Store store;
    private static boolean log = Boolean.getBoolean("planroom.stub.log");

    private BackendServer() {
    }

    /** Runs until killed. Key store: javax.net.ssl.trustStore, else ${build.dir}/stub-keystore.p12. */
    public static void main(String[] args) throws Exception {
        log = true;
        ensureStarted();
        System.err.println("planroom stand-in backend: http 80, 8080 and https 443 on 127.0.0.1 (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    /**
     * Starts the servers once per JVM (daemon threads); later calls do nothing. While another
     * process holds the ports (e.g. another test run, whose key store and data differ) it waits
     * for them, up to 10 minutes.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperties().get(RUNNING) != null) return;
        try {
            store = Store.load(Store.dataFile());
            long end = new Date().getTime() + 600000;
            for (boolean told = false; !bind(); told = true) {
                if (new Date().getTime() > end) throw new IllegalStateException("ports 80/8080/443 stay busy");
                if (!told) System.err.println("planroom stand-in: waiting for ports 80, 8080, 443 (busy)");
                Thread.sleep(250);
            }
            System.getProperties().put(RUNNING, (Runnable) BackendServer::reload);
        } catch (Exception e) {
            throw new IllegalStateException("planroom stand-in backend did not start", e);
        }
    }

    /** Reloads the data file, dropping everything the app changed. */
    public static synchronized void reset() {
        ensureStarted();
        ((Runnable) System.getProperties().get(RUNNING)).run();
    }

    private static void reload() {
        synchronized (LOCK) {
            try {
                store = Store.load(Store.dataFile());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Binds and starts all three servers; false (nothing left bound) if a port is taken. */
    private static boolean bind() throws Exception {
        List<HttpServer> servers = new ArrayList<>();
        try {
            servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
            servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 50));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            servers.add(https);
        } catch (java.net.BindException e) {
            onDaemonThread(() -> {
                for (HttpServer s : servers) {
                    s.start(); // stop() frees the port only once the dispatcher runs
                    s.stop(0);
                }
            });
            return false;
        }
        for (HttpServer s : servers) {
            s.createContext("/", BackendServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "planroom-stub");
                t.setDaemon(true);
                return t;
            }));
        }
        onDaemonThread(() -> servers.forEach(HttpServer::start));
        return true;
    }

    /** Runs r on a daemon thread, so that the threads it starts (HTTP dispatchers) are daemons too. */
    private static void onDaemonThread(Runnable r) throws InterruptedException {
        Thread t = new Thread(r, "planroom-stub-start");
        t.setDaemon(true);
        t.start();
        t.join();
    }

    private static SSLContext tls() throws Exception {
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "planroom").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("javax.net.ssl.trustStore",
                System.getProperty("build.dir", "target") + "/stub-keystore.p12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Under Robolectric, Conscrypt is the JVM's first security provider, and the JDK's TLS
        // classes can't set themselves up over it: they do that once here, without it.
        List<java.security.Provider> moved = new ArrayList<>();
        for (java.security.Provider p : java.security.Security.getProviders()) {
            if (p.getName().startsWith("Conscrypt")) moved.add(p);
        }
        for (java.security.Provider p : moved) java.security.Security.removeProvider(p.getName());
        try {
            ctx.createSSLEngine();
        } finally {
            for (int i = moved.size() - 1; i >= 0; i--) java.security.Security.insertProviderAt(moved.get(i), 1);
        }
        return ctx;
    }

    // ================================================================ HTTP plumbing

    /** One request, decoded. */
    static final class Req {
        String method, path, host;
        final Map<String, String> query = new LinkedHashMap<>();
        HttpExchange ex;
        byte[] body;

        String q(String name) {
            for (Map.Entry<String, String> e : query.entrySet())
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            return null;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    /** An answer. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JsonElement e) {
            return text(200, "application/json; charset=utf-8", Store.json(e));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Req r = new Req();
        try {
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    if (!r.query.containsKey(k)) r.query.put(k, v);
                }
            }
            r.body = readAll(ex.getRequestBody());
            synchronized (LOCK) {
                reply = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "text/plain; charset=utf-8", "Server error: " + e);
        }
        if (log) System.err.println("stub " + r.method + " " + r.host + ":" + ex.getLocalAddress().getPort()
                + ex.getRequestURI() + " -> " + reply.status);
        for (Map.Entry<String, String> h : reply.headers.entrySet())
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static final Pattern ASMX_OP = Pattern.compile("(?i)/service/onsite\\.asmx/(\\w+)/?");
    private static final Pattern PICTURE = Pattern.compile("(?i)/(?:picture/TINY|THUMB/(?:SM|FL))/(\\d+)(?:/.*)?");
    private static final Pattern AVATAR = Pattern.compile("(?i)/callProfileImageLarge/(\\d+)/?");

    private static Reply route(Req r) throws Exception {
        String p = r.path;
        Matcher m;
        if (p.startsWith("/api/")) return rest(r);
        if ((m = ASMX_OP.matcher(p)).matches()) {
            Map<String, String> params = new LinkedHashMap<>(r.query);
            String text = operation(m.group(1), params);
            return Reply.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                    + "<string xmlns=\"http://" + r.host + "/service/\">" + xml(text) + "</string>");
        }
        if (p.equalsIgnoreCase("/service/onsite.asmx") && r.method.equals("POST")) return soap(r);
        if (p.equalsIgnoreCase("/Download.ashx")) return download(r);
        if ((m = PICTURE.matcher(p)).matches()) return bytes(store.content.get(Integer.parseInt(m.group(1))));
        if ((m = AVATAR.matcher(p)).matches()) return bytes(store.avatars.get(Integer.parseInt(m.group(1))));
        return notFound();
    }

    private static Reply notFound() {
        return Reply.text(404, "text/plain; charset=utf-8", "Not found");
    }

    private static Reply bad(String why) {
        return Reply.text(400, "text/plain; charset=utf-8", why);
    }

    private static Reply bytes(byte[] b) {
        if (b == null) return notFound();
        String type = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png"
                : b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 ? "image/jpeg"
                : b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' ? "image/gif"
                : "application/octet-stream";
        return new Reply(200, type, b);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ================================================================ REST /api/...

    /** The user named by Basic auth or by username/password in the query; null if none matches. */
    private static JsonObject authUser(Req r) {
        String auth = r.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = up.indexOf(':');
            if (colon >= 0) {
                JsonObject u = store.login(up.substring(0, colon), up.substring(colon + 1));
                if (u != null) return u;
            }
        }
        return r.q("username") == null ? null : store.login(r.q("username"), r.q("password"));
    }

    private static Reply rest(Req r) throws Exception {
        JsonObject user = authUser(r);
        if (user == null) {
            Reply no = Reply.text(401, "text/plain", "Unauthorized");
            no.headers.put("WWW-Authenticate", "Basic realm=\"planroom\"");
            return no;
        }
        String[] parts = r.path.substring(5).split("/");
        String res = parts[0].toLowerCase();
        Integer id = parts.length > 1 ? Integer.valueOf(parts[1]) : null;
        switch (res + " " + r.method + (id == null ? "" : " {id}")) {
            case "contacts GET": return getContacts(r, user);
            case "contacts GET {id}": {
                JsonObject c = store.contacts.get(id);
                return c == null ? notFound() : Reply.json(out(c));
            }
            case "contacts PUT {id}": return deleteContact(r, user, id);
            case "projects GET": return getProjects(r, false);
            case "deletedprojects GET": return getProjects(r, true);
            case "projects PUT {id}": return putProject(r, user, id);
            case "files GET": return getFiles(r);
            case "files POST": return upload(r, user);
            case "files PUT {id}": return putFile(r, user, id);
            case "calllogs GET": return getCallLogs(r, user);
            case "calllogs POST": return addCallLog(r, user);
            case "calllogs PUT {id}": return putCallLog(r, user, id);
            case "comments GET": return getComments(r);
            default: return Reply.text(405, "text/plain", "Not supported: " + r.method + " " + r.path);
        }
    }

    private static JsonObject info(Req r, String name) {
        String s = r.q(name);
        if (s == null || s.trim().isEmpty() || !s.trim().startsWith("{")) return new JsonObject();
        return new JsonParser().parse(s).getAsJsonObject();
    }

    private static Reply getContacts(Req r, JsonObject user) {
        if (r.q("email") != null) {
            JsonObject u = store.user(r.q("email"));
            return u == null ? notFound() : Reply.json(out(u));
        }
        JsonArray list = new JsonArray();
        for (JsonObject c : store.contacts.values()) if (store.owns(user, c)) list.add(out(c));
        return Reply.json(list);
    }

    private static Reply deleteContact(Req r, JsonObject user, int id) {
        JsonObject c = store.contacts.get(id);
        if (c == null || !store.owns(user, c)) return notFound();
        JsonArray owners = c.getAsJsonArray(OWNERS);
        owners.remove(new JsonPrimitive(id(user)));
        if (owners.size() == 0 && !c.has(PASSWORD)) store.contacts.remove(id);
        return Reply.json(new JsonPrimitive("Contact " + id + " deleted"));
    }

    /** Projects (or deleted projects) changed since fromDate. */
    private static Reply getProjects(Req r, boolean deleted) {
        long since = Store.since(r.q("fromDate"));
        JsonArray list = new JsonArray();
        for (JsonObject i : store.items.values()) {
            if (!isProject(i) || store.live(i) == deleted) continue;
            long changed = deleted ? i.get(DELETED_AT).getAsLong() : Store.millis(str(i, LMOD));
            if (changed >= since) list.add(out(i));
        }
        return Reply.json(list);
    }

    private static Reply putProject(Req r, JsonObject user, int id) {
        JsonObject p = store.items.get(id);
        if (p == null || !isProject(p) || !store.live(p)) return notFound();
        if ("DELETE".equalsIgnoreCase(r.q("action"))) {
            store.delete(p, user);
            return Reply.json(new JsonPrimitive("Project " + id + " deleted"));
        }
        JsonObject info = info(r, "projectInfo");
        for (Map.Entry<String, JsonElement> e : info.entrySet()) {
            if (e.getKey().equals(ID) || e.getKey().equals(PARENT) || e.getKey().startsWith("_")) continue;
            p.add(e.getKey(), typed(e.getKey(), e.getValue().getAsString()));
        }
        if (info.has(NAME)) p.addProperty(PRJ_NAME, str(p, NAME));
        store.touch(p, user);
        return Reply.json(out(p));
    }

    /** Items of a project (always asked for with recurse) or of a folder, changed since fromDate if given. */
    private static Reply getFiles(Req r) {
        String project = r.q("projectId"), parent = r.q("parentId"), from = r.q("fromDate");
        long since = Store.since(from);
        JsonArray list = new JsonArray();
        for (JsonObject i : store.items.values()) {
            if (isProject(i)) continue;
            if (from == null ? !store.live(i) : Store.millis(str(i, LMOD)) < since) continue;
            JsonElement pe = i.get(PARENT);
            if (project != null && projectOf(i) != Integer.parseInt(project)) continue;
            if (parent != null && pe.getAsInt() != Integer.parseInt(parent)) continue;
            list.add(out(i));
        }
        return Reply.json(list);
    }

    /** loopj multipart POST /api/Files?projectID=&parentID= (parentID 0 = the project's root). */
    private static Reply upload(Req r, JsonObject user) throws Exception {
        String pid = r.q("projectID"), parentId = r.q("parentID");
        if (pid == null || !pid.matches("\\d+")) return bad("projectID missing");
        JsonObject parent = store.items.get(parentId == null || parentId.equals("0") || parentId.isEmpty()
                ? Integer.parseInt(pid) : Integer.parseInt(parentId));
        if (parent == null || !store.live(parent) || projectOf(parent) != Integer.parseInt(pid)) return notFound();
        String type = r.header("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!m.find()) return bad("multipart/form-data expected");
        byte[] body = r.body, sep = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, sep, 0); start >= 0; ) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), start + sep.length);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (head.contains("name=\"file\"") && fn.find()) {
                String name = fn.group(1).replaceAll(".*[/\\\\]", "");
                JsonObject f = store.newItem(parent, name.isEmpty() ? "upload" : name, user);
                byte[] data = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                store.setContent(f, data);
                return Reply.json(out(f));
            }
            start = next + 2;
        }
        return bad("part \"file\" missing");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** PUT /api/Files/{id}?action=UPDATE|MOVE&fileInfo={...} (no action: update). */
    private static Reply putFile(Req r, JsonObject user, int id) {
        JsonObject f = store.items.get(id);
        if (f == null || isProject(f) || !store.live(f)) return notFound();
        JsonObject info = info(r, "fileInfo");
        String action = r.q("action") == null ? "UPDATE" : r.q("action").toUpperCase();
        if (action.equals("MOVE")) {
            JsonObject dest = info.has(PARENT) ? store.items.get(Integer.parseInt(info.get(PARENT).getAsString())) : null;
            if (dest == null || !store.live(dest) || store.within(dest, id)) return bad("bad PARENT_ID");
            JsonObject old = store.parentOf(f);
            store.placeUnder(f, dest);
            for (JsonObject i : store.items.values())
                if (i != f && store.within(i, id)) i.addProperty(PRJ, projectOf(f));
            store.touch(old, user);
            store.touch(f, user);
            return Reply.json(out(f));
        }
        for (Map.Entry<String, JsonElement> e : info.entrySet()) {
            String k = e.getKey();
            if (k.equals(ID) || k.equals(PARENT) || k.equals(PRJ) || k.startsWith("_")) continue;
            f.add(k, typed(k, e.getValue().getAsString()));
        }
        if (info.has(NAME)) f.addProperty(FULL_NAME, str(f, NAME) + str(f, EXT));
        store.touch(f, user);
        return Reply.json(out(f));
    }

    private static Reply getCallLogs(Req r, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonObject l : store.callLogs.values())
            if (l.get(CREATED_BY).getAsInt() == id(user)) list.add(out(l));
        return Reply.json(list);
    }

    /** Applies logInfo to a call log; contact and project names follow from their ids. */
    private static void applyLog(JsonObject log, JsonObject info, JsonObject user) {
        for (Map.Entry<String, JsonElement> e : info.entrySet()) {
            String k = e.getKey();
            if (k.equals(ID) || k.startsWith("_") || k.equals(LMOD)) continue;
            log.add(k, typed(k, e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
        }
        JsonElement con = log.get(L_CON_ID);
        if (con == null || con.isJsonNull()) {
            JsonObject c = store.contactByNumber(user, str(log, L_NUMBER));
            log.addProperty(L_CON_ID, c == null ? 0 : id(c));
        }
        JsonObject c = store.contacts.get(log.get(L_CON_ID).getAsInt());
        if (c != null && !info.has(L_CON_NAME)) log.addProperty(L_CON_NAME, str(c, C_DISPLAY));
        JsonElement prj = log.get(PRJ);
        JsonObject p = prj == null || prj.isJsonNull() ? null : store.items.get(prj.getAsInt());
        log.addProperty(L_PRJ_NAME, p == null ? null : str(p, NAME));
        if (!log.has(L_TYPE) || log.get(L_TYPE).isJsonNull()) log.addProperty(L_TYPE, 0);
        log.addProperty(LMOD, Store.now());
        log.addProperty(LMOD_BY, id(user));
        log.addProperty(LMOD_NAME, str(user, C_EMAIL));
    }

    private static Reply addCallLog(Req r, JsonObject user) {
        JsonObject log = new JsonObject();
        log.addProperty(ID, store.newId());
        log.addProperty(CREATED_BY, id(user));
        log.addProperty(CREATED_NAME, str(user, C_EMAIL));
        applyLog(log, info(r, "logInfo"), user);
        log.addProperty(CREATED_BY, id(user));
        store.callLogs.put(id(log), log);
        return Reply.json(out(log));
    }

    private static Reply putCallLog(Req r, JsonObject user, int id) {
        JsonObject log = store.callLogs.get(id);
        if (log == null || log.get(CREATED_BY).getAsInt() != id(user)) return notFound();
        if (r.q("action").equalsIgnoreCase("DELETE")) {
            store.callLogs.remove(id);
            return Reply.json(new JsonPrimitive("Call log " + id + " deleted"));
        }
        applyLog(log, info(r, "logInfo"), user);
        return Reply.json(new JsonPrimitive("Call log " + id + " updated"));
    }

    private static Reply getComments(Req r) {
        String prj = r.q("projectID"), file = r.q("fileID");
        JsonArray list = new JsonArray();
        for (JsonObject c : store.comments.values()) {
            if (file != null ? str(c, M_FILE).equals(file)
                    : prj != null && str(c, PRJ).equals(prj) && c.get(M_FILE).getAsInt() == 0) list.add(out(c));
        }
        return Reply.json(list);
    }

    // ================================================================ Download.ashx

    private static Reply download(Req r) {
        if (store.user(r.q("username")) == null) return Reply.text(403, "text/plain", "Invalid Username");
        String id = r.q("id");
        JsonObject f = id == null || !id.matches("\\d+") ? null : store.items.get(Integer.parseInt(id));
        if (f == null || !store.live(f)) return notFound();
        Reply reply = bytes(store.content.get(id(f)));
        reply.headers.put("Content-Disposition", "attachment; filename=\"" + str(f, NAME) + str(f, EXT) + "\"");
        return reply;
    }

    // ================================================================ SOAP

    private static Reply soap(Req r) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
        Element body = firstChild(firstChildNamed(doc.getDocumentElement(), "Body"));
        // The web method comes from the local name of the Body's first element, and the SOAPAction
        // header is never read. ASP.NET ASMX services pick the method by the SOAPAction header by
        // default.
        String op = body.getLocalName(), ns = body.getNamespaceURI();
        Map<String, String> params = new LinkedHashMap<>();
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                boolean nil = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
                params.put(e.getLocalName(), nil ? null : e.getTextContent());
            }
        }
        String text = operation(op, params);
        // A method this stub does not know gets a soap:Server fault whose faultstring begins
        // "Server was unable to process request.". ASMX answers a SOAPAction it does not recognize
        // with a soap:Client fault instead.
        if (text == null) return fault("Unknown web method " + op);
        return Reply.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + op + "Response xmlns=\"" + xml(ns) + "\"><" + op + "Result>" + xml(text)
                + "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>");
    }

    private static Element firstChildNamed(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        return null;
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        return null;
    }

    private static Reply fault(String message) {
        return Reply.text(500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode><faultstring>Server was unable to process request. ---&gt; "
                + xml(message) + "</faultstring><detail /></soap:Fault></soap:Body></soap:Envelope>");
    }

    // ================================================================ web methods (ASMX GET and SOAP)

    /** The text result of a web method, or null if there is no such method. */
    private static String operation(String op, Map<String, String> p) {
        switch (op.toLowerCase()) {
            case "verifyuser_v3": return verifyUser(p);
            case "sendpasswordrecoveryemail": {
                JsonObject u = store.user(p.get("userName"));
                if (u == null) return "ERROR: Username not found";
                store.recoveryMails.add(str(u, C_EMAIL));
                return "SUCCESS";
            }
            case "updateuser": return updateUser(p);
            case "usersignup_v2": return signUp(p);
            case "uploadpartial": return uploadPartial(p);
            case "appendpartialavatarimage": return appendPartial(p);
            case "getcountrylist": return Store.json(store.countries);
            case "getcontacttypes": return Store.json(store.contactTypes);
            case "getmobileproviders": return Store.json(store.mobileProviders);
            case "getuserinfo": {
                JsonObject u = store.user(p.get("username"));
                if (u == null) return "Username not found";
                return "{\"ID\":\"" + id(u) + "\",\"USERNAME\":\"" + str(u, C_EMAIL) + "\",\"FULLNAME\":\""
                        + Store.fullName(u) + "\",\"COMPANY_NAME\":\"" + str(u, C_COMPANY) + "\",\"TYPE\":\""
                        + str(u, C_FIELD) + "\"}";
            }
            case "addcontact_v3": return addContact(p);
            case "addproject_v6": return saveProject(p, null);
            case "updateproject_v3": return saveProject(p, p.get("projectID"));
            case "files_createfolderoralbum": return createFolder(p);
            case "files_deletefile": {
                JsonObject u = store.user(p.get("userName"));
                if (u == null) return "Invalid Username";
                String id = p.get("fileID");
                JsonObject f = id == null || !id.matches("\\d+") ? null : store.items.get(Integer.parseInt(id));
                if (f == null || isProject(f) || !store.live(f)) return "FALSE: file not found";
                store.delete(f, u);
                return "TRUE";
            }
            case "addcomment": return addComment(p);
            default: return null;
        }
    }

    /** The user's account data as VerifyUser_V3 gives it, or the two failure texts. */
    private static String verifyUser(Map<String, String> p) {
        JsonObject u = store.user(p.get("email"));
        if (u == null) return "Username not found";
        if (!str(u, PASSWORD).equals(p.get("password"))) return "Invalid Password";
        JsonObject o = new JsonObject();
        String[][] keys = {{"email", C_EMAIL}, {"id", ID}, {"firstName", C_FIRST}, {"lastName", C_LAST},
                {"middleInitial", C_MIDDLE}, {"company", C_COMPANY}, {"address", "ADDRESS"}, {"city", "CITY"},
                {"state", "STATE"}, {"zip", "ZIP"}, {"phone", C_PHONE}, {"mobile", C_MOBILE}, {"field", C_FIELD},
                {"country", C_COUNTRY}, {"website", "WEBSITE"}, {"fax", "FAX"}, {"subscription", "SUBSCRIPTION"}};
        for (String[] k : keys) o.addProperty(k[0], str(u, k[1]));
        o.addProperty("profilePicture", "/callProfileImageLarge/" + id(u));
        JsonObject premium = new JsonObject();
        String premiums = str(u, "PREMIUM").toLowerCase();
        for (String k : new String[]{"mobilepro", "mobileloggingplus", "mobiletodoplus"})
            premium.addProperty(k, String.valueOf(premiums.contains(k)));
        o.add("premium", premium);
        return Store.json(o);
    }

    /** Copies the given parameters (column 0 = AddContact_v3 names, 1 = updateUser/sign-up names). */
    private static void applyContact(JsonObject c, Map<String, String> p, int column) {
        for (String[] k : CONTACT_PARAMS) {
            if (k[column] != null && p.containsKey(k[column])) c.add(k[2], typed(k[2], p.get(k[column])));
        }
        if (!p.containsKey("displayName") || str(c, C_DISPLAY).isEmpty())
            c.addProperty(C_DISPLAY, Store.fullName(c));
    }

    private static String updateUser(Map<String, String> p) {
        String id = p.get("currentUserID");
        JsonObject u = id == null || !id.matches("\\d+") ? null : store.contacts.get(Integer.parseInt(id));
        if (u == null || !u.has(PASSWORD)) return "ERROR: Invalid User";
        if (!str(u, PASSWORD).equals(p.get("password"))) return "ERROR: Invalid Password";
        JsonObject other = store.user(p.get("email"));
        if (other != null && other != u) return "ERROR: Email already in use";
        applyContact(u, p, 1);
        u.addProperty(LMOD_BY, id(u));
        u.addProperty(LMOD_NAME, Store.fullName(u));
        return "SUCCESS";
    }

    /** UserSignUp_V2: the sign-up form has checked the email, password and names; updateUser names are taken. */
    private static String signUp(Map<String, String> p) {
        if (store.user(p.get("email")) != null) return "ERROR: User already exists";
        JsonObject u = new JsonObject();
        u.addProperty(C_ID, store.newId());
        u.addProperty(PASSWORD, p.get("password"));
        applyContact(u, p, 1);
        u.addProperty(CREATED_BY, id(u));
        u.addProperty(CREATED_NAME, Store.fullName(u));
        u.add(OWNERS, new JsonArray());
        store.contacts.put(id(u), u);
        return "SUCCESS:" + id(u);
    }

    private static String uploadPartial(Map<String, String> p) {
        JsonObject u = store.user(p.get("email"));
        if (u == null) return "Invalid Username";
        String fileId = "AV" + store.newId();
        store.uploads.put(fileId, new Object[]{id(u), Integer.parseInt(p.get("fileLength")), new ByteArrayOutputStream()});
        return fileId;
    }

    private static String appendPartial(Map<String, String> p) {
        Object[] up = store.uploads.get(p.get("fileID"));
        if (up == null) return "EX: unknown fileID";
        byte[] chunk = Store.base64(p.get("fileData").trim());
        ByteArrayOutputStream data = (ByteArrayOutputStream) up[2];
        if (data.size() + chunk.length > (Integer) up[1]) return "EX: more data than fileLength";
        data.write(chunk, 0, chunk.length);
        if (data.size() == (Integer) up[1]) store.avatars.put((Integer) up[0], data.toByteArray());
        return "True";
    }

    private static String addContact(Map<String, String> p) {
        JsonObject me = store.user(p.get("currentUsername"));
        if (me == null) return "FALSE: Invalid Username";
        String email = p.get("email");
        JsonObject existing = store.user(email);
        String first = p.get("firstName");
        if (first == null || first.isEmpty()) {
            // only an e-mail: add that user to my contacts
            if (existing == null) return "FALSE: Username not found";
            store.addOwner(existing, me);
            return "TRUE:" + id(existing);
        }
        JsonObject c = new JsonObject();
        c.addProperty(C_ID, store.newId());
        applyContact(c, p, 0);
        c.addProperty(CREATED_BY, id(me));
        c.addProperty(CREATED_NAME, Store.fullName(me));
        c.addProperty(LMOD_BY, id(me));
        c.addProperty(LMOD_NAME, Store.fullName(me));
        store.addOwner(c, me);
        store.contacts.put(id(c), c);
        return "TRUE:" + id(c);
    }

    /** AddProject_V6 (projectId null) and updateProject_v3. */
    private static String saveProject(Map<String, String> p, String projectId) {
        JsonObject u = store.user(p.get("email"));
        if (u == null) return "Invalid Username";
        JsonObject prj;
        if (projectId == null) {
            prj = new JsonObject();
            int id = store.newId();
            prj.addProperty(ID, id);
            prj.add(PARENT, null);
            prj.addProperty(PRJ, id);
            prj.addProperty(EXT, "");
            prj.addProperty(ARCHIVED, false);
            prj.addProperty(CREATED_BY, id(u));
            prj.addProperty(CREATED_NAME, Store.fullName(u));
            for (String perm : PERMISSIONS) prj.addProperty(perm, 1);
            store.items.put(id, prj);
        } else {
            prj = projectId.matches("\\d+") ? store.items.get(Integer.parseInt(projectId)) : null;
            if (prj == null || !isProject(prj) || !store.live(prj)) return "Invalid Project";
        }
        for (String[] k : PROJECT_PARAMS)
            if (p.containsKey(k[0])) prj.add(k[1], typed(k[1], p.get(k[0])));
        prj.addProperty(PRJ_NAME, str(prj, NAME));
        prj.addProperty(FULL_NAME, str(prj, NAME));
        store.touch(prj, u);
        return "{\"PROJECT_ID\":\"" + id(prj) + "\"}";
    }

    private static String createFolder(Map<String, String> p) {
        JsonObject u = store.user(p.get("userName"));
        if (u == null) return "Invalid Username";
        String name = p.get("name"), parentId = p.get("parentId"), prjId = p.get("prjId");
        if (name == null || name.trim().isEmpty()) return "ERROR: name required";
        String where = parentId == null || parentId.equals("0") || parentId.isEmpty() ? prjId : parentId;
        JsonObject parent = where == null || !where.matches("\\d+") ? null : store.items.get(Integer.parseInt(where));
        if (parent == null || !store.live(parent)) return "Invalid Project";
        JsonObject f = store.newItem(parent, name, u);
        f.addProperty(NAME, name);
        f.addProperty(EXT, "");
        // An album is a folder that holds photos.
        f.addProperty(FOLDER, true);
        f.addProperty(ALBUM, "album".equalsIgnoreCase(p.get("type")));
        return "TRUE:" + id(f);
    }

    private static String addComment(Map<String, String> p) {
        JsonObject u = store.user(p.get("email"));
        if (u == null) return "Invalid Username";
        String text = p.get("comment");
        int fileId = num(p.get("fileID")), prjId = num(p.get("projectID"));
        JsonObject on = store.items.get(fileId != 0 ? fileId : prjId);
        if (on == null || !store.live(on)) return "Invalid Project";
        JsonObject project = store.items.get(projectOf(on));
        JsonObject c = new JsonObject();
        String now = Store.now() + ".000";
        c.addProperty(ID, store.newId());
        c.addProperty(M_TEXT, text);
        c.addProperty(M_CON_ID, id(u));
        c.addProperty(M_CON_NAME, Store.fullName(u));
        c.addProperty(PRJ, id(project));
        c.addProperty(M_FILE, fileId);
        c.addProperty(PRJ_NAME, str(project, NAME));
        c.addProperty(M_NOTE_NAME, fileId != 0 ? str(on, NAME) + str(on, EXT) : "");
        c.addProperty(LMOD, now);
        c.addProperty(M_LASTEDIT, now);
        c.addProperty(M_CREATION, now);
        store.comments.put(id(c), c);
        JsonElement count = project.get("NUMBER_COMMENTS");
        project.addProperty("NUMBER_COMMENTS", count == null || count.isJsonNull() ? 1 : count.getAsInt() + 1);
        store.touch(project, u);
        return "TRUE:" + id(c);
    }

    private static int num(String s) {
        return s != null && s.trim().matches("\\d+") ? Integer.parseInt(s.trim()) : 0;
    }
}
