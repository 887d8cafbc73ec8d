/*
 * Stand-in for the store's servers (account sign-in, profile, country settings, CMS, payment and
 * wallet, licence, social, subscriptions, user apps, market, promotion, update and file services,
 * notifications, BI collector, the SDK's identity, stats, leaderboard and purchase services, the
 * launcher's whitelist, Youku, YouTube and real-name registration). One small plain-JDK program:
 * it answers from store-data.json and from what earlier requests stored (users' tokens, countries,
 * reviews, favourites, apps taken, PINs, subscriptions records, acknowledged messages, BI logs),
 * with filters, paging and search computed from each request.
 *
 * Billing answers unpaid: a paid purchase gets a payment page that never reports payment, the
 * wallet holds nothing, no paid subscription starts and prepaid serials are refused. The licence
 * service always refuses.
 *
 * Start: "java storestub.StoreServer PORT [KEYSTORE PASSWORD]" (README); it prints its base address
 * and runs until its input closes. With a key store it also serves the hosts the app names on ports
 * 443 and 80. /__stub/requests and /__stub/bi-logs show what it received; POST /__stub/client sets
 * the client release (its JSON) that the self-update service offers; POST /__stub/retry-after sets
 * (or, with null, drops) the Retry-After seconds of the notification answer.
 */
package storestub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {

    /** A request as the handlers see it. */
    static final class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "");
            path = exchange.getRequestURI().getRawPath();
            query = parseQuery(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ENGLISH), h.getValue().get(0));
            }
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ENGLISH));
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                if (!e.isJsonObject()) return new JsonObject();
                // A field sent as null counts as not sent.
                e.getAsJsonObject().entrySet().removeIf(field -> field.getValue().isJsonNull());
                return e.getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        String q(String name) {
            return query.get(name);
        }
    }

    /** An answer: status, JSON or text body, extra headers. */
    static final class Response {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String body, String type) {
            this(status, body.getBytes(StandardCharsets.UTF_8), type);
        }

        Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(key), decode(value));
            }
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static Response json(int status, JsonElement body) {
        return new Response(status, body.toString(), "application/json; charset=utf-8");
    }

    static Response ok(JsonElement body) {
        return json(200, body);
    }

    static Response error(int status, Object code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("status", status);
        if (code instanceof Number) {
            e.addProperty("code", (Number) code);
        } else {
            e.addProperty("code", String.valueOf(code));
        }
        e.addProperty("message", message);
        return json(status, e);
    }

    static Response html(String body) {
        return new Response(200, body, "text/html; charset=utf-8");
    }

    // ------------------------------------------------------------------ state

    final JsonObject data;
    final Gson gson = new Gson();
    private String base = "";

    /** token -> user e-mail */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** e-mail -> user */
    final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** user id -> registered country */
    final Map<String, String> userCountry = new ConcurrentHashMap<>();
    /** user id -> product ids owned, with expiry (0 none) */
    final Map<String, Map<String, Long>> owned = new ConcurrentHashMap<>();
    /** user id -> favourite product ids */
    final Map<String, Map<String, JsonObject>> favourites = new ConcurrentHashMap<>();
    /** product id -> reviews */
    final Map<String, List<JsonObject>> reviews = new ConcurrentHashMap<>();
    /** user id -> PIN, tries left */
    final Map<String, String> pins = new ConcurrentHashMap<>();
    final Map<String, Integer> pinTries = new ConcurrentHashMap<>();
    /** user id -> subscription records */
    final Map<String, List<JsonObject>> subscriptionRecords = new ConcurrentHashMap<>();
    /** user id -> acknowledged message ids */
    final Map<String, List<String>> acks = new ConcurrentHashMap<>();
    /** purchase id -> pending purchase */
    final Map<String, JsonObject> purchases = new ConcurrentHashMap<>();
    /** BI log lines received */
    final List<String> biLogs = new CopyOnWriteArrayList<>();
    /** every request, as "METHOD host path" */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** user id -> stats and achievements of apps; leaderboard scores */
    final Map<String, String> stats = new ConcurrentHashMap<>();
    final Map<String, Map<String, Long>> leaderboards = new ConcurrentHashMap<>();
    /** session tokens of the stats service: token -> AES key */
    final Map<String, byte[]> sessionKeys = new ConcurrentHashMap<>();
    /** real-name registrations: token -> {code, accountId, expires} */
    final Map<String, JsonObject> realNames = new ConcurrentHashMap<>();

    private final List<HttpServer> servers = new ArrayList<>();
    private final Routes routes;

    public StoreServer() {
        this(StoreServer.class.getResourceAsStream("/store-data.json"));
    }

    public StoreServer(InputStream dataFile) {
        data = JsonParser.parseReader(new InputStreamReader(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject().deepCopy();
            users.put(user.get("email").getAsString(), user);
            if (user.has("country")) {
                userCountry.put(user.get("id").getAsString(), user.get("country").getAsString());
            }
        }
        routes = new Routes(this);
    }

    /** Starts serving plain HTTP on 127.0.0.1:port (0 picks a free port). */
    public static StoreServer start(int port) throws IOException {
        StoreServer server = new StoreServer();
        server.listen(port);
        return server;
    }

    public void listen(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        servers.add(http);
        if (base.isEmpty()) {
            base = "http://127.0.0.1:" + http.getAddress().getPort();
        }
    }

    /**
     * Also serves HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80 for the hosts the app names, with
     * the key in the PKCS#12 key store (reached through the JVM's hosts file and trust store).
     */
    public void startTls(String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        servers.add(https);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        servers.add(http);
    }

    /** The base address of the plain HTTP listener, e.g. http://127.0.0.1:8080. */
    public String getBase() {
        return base;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** Every request so far, as "METHOD host path". */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The BI log lines the collector received. */
    public List<String> getBiLogs() {
        return new ArrayList<>(biLogs);
    }

    /** Sets the version the self-update service offers. */
    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            requests.add(request.method + " " + request.host + " " + request.path);
            response = routes.route(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = error(500, 500, String.valueOf(e));
        }
        byte[] bytes = response.body;
        exchange.getResponseHeaders().set("Content-Type", response.type);
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    // ------------------------------------------------------------------ helpers for the routes

    /** The signed-in user the AuthKey header names, or null. */
    JsonObject user(Request request) {
        String token = request.header("AuthKey");
        String email = token == null ? null : tokens.get(token);
        return email == null ? null : users.get(email);
    }

    static String id(JsonObject user) {
        return user.get("id").getAsString();
    }

    JsonArray apps() {
        return data.getAsJsonArray("apps");
    }

    JsonObject appByProduct(String product) {
        for (JsonElement e : apps()) {
            if (e.getAsJsonObject().get("product").getAsString().equals(product)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject appById(String appId) {
        for (JsonElement e : apps()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(appId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static BigDecimal price(JsonObject app) {
        return new BigDecimal(app.get("price").getAsString());
    }

    String base() {
        return base;
    }

    static String gunzip(byte[] body) {
        try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    static List<String> csv(String value) {
        return value == null || value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(","));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StoreServer server = start(port);
        if (args.length > 2) {
            server.startTls(args[1], args[2].toCharArray());
        }
        System.out.println("Store stand-in at " + server.getBase());
        System.out.flush();
        // Runs until its input closes (the parent that started it ends) or it is stopped.
        while (System.in.read() != -1) {
            // nothing to read
        }
        server.stop();
        System.exit(0);
    }
}
