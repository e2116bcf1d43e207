// Stands in for the app's backend (its *.php API): a JDK HTTP server on 127.0.0.1 that opens the sealed envelope, answers from in-memory state and seals the reply.
package com.daldenia.stub;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Usage: {@code Backend backend = new Backend().start(); backend.pointApp(context);} then drive
 * the app; read {@link #requests(String)}, {@link #codes} and {@link #accounts}; {@link #stop()}
 * at the end. Endpoint groups register themselves in the constructor; tests may
 * {@link #register} a replacement for any path.
 */
public final class Backend {
    /** The app's setting that holds the API base URL (ApiEnvironment). */
    public static final String PREFS = "api_environment";
    public static final String KEY_BASE_URL = "base_url";
    private static final String PREFIX = "/api/";
    /** Answered during maintenance too: the app asks it to learn about the maintenance. */
    private static final Set<String> MAINTENANCE_EXEMPT = Collections.singleton("app_status.php");

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, Endpoint.Stream> streams = new ConcurrentHashMap<>();
    private final Map<String, Endpoint.Raw> raws = new ConcurrentHashMap<>();
    private final Map<String, SocketServer.Handler> sockets = new ConcurrentHashMap<>();
    private final List<Request> log = new ArrayList<>();

    public final Accounts accounts = new Accounts();
    public final Codes codes = new Codes();

    private volatile boolean maintenance;
    private volatile String maintenanceReason = "";
    private volatile long maintenanceEta;
    private volatile int maintenanceRetrySeconds = 30;
    private final Set<Integer> maintenanceAllowed = Collections.synchronizedSet(new HashSet<>());

    public final AuthEndpoints auth = new AuthEndpoints(this);
    public final PhoneAuthEndpoints phoneAuth = new PhoneAuthEndpoints(this);
    public final AppEndpoints app = new AppEndpoints(this);
    public final ModelEndpoints models = new ModelEndpoints(this);
    public final GroupEndpoints group = new GroupEndpoints(this);
    public final MemoryEndpoints memory = new MemoryEndpoints(this);
    public final ShopEndpoints shop = new ShopEndpoints(this);
    public final PlazaEndpoints plaza = new PlazaEndpoints(this);
    public final DecorEndpoints decor = new DecorEndpoints(this);
    public final HomeEndpoints home = new HomeEndpoints(this);
    public final MomentsEndpoints moments = new MomentsEndpoints(this);
    public final VoiceEndpoints voice = new VoiceEndpoints(this);
    public final SettingsEndpoints settings = new SettingsEndpoints(this);
    public final ChatEndpoints chat = new ChatEndpoints(this);
    public final WakeEndpoints wake = new WakeEndpoints(this);

    private HttpServer server;
    /** The address the app is given: WebSocket routes, everything else piped to {@link #server}. */
    private SocketServer front;
    private ExecutorService executor;

    /** One handled request: the opened body and what was answered. */
    public static final class Request {
        public final String method;
        public final String path;
        public final JSONObject body;
        /** The signed-in account's id, or 0. */
        public final int userId;
        public final List<JSONObject> frames = Collections.synchronizedList(new ArrayList<>());
        public volatile int status;
        public volatile JSONObject response;

        Request(String method, String path, JSONObject body, int userId) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.userId = userId;
        }

        @Override public String toString() {
            return method + " " + path + " → " + status + " " + body;
        }
    }

    public Backend register(String path, Endpoint endpoint) {
        streams.remove(path);
        endpoints.put(path, endpoint);
        return this;
    }

    public Backend registerStream(String path, Endpoint.Stream stream) {
        endpoints.remove(path);
        streams.put(path, stream);
        return this;
    }

    /** A plain (not sealed) GET or POST handler, e.g. a download page. */
    public Backend registerRaw(String path, Endpoint.Raw raw) {
        raws.put(path, raw);
        return this;
    }

    /** A WebSocket route under the API base, e.g. "v1/group/ws"; register before {@link #start()}. */
    public Backend registerSocket(String path, SocketServer.Handler handler) {
        sockets.put(path, handler);
        return this;
    }

    public synchronized Backend start() throws IOException {
        if (server != null) return this;
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        front = new SocketServer().proxyTo(server.getAddress().getPort());
        for (Map.Entry<String, SocketServer.Handler> route : sockets.entrySet()) {
            front.route(PREFIX + route.getKey(), route.getValue());
        }
        front.start();
        System.out.println("[backend] listening on " + url());
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        front.stop();
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The API base URL, ending in "/". */
    public synchronized String url() {
        if (server == null) throw new IllegalStateException("backend not started");
        return "http://127.0.0.1:" + front.port() + PREFIX;
    }

    /** Points the app at this backend: writes ApiEnvironment's base-URL setting. */
    public void pointApp(Context context) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_BASE_URL, url()).commit();
    }

    // —— maintenance ——

    /** Switches maintenance; while on, every endpoint but app_status.php answers 503 maintenance. */
    public void setMaintenance(boolean enabled, String reason, long etaEpochSeconds) {
        maintenanceReason = reason == null ? "" : reason;
        maintenanceEta = etaEpochSeconds;
        maintenance = enabled;
    }

    /** Lets this account keep using the app during maintenance. */
    public void allowDuringMaintenance(int userId) {
        maintenanceAllowed.add(userId);
    }

    public boolean maintenance() {
        return maintenance;
    }

    /** The app_status.php data for the given caller (null: signed out). */
    JSONObject maintenanceStatus(Accounts.Account account) {
        boolean allowed = maintenance && account != null && maintenanceAllowed.contains(account.id);
        return Json.obj("enabled", maintenance, "allowed", allowed, "maintenance", maintenance && !allowed,
                "eta", maintenanceEta, "retry_seconds", maintenanceRetrySeconds, "reason", maintenanceReason);
    }

    // —— request log ——

    public List<Request> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) if (request.path.equals(path)) found.add(request);
        return found;
    }

    /** The latest handled request to {@code path}, or null. */
    public Request lastRequest(String path) {
        List<Request> found = requests(path);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Waits until a request to {@code path} has been answered; returns the latest, or null on timeout. */
    public Request awaitRequest(String path, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (true) {
                for (int i = log.size() - 1; i >= 0; i--) if (log.get(i).path.equals(path)) return log.get(i);
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    public void clearLog() {
        synchronized (log) {
            log.clear();
        }
    }

    private void record(Request request, int status, JSONObject response) {
        request.status = status;
        request.response = response;
        synchronized (log) {
            log.add(request);
            log.notifyAll();
        }
    }

    // —— dispatch ——

    private void handle(HttpExchange exchange) {
        try {
            String full = exchange.getRequestURI().getPath();
            String path = full.startsWith(PREFIX) ? full.substring(PREFIX.length()) : "";
            Endpoint.Raw raw = raws.get(path);
            if (raw != null) {
                record(new Request(exchange.getRequestMethod(), path, query(exchange), 0), 200, null);
                raw.handle(exchange, this);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendPlain(exchange, 405, Json.obj("success", false, "error_code", "method_not_allowed",
                        "message", "只接受 POST"));
                return;
            }
            Envelope.Opened opened;
            try {
                opened = Envelope.open(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (Exception error) {
                JSONObject reply = Json.obj("success", false, "error_code", "bad_envelope", "message", "请求无法解密");
                record(new Request("POST", path, new JSONObject(), 0), 400, reply);
                sendPlain(exchange, 400, reply);
                return;
            }
            JSONObject body = opened.body;
            String token = body.optString("session_token", "");
            Accounts.Account account = token.isEmpty() ? null : accounts.bySession(token);
            Request request = new Request("POST", path, body, account == null ? 0 : account.id);
            Endpoint.Stream stream = streams.get(path);
            int status = 200;
            JSONObject reply;
            try {
                Endpoint endpoint = endpoints.get(path);
                if (endpoint == null && stream == null) throw new ApiError(404, "not_found", "接口不存在：" + path);
                if (maintenance && !MAINTENANCE_EXEMPT.contains(path)
                        && (account == null || !maintenanceAllowed.contains(account.id))) {
                    throw new ApiError(503, "maintenance", "系统维护中，请稍后再试")
                            .with("maintenance", maintenanceStatus(account));
                }
                // A session_token that is not live is a dead session, whatever the endpoint.
                if (!token.isEmpty() && account == null && !"logout.php".equals(path)) {
                    throw ApiError.sessionExpired("登录已过期，请重新登录");
                }
                Call call = new Call(this, path, body, account);
                if (stream != null) {
                    runStream(exchange, opened.key, call, stream, request);
                    return;
                }
                reply = endpoint.handle(call);
                if (reply == null) reply = Json.ok();
            } catch (ApiError error) {
                status = error.status;
                reply = error.body();
            } catch (Exception error) {
                error.printStackTrace();
                status = 500;
                reply = Json.obj("success", false, "error_code", "server_error", "message", "服务器内部错误：" + error);
            }
            try {
                sendSealed(exchange, opened.key, status, reply);
            } finally {
                record(request, status, reply);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void runStream(HttpExchange exchange, SecretKey key, Call call, Endpoint.Stream stream,
                           Request request) throws Exception {
        FrameWriter out = new FrameWriter(exchange, key, request);
        int status = 200;
        JSONObject body;
        try {
            body = stream.stream(call, out);
            if (body == null) body = Json.ok();
            out.send(Json.obj("type", "done", "body", body));
        } catch (ApiError error) {
            status = error.status;
            body = error.body();
            if (!out.started) {
                sendWhole(exchange, key, status, body, request);
                return;
            }
            sendQuietly(out, Json.obj("type", "error", "status", status, "body", body));
        } catch (Exception error) {
            error.printStackTrace();
            status = 500;
            body = Json.obj("success", false, "error_code", "server_error", "message", "服务器内部错误：" + error);
            if (!out.started) {
                sendWhole(exchange, key, status, body, request);
                return;
            }
            sendQuietly(out, Json.obj("type", "error", "status", status, "body", body));
        }
        record(request, status, body);
    }

    private void sendWhole(HttpExchange exchange, SecretKey key, int status, JSONObject body,
                           Request request) throws Exception {
        try {
            sendSealed(exchange, key, status, body);
        } finally {
            record(request, status, body);
        }
    }

    private static void sendQuietly(FrameWriter out, JSONObject frame) {
        try {
            out.send(frame);
        } catch (Exception ignored) {
            // The app hung up (abortStream); nothing left to tell it.
        }
    }

    /** Writes Base64 frame lines on a chunked 200 reply, headers sent with the first frame. */
    private static final class FrameWriter implements Endpoint.Frames {
        private final HttpExchange exchange;
        private final SecretKey key;
        private final Request request;
        private OutputStream output;
        boolean started;

        FrameWriter(HttpExchange exchange, SecretKey key, Request request) {
            this.exchange = exchange;
            this.key = key;
            this.request = request;
        }

        @Override public synchronized void send(JSONObject frame) throws Exception {
            if (!started) {
                exchange.getResponseHeaders().set("Content-Type", "application/x-daldenia-frames");
                exchange.sendResponseHeaders(200, 0);
                output = exchange.getResponseBody();
                started = true;
            }
            request.frames.add(frame);
            output.write((Envelope.frame(key, frame) + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
        }
    }

    private static void sendSealed(HttpExchange exchange, SecretKey key, int status, JSONObject reply)
            throws Exception {
        send(exchange, status, Envelope.seal(key, reply));
    }

    private static void sendPlain(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        send(exchange, status, reply.toString());
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) bytes.write(buffer, 0, read);
        return bytes.toByteArray();
    }

    private static JSONObject query(HttpExchange exchange) {
        JSONObject params = new JSONObject();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            try {
                params.put(name, value);
            } catch (Exception ignored) {
            }
        }
        return params;
    }
}
