/*
 * Stand-in for the social module's API backend (the hosts behind CoreNet: api/sapi/papi/tapi
 * .corenet.example). An HTTPS server on 127.0.0.1:443 that answers the paths the module posts to,
 * from the data it keeps (config kv, friend-widget data, PK players and round, feeds, reports) and
 * from the request (openid/ticket headers, md5, targetId), and images under /img/. The hostnames reach it through
 * -Djdk.net.hosts.file, its certificate through -Djavax.net.ssl.keyStore/trustStore (the build
 * makes both with keytool). Run alone: java -cp <classes+deps> <those options> stubserver.CoreNetServer
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class CoreNetServer {
    /** One request as the server saw it. */
    public static class Req {
        public final String path;
        public final Headers headers;
        public final JsonObject body;

        Req(String path, Headers headers, JsonObject body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /** Remote config served on config/clientkv. */
    public final Map<String, String> kv = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Friend widget data: config, activity, friends {jump, list, onlineFriends}, jump. */
    public JsonObject widgetInfo = new JsonObject();
    /** PK players (PKPlayer objects) that can be followed, and each one's popularity by openid. */
    public final List<JsonObject> players = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Long> popularity = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The current PK round (PKRound) and the jump of the PK widget; null round = no PK. */
    public JsonObject pkRound;
    public String pkJump = "";
    /** Replies kept for other paths (path without leading slash → reply object). */
    public final Map<String, JsonObject> replies = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Req> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> feeds = Collections.synchronizedList(new ArrayList<>());

    private final AtomicInteger outageCount = new AtomicInteger();
    private volatile int outageStatus;
    private volatile String outagePath;
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        CoreNetServer s = new CoreNetServer();
        s.start();
        System.out.println("CoreNet stand-in listening on 127.0.0.1:443");
    }

    /** Binds 127.0.0.1:443, waiting up to a minute while another run holds the port. */
    public CoreNetServer start() throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The next count requests to path get the given HTTP status (an outage of that service). */
    public void failNext(String path, int status, int count) {
        outagePath = path;
        outageStatus = status;
        outageCount.set(count);
    }

    public List<Req> requestsTo(String path) {
        List<Req> out = new ArrayList<>();
        synchronized (requests) {
            for (Req r : requests) {
                if (r.path.equals(path)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        // paths arrive as "/api" or "//api" (callers join host + "/" + "/api"): slashes merged
        String path = ex.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/+", "/").replaceFirst("^/", "");
        if (path.startsWith("files/")) {
            requests.add(new Req(path, ex.getRequestHeaders(), new JsonObject()));
            sendFile(ex, path.substring("files/".length()));
            return;
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = new JsonObject();
        try {
            JsonElement el = text.isEmpty() ? null : JsonParser.parseString(text);
            if (el != null && el.isJsonObject()) {
                body = el.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            send(ex, 400, "bad json");
            return;
        }
        requests.add(new Req(path, ex.getRequestHeaders(), body));
        if (path.startsWith("img/")) {
            sendImage(ex, path);
            return;
        }
        if (path.equals(outagePath) && outageCount.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            send(ex, outageStatus, "unavailable");
            return;
        }
        JsonObject reply = answer(path, ex.getRequestHeaders(), body);
        if (reply == null) {
            send(ex, 404, "no such api: " + path);
        } else {
            send(ex, 200, reply.toString());
        }
    }

    private JsonObject answer(String path, Headers h, JsonObject body) {
        String openid = header(h, "openid");
        switch (path) {
            case "config/clientkv": {
                JsonObject r = new JsonObject();
                JsonObject kvJson = new Gson().toJsonTree(new LinkedHashMap<>(kv)).getAsJsonObject();
                String md5 = md5(kvJson.toString());
                r.addProperty("md5", md5);
                // an unchanged config is not sent again
                r.add("kv", md5.equals(str(body, "md5")) ? new JsonObject() : kvJson);
                return r;
            }
            case "qapm/report/send":
                return new JsonObject();
            case "config/get_client_framework":
            case "config/client_version_update":
            case "config/client_version_update_appso":
                return offer(offers.get(path), header(h, "Host"));
            default:
                break;
        }
        if (!replies.containsKey(path) && !path.startsWith("widget/") && !path.equals("feed/sendfeed")) {
            return null;
        }
        if (openid.isEmpty()) {
            return error(101, "not logged in");
        }
        if (header(h, "ticket").isEmpty()) {
            return error(-103, "ticket expired");
        }
        switch (path) {
            case "widget/info":
                return withMd5(widgetInfo.deepCopy(), str(body, "md5"));
            case "widget/pkinfo":
                return withMd5(pkInfo(openid, str(body, "targetId")), str(body, "md5"));
            case "widget/pk_support_list": {
                JsonObject r = new JsonObject();
                JsonArray list = new JsonArray();
                synchronized (players) {
                    for (JsonObject p : players) {
                        list.add(p.deepCopy());
                    }
                }
                r.add("pkPlayer", list);
                return r;
            }
            case "feed/sendfeed": {
                feeds.add(body);
                JsonObject r = new JsonObject();
                r.addProperty("iid", md5(openid + feeds.size() + body).substring(0, 16));
                return r;
            }
            default:
                return replies.get(path).deepCopy();
        }
    }

    /** A package offered on an update path: the zip the server builds from its entries, or a rollback. */
    public static class Offer {
        /** Zip entries in order: name → content; a name ending in "/" is a directory entry. */
        public final Map<String, byte[]> entries = new LinkedHashMap<>();
        public String name = "pack.zip";
        public String ext = "";
        public boolean rollback;
    }

    /** Offers by path (config/get_client_framework, config/client_version_update(_appso)); none = no update. */
    public final Map<String, Offer> offers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Files served under files/NAME (with Range), the zips built for the offers. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());

    private JsonObject offer(Offer o, String host) {
        JsonObject r = new JsonObject();
        if (o == null) {
            return r;
        }
        if (o.rollback) {
            r.addProperty("shouldRollbackFlag", true);
            r.addProperty("fileUrl", "");
            return r;
        }
        byte[] bytes = zip(o);
        files.put(o.name, bytes);
        r.addProperty("shouldUpdateFlag", true);
        r.addProperty("fileUrl", "https://" + host + "/files/" + o.name);
        r.addProperty("fileSize", bytes.length);
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(bytes);
            r.addProperty("md5", String.format("%032x", new BigInteger(1, d)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        r.addProperty("ext", o.ext);
        return r;
    }

    /** The offer's zip; the same entries always give the same bytes. */
    public static byte[] zip(Offer o) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : o.entries.entrySet()) {
                java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(e.getKey());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** A served file, from the "Range: bytes=start-" offset when one is asked for. */
    private void sendFile(HttpExchange ex, String name) throws IOException {
        byte[] data = files.get(name);
        if (data == null) {
            send(ex, 404, "no such file: " + name);
            return;
        }
        String range = header(ex.getRequestHeaders(), "Range");
        int start = range.startsWith("bytes=") ? Integer.parseInt(range.substring(6).replaceFirst("-.*", "")) : 0;
        int length = Math.max(0, data.length - start);
        ex.sendResponseHeaders(range.isEmpty() ? 200 : 206, length == 0 ? -1 : length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data, Math.min(start, data.length), length);
        }
    }

    /** The requester against the followed player (targetId), else the first player. */
    private JsonObject pkInfo(String openid, String targetId) {
        JsonObject r = new JsonObject();
        JsonObject info = new JsonObject();
        if (pkRound != null) {
            info.add("pkRound", pkRound.deepCopy());
        }
        JsonArray pops = new JsonArray();
        JsonObject target = null;
        synchronized (players) {
            for (JsonObject p : players) {
                if (target == null || str(p, "openid").equals(targetId)) {
                    target = p;
                }
                if (str(p, "openid").equals(targetId)) {
                    break;
                }
            }
            JsonObject me = null;
            for (JsonObject p : players) {
                if (str(p, "openid").equals(openid)) {
                    me = p;
                }
            }
            for (JsonObject p : new JsonObject[]{me, target}) {
                if (p == null) {
                    continue;
                }
                JsonObject pop = new JsonObject();
                pop.addProperty("popularity", popularity.getOrDefault(str(p, "openid"), 0L));
                JsonObject player = p.deepCopy();
                player.addProperty("selected", str(p, "openid").equals(targetId));
                pop.add("player", player);
                pops.add(pop);
            }
        }
        info.add("pkPopularity", pops);
        info.addProperty("jump", pkJump);
        r.add("pkInfo", info);
        return r;
    }

    /** md5 of the content; a client that already holds it gets only the md5 back. */
    private static JsonObject withMd5(JsonObject content, String clientMd5) {
        String md5 = md5(content.toString());
        JsonObject r = md5.equals(clientMd5) ? new JsonObject() : content;
        r.addProperty("md5", md5);
        return r;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject err = new JsonObject();
        err.addProperty("result", code);
        err.addProperty("errmsg", msg);
        JsonObject r = new JsonObject();
        r.add("error", err);
        return r;
    }

    private static String header(Headers h, String name) {
        String v = h.getFirst(name);
        return v == null ? "" : v;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Images (avatars, backgrounds): a small square in a colour taken from the name. */
    private static void sendImage(HttpExchange ex, String path) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.size());
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes.toByteArray());
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
