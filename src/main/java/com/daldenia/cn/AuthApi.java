/*
 * Sends the app's API calls as encrypted JSON POSTs and returns the decrypted replies, either to
 * callbacks on the main thread or as Result values on the calling thread. Every non-streaming
 * entry ends in exchangeAt, which seals the body with ApiCrypto, writes it, reads and unseals the
 * reply, and turns any failure into an ApiException flagged as network and notSent. The layers
 * above choose a base through ServerRouter, switch nodes, and repeat tries on 500 or 429 with
 * growing waits. Depending on the entry, they also report to MaintenanceGate, SessionGate and
 * ProblemReporter. Streaming calls read line-delimited encrypted frames and register their
 * connection so that abortStream can cut them off. initialize must run first, because the request
 * paths refuse to work without the stored application context.
 */
package com.daldenia.cn;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 认证与业务接口的统一请求入口：请求体加密后以 POST 发出，响应解密后回调。
 */
public final class AuthApi {
    /**
     * The connect timeout is fixed for every request; only the read timeout varies by caller, for
     * example phone-auth calls pass 25 000 ms instead of READ_TIMEOUT_MS.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    // 网络请求线程池：固定 6 条守护线程，30s 空闲回收。
    private static final ExecutorService NETWORK_EXECUTOR = newNetworkExecutor();
    /**
     * post dispatches its callbacks through this handler, so they run on the main thread rather
     * than on the pool thread that did the network work.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * markPlanBilling adds this key, set to true, to bodies that do not already carry it; it is
     * package-visible so other classes can set the value themselves.
     */
    static final String PLAN_BILLING_FIELD = "plan_billing";

    // 自动重试：最多 3 次，间隔按 600ms 指数递增，429 时加倍。
    private static final int MAX_AUTO_RETRIES = 3;
    /**
     * waitBeforeRetry shifts this base wait left by the attempt number.
     */
    private static final long RETRY_BASE_DELAY_MS = 600L;

    /**
     * Pool threads read this without locking, hence volatile. Until initialize sets it, exchangeAt
     * and postStreamOnce throw an IllegalStateException that becomes a transport failure.
     */
    private static volatile Context applicationContext;

    /**
     * 运行中的流式生成按会话 id 登记的活动连接，供 abortStream 断开。
     */
    private static final Map<String, HttpURLConnection> STREAMS = new ConcurrentHashMap<>();

    /**
     * Looked up on every call and not stored here, so each request follows whatever ApiEnvironment
     * returns at that moment.
     */
    private static String apiBaseUrl() {
        return ApiEnvironment.baseUrl();
    }

    private AuthApi() {
    }

