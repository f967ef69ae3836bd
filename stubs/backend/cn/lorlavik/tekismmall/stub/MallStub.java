// Stand-in for the mall_v105 HTTPS backend: one local HttpsServer with in-memory state seeded from stubs/backend/seed.json.
package cn.lorlavik.tekismmall.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

public class MallStub {

    public interface Handler {
        /** Returns a JSONObject or JSONArray (sent as JSON) or a byte[] (sent as image/png). */
        Object handle(Req r) throws Exception;
    }

    /** Thrown by Req.member() when token+device match no member; answered with errCode/error 1211. */
    static class NotLoggedIn extends RuntimeException {
    }

    public class Req {
        public final String path;
        public String ip = "127.0.0.1";
        public final Map<String, String> params = new HashMap<>();
        public byte[] file;
        final Map<String, String> replyHeaders = new HashMap<>();

        Req(String path) {
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }

        public long longParam(String name) {
            String v = params.get(name);
            return v == null || v.trim().isEmpty() ? 0 : Long.parseLong(v.trim());
        }

        public int intParam(String name, int def) {
            String v = params.get(name);
            return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
        }

        /** The member that token+device identify, or null. */
        public JSONObject optMember() {
            JSONObject t = find("tokens", "token", param("token"));
            if (t == null || !t.optString("device").equals(param("device"))) {
                return null;
            }
            return find("members", "id", t.optLong("member"));
        }

        /** The member that token+device identify; replies 1211 when there is none. */
        public JSONObject member() {
            JSONObject m = optMember();
            if (m == null) {
                throw new NotLoggedIn();
            }
            return m;
        }

        public void header(String name, String value) {
            replyHeaders.put(name, value);
        }
    }

    public static final String DATE = "yyyy-MM-dd HH:mm:ss";
    static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    private final Map<String, Handler> services = new HashMap<>();
    private final Map<String, Handler> paths = new HashMap<>();
    /** All state: the seed's collections (JSON arrays of objects; per-member records carry "member"). */
    public JSONObject db;
    final Map<String, String> captchas = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> smsTokens = new HashMap<>();
    /** Mobiles that passed sms_code_check and may register. */
    final Set<String> verifiedMobiles = new HashSet<>();
    /** Registered mobiles that passed check_mobile and may get a reset SMS code. */
    final Set<String> resetMobiles = new HashSet<>();
    /** Wrong passwords per login session (the sessionId that member_login hands out and the app sends back). */
    final Map<String, Integer> loginFailures = new HashMap<>();
    String lastCaptcha;
    String lastSms;
    private byte[] placeholder;

