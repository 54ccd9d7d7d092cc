/*
 * Stand-in for the app's API server (the host behind PluginApplication.getApiUrl()), which is a
 * hosted service that no machine here reaches. One small process on 127.0.0.1, started by the tests
 * and by the README's start, that answers only the endpoints the app calls, from state it keeps in
 * memory (accounts, scores, goods, orders, uploads, media tasks, shares). Login and payment are plain
 * stand-ins: accounts are anonymous, and orders stay unpaid (only a test's markOrderPaid pays one).
 *
 * Plain Java 17 (com.sun.net.httpserver) and fastjson only, so it runs in the test JVM or on its own:
 *   java -cp <classes>:fastjson.jar apiserver.ApiServer 8080 [--https 443] [--hosts <file>]
 *
 * Protocol, as the app's callers use it: every API call is a POST of a JSON body (HttpUtils.postJson;
 * the Bunker stand-in is an identity transform, so the body is plain UTF-8 JSON) with the headers
 * xgm-token (the account's token, when logged in) and xgm-package-name. The reply is JSON
 * {status, msg, data}: status 0 is success, any other status is an error code the screens test.
 *
 * Outside hosts: with an HTTPS listener (start(port, httpsPort), usually 443) and a hosts file from
 * writeHostsFile(..) passed as -Djdk.net.hosts.file, the names in OUTSIDE_HOSTS resolve to 127.0.0.1
 * and this server answers them: the NetworkChecker probes (any GET), statistic.example/matomo.php
 * (recorded, see getStatisticHits) and the COS bucket host. trustStandInCertificate() makes the JVM
 * trust the self-signed certificate.
 *
 * Uploads: /api/infra/bucket/tx/config hands out bucket, region, uploadPath and baseUrl. The COS
 * stand-in (com.tencent.cos.xml.CosXmlService) stores an object with key K in the file
 * <cos.standin.dir>/<bucket>/K; this server reads and writes the same files (see Media) and serves
 * them by GET (and stores them by PUT) at either
 *   {baseUrl}/K               (baseUrl = http://127.0.0.1:<port>/cos/<bucket>), or
 *   https://<bucket>.cos.<region>.myqcloud.com/K   (COS_HOST, the stand-in's accessUrl).
 * In one JVM, start() gives cos.standin.dir a fresh temp directory when it is unset; main() uses the
 * COS stand-in's default, <java.io.tmpdir>/cos, so that a separate app process finds the same files.
 */
package apiserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ApiServer {

    static final String BUCKET = "imagetools-1250000000";
    static final String REGION = "ap-guangzhou";
    /** Host of the COS bucket, as the real COS SDK would address it. */
    public static final String COS_HOST = BUCKET + ".cos." + REGION + ".myqcloud.com";
    /** Hosts outside the API URL that the app calls; writeHostsFile maps them to 127.0.0.1. */
    public static final List<String> OUTSIDE_HOSTS = List.of("www.wechat.com", "www.google.com",
            "developer.huawei.com", "statistic.example", COS_HOST);
    static final String APK_PATH = "/download/app-release.apk";

    /** One API endpoint: reads the call and returns the reply's data, or throws ApiError. */
    interface Endpoint {
        Object call(Call call);
    }

    /** A non-zero reply status with its message. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** One API request: the JSON body and the caller's token. */
    final class Call {
        final JSONObject body;
        final String token;

        Call(JSONObject body, String token) {
            this.body = body;
            this.token = token;
        }

        /** The account behind the token; a missing or unknown token (or another account's id) is 100003. */
        Accounts.Account account() {
            Accounts.Account account = accounts.byToken(token);
            Long bodyId = longOf(body.get("accountId"));
            if (account == null || (bodyId != null && bodyId != account.id)) {
                throw new ApiError(100003, "session expired");
            }
            return account;
        }

        String string(String key) {
            return body.getString(key);
        }

        Long number(String key) {
            return longOf(body.get(key));
        }
    }

    private final Object lock = new Object();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final List<Map<String, String>> statisticHits = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private HttpsServer https;
    private final String url;
    private final byte[] apk;
    /** The upload directory this server made (and removes at stop), or null. */
    private Path objectDir;

    final AppConfig config;
    final Accounts accounts;
    final Shop shop;
    final Media media;

    private ApiServer(int port) throws IOException {
        if (System.getProperty(Media.OBJECT_DIR_PROPERTY) == null) {
            objectDir = Files.createTempDirectory("cos-standin");
            System.setProperty(Media.OBJECT_DIR_PROPERTY, objectDir.toString());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        config = new AppConfig(url);
        accounts = new Accounts();
        shop = new Shop(accounts);
        media = new Media(url, accounts);
        config.register(endpoints);
        accounts.register(endpoints);
        shop.register(endpoints);
        media.register(endpoints);
        apk = buildApk();
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    /**
     * Starts the stand-in on 127.0.0.1:port and also an HTTPS listener on 127.0.0.1:httpsPort (443
     * for the hosts-file run) with a self-signed certificate for OUTSIDE_HOSTS.
     */
    public static ApiServer start(int port, int httpsPort) throws IOException {
        ApiServer server = new ApiServer(port);
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
            https.createContext("/", server::handle);
            https.setExecutor(server.executor);
            server.https = https;
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        server.http.start();
        server.https.start();
        return server;
    }

    /** http://127.0.0.1:port, the value for the app's api_url setting. */
    public String getUrl() {
        return url;
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
        executor.shutdownNow();
        if (objectDir != null) {
            System.clearProperty(Media.OBJECT_DIR_PROPERTY);
            try (Stream<Path> files = Files.walk(objectDir)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes a hosts file (for -Djdk.net.hosts.file) that maps localhost and OUTSIDE_HOSTS to 127.0.0.1. */
    public static void writeHostsFile(Path file) throws IOException {
        Tls.writeHostsFile(file, OUTSIDE_HOSTS);
    }

    /**
     * Makes this JVM trust the HTTPS listener's self-signed certificate (made now if it does not
     * exist yet) by pointing javax.net.ssl.trustStore at a truststore holding it, and returns that
     * truststore. Call it before the app builds its HTTP client: a client keeps the trust it was
     * built with.
     */
    public static Path trustStandInCertificate() {
        Path trustStore = Tls.trustStore();
        useTrustStore(trustStore);
        return trustStore;
    }

    /** Points javax.net.ssl.trustStore at a truststore, e.g. the one a separate server process printed. */
    public static void useTrustStore(Path trustStore) {
        Tls.useTrustStore(trustStore);
    }

    // ---- test hooks

    /** Marks a waiting order paid, as a payment notice would; false if no such unpaid order. */
    public boolean markOrderPaid(String tradeNo) {
        synchronized (lock) {
            return shop.markPaid(tradeNo);
        }
    }

    /** Sets a top-level key of the config that /api/app/config/info returns (null removes it). */
    public void setConfigValue(String key, Object value) {
        synchronized (lock) {
            config.set(key, value);
        }
    }

    /** Leaves this key out of the config the app gets, until setConfigValue(key, null) restores its default. */
    public void omitConfigValue(String key) {
        synchronized (lock) {
            config.omit(key);
        }
    }

    /** Sets a key of the config's custom_data (the app's remote config; null removes it). */
    public void setCustomData(String key, Object value) {
        synchronized (lock) {
            config.setCustom(key, value);
        }
    }

    /** The query parameters of each hit on /matomo.php, oldest first. */
    public List<Map<String, String>> getStatisticHits() {
        synchronized (lock) {
            return new ArrayList<>(statisticHits);
        }
    }

    /** The feedback posts received, oldest first. */
    public List<JSONObject> getFeedbacks() {
        synchronized (lock) {
            return accounts.feedbacks();
        }
    }

    /** Whether the stand-in holds the account with this id (unregister removes it). */
    public boolean hasAccount(long accountId) {
        synchronized (lock) {
            return accounts.byId(accountId) != null;
        }
    }

    /** The bytes stored under an uploaded object key, or null. */
    public byte[] getUploadedObject(String key) {
        synchronized (lock) {
            Media.StoredObject object = media.object(key);
            return object == null ? null : object.bytes;
        }
    }

    /** The media tasks created through /api/image/proccess (and not deleted), oldest first. */
    public List<JSONObject> getMediaTasks() {
        synchronized (lock) {
            return media.tasks();
        }
    }

    /** The share links created through /api/mediatask/output/create/share, oldest first. */
    public List<JSONObject> getShares() {
        synchronized (lock) {
            return media.shares();
        }
    }

    /**
     * Finishes a media task as the server's worker would: output becomes the task's one output file
     * (stored with the uploads, under output/) and the task SUCCESS. False if there is no such task.
     */
    public boolean completeTask(long taskId, String name, byte[] output) throws IOException {
        synchronized (lock) {
            return media.completeTask(taskId, name, output);
        }
    }

    /** Forgets a login token, as a session that expired on the server does; false if it was unknown. */
    public boolean expireSession(String token) {
        synchronized (lock) {
            return accounts.expire(token);
        }
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String host = hostOf(exchange);
            if (host.equals(COS_HOST)) {
                handleObject(exchange, method, path.substring(1));
            } else if (path.startsWith("/api/")) {
                handleApi(exchange, method, path);
            } else if (path.startsWith("/cos/" + BUCKET + "/")) {
                handleObject(exchange, method, path.substring(("/cos/" + BUCKET + "/").length()));
            } else if (path.equals("/matomo.php")) {
                synchronized (lock) {
                    statisticHits.add(queryOf(exchange));
                }
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (path.equals(APK_PATH)) {
                send(exchange, 200, "application/vnd.android.package-archive", apk);
            } else if (path.startsWith("/s/")) {
                Media.StoredObject object;
                synchronized (lock) {
                    object = media.sharedObject(path.substring(3));
                }
                sendObject(exchange, object);
            } else if (path.startsWith("/static/idphoto/")) {
                byte[] png;
                synchronized (lock) {
                    png = media.templateThumbnail(path.substring("/static/idphoto/".length()));
                }
                if (png == null) {
                    sendText(exchange, 404, "not found");
                } else {
                    send(exchange, 200, "image/png", png);
                }
            } else if (path.startsWith("/infra/trade/alipay/launch/")) {
                String page;
                synchronized (lock) {
                    page = shop.alipayLaunchPage(path.substring("/infra/trade/alipay/launch/".length()));
                }
                sendHtml(exchange, page == null ? 404 : 200, page == null ? "No such order." : page);
            } else if (path.startsWith("/pages/")) {
                sendHtml(exchange, 200, "Stand-in page: " + path.substring("/pages/".length()));
            } else if (path.equals("/")) {
                // The NetworkChecker probes (www.wechat.com and the like) only need an answer.
                sendHtml(exchange, 200, host + " (stand-in)");
            } else {
                sendText(exchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void handleApi(HttpExchange exchange, String method, String path) throws IOException {
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null || !"POST".equals(method)) {
            sendJson(exchange, 404, reply(404, "no such endpoint", null));
            return;
        }
        String text = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
        JSONObject reply;
        try {
            JSONObject body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
            Call call = new Call(body == null ? new JSONObject() : body, exchange.getRequestHeaders().getFirst("xgm-token"));
            synchronized (lock) {
                reply = reply(0, "ok", endpoint.call(call));
            }
        } catch (ApiError e) {
            reply = reply(e.status, e.getMessage(), null);
        } catch (com.alibaba.fastjson.JSONException e) {
            reply = reply(100001, "bad request", null);
        }
        sendJson(exchange, 200, reply);
    }

    private void handleObject(HttpExchange exchange, String method, String key) throws IOException {
        key = URLDecoder.decode(key, StandardCharsets.UTF_8);
        if ("PUT".equals(method) || "POST".equals(method)) {
            byte[] bytes = readBody(exchange);
            String md5;
            try {
                synchronized (lock) {
                    md5 = media.putObject(key, bytes).md5;
                }
            } catch (IOException e) {
                sendText(exchange, 400, e.getMessage());
                return;
            }
            exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            send(exchange, 200, "text/plain", new byte[0]);
        } else {
            Media.StoredObject object;
            synchronized (lock) {
                object = media.object(key);
            }
            sendObject(exchange, object);
        }
    }

    private static JSONObject reply(int status, String msg, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("status", status);
        reply.put("msg", msg);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    private static String hostOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.lastIndexOf(':');
        return (colon > 0 ? host.substring(0, colon) : host).toLowerCase();
    }

    private static Map<String, String> queryOf(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void sendObject(HttpExchange exchange, Media.StoredObject object) throws IOException {
        if (object == null) {
            sendText(exchange, 404, "not found");
        } else {
            send(exchange, 200, object.contentType, object.bytes);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange exchange, int code, String text) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + text + "</title></head><body><p>"
                + text + "</p></body></html>";
        send(exchange, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The update download: a small zip named like an APK (it is not installable). */
    private static byte[] buildApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Update package served by the API server stand-in.\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** One page (0-based) of items, shaped as the app reads it: content, number, totalPages, last. */
    static JSONObject page(List<JSONObject> items, int number, int size) {
        int from = Math.min(Math.max(number, 0) * size, items.size());
        int to = Math.min(from + size, items.size());
        int totalPages = (items.size() + size - 1) / size;
        JSONObject page = new JSONObject(true);
        page.put("content", new JSONArray(new ArrayList<>(items.subList(from, to))));
        page.put("number", number);
        page.put("size", size);
        page.put("totalElements", items.size());
        page.put("totalPages", totalPages);
        page.put("first", number <= 0);
        page.put("last", number >= totalPages - 1);
        return page;
    }

    static Long longOf(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Runs the stand-in as its own process: ApiServer port [--https httpsPort] [--hosts file].
     * Prints the URL (and the truststore with --https), then serves until killed.
     */
    public static void main(String[] args) throws Exception {
        if (System.getProperty(Media.OBJECT_DIR_PROPERTY) == null) {
            System.setProperty(Media.OBJECT_DIR_PROPERTY, Paths.get(System.getProperty("java.io.tmpdir"), "cos").toString());
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Integer httpsPort = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if ("--https".equals(args[i])) {
                httpsPort = Integer.parseInt(args[i + 1]);
            } else if ("--hosts".equals(args[i])) {
                writeHostsFile(Paths.get(args[i + 1]));
            }
        }
        ApiServer server = httpsPort == null ? start(port) : start(port, httpsPort);
        System.out.println("API server stand-in: " + server.getUrl());
        System.out.println("uploads: " + System.getProperty(Media.OBJECT_DIR_PROPERTY));
        if (httpsPort != null) {
            System.out.println("truststore: " + Tls.trustStore() + " (password " + Tls.PASSWORD + ")");
        }
        Thread.currentThread().join();
    }
}