    private static ExecutorService newNetworkExecutor() {
        // Core and maximum size are both 6 and the queue is unbounded, so the pool never grows
        // past six threads and extra work waits in the queue.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(6, 6, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "daldenia-api");
            // Daemon threads do not keep the process alive for pending requests.
            thread.setDaemon(true);
            return thread;
        });
        // Lets even the core threads exit after 30 s idle, so an idle app holds no network
        // threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** 指定路径在当前节点路由下的完整地址。 */
    static String pageUrl(String path) {
        // ServerRouter picks the base for this path, with the main site as the default; the path
        // is appended exactly as given.
        return ServerRouter.baseFor(path, apiBaseUrl()) + path;
    }

    /**
     * 主站基地址。
     */
    static String mainBaseUrl() {
        return apiBaseUrl();
    }

    /**
     * 主站 host。
     */
    static String apiHost() {
        return Uri.parse(apiBaseUrl()).getHost();
    }

    public static void initialize(Context context) {
        // Keeps the application context rather than the one passed in, so this static field does
        // not hold on to an Activity.
        applicationContext = context.getApplicationContext();
        ApiEnvironment.initialize(applicationContext);
        AppPrompts.initialize(applicationContext);
        DataSync.initialize(applicationContext);
        ServerRouter.restore(applicationContext);
    }

    /**
     * Uses the default 15 s read timeout and the shared pool; the callback fires on the main
     * thread.
     */
    public static void login(String username, String password, Callback callback) {
        post("login.php", payload(
                "username", username,
                "password", password
        ), callback);
    }

    public static void phoneAuthConfig(Callback callback) {
        // The body starts empty, but exchange still adds plan_billing before sending.
        post("phone_auth_config.php", new JSONObject(), callback);
    }

    /**
     * purpose is "register" or "login" depending on the flag; the phone-auth calls get a 25 s read
     * timeout.
     */
    public static void phoneAuthExchange(String accessToken, boolean register, Callback callback) {
        post("phone_auth_exchange.php", payload(
                "access_token", accessToken,
                "purpose", register ? "register" : "login"
        ), callback, 25_000);
    }

    public static void phoneAuthSmsSend(String phone, boolean register, Callback callback) {
        post("phone_auth_sms_send.php", payload(
                "phone", phone,
                "purpose", register ? "register" : "login"
        ), callback, 25_000);
    }

    public static void phoneAuthSmsVerify(String ticket, String code, Callback callback) {
        post("phone_auth_sms_verify.php", payload(
                "ticket", ticket,
                "code", code
        ), callback, 25_000);
    }

    public static void phoneAuthRegister(String registrationTicket, String username,
                                         String password, String invitationCode,
                                         Callback callback) {
        post("phone_auth_register.php", payload(
                "registration_ticket", registrationTicket,
                "username", username,
                "password", password,
                "invitation_code", invitationCode
        ), callback, 25_000);
    }

    public static void registerSendCode(String username, String phone, String password, Callback callback) {
        post("register_send_code.php", payload(
                "username", username,
                "phone", phone,
                "password", password
        ), callback);
    }

    public static void registerStatus(Callback callback) {
        post("register_status.php", new JSONObject(), callback);
    }

    public static void passwordResetSend(String channel, String target, Callback callback) {
        // The target's key follows the channel: "sms" sends it as phone, and any other channel,
        // including null, sends it as email.
        post("password_reset_send.php", payload(
                "channel", channel,
                "sms".equals(channel) ? "phone" : "email", target
        ), callback);
    }

    public static void passwordResetVerify(String ticket, String code, Callback callback) {
        post("password_reset_verify.php", payload(
                "ticket", ticket,
                "code", code
        ), callback);
    }

    public static void passwordResetComplete(String resetToken, String password, Callback callback) {
        post("password_reset_complete.php", payload(
                "reset_token", resetToken,
                "password", password
        ), callback);
    }

    public static void registerSendEmailCode(String username, String email, String password, Callback callback) {
        // Same endpoint as registerSendCode, told apart by email in place of phone and an explicit
        // channel of "email".
        post("register_send_code.php", payload(
                "username", username,
                "email", email,
                "password", password,
                "channel", "email"
        ), callback);
    }

    public static void registerVerifySms(String ticket, String code, Callback callback) {
        post("register_verify_sms.php", payload(
                "ticket", ticket,
                "code", code
        ), callback);
    }

    public static void registerEmailFallback(String ticket, String email, Callback callback) {
        post("register_email_fallback.php", payload(
                "ticket", ticket,
                "email", email
        ), callback);
    }

    public static void verifyRegistrationEmailCode(String ticket, String code, Callback callback) {
        post("verify_code.php", payload(
                "ticket", ticket,
                "code", code
        ), callback);
    }

    public static void completeRegistration(String registrationToken, String invitationCode, Callback callback) {
        post("complete_registration.php", payload(
                "registration_token", registrationToken,
                "invitation_code", invitationCode
        ), callback);
    }

    public static void logout(String sessionToken, Callback callback) {
        post("logout.php", payload("session_token", sessionToken), callback);
    }

    /**
     * Reads the values as alternating key and value, so ("a","1","b","2") gives {"a":"1","b":"2"}.
     * An odd count runs past the array and, like any failing put, surfaces as an
     * IllegalStateException. A repeated key keeps the later value.
     */
    static JSONObject payload(String... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put(values[index], values[index + 1]);
            }
        } catch (Exception error) {
            throw new IllegalStateException("Could not create API request", error);
        }
        return object;
    }

    static void post(String path, JSONObject body, Callback callback) {
        post(path, body, callback, READ_TIMEOUT_MS);
    }

    static void post(String path, JSONObject body, Callback callback, int readTimeoutMs) {
        post(path, body, callback, readTimeoutMs, NETWORK_EXECUTOR);
    }

    static void post(String path, JSONObject body, Callback callback, int readTimeoutMs,
                       Executor executor) {
        // The whole exchange, including retries and their sleeps, runs on the executor; only the
        // callback dispatch returns to the main thread.
        executor.execute(() -> {
            try {
                Exchange exchange = exchange(path, body, readTimeoutMs);
                // A parsed reply that is not 2xx with success true counts as a failure, for
                // example HTTP 200 with success false.
                if (!exchange.isSuccess()) {
                    String message = exchange.failureMessage();
                    String errorCode = exchange.response.optString("error_code", "");
                    int statusCode = exchange.statusCode;
                    JSONObject failureResponse = exchange.response;
                    // 会话失效等由 SessionGate 接管的失败不再回调
                    if (SessionGate.swallow(applicationContext, body, statusCode, failureResponse)) return;
                    MAIN_HANDLER.post(() -> {
                        // ResponseCallback is tested first because it is also a DetailedCallback;
                        // swapping the two checks would lose the response argument.
                        if (callback instanceof ResponseCallback) {
                            ((ResponseCallback) callback).onFailure(message, errorCode, statusCode, failureResponse);
                        } else if (callback instanceof DetailedCallback) {
                            ((DetailedCallback) callback).onFailure(message, errorCode, statusCode);
                        } else {
                            callback.onFailure(message);
                        }
                    });
                    return;
                }
                MAIN_HANDLER.post(() -> callback.onSuccess(exchange.response));
            } catch (ApiException error) {
                String message = error.getMessage();
                MAIN_HANDLER.post(() -> callback.onFailure(message));
            }
        });
    }

    /**
     * Runs on the caller's thread with the same retries as post, so it may sleep. A parsed failure
     * is rethrown as an ApiException carrying the status and error_code, with network and notSent
     * left false.
     */
    static JSONObject postBlocking(String path, JSONObject body, int readTimeoutMs)
            throws ApiException {
        Exchange exchange = exchange(path, body, readTimeoutMs);
        if (!exchange.isSuccess()) {
            throw new ApiException(exchange.failureMessage(), exchange.statusCode,
                    exchange.response.optString("error_code", ""));
        }
        return exchange.response;
    }

    /**
     * Never throws. A parsed reply becomes a success or failure Result; a transport failure
     * becomes a Result with transport true, no response and an empty error code.
     */
    static Result postForResult(String path, JSONObject body, int readTimeoutMs) {
        try {
            Exchange exchange = exchange(path, body, readTimeoutMs);
            return new Result(exchange.isSuccess(), false, exchange.statusCode, exchange.response,
                    exchange.isSuccess()
                            ? exchange.response.optString("message", "")
                            : exchange.failureMessage(),
                    exchange.response.optString("error_code", ""));
        } catch (ApiException error) {
            return new Result(false, true, error.statusCode, null, error.getMessage(), "");
        }
    }

    /**
     * 单次请求，不自动重试。
     */
    static Result postForResultOnce(String path, JSONObject body, int readTimeoutMs) {
        // The body is marked here because exchangeMonitored, unlike exchange, does not mark it.
        markPlanBilling(body);
        try {
            // Makes one monitored try, although exchangeOnce may still try another base inside it.
            Exchange exchange = exchangeMonitored(path, body, readTimeoutMs);
            return new Result(exchange.isSuccess(), false, exchange.statusCode, exchange.response,
                    exchange.isSuccess()
                            ? exchange.response.optString("message", "")
                            : exchange.failureMessage(),
                    exchange.response.optString("error_code", ""));
        } catch (ApiException error) {
            return new Result(false, true, error.statusCode, null, error.getMessage(), "");
        }
    }

    /**
     * 指定路径在当前节点路由下应使用的基地址。
     */
    static String baseFor(String path) {
        return ServerRouter.baseFor(path, apiBaseUrl());
    }

    /**
     * 固定基地址的单次请求，不切换节点、不重试。
     */
    static Result postForResultPinned(String base, String path, JSONObject body, int readTimeoutMs) {
        try {
            Exchange exchange = exchangeAt(base, path, body, readTimeoutMs);
            // Reports to ProblemReporter but not to MaintenanceGate, and this path does not add
            // plan_billing.
            ProblemReporter.record(path, body, exchange.statusCode, exchange.response, "");
            return new Result(exchange.isSuccess(), false, exchange.statusCode, exchange.response,
                    exchange.isSuccess()
                            ? exchange.response.optString("message", "")
                            : exchange.failureMessage(),
                    exchange.response.optString("error_code", ""));
        } catch (ApiException error) {
            ProblemReporter.record(path, body, error.statusCode, null, error.getMessage());
            return new Result(false, true, error.statusCode, null, error.getMessage(), "");
        }
    }

    /**
     * 指定基地址的请求：未发出的网络失败可换一次基地址，其余按状态码自动重试；结果记下最终使用的基地址。
     */
    static Result postForResultVia(String base, String path, JSONObject body, int readTimeoutMs) {
        markPlanBilling(body);
        ApiException last = null;
        Exchange exchange = null;
        int attempt = 0;
        // Allows at most one base switch per call, so two unreachable bases cannot bounce the
        // request back and forth.
        boolean switchedBase = false;
        while (true) {
            last = null;
            exchange = null;
            int status;
            try {
                exchange = exchangeAt(base, path, body, readTimeoutMs);
                MaintenanceGate.observe(applicationContext, path, exchange.statusCode, exchange.response);
                ProblemReporter.record(path, body, exchange.statusCode, exchange.response, "");
                if (exchange.isSuccess()) return resultOf(exchange).at(base);
                status = exchange.statusCode;
            } catch (ApiException error) {
                ProblemReporter.record(path, body, error.statusCode, null, error.getMessage());
                status = error.statusCode;
                if (error.network) {
                    // Called on every network failure, so the router learns of the failure even
                    // when no switch follows.
                    String fallback = ServerRouter.chatBaseFailed(applicationContext, base);
                    // Switches only when nothing reached the server, no switch has happened yet,
                    // and the router offers a different base. The switch does not count as an
                    // attempt and has no wait.
                    if (error.notSent && !switchedBase && fallback != null && !fallback.equals(base)) {
                        switchedBase = true;
                        base = fallback;
                        continue;
                    }
                }
                last = error;
            }
            // Same rule as exchange: three 500 replies in a row give waits of 600, 1200 and 2400
            // ms, and four tries in all on the final base.
            if (attempt >= MAX_AUTO_RETRIES || !isAutoRetriedStatus(status)) break;
            if (!waitBeforeRetry(attempt, status)) break;
            attempt++;
        }
        // The last try threw, so the result is a transport Result tagged with the base in use,
        // which may be the fallback.
        if (last != null) return new Result(false, true, last.statusCode, null, last.getMessage(), "").at(base);
        // The last try got a reply that is not a success, for example a 429 after the retries ran
        // out.
        return resultOf(exchange).at(base);
    }

    /**
     * A success keeps the server message or an empty string; a failure uses failureMessage, so its
     * message is never empty.
     */
    private static Result resultOf(Exchange exchange) {
        return new Result(exchange.isSuccess(), false, exchange.statusCode, exchange.response,
                exchange.isSuccess()
                        ? exchange.response.optString("message", "")
                        : exchange.failureMessage(),
                exchange.response.optString("error_code", ""));
    }

    /**
     * 指定基地址下的单次请求。
     */
    static Result postForResultAt(String base, String path, JSONObject body, int readTimeoutMs) {
        // A bare single try: no plan_billing mark, no gate or problem reporting, and no node
        // switching.
        try {
            Exchange exchange = exchangeAt(base, path, body, readTimeoutMs);
            return new Result(exchange.isSuccess(), false, exchange.statusCode, exchange.response,
                    exchange.isSuccess()
                            ? exchange.response.optString("message", "")
                            : exchange.failureMessage(),
                    exchange.response.optString("error_code", ""));
        } catch (ApiException error) {
            return new Result(false, true, error.statusCode, null, error.getMessage(), "");
        }
    }

    /**
     * 中止一条登记的流式生成：断开其活动连接。未登记时直接返回。
     */
    static void abortStream(String sessionId) {
        // Uses remove rather than get, so a second abort for the same id does nothing; a null id
        // counts as unregistered.
        HttpURLConnection active = sessionId == null ? null : STREAMS.remove(sessionId);
        if (active == null) return;
        try {
            // Errors from disconnect are ignored because the stream is being abandoned anyway.
            active.disconnect();
        } catch (Exception ignored) {
        }
    }

    /**
     * 流式生成：响应为按行分隔的 Base64 加密帧，逐帧交给 listener，直到 done 或 error 帧。
     */
    static Result postStream(String path, JSONObject body, int readTimeoutMs,
                               String controlSessionId, FrameListener listener) {
        return postStreamAt(null, path, body, readTimeoutMs, controlSessionId, listener);
    }

    /**
     * 指定基地址的流式生成；base 为 null 时按路由选择。
     */
    static Result postStreamAt(String base, String path, JSONObject body, int readTimeoutMs,
                               String controlSessionId, FrameListener listener) {
        Result result = postStreamOnce(base, path, body, readTimeoutMs, controlSessionId, listener);
        // The message is reported only for transport failures; for server-side failures the
        // response carries the detail.
        ProblemReporter.record(path, body, result.statusCode, result.response,
                result.transport ? result.message : "");
        return result;
    }

    private static Result postStreamOnce(String base, String path, JSONObject body, int readTimeoutMs,
                               String controlSessionId, FrameListener listener) {
        HttpURLConnection conn = null;
        int statusCode = -1;
        try {
            // Marked before encryption so that plan_billing ends up inside the sealed body.
            markPlanBilling(body);
            Context context = applicationContext;
            // Same guard as exchangeAt; the exception becomes a transport Result with status -1.
            if (context == null) throw new IllegalStateException("应用加密服务未初始化");
            ApiCrypto.SealedRequest sealed = ApiCrypto.encrypt(context, body);
            if (base == null) base = ServerRouter.baseFor(path, mainBaseUrl());
            conn = openPost(base + path, readTimeoutMs);
            // Overrides the application/json Accept header set by openPost and lists the frame
            // format first.
            conn.setRequestProperty("Accept", "application/x-daldenia-frames, application/json");
            // Registered before connect so that abortStream can reach the connection through the
            // whole call, including the write and the frame loop.
            if (controlSessionId != null) STREAMS.put(controlSessionId, conn);
            conn.connect();
            try (OutputStream output = conn.getOutputStream()) {
                output.write(sealed.envelope.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Stored in the outer variable so that failures after this point still report the HTTP
            // status.
            statusCode = conn.getResponseCode();
            // 非 2xx：整段 JSON 响应，可能未加密
            if (statusCode < 200 || statusCode >= 300) {
                // Error replies are read whole; a body that neither decrypts nor parses as JSON
                // throws and ends as a transport Result with this status.
                String body2 = readResponse(conn.getErrorStream());
                JSONObject plain;
                try {
                    plain = ApiCrypto.decryptResponse(sealed, body2);
                } catch (Exception ignored) {
                    plain = new JSONObject(body2);
                }
                MaintenanceGate.observe(applicationContext, path, statusCode, plain);
                // Only non-2xx stream replies reach the gates; frames on a 2xx stream are never
                // passed to them.
                SessionGate.observe(applicationContext, path, body, statusCode, plain);
                return new Result(false, false, statusCode, plain,
                        plain.optString("message", "请求失败，请稍后再试"), plain.optString("error_code", ""));
            }
            JSONObject donePayload = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each non-blank line is one frame: Base64 text of an encrypted JSON reply,
                    // decrypted with the same sealed request.
                    String frameText = line.trim();
                    if (frameText.isEmpty()) continue;
                    JSONObject frame = ApiCrypto.decryptResponse(sealed, new String(
                            Base64.decode(frameText, Base64.NO_WRAP), StandardCharsets.UTF_8));
                    String type = frame.optString("type");
                    // done and error frames end the stream and are not passed to the listener; any
                    // other type, including a missing one, goes to it.
                    if ("done".equals(type) || "error".equals(type)) {
                        donePayload = frame;
                        break;
                    }
                    // Called on this request thread while the connection is still open.
                    if (listener != null) listener.onFrame(frame);
                }
            }
            // The stream ended without a closing frame, for example because the server closed
            // early; this is reported as a transport failure that keeps the HTTP status.
            if (donePayload == null) {
                return new Result(false, true, statusCode, null, "连接中断，请稍后再试", "");
            }
            JSONObject payload = donePayload.optJSONObject("body");
            if (payload == null) payload = new JSONObject();
            // Success needs a done frame whose body has success true; a done frame with success
            // false is a server-side failure.
            boolean success = "done".equals(donePayload.optString("type")) && payload.optBoolean("success");
            // An error frame supplies its own status, 502 if it has none; for example
            // {"type":"error","status":429} gives 429 even though the HTTP status was 200.
            int resultCode = "error".equals(donePayload.optString("type"))
                    ? donePayload.optInt("status", 502) : statusCode;
            return new Result(success, false, resultCode, payload,
                    success ? payload.optString("message", "") : payload.optString("message", "请求失败，请稍后再试"),
                    payload.optString("error_code", ""));
        } catch (Exception error) {
            // Covers failures in encryption, connecting, reading, decoding and after an abort;
            // statusCode stays -1 if the reply code was never read.
            return new Result(false, true, statusCode, null,
                    error.getMessage() == null ? "网络连接失败，请稍后再试" : error.getMessage(), "");
        } finally {
            // The two-argument remove drops the entry only while it still maps to this connection,
            // so a newer stream registered under the same id is left alone.
            if (controlSessionId != null && conn != null) STREAMS.remove(controlSessionId, conn);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 流式帧回调：在发起请求的线程调用，实现方需自行派发到 UI 线程
     */
    interface FrameListener {
        void onFrame(JSONObject frame);
    }

    private static Exchange exchange(String path, JSONObject body, int readTimeoutMs) throws ApiException {
        // Marks the body once before the loop; every repeat reuses the same marked body.
        markPlanBilling(body);
        ApiException last = null;
        Exchange exchange = null;
        // Only attempts that end with status 500 or 429 are repeated. A network failure that
        // has no status ends the loop at once.
        for (int attempt = 0; ; attempt++) {
            last = null;
            exchange = null;
            int status;
            try {
                // Each try may itself switch nodes inside exchangeOnce.
                exchange = exchangeMonitored(path, body, readTimeoutMs);
                if (exchange.isSuccess()) return exchange;
                status = exchange.statusCode;
            } catch (ApiException error) {
                last = error;
                status = error.statusCode;
            }
            // attempt counts the tries already made; stopping at 3 caps the total at four tries.
            if (attempt >= MAX_AUTO_RETRIES || !isAutoRetriedStatus(status)) break;
            // An interrupted wait stops retrying and falls through to the last outcome.
            if (!waitBeforeRetry(attempt, status)) break;
        }
        // Both variables are cleared at the top of each try, so only the final try's outcome is
        // returned or thrown.
        if (last != null) throw last;
        return exchange;
    }

    private static void markPlanBilling(JSONObject body) {
        // Changes the caller's object, and only once: an existing value, even false, is kept.
        if (body == null || body.has(PLAN_BILLING_FIELD)) return;
        try {
            body.put(PLAN_BILLING_FIELD, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * 重试前等待；被中断时恢复中断标记并放弃重试。
     */
    private static boolean waitBeforeRetry(int attempt, int statusCode) {
        // 600 ms shifted by attempt gives 600, 1200 and 2400 ms for attempts 0 to 2; for a 429
        // these double to 1200, 2400 and 4800 ms.
        long delay = RETRY_BASE_DELAY_MS << attempt;
        if (statusCode == 429) delay *= 2L;
        try {
            Thread.sleep(delay);
            return true;
        } catch (InterruptedException error) {
            // Restores the interrupt flag so that code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Every outcome goes to ProblemReporter; only parsed replies reach MaintenanceGate, and
     * failures are rethrown unchanged.
     */
    private static Exchange exchangeMonitored(String path, JSONObject body, int readTimeoutMs)
            throws ApiException {
        try {
            Exchange exchange = exchangeOnce(path, body, readTimeoutMs);
            MaintenanceGate.observe(applicationContext, path, exchange.statusCode, exchange.response);
            ProblemReporter.record(path, body, exchange.statusCode, exchange.response, "");
            return exchange;
        } catch (ApiException error) {
            ProblemReporter.record(path, body, error.statusCode, null, error.getMessage());
            throw error;
        }
    }

    private static Exchange exchangeOnce(String path, JSONObject body, int readTimeoutMs)
            throws ApiException {
        String base = ServerRouter.baseFor(path, apiBaseUrl());
        try {
            return exchangeAt(base, path, body, readTimeoutMs);
        } catch (ApiException error) {
            // 网络失败或 5xx：优先切到备用节点；已发出且不可重放的请求不再重发
            if (error.network || error.statusCode >= 500) {
                // A null from switchToBackup means no backup applies, and the checks below take
                // over.
                String backup = ServerRouter.switchToBackup(path, base);
                if (backup != null) {
                    // A request that reached the server and failed without a 5xx goes to the
                    // backup only when the router marks the path retryable; an unsent request or a
                    // 5xx always goes.
                    if (!error.notSent && error.statusCode < 500 && !ServerRouter.isRetryable(path)) throw error;
                    // Only one try on the backup; its failure propagates unchanged.
                    return exchangeAt(backup, path, body, readTimeoutMs);
                }
            }
            // 非主站节点失败时回到主站
            if (!base.equals(apiBaseUrl()) && !ServerRouter.isNodeEndpoint(path)) {
                // A 404 from a non-main node, or a network failure that was unsent or on a
                // retryable path, gets one more try on the main base.
                if ((error.statusCode == 404 || (error.network && (error.notSent || ServerRouter.isRetryable(path))))) {
                    return exchangeAt(apiBaseUrl(), path, body, readTimeoutMs);
                }
            }
            // The remaining non-network failures, such as a non-2xx body under 500 that failed to
            // parse, go straight to the caller.
            if (!error.network) throw error;
            // When every path is routed to the backup and the backup itself failed, whatever
            // leaveBackup picks gets the next try.
            if (ServerRouter.isBackupAll() && ServerRouter.BACKUP_URL.equals(base)) {
                String next = ServerRouter.leaveBackup(path, apiBaseUrl());
                // Gives up if the router offers the same base, or if the request was already sent
                // and the path is not retryable.
                if (next.equals(base) || !error.notSent && !ServerRouter.isRetryable(path)) throw error;
                return exchangeAt(next, path, body, readTimeoutMs);
            }
            String next = ServerRouter.switchAfterFailure(path, base, apiBaseUrl());
            if (next.equals(base) || !error.notSent && !ServerRouter.isRetryable(path)) throw error;
            return exchangeAt(next, path, body, readTimeoutMs);
        }
    }

    private static Exchange exchangeAt(String base, String path, JSONObject body, int readTimeoutMs)
            throws ApiException {
        HttpURLConnection connection = null;
        int statusCode = -1;
        String raw = "";
        // Set right after connect succeeds, so failures before it are flagged notSent and failures
        // from the write onward are not.
        boolean sent = false;
        try {
            Context context = applicationContext;
            if (context == null) throw new IllegalStateException("应用加密服务未初始化");
            // The sealed request holds what decryptResponse needs, so the same object is used to
            // read the reply.
            ApiCrypto.SealedRequest sealed = ApiCrypto.encrypt(context, body);
            connection = openPost(base + path, readTimeoutMs);
            connection.connect();
            sent = true;
            try (OutputStream output = connection.getOutputStream()) {
                output.write(sealed.envelope.toString().getBytes(StandardCharsets.UTF_8));
            }
            statusCode = connection.getResponseCode();
            // Non-2xx replies are read from the error stream; a parsed non-2xx reply is returned
            // as an Exchange, not thrown.
            raw = readResponse(statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            JSONObject plain;
            try {
                plain = ApiCrypto.decryptResponse(sealed, raw);
            } catch (Exception decryptError) {
                // 未加密的响应只在带 success 字段时接受
                plain = new JSONObject(raw);
                if (!plain.has("success")) {
                    // Clearing raw makes the error detail the SecurityException text instead of
                    // the unverified body.
                    raw = "";
                    throw new SecurityException("服务端响应完整性校验失败", decryptError);
                }
            }
            // SessionGate sees every parsed reply, whether or not it succeeded.
            SessionGate.observe(context, path, body, statusCode, plain);
            return new Exchange(statusCode, plain);
        } catch (Exception error) {
            String detail = raw.trim();
            // With no reply text, the detail names the exception; before initialize, for example,
            // it reads "IllegalStateException: 应用加密服务未初始化".
            if (detail.isEmpty()) {
                detail = error.getClass().getSimpleName() + ": "
                        + (error.getMessage() == null ? "无响应内容" : error.getMessage());
            }
            // For example, a 502 HTML page that neither decrypts nor parses gives "HTTP 502："
            // followed by the page text.
            String message = statusCode > 0 ? "HTTP " + statusCode + "：" + detail : detail;
            ApiException apiError = new ApiException(message, statusCode, "");
            // A JSON parse failure is not an IOException, so a bad body under 500 is not flagged
            // as network; any 5xx is, which lets callers switch nodes.
            apiError.network = error instanceof IOException || statusCode >= 500;
            // 连接建立前失败的请求视为未发出
            apiError.notSent = !sent;
            throw apiError;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static HttpURLConnection openPost(String url, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = MonitoredConnection.open(new URL(url));
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeoutMs);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static String readResponse(InputStream stream) throws Exception {
        // A missing stream yields this plaintext JSON. It fails decryption but passes the
        // success-field fallback in exchangeAt, so it ends as a failure Exchange.
        if (stream == null) return "{\"success\":false,\"message\":\"服务器未返回内容\"}";
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
        }
        return text.toString();
    }

    /**
     * The parsed reply of one try; response is never null, because exchangeAt builds an Exchange
     * only from parsed JSON.
     */
    private static final class Exchange {
        final int statusCode;
        final JSONObject response;

        Exchange(int statusCode, JSONObject response) {
            this.statusCode = statusCode;
            this.response = response;
        }

        boolean isSuccess() {
            // Both conditions must hold, so a 2xx reply without success true, or a non-2xx reply
            // with success true, is a failure.
            return statusCode >= 200 && statusCode < 300 && response.optBoolean("success");
        }

        String failureMessage() {
            // With no message, status 403 and error_code "E1" give "请求失败（HTTP 403，E1），服务器没有返回原因".
            String message = response.optString("message", "").trim();
            if (!message.isEmpty()) return message;
            String errorCode = response.optString("error_code", "").trim();
            return "请求失败（HTTP " + statusCode
                    + (errorCode.isEmpty() ? "" : "，" + errorCode)
                    + "），服务器没有返回原因";
        }
    }

    /**
     * Retries happen only for 500 and 429. Other 5xx codes and network failures without a
     * status are not retried here.
     */
    static boolean isAutoRetriedStatus(int statusCode) {
        return statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR
                || statusCode == 429;
    }

    static final class Result {
        final boolean success;
        /**
         * True when the call failed before a usable reply arrived; response is then null.
         */
        final boolean transport;
        /**
         * 请求最终使用的基地址，仅部分入口设置。
         */
        String base;
        final int statusCode;
        final JSONObject response;
        final String message;

        /**
         * Sets the field and returns the same Result, so the call can be chained when the Result
         * is created.
         */
        Result at(String base) {
            this.base = base;
            return this;
        }

        final String errorCode;

        Result(boolean success, boolean transport, int statusCode, JSONObject response,
               String message, String errorCode) {
            this.success = success;
            this.transport = transport;
            this.statusCode = statusCode;
            this.response = response;
            // message and errorCode are never null, so callers can use them without checks.
            this.message = message == null ? "" : message;
            this.errorCode = errorCode == null ? "" : errorCode;
        }

        JSONObject data() {
            // Returns an empty object when there is no response or no data object, so callers need
            // no null check.
            JSONObject data = response == null ? null : response.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        }
    }

    /**
     * Because it extends IOException, it also counts as an IOException wherever one is caught.
     * network and notSent are set after construction and stay false unless exchangeAt sets them.
     */
    static final class ApiException extends IOException {
        final int statusCode;
        final String errorCode;
        boolean network;
        boolean notSent;

        ApiException(String message, int statusCode, String errorCode) {
            super(message);
            this.statusCode = statusCode;
            this.errorCode = errorCode == null ? "" : errorCode;
        }

        boolean isRetryable() {
            // True for a missing status or any 5xx other than 500, which are the failures the
            // automatic retry loops do not repeat.
            return (statusCode <= 0 || statusCode >= 500) && !isAutoRetriedStatus(statusCode);
        }
    }

    /**
     * post calls both methods on the main thread.
     */
    public interface Callback {
        void onSuccess(JSONObject response);

        void onFailure(String message);
    }

    /**
     * post calls the richest onFailure overload the callback implements, but only for parsed
     * replies.
     */
    public interface DetailedCallback extends Callback {
        void onFailure(String message, String errorCode, int statusCode);
    }

    public interface ResponseCallback extends DetailedCallback {
        void onFailure(String message, String errorCode, int statusCode, JSONObject response);
    }
}
