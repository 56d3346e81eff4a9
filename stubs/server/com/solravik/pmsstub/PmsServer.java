package com.solravik.pmsstub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/*
 * Stand-in for the PMS server the app talks to. The real server can't be had, so this small
 * server does its work on in-memory data loaded from stubs/data.json. It listens on 127.0.0.1,
 * port 80 (http) and 443 (https, key from the JKS file named by -Dstub.keystore); the hosts file
 * in stubs/ points every host the app names at this machine. Routing is by path only.
 * Every answer is HTTP 200 with a JSON (or image) body, errors included, because the app's
 * transport drops any other status and reads a body without charset as ISO-8859-1.
 *
 * Tests: PmsServer.start() once (idempotent), PmsServer.reset() for a clean state.
 * Start command: java -cp ... com.solravik.pmsstub.PmsServer
 */
public class PmsServer {

    /** The route groups. Adding a group is one line here. */
    private static void registerAll() {
        RoutesCore.register();
        RoutesUnion.register();
        RoutesMisc.register();
        RoutesOld.register();
        RoutesCust.register();
        RoutesStatus.register();
        RoutesFangxing.register();
        RoutesBooking.register();
        RoutesLock.register();
    }

    /** Held while a request is served and while data is reset. */
    static final Object LOCK = new Object();
    private static final Map<String, Route> ROUTES = new HashMap<>();
    private static final Map<String, Boolean> NEEDS_USER = new HashMap<>();
    private static final String RUNNING = "pmsstub.running";
    private static boolean started;
    /** True when another class loader of this JVM (another Robolectric sandbox) runs the server. */
    private static boolean remote;