    public MallStub(int port) throws Exception {
        reset();
        // binds where the JVM's hosts file points the backend's names (127.0.0.1 in stubs/hosts)
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.mall.example"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::exchange);
        new CoreServices(this);
        new MemberServices(this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the seed data, dropping every change. */
    public synchronized void reset() throws Exception {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        placeholder = Files.readAllBytes(Paths.get("stubs/backend/placeholder.png"));
        captchas.clear();
        smsCodes.clear();
        smsTokens.clear();
        verifiedMobiles.clear();
        resetMobiles.clear();
        loginFailures.clear();
    }

    public void service(String name, Handler h) {
        services.put(name, h);
    }

    /** A direct path under /mall_v105, e.g. "/mobile/validate_code.do". */
    public void path(String path, Handler h) {
        paths.put(path, h);
    }

    // ---- state helpers ----

    public JSONArray list(String key) {
        JSONArray a = db.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            try {
                db.put(key, a);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return a;
    }

    /** The first record of a collection whose field equals value (compared as text). */
    public JSONObject find(String key, String field, Object value) {
        if (value == null) {
            return null;
        }
        JSONArray a = list(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(field) && o.optString(field).equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    /** The records of a collection whose field equals value. */
    public List<JSONObject> all(String key, String field, Object value) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = list(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString(field).equals(String.valueOf(value))) {
                out.add(o);
            }
        }
        return out;
    }

    /** The member's records of a collection (field "member"). */
    public List<JSONObject> mine(String key, JSONObject member) {
        return all(key, "member", member.optLong("id"));
    }

    public void remove(String key, JSONObject record) {
        JSONArray a = list(key);
        for (int i = 0; i < a.length(); i++) {
            if (a.opt(i) == record) {
                a.remove(i);
                return;
            }
        }
    }

    /** A fresh id, unique across all collections. */
    public long nextId() {
        long id = db.optLong("nextId", 1000);
        try {
            db.put("nextId", id + 1);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return id;
    }

    /** The area's full name, from its province down, e.g. "广东省广州市天河区". */
    public String areaName(long id) {
        JSONObject a = find("areas", "id", id);
        return a == null ? "" : areaName(a.optLong("parent")) + a.optString("name");
    }

    /** The area's ancestor ids joined by ",", e.g. "440000,440100" (the app appends the area's own id). */
    public String areaTree(long id) {
        JSONObject a = find("areas", "id", id);
        if (a == null || a.optLong("parent") == 0) {
            return "";
        }
        String up = areaTree(a.optLong("parent"));
        return up.isEmpty() ? String.valueOf(a.optLong("parent")) : up + "," + a.optLong("parent");
    }

    public static String now() {
        return new SimpleDateFormat(DATE).format(new Date());
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static String randomToken() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    // ---- reply helpers ----

    /** {"errCode":code,"error":code} plus key/value pairs. */
    public static JSONObject reply(int code, Object... kv) throws JSONException {
        JSONObject o = new JSONObject().put("errCode", code).put("error", code);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    public static JSONObject ok(Object... kv) throws JSONException {
        return reply(0, kv);
    }

    // ---- shop actions, for tests ----

    /** The payment provider's notice that an unpaid order was paid; false when the order is not unpaid. */
    public synchronized boolean payOrder(String sn) throws JSONException {
        JSONObject o = find("orders", "sn", sn);
        if (o == null || o.getInt("status") != 1) {
            return false;
        }
        o.put("status", 2);
        CoreServices.log(o, "订单已支付");
        return true;
    }

    /** Ships a paid order with the first delivery corp; false when the order is not awaiting shipping. */
    public synchronized boolean shipOrder(String sn) throws JSONException {
        JSONObject o = find("orders", "sn", sn);
        if (o == null || o.getInt("status") != 2 && o.getInt("status") != 3) {
            return false;
        }
        JSONObject corp = list("deliveryCorps").getJSONObject(0);
        o.put("status", 4).put("shipped", true).put("deliveryCorp", corp.getString("name"))
                .put("trackNo", corp.getString("code").toUpperCase() + randomDigits(10)).put("shippingStatus", "taking");
        o.getJSONArray("traces").put(new JSONObject().put("createDate", now()).put("context", corp.getString("name") + "已收取快件"));
        CoreServices.log(o, "订单已发货");
        return true;
    }

    // ---- codes, for tests ----

    /** The text of the last captcha issued. */
    public synchronized String lastCaptchaCode() {
        return lastCaptcha;
    }

    /** The last SMS code issued to this mobile. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized String lastSmsCode() {
        return lastSms;
    }

    String issueSms(String mobile) {
        String code = randomDigits(6);
        String token = randomToken();
        smsCodes.put(mobile, code);
        smsTokens.put(token, mobile);
        lastSms = code;
        return token;
    }

    /**
     * True when code is the last SMS code sent to the mobile that authtoken was issued for (or, without an
     * authtoken, to the given mobile); a given mobile must be that one.
     */
    boolean smsValid(String authtoken, String mobile, String code) {
        String issued = authtoken == null || authtoken.isEmpty() ? mobile : smsTokens.get(authtoken);
        return issued != null && (mobile == null || mobile.equals(issued)) && code != null
                && code.trim().equals(smsCodes.get(issued));
    }

    /** Checks a typed captcha against its token; a token is used once. */
    boolean captchaValid(String token, String typed) {
        String code = token == null ? null : captchas.remove(token);
        return code != null && typed != null && code.equalsIgnoreCase(typed.trim());
    }

    public String imageUrl(String name) {
        return "https://api.shop.example/mall_v105/img/" + name;
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/mall_v105")) {
                path = path.substring("/mall_v105".length());
            }
            Req r = new Req(path);
            r.ip = ex.getRemoteAddress().getAddress().getHostAddress();
            parse(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim(), r);
            } else {
                parse(new String(body, StandardCharsets.UTF_8), r.params);
            }
            Object out;
            Handler h = path.equals("/gateway.do") ? services.get(r.param("service")) : paths.get(path);
            if (h != null) {
                synchronized (this) {
                    try {
                        out = h.handle(r);
                    } catch (NotLoggedIn e) {
                        out = reply(1211, "message", "请重新登录");
                    } catch (Exception e) {
                        e.printStackTrace();
                        out = reply(500, "message", "服务器错误");
                    }
                }
            } else if (path.startsWith("/img/") || path.endsWith(".png") || path.endsWith(".jpg")) {
                out = placeholder;
            } else {
                out = reply(404, "message", "unknown service");
            }
            byte[] b;
            if (out instanceof byte[]) {
                b = (byte[]) out;
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                b = out.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            }
            for (Map.Entry<String, String> e : r.replyHeaders.entrySet()) {
                ex.getResponseHeaders().set(e.getKey(), e.getValue());
            }
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parse(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
    }

    /** Text parts become params; the one part with a filename becomes r.file. */
    private static void multipart(byte[] body, String boundary, Req r) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("filename=")) {
                r.file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (m.find()) {
                r.params.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