    public static synchronized void start() {
        if (started) return;
        if ("true".equals(System.getProperty(RUNNING))) {
            remote = true;
            started = true;
            return;
        }
        try {
            registerAll();
            Data.load();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "pms-stub");
                t.setDaemon(true);
                return t;
            });
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", PmsServer::handle);
            http.setExecutor(pool);
            http.start();
            String ks = System.getProperty("stub.keystore", "target/stub-server.jks");
            if (new java.io.File(ks).isFile()) {
                char[] pw = "changeit".toCharArray();
                KeyStore store = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(ks)) {
                    store.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, pw);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", PmsServer::handle);
                https.setExecutor(pool);
                https.start();
            } else {
                System.out.println("[pms] no keystore " + ks + ": https (443) not served");
            }
            System.setProperty(RUNNING, "true");
            started = true;
            System.out.println("[pms] stub server on 127.0.0.1:80/443, data " + System.getProperty("stub.data", "stubs/data.json"));
        } catch (Exception e) {
            throw new RuntimeException("PMS stub server failed to start: " + e, e);
        }
    }

    /** Reloads the data file and forgets tokens, SMS and captcha codes. */
    public static synchronized void reset() {
        start();
        if (remote) {
            control("reset", "");
        } else {
            synchronized (LOCK) {
                Data.load();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Registers a route; the path is matched case-insensitively. */
    public static void route(String path, Route r) {
        ROUTES.put(key(path), r);
        NEEDS_USER.put(key(path), false);
    }

    /** Registers a route that needs a login (and, if a hotelid header is sent, access to that hotel). */
    public static void userRoute(String path, Route r) {
        ROUTES.put(key(path), r);
        NEEDS_USER.put(key(path), true);
    }

    static String key(String path) {
        String p = path.replaceAll("/+", "/");
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.toLowerCase();
    }

    /** Issues a new token for the user. */
    public static String issueToken(JSONObject user) {
        String t = UUID.randomUUID().toString().replace("-", "");
        Data.mem("token").put(t, user.opt("id"));
        return t;
    }

    /**
     * Runs a test-support command ("reset", "sms", "captcha") in the class loader that serves,
     * over http when that is another class loader. Answers the command's text.
     */
    static String control(String cmd, String arg) {
        start();
        try {
            if (!remote) {
                synchronized (LOCK) {
                    return command(cmd, arg);
                }
            }
            URL u = new URL("http://127.0.0.1/__stub/" + cmd + "?arg=" + URLEncoder.encode(arg, "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            try (InputStream in = c.getInputStream()) {
                String s = new String(readAll(in), StandardCharsets.UTF_8);
                JSONObject o = new JSONObject(s);
                return o.isNull("result") ? null : o.optString("result", null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String command(String cmd, String arg) {
        if (cmd.equals("reset")) { Data.load(); return "ok"; }
        if (cmd.equals("sms")) return (String) Data.mem("sms").get(arg);
        if (cmd.equals("captcha")) return (String) Data.mem("captcha").get(arg);
        throw new IllegalArgumentException(cmd);
    }

    private static void handle(HttpExchange ex) {
        byte[] out;
        String type = "application/json; charset=utf-8";
        Req r = null;
        try {
            // The raw target: "//common/verifyCode" would parse as a URI with host "common".
            String target = ex.getRequestURI().toString();
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            if (path.matches("(?i)https?://.*")) path = path.replaceFirst("(?i)https?://[^/]*", "");
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8").replaceAll("/+", "/");
            if (path.startsWith("/")) path = path.substring(1);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(q < 0 ? null : target.substring(q + 1), params);
            byte[] body = readAll(ex.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8).trim();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            ct = ct == null ? "" : ct.toLowerCase();
            Object json = null;
            if (ct.contains("json") && (text.startsWith("{") || text.startsWith("["))) {
                try {
                    json = text.startsWith("{") ? new JSONObject(text) : new JSONArray(text);
                } catch (Exception bad) {
                    json = null;
                }
            }
            if (json instanceof JSONObject) {
                JSONObject o = (JSONObject) json;
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Object v = o.opt(k);
                    if (!(v instanceof JSONObject) && !(v instanceof JSONArray) && !params.containsKey(k))
                        params.put(k, v == JSONObject.NULL ? "" : String.valueOf(v));
                }
            } else if (json == null && !text.isEmpty() && !ct.startsWith("multipart")) {
                parseForm(text, params); // also a form body sent as "application/json"
            }
            r = new Req(ex.getRequestMethod(), path, params, json, body, ex.getRequestHeaders());
            String line = "[pms] " + r.method + " /" + path + " " + params + (json != null ? " " + json : "");
            System.out.println(line.length() > 400 ? line.substring(0, 400) + "..." : line);
            Object answer;
            synchronized (LOCK) {
                answer = dispatch(r);
            }
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = r.contentType;
            } else {
                out = String.valueOf(answer == null ? Req.ok("") : answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            out = Req.fail("服务器错误: " + e).toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            if (r != null) for (Map.Entry<String, String> h : r.outHeaders.entrySet())
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Object dispatch(Req r) throws Exception {
        String k = key(r.path);
        if (k.startsWith("__stub/")) { // test support, see control()
            String v = command(k.substring(7), r.param("arg"));
            return Req.envelope("0", "ok", v == null ? JSONObject.NULL : v);
        }
        String auth = r.header("Authorization").trim();
        if (auth.toLowerCase().startsWith("bearer ")) {
            r.token = auth.substring(7).trim();
            Object uid = Data.mem("token").get(r.token);
            r.user = uid == null ? null : Data.byId("users", uid);
        }
        String hid = r.header("hotelid").trim();
        if (hid.isEmpty() && r.user != null) hid = r.user.optString("curhotel", "");
        r.hotelId = hid;
        Route route = ROUTES.get(k);
        if (route == null) route = ROUTES.get(k = k.replaceFirst("[^/]*$", "*")); // a folder's files, e.g. ad/*
        if (route == null) return Req.fail("接口不存在: /" + r.path);
        if (NEEDS_USER.get(k)) {
            if (r.user == null) return Req.fail("登录已失效，请重新登录");
            if (!r.hotelId.isEmpty() && !r.userHasHotel(r.hotelId)) return Req.fail("无权访问该酒店");
        }
        return route.handle(r);
    }

    static void parseForm(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }
}
