/*
 * Routes the app's API calls among a main server, a roster of edge nodes fetched from the server,
 * and a fixed backup address, keeping all routing state in static volatile fields shared by the
 * caller threads and the executor. refresh runs on the executor: fetch obtains the roster from the
 * main server, then from known nodes, then from saved prefs or a resource list; measure probes
 * each usable node with a TCP connect; choose, chooseFrom and apply then set activeId and
 * activeUrl, which baseFor hands to callers. Reported failures add addresses to a timed block
 * table and trigger a new choice, and auth failures can move every endpoint to the backup. Under
 * the balanced policy, chatBase instead picks a node per request by weighted two-choice sampling
 * on utilization, with beginRound and endRound counting in-flight sessions. appContext must first
 * be set by restore, select, refresh or a similar entry point, because saving, restoring and
 * persisting the backup switch do nothing while it is null.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instances and every member is static, so one routing state is shared across the whole
 * process.
 */
final class ServerRouter {
    private static final String PREFS = "server_router";
    private static final String KEY_PINNED = "pinned_node";
    /**
     * This key and KEY_NODES get ApiEnvironment.current() appended, so each environment keeps its
     * own cached roster and dispatch settings.
     */
    private static final String KEY_DISPATCH = "dispatch_json_";
    private static final String KEY_NODES = "nodes_json_";
    private static final String KEY_BACKUP_ALL = "backup_all_endpoints";
    /**
     * Serves as a one-time migration marker: until restore finds it true, the pinned node and the
     * backup switch are wiped at startup.
     */
    private static final String KEY_POLICY = "policy_main_first_v94";
    private static final String KEY_BUCKET = "dispatch_bucket";
    /**
     * Compared by exact string against node urls, block-table keys and the current base; roster
     * urls get a trailing slash from the Node constructor, so an entry written without the slash
     * still matches this value.
     */
    static final String BACKUP_URL = "https://api.backup-node.example/api/";
    /**
     * Used as the backup node id when no roster entry points at BACKUP_URL, and as the id of the
     * node that addBackup creates.
     */
    static final String BACKUP_ID = "cloudlove";
    static final String MAIN_ID = "main";
    /**
     * applyDispatch turns any other value into main_first; within this class only POLICY_BALANCED
     * changes behaviour, through balancedActive.
     */
    static final String POLICY_MAIN_FIRST = "main_first";
    static final String POLICY_BALANCED = "balanced";
    static final String POLICY_MAIN_ONLY = "main_only";
    /**
     * Connect timeout for each ping; measure waits up to this plus one second for each probe.
     */
    private static final int PING_TIMEOUT_MS = 2500;
    private static final int LIST_TIMEOUT_MS = 10000;
    // 节点每单位负载折算的延迟惩罚（毫秒）
    private static final int LOAD_PENALTY_MS = 4;
    // 节点被判不可用后，暂行屏蔽的时长（毫秒）
    private static final long UNHEALTHY_MS = 120000;
    // 节点列表默认刷新间隔（毫秒）
    private static final long REFRESH_INTERVAL_MS = 300_000;
    // 看门狗检测间隔（毫秒）
    private static final long WATCHDOG_INTERVAL_MS = 30_000;
    // 测速结果的有效期（毫秒）
    private static final long MEASURE_INTERVAL_MS = 60000L;

    /** 可由节点处理的端点。 */
    private static final Set<String> NODE_ENDPOINTS = new HashSet<>(Arrays.asList(
            "chat_completions.php", "chat_thin.php", "chat_stream.php", "chat_servers.php",
            "model_status.php", "login.php", "logout.php", "register_send_code.php", "register_verify_sms.php",
            "register_email_fallback.php", "verify_code.php", "complete_registration.php",
            "announcements.php", "announcement_read.php", "app_version.php", "register_status.php",
            "prompt_texts.php", "password_reset_send.php", "password_reset_verify.php",
            "password_reset_complete.php"));
    /** 可安全重试的端点。 */
    private static final Set<String> RETRYABLE = new HashSet<>(Arrays.asList(
            "chat_servers.php", "model_status.php", "app_status.php", "announcements.php", "app_version.php",
            "login.php", "logout.php",
            "register_status.php", "prompt_texts.php", "phone_auth_config.php",
            "models.php", "usage_overview.php", "wallet_overview.php",
            "plan_overview.php", "features.php", "memory_status.php",
            "weather_current.php", "weather_city.php", "invite_info.php", "promo_info.php",
            "recharge_status.php", "plan_order_status.php", "reset_order_status.php",
            "voice_call.php", "voice_call_order_status.php",
            "account_info.php", "sync.php", "wiki.php", "usage_logs.php"));

    /** 登录 / 注册 / 找回密码相关端点：主服失败时可切到备用服务器。 */
    private static final Set<String> AUTH_ENDPOINTS = new HashSet<>(Arrays.asList(
            "login.php", "register_send_code.php", "register_verify_sms.php",
            "register_email_fallback.php", "verify_code.php", "complete_registration.php",
            "register_status.php", "password_reset_send.php", "password_reset_verify.php",
            "password_reset_complete.php", "phone_auth_config.php", "phone_auth_exchange.php",
            "phone_auth_sms_send.php", "phone_auth_sms_verify.php", "phone_auth_register.php"));

    /**
     * Called on the main thread after a refresh that was given a listener; auto is true when no
     * node is pinned.
     */
    interface Listener { void onNodes(List<Node> nodes, String activeId, boolean auto); }

    /**
     * The cached pool grows on demand, so the watchdog loop can hold a thread forever and a
     * refresh task can block on ping tasks submitted to this same pool without starving them.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    // 节点屏蔽表：url → 屏蔽至何时（SystemClock.elapsedRealtime）。进程级，不持久化。
    private static final Map<String, Long> UNHEALTHY = new ConcurrentHashMap<>();
    /**
     * Always replaced as a whole with a list nobody mutates afterwards, so a reader iterating the
     * reference it read never meets a concurrent change.
     */
    private static volatile List<Node> nodes = Collections.emptyList();
    private static volatile String activeId = MAIN_ID;
    private static volatile String activeUrl = null; // null = 主服务器
    /**
     * Zero means no refresh yet; refreshIfStale and chatBase treat it as stale.
     */
    private static volatile long refreshedAt = 0;
    private static volatile Context appContext;
    private static volatile boolean watchdogStarted = false;
    // 备用总开关：true = 所有端点都走备用服务器
    private static volatile boolean backupAll = false;
    // 分流策略（main_first / balanced / main_only）与灰度百分比，均由服务器下发。
    private static volatile String policy = POLICY_MAIN_FIRST;
    /**
     * Compared as bucket < rollout: 100 admits buckets 0-99, so every device, and 0 admits none.
     */
    private static volatile int rollout = 100;
    // 刷新间隔：由服务器 refresh_seconds 决定（限制在 5-300 秒），无下发默认 300 秒。
    private static volatile long refreshIntervalMs = REFRESH_INTERVAL_MS;
    // 上次测速的时刻
    private static volatile long measuredAt = 0;
    // 各节点进行中的会话数
    private static final Map<String, AtomicInteger> INFLIGHT = new ConcurrentHashMap<>();
    /**
     * Shared by drawWeighted; bucket uses its own Random for the one-time bucket draw.
     */
    private static final Random RANDOM = new Random();

    /**
     * One roster entry, fixed at construction except latencyMs, which measure, carryLatency and
     * returnToMainIfReachable write; -1 means not measured or unreachable.
     */
    static final class Node {
        final String id, name, url, status, region, version;
        final int load, capacity, weight, cpu;
        final long seenSeconds, conversations;
        final double effectiveCapacity;
        final boolean main;
        final JSONObject json;
        volatile long latencyMs = -1;

        Node(JSONObject j) {
            id = j.optString("id");
            name = j.optString("name", id);
            main = "main".equals(j.optString("role"));
            String rawUrl = j.optString("url");
            url = rawUrl.isEmpty() || rawUrl.endsWith("/") ? rawUrl : rawUrl + "/";
            // A missing status counts as offline, so such an entry is never usable.
            status = j.optString("status", "offline");
            load = j.optInt("load");
            region = j.optString("region");
            version = j.optString("version");
            conversations = j.optLong("conversations");
            capacity = j.optInt("capacity");
            seenSeconds = j.optLong("seen_seconds", -1);
            // Weight is at least 1 and defaults to 100, which is treated as a 100 percent
            // multiplier.
            weight = Math.max(1, j.optInt("weight", 100));
            double eff = j.optDouble("effective_capacity", 0);
            // Without a positive effective_capacity from the server: capacity 50 and weight 200
            // give 50 * 200 / 100 = 100, and capacity 0 gives max(1, 0) * 100 / 100 = 1.
            effectiveCapacity = (eff > 0 && !Double.isNaN(eff)) ? eff : Math.max(1, capacity) * weight / 100.0;
            // Clamped only at zero, so a reported 150 becomes 1.5 in utilization.
            cpu = Math.max(0, j.optInt("cpu", 0));
            // The raw JSON is what save writes back, and a null here marks the built-in main node,
            // which hasCapacity then rejects.
            json = j;
        }

        /** 内置的主服务器节点。 */
        Node(String id, String name) {
            // The built-in main node has an empty url and capacity 0: its address comes from
            // base(), and pickBalanced never selects it.
            this.id = id; this.name = name; this.main = true;
            this.url = ""; this.status = "online"; this.load = 0;
            this.region = ""; this.version = ""; this.conversations = 0; this.capacity = 0;
            this.seenSeconds = -1; this.weight = 100; this.effectiveCapacity = 0; this.cpu = 0;
            this.json = null;
        }

        /**
         * For the main node the address is looked up on every call, so block-table and in-flight
         * keys follow the current AuthApi.mainBaseUrl().
         */
        String base() { return main ? AuthApi.mainBaseUrl() : url; }
        /**
         * A non-main node also needs a url; the main node's address comes from AuthApi instead.
         */
        boolean usable() { return ("online".equals(status) || "busy".equals(status)) && (main || !url.isEmpty()); }
        /** 不在屏蔽期内才算健康。 */
        boolean healthy() {
            Long until = UNHEALTHY.get(base());
            // A node whose block expiry equals the current time is still blocked; it becomes
            // healthy one millisecond later.
            return until == null || until < SystemClock.elapsedRealtime();
        }
        /**
         * Latency 80 ms and load 10 give 80 + 10 * 4 = 120; an unmeasured node scores
         * Long.MAX_VALUE and so never beats a measured one.
         */
        long score() { return latencyMs < 0 ? Long.MAX_VALUE : latencyMs + (long) load * LOAD_PENALTY_MS; }
        /** 使用率 = max((会话数 + 进行中会话 + 1) / 有效容量, CPU 占用)。 */
        double utilization() {
            AtomicInteger inflight = INFLIGHT.get(base());
            // The +1 counts the session about to be placed: 9 conversations plus 2 in flight give
            // 12; with capacity 40 that is 0.3, and cpu 50 then raises the result to 0.5.
            long effective = conversations + (inflight == null ? 0 : inflight.get()) + 1;
            double byCapacity = effective / Math.max(1.0, effectiveCapacity);
            return Math.max(byCapacity, cpu / 100.0);
        }
        /**
         * Only server-described nodes with a positive capacity take part in balanced picking.
         */
        boolean hasCapacity() { return capacity > 0 && json != null; }
    }

    private ServerRouter() {}

    /** 当前请求应使用的基础地址：备用总开关优先，其次当前活跃节点，否则用 fallbackUrl。 */
    static String baseFor(String endpoint, String fallbackUrl) {
        // In debug builds the backup switch is ignored here, and in apply and restore as well.
        if (backupAll && !ApiEnvironment.isDebug()) return BACKUP_URL; // 备用总开关：所有端点都走备用
        String url = activeUrl;
        return url == null ? fallbackUrl : url;
    }

    /** 端点是否可由节点处理。 */
    static boolean isNodeEndpoint(String path) { return NODE_ENDPOINTS.contains(path); }

    /** 端点是否可安全重试。 */
    static boolean isRetryable(String path) { return RETRYABLE.contains(path); }

    /** 屏蔽失败的地址；若它是当前路线则重新选节点并刷新。返回新的基础地址。 */
    static String switchAfterFailure(String endpoint, String failedUrl, String mainUrl) {
        // The address is blocked even when it is not the current route, and the key must match the
        // exact string that node.base() produces.
        UNHEALTHY.put(failedUrl, SystemClock.elapsedRealtime() + UNHEALTHY_MS);
        String route = activeUrl;
        // A null route means the main server, so a failure of mainUrl counts as a failure of the
        // active route.
        if ((route == null ? mainUrl : route).equals(failedUrl)) {
            // Reselects from the latencies already measured, with no new probes; the refresh below
            // then fetches and measures again asynchronously.
            chooseFrom(nodes);
            Context context = appContext;
            // A failed roster fetch does not start another fetch, or an offline device loops.
            if (context != null && !"chat_servers.php".equals(endpoint)) refresh(context, null);
        }
        // While the backup switch is on this returns BACKUP_URL, because apply inside chooseFrom
        // keeps the backup route in place.
        return baseFor(endpoint, mainUrl);
    }

    static List<Node> nodes() { return nodes; }

    /** 备用总开关是否开启。 */
    static boolean isBackupAll() { return backupAll; }

    /**
     * 认证类端点失败时切到备用服务器并打开备用总开关。
     * 调试环境、非认证端点或已在备用上时返回 null。
     */
    static String switchToBackup(String endpoint, String currentBase) {
        // The checks run in order: debug builds, non-auth endpoints and a caller already on the
        // backup all get null, meaning do not switch.
        if (ApiEnvironment.isDebug()) return null;
        if (!AUTH_ENDPOINTS.contains(endpoint)) return null;
        if (BACKUP_URL.equals(currentBase)) return null;
        setBackupAll(true);
        return BACKUP_URL;
    }

    /** 屏蔽备用服务器、关闭备用总开关并重新选节点。 */
    static String leaveBackup(String endpoint, String currentBase) {
        // The backup is blocked for UNHEALTHY_MS; setBackupAll(false) must run before chooseFrom,
        // or apply would put the route straight back on the backup.
        UNHEALTHY.put(BACKUP_URL, SystemClock.elapsedRealtime() + UNHEALTHY_MS);
        setBackupAll(false);
        chooseFrom(nodes);
        return baseFor(endpoint, currentBase);
    }

    private static void setBackupAll(boolean on) {
        // Turning the switch off leaves activeId and activeUrl on the backup until a later choose
        // or apply replaces them.
        backupAll = on;
        Context context = appContext;
        if (context != null) prefs(context).edit().putBoolean(KEY_BACKUP_ALL, on).apply();
        if (on) { activeId = backupNodeId(); activeUrl = BACKUP_URL; }
    }

    /** 备用节点的 id：名册中有指向备用地址的节点就用它的 id，否则用默认 id。 */
    private static String backupNodeId() {
        // The first roster entry at the backup address wins.
        for (Node node : nodes) if (BACKUP_URL.equals(node.url)) return node.id;
        return BACKUP_ID;
    }

    /** 某节点 id 是否是备用（默认备用 id，或名册中指向备用地址的节点）。 */
    private static boolean isBackupNode(String id) {
        if (id == null || id.isEmpty()) return false;
        if (BACKUP_ID.equals(id)) return true;
        // The first entry with this id decides; an id found in the roster but pointing elsewhere
        // is not the backup.
        for (Node node : nodes) if (node.id.equals(id)) return BACKUP_URL.equals(node.url);
        return false;
    }

    /** 名册中没有备用地址的节点时追加一个备用节点（调试环境除外）。 */
    private static void addBackup(List<Node> list) {
        if (ApiEnvironment.isDebug()) return;
        // No node is added when the roster already has one at the backup address, so the list
        // holds one backup entry at most.
        for (Node node : list) if (BACKUP_URL.equals(node.url)) return;
        try {
            // The new node is online and has a url, so it is usable, but without a capacity it
            // never takes part in balanced picking; JSONObject.put declares a checked exception,
            // which is ignored.
            list.add(new Node(new JSONObject()
                    .put("id", BACKUP_ID).put("name", "备用节点").put("role", "edge")
                    .put("url", BACKUP_URL).put("status", "online").put("load", 0)
                    .put("region", BACKUP_ID)));
        } catch (Exception ignored) { }
    }

    static String activeId() { return activeId; }
    /**
     * An empty string means automatic mode.
     */
    static String pinned(Context context) { return prefs(context).getString(KEY_PINNED, ""); }
    static boolean isAuto(Context context) { return pinned(context).isEmpty(); }

    static void select(Context context, String id, Listener listener) {
        appContext = context.getApplicationContext();
        // A null or empty id unpins the node.
        prefs(context).edit().putString(KEY_PINNED, id == null ? "" : id).apply();
        // Runs before refresh so that choose inside it sees the new switch; pinning any other id
        // turns the backup switch off.
        setBackupAll(isBackupNode(id)); // 选定备用即所有端点都走备用
        refresh(context, listener);
    }

    /** 距上次刷新超过刷新间隔才刷新。 */
    static void refreshIfStale(Context context) {
        appContext = context.getApplicationContext();
        // refreshIntervalMs stays between 5 and 300 seconds, as clamped by applyDispatch.
        if (refreshedAt != 0 && SystemClock.elapsedRealtime() - refreshedAt <= refreshIntervalMs) return;
        refresh(context, null);
    }

    /**
     * 启动进程级看门狗：前台时定期探测当前路线，不通则切换；
     * 自动模式下若当前不在主服，则尝试切回主服。
     */
    static void startWatchdog(Context context) {
        appContext = context.getApplicationContext();
        if (watchdogStarted) return;
        // A second call only updates appContext and returns.
        watchdogStarted = true;
        EXECUTOR.execute(() -> {
            while (true) {
                // The loop sleeps first, so the first probe comes 30 seconds after start, and it
                // ends only when interrupted.
                try { Thread.sleep(WATCHDOG_INTERVAL_MS); } catch (InterruptedException e) { return; }
                if (!DaldeniaApplication.isAppInForeground()) continue; // 仅在前台检测
                String route = activeUrl;
                String target = route == null ? AuthApi.mainBaseUrl() : route;
                // The main server's host comes from AuthApi.apiHost(); a node route's host is
                // parsed from its url.
                String host = route == null ? AuthApi.apiHost() : Uri.parse(route).getHost();
                // Probed on the route's own port: 443 for the https main server.
                int port = portOf(target);
                if (ping(host, port) >= 0) {
                    // 当前路线可用：自动模式且不在主服时尝试切回主服
                    Context app = appContext;
                    // A null route is already the main server, so the return-to-main check runs
                    // only while on a node or the backup.
                    if (route != null && app != null && isAuto(app)) returnToMainIfReachable(app);
                } else {
                    // 当前路线不通：屏蔽并切换
                    switchAfterFailure("chat_completions.php", target, AuthApi.mainBaseUrl());
                }
            }
        });
    }

    /** 主服未被标为不可用、未在屏蔽期且能连通时，切回主服并关闭备用总开关。 */
    private static void returnToMainIfReachable(Context context) {
        Node mainNode = mainNode(nodes);
        // A main entry the roster marks unusable keeps the current route; with no main entry at
        // all the check goes on to the ping.
        if (mainNode != null && !mainNode.usable()) return;
        String mainUrl = AuthApi.mainBaseUrl();
        Long until = UNHEALTHY.get(mainUrl);
        if (until != null && until >= SystemClock.elapsedRealtime()) return;
        long ms = ping(AuthApi.apiHost(), portOf(mainUrl));
        if (ms < 0) return;
        if (mainNode != null) mainNode.latencyMs = ms;
        // The switch is cleared before the route is set directly, since setBackupAll(false) alone
        // does not move the route off the backup.
        if (backupAll) setBackupAll(false);
        activeId = mainNode == null ? MAIN_ID : mainNode.id;
        activeUrl = null;
    }

    private static Node mainNode(List<Node> from) {
        for (Node node : from) if (node.main) return node;
        return null;
    }

    private static boolean mainReachable(Node main) {
        // Requires a measured latency, so a main node that was never probed is not considered
        // reachable.
        return main != null && main.usable() && main.healthy() && main.latencyMs >= 0;
    }

    /** 后台拉取节点列表、测速并选定当前路线；有 listener 时在主线程回调结果。 */
    static void refresh(Context context, Listener listener) {
        final Context app = context.getApplicationContext();
        appContext = app;
        // Each call queues its own task; concurrent refreshes are not merged, and whichever
        // finishes last publishes nodes.
        EXECUTOR.execute(() -> {
            List<Node> previous = nodes;
            List<Node> fresh = fetch();
            // 分流模式下的周期刷新在测速结果仍有效时沿用旧延迟，否则重新测速
            if (listener != null || !balancedActive(app) || measuredAt <= 0
                    || SystemClock.elapsedRealtime() - measuredAt >= MEASURE_INTERVAL_MS
                    || !carryLatency(previous, fresh)) {
                measure(fresh);
                measuredAt = SystemClock.elapsedRealtime();
            }
            // Runs choose on the fresh list before publishing it, so callers of chooseFrom on
            // other threads still see the previous roster until the next line.
            choose(app, fresh);
            nodes = Collections.unmodifiableList(fresh);
            refreshedAt = SystemClock.elapsedRealtime();
            if (listener != null) {
                // The values are captured on the executor, so the callback shows this refresh's
                // result even if the route changes before it runs.
                List<Node> shown = nodes;
                String active = activeId;
                boolean auto = isAuto(app);
                MAIN_HANDLER.post(() -> listener.onNodes(shown, active, auto));
            }
        });
    }

    private static List<Node> fetch() {
        List<Node> fresh = new ArrayList<>();
        // The main server is asked first through AuthApi, with the longer list timeout.
        AuthApi.Result direct = AuthApi.postForResult("chat_servers.php", new JSONObject(), LIST_TIMEOUT_MS);
        JSONObject data = direct.success ? direct.data() : null;
        JSONArray array = data == null ? null : data.optJSONArray("nodes");
        // 主服拿不到列表时，改从已知节点拉取
        if (array == null || array.length() == 0) {
            JSONObject relayData = fetchFromKnownNodes();
            if (relayData != null) {
                data = relayData;
                array = data.optJSONArray("nodes");
            }
        }
        // Dispatch settings are applied and saved only when some source returned a non-empty
        // roster.
        if (data != null && array != null && array.length() > 0) applyDispatch(data, true);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries without an id are dropped.
            if (item != null && !item.optString("id").isEmpty()) fresh.add(new Node(item));
        }
        // Only the server roster is saved, before the built-in main and backup entries are added.
        if (!fresh.isEmpty()) save(fresh);
        // Cache and resource fallbacks are used only when both the fetch and the in-memory roster
        // are empty.
        if (fresh.isEmpty() && nodes.isEmpty()) fresh.addAll(restoreList()); // 内存为空时从缓存 / 内置列表恢复
        if (fresh.isEmpty() && !nodes.isEmpty()) {
            // When the fetch yields nothing, the previous Node objects are kept together with
            // their measured latencies, and no built-in main entry is inserted.
            for (Node node : nodes) fresh.add(node);
            addBackup(fresh);
            return fresh;
        }
        boolean hasMain = false;
        for (Node node : fresh) hasMain |= node.main;
        // A roster with no role=main entry gets the built-in main node at index 0.
        if (!hasMain) fresh.add(0, new Node(MAIN_ID, "主服务器")); // 保证主服排在首位
        addBackup(fresh);
        return fresh;
    }

    /** 启动时从本地缓存恢复节点、分流配置与备用总开关。 */
    static void restore(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_POLICY, false)) {
            // 一次性迁移：清除已固定的节点与备用总开关
            prefs.edit()
                    .remove(KEY_PINNED)
                    .remove(KEY_BACKUP_ALL)
                    .putBoolean(KEY_POLICY, true)
                    .apply();
        }
        // The saved roster is loaded only when memory is still empty, so a later restore does not
        // replace a fetched one.
        if (nodes.isEmpty()) {
            List<Node> restored = restoreList();
            if (!restored.isEmpty()) nodes = Collections.unmodifiableList(restored);
        }
        try {
            String dispatchJson = prefs.getString(KEY_DISPATCH + ApiEnvironment.current(), "");
            // persist=false, since these settings were just read from the cache.
            if (!dispatchJson.isEmpty()) applyDispatch(new JSONObject(dispatchJson), false);
        } catch (Exception ignored) { }
        // 固定在备用节点时，备用总开关随之打开
        backupAll = !ApiEnvironment.isDebug() && (prefs.getBoolean(KEY_BACKUP_ALL, false) || isBackupNode(pinned(context)));
        if (backupAll) { activeId = backupNodeId(); activeUrl = BACKUP_URL; }
    }

    /** 读取缓存的节点列表；为空时（非调试环境）使用内置的备用服务器列表。 */
    private static List<Node> restoreList() {
        List<Node> list = new ArrayList<>();
        Context context = appContext;
        // Returns an empty list without a context, since both the prefs and the resources need
        // one.
        if (context == null) return list;
        try {
            String json = prefs(context).getString(KEY_NODES + ApiEnvironment.current(), "[]");
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null && !item.optString("id").isEmpty()) list.add(new Node(item));
            }
        } catch (Exception ignored) { }
        if (list.isEmpty() && !ApiEnvironment.isDebug()) {
            String[] fallbackServers = context.getResources().getStringArray(R.array.fallback_servers);
            for (int i = 0; i < fallbackServers.length; i++) {
                String raw = fallbackServers[i];
                String url = raw == null ? "" : raw.trim();
                // Blank entries are skipped but still use up an index, so fallback ids and names
                // can have gaps.
                if (url.isEmpty()) continue;
                try {
                    list.add(new Node(new JSONObject()
                            .put("id", "fallback-" + i).put("name", "备用服务器 " + (i + 1))
                            .put("role", "edge").put("url", url).put("status", "online").put("load", 0)));
                } catch (Exception ignored) { }
            }
        }
        return list;
    }

    /** 持久化服务器下发的节点列表。 */
    private static void save(List<Node> list) {
        Context context = appContext;
        if (context == null) return;
        JSONArray array = new JSONArray();
        for (Node node : list) if (node.json != null) array.put(node.json);
        // An empty array is never written, so an existing cache is not overwritten with nothing.
        if (array.length() > 0) prefs(context).edit().putString(KEY_NODES + ApiEnvironment.current(), array.toString()).apply();
    }

    /** 从已知的非主节点拉取节点列表。 */
    private static JSONObject fetchFromKnownNodes() {
        List<Node> candidates = nodes;
        // With no roster in memory, candidates come from the cache or the resource list.
        if (candidates.isEmpty()) candidates = restoreList();
        for (Node node : candidates) {
            if (node.main || node.url.isEmpty()) continue;
            // Nodes are tried one after another, each with up to LIST_TIMEOUT_MS, and the first
            // success with a non-empty roster wins.
            AuthApi.Result r = AuthApi.postForResultAt(node.url, "chat_servers.php", new JSONObject(), LIST_TIMEOUT_MS);
            if (!r.success) continue;
            JSONArray array = r.data().optJSONArray("nodes");
            if (array != null && array.length() > 0) return r.data();
        }
        return null;
    }

    /** 并发测量每个可用节点的 RTT。 */
    private static void measure(List<Node> list) {
        List<Future<?>> futures = new ArrayList<>();
        for (Node node : list) {
            // Unusable nodes are not probed and keep their current latencyMs, -1 for a freshly
            // built node.
            if (!node.usable()) continue;
            String host = node.main ? AuthApi.apiHost() : Uri.parse(node.url).getHost();
            int port = portOf(node.base());
            futures.add(EXECUTOR.submit(() -> {
                // Runs on a pool thread; latencyMs is volatile, so choose sees the value written
                // here.
                node.latencyMs = ping(host, port);
                // 连不通的节点短期屏蔽，连通的解除屏蔽
                if (node.latencyMs < 0) UNHEALTHY.put(node.base(), SystemClock.elapsedRealtime() + UNHEALTHY_MS);
                else UNHEALTHY.remove(node.base());
            }));
        }
        for (Future<?> f : futures) {
            // Each wait is bounded, but a ping still running when its wait ends keeps going and
            // can set latencyMs and the block table after choose has run.
            try { f.get(PING_TIMEOUT_MS + 1000L, TimeUnit.MILLISECONDS); } catch (Exception ignored) { }
        }
    }

    private static void choose(Context context, List<Node> list) {
        String pinned = pinned(context);
        // 自动模式下主服可达时关闭备用总开关
        if (backupAll && pinned.isEmpty() && mainReachable(mainNode(list))) setBackupAll(false);
        for (Node node : list) {
            // A pinned node is used only if it is usable, healthy and measured; otherwise
            // automatic selection runs while the pin stays saved.
            if (node.id.equals(pinned) && node.usable() && node.healthy() && node.latencyMs >= 0) { apply(node); return; }
        }
        chooseFrom(list);
    }

    /** 主服可达则用主服，否则用得分最低的可用非主节点。 */
    private static void chooseFrom(List<Node> list) {
        Node main = mainNode(list);
        if (mainReachable(main)) { apply(main); return; }
        Node winner = null;
        for (Node node : list) {
            if (!node.main && node.usable() && node.healthy() && node.latencyMs >= 0
                    && (winner == null || node.score() < winner.score())) winner = node;
        }
        apply(winner); // winner 为 null 时回到主服
    }

    private static void apply(Node node) {
        // While the backup switch is on, the node argument is ignored.
        if (backupAll && !ApiEnvironment.isDebug()) { activeId = backupNodeId(); activeUrl = BACKUP_URL; return; } // 备用总开关优先
        if (node == null || node.main) { activeId = node == null ? MAIN_ID : node.id; activeUrl = null; }
        else { activeId = node.id; activeUrl = node.url; }
    }

    /**
     * 读取服务器下发的分流策略、灰度与刷新间隔（dispatch + refresh_seconds）。
     * persist=true 时写入本地缓存。
     */
    private static void applyDispatch(JSONObject data, boolean persist) {
        JSONObject dispatch = data.optJSONObject("dispatch");
        String newPolicy = dispatch == null ? POLICY_MAIN_FIRST : dispatch.optString("policy", POLICY_MAIN_FIRST);
        // Any policy other than balanced or main_only becomes main_first.
        policy = (POLICY_BALANCED.equals(newPolicy) || POLICY_MAIN_ONLY.equals(newPolicy)) ? newPolicy : POLICY_MAIN_FIRST;
        // A rollout of 150 becomes 100 and one of -5 becomes 0; without a dispatch object it is
        // 100.
        rollout = dispatch == null ? 100 : Math.max(0, Math.min(100, dispatch.optInt("rollout", 100)));
        int refreshSeconds = data.optInt("refresh_seconds", 0);
        // refresh_seconds 2 gives 5 s, 600 gives 300 s, and 0 or a missing value gives the 300 s
        // default.
        refreshIntervalMs = refreshSeconds > 0
                ? Math.max(5, Math.min(300, refreshSeconds)) * 1000L : REFRESH_INTERVAL_MS;
        Context context = appContext;
        if (persist && context != null) {
            try {
                // The raw value is stored and clamped again when restore calls applyDispatch.
                JSONObject saved = new JSONObject().put("refresh_seconds", refreshSeconds);
                if (dispatch != null) saved.put("dispatch", dispatch);
                prefs(context).edit().putString(KEY_DISPATCH + ApiEnvironment.current(), saved.toString()).apply();
            } catch (Exception ignored) { }
        }
    }

    /** 本机灰度桶（0-99）：首次随机生成并持久化。 */
    private static int bucket(Context context) {
        SharedPreferences prefs = prefs(context);
        int value = prefs.getInt(KEY_BUCKET, -1);
        // The -1 default, or any value outside 0-99, triggers a new draw that is saved and kept
        // from then on.
        if (value < 0 || value > 99) {
            value = new Random().nextInt(100);
            prefs.edit().putInt(KEY_BUCKET, value).apply();
        }
        return value;
    }

    static String policy() { return policy; }

    /** 分流是否生效：balanced 策略、未开备用总开关、自动模式且本机在灰度内。 */
    static boolean balancedActive(Context context) {
        // With short-circuiting, bucket is read, and possibly created, only after the other checks
        // pass.
        return context != null && POLICY_BALANCED.equals(policy) && !backupAll
                && isAuto(context) && bucket(context) < rollout;
    }

    static String chatBase(Context context) {
        Context app = context.getApplicationContext();
        appContext = app;
        String mainBase = AuthApi.mainBaseUrl();
        if (!balancedActive(app)) return baseFor("chat_completions.php", mainBase);
        // A stale roster starts an asynchronous refresh, but this call picks from the current
        // nodes.
        if (refreshedAt == 0 || SystemClock.elapsedRealtime() - refreshedAt > refreshIntervalMs) {
            refresh(app, null);
        }
        Node node = pickBalanced(nodes);
        // With no balanced candidate, the normal routed base is used.
        return node == null ? baseFor("chat_completions.php", mainBase) : node.base();
    }

    /**
     * 分流选节点：候选为 usable + healthy + latency≥0 + hasCapacity，有 online 时只取 online。
     * 按权重随机抽两个，取使用率较低者；使用率相近时取延迟较低者。
     */
    static Node pickBalanced(List<Node> list) {
        List<Node> candidates = new ArrayList<>();
        boolean hasOnline = false;
        for (Node node : list) {
            if (node.usable() && node.healthy() && node.latencyMs >= 0 && node.hasCapacity()) {
                candidates.add(node);
                hasOnline |= "online".equals(node.status);
            }
        }
        // Busy nodes are dropped whenever at least one online candidate exists.
        if (hasOnline) {
            List<Node> online = new ArrayList<>();
            for (Node node : candidates) if ("online".equals(node.status)) online.add(node);
            candidates = online;
        }
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1) return candidates.get(0);
        Node a = drawWeighted(candidates, null);
        // b excludes a, and comes back null only when no other candidate has a positive weight.
        Node b = drawWeighted(candidates, a);
        if (b != null) {
            double ua = a.utilization();
            double ub = b.utilization();
            // Utilizations 0.4 for a and 0.25 for b pick b; equal utilizations pick the lower
            // latency, and equal latencies keep a.
            boolean pickB = Math.abs(ua - ub) < 1e-9
                    ? a.latencyMs > b.latencyMs
                    : !(ua < ub);
            if (pickB) return b;
        }
        return a;
    }

    /** 按有效容量与剩余使用率加权随机抽取一个节点（排除 exclude）。 */
    private static Node drawWeighted(List<Node> candidates, Node exclude) {
        double[] weight = new double[candidates.size()];
        double total = 0;
        for (int i = 0; i < candidates.size(); i++) {
            Node node = candidates.get(i);
            if (node == exclude) continue;
            // Capacity 100 at utilization 0.3 weighs 70; utilization is capped at 0.99, so a
            // saturated node still weighs 1 and can be drawn.
            double w = Math.max(1.0, node.effectiveCapacity)
                    * (1.0 - Math.min(node.utilization(), 0.99));
            weight[i] = w;
            total += w;
        }
        // Non-excluded weights are always positive, so the total is zero only when every candidate
        // is excluded.
        if (total <= 0) return null;
        // Roulette selection: r falls somewhere in [0, total) and is subtracted weight by weight
        // until it reaches zero or below.
        double r = RANDOM.nextDouble() * total;
        for (int i = 0; i < candidates.size(); i++) {
            if (weight[i] <= 0) continue;
            r -= weight[i];
            if (r <= 0) return candidates.get(i);
        }
        // Catches floating-point rounding that leaves r slightly positive, by returning the last
        // node with a positive weight.
        for (int i = candidates.size() - 1; i >= 0; i--) if (weight[i] > 0) return candidates.get(i);
        return null;
    }

    /** 会话开始：该地址的进行中会话数加一。 */
    static void beginRound(String base) {
        if (base == null) return;
        // Keyed by the base string, the same key that utilization reads through node.base().
        INFLIGHT.computeIfAbsent(base, k -> new AtomicInteger()).incrementAndGet();
    }

    /** 会话结束：进行中会话数减一，不低于 0。 */
    static void endRound(String base) {
        AtomicInteger counter = base == null ? null : INFLIGHT.get(base);
        // An address with no counter is ignored, and a count that goes negative is reset to zero.
        if (counter != null && counter.decrementAndGet() < 0) counter.set(0);
    }

    /** 聊天请求失败后的地址选择：分流生效时屏蔽失败地址并重新分流，否则按常规切换。 */
    static String chatBaseFailed(Context context, String failedBase) {
        String mainBase = AuthApi.mainBaseUrl();
        if (context == null || !balancedActive(context)) {
            return switchAfterFailure("chat_completions.php", failedBase, mainBase);
        }
        UNHEALTHY.put(failedBase, SystemClock.elapsedRealtime() + UNHEALTHY_MS);
        String route = activeUrl;
        // The route is reselected only when the failed base was the active route; unlike
        // switchAfterFailure, this refresh runs whatever the endpoint.
        if (failedBase.equals(route == null ? mainBase : route)) {
            chooseFrom(nodes);
            refresh(context, null);
        }
        // The failed base is now blocked, so healthy() keeps it out of this pick.
        Node node = pickBalanced(nodes);
        return node == null ? baseFor("chat_completions.php", mainBase) : node.base();
    }

    /** 地址对应的显示名称。 */
    static String describe(String base) {
        if (base == null) return "";
        String mainBase = AuthApi.mainBaseUrl();
        for (Node node : nodes) {
            // The main label is added for the main node and for any node whose address equals the
            // main base.
            if (base.equals(node.base())) return node.name + (node.main || base.equals(mainBase) ? "（主服务器）" : "");
        }
        return base.equals(mainBase) ? "主服务器" : base;
    }

    /** 把旧名册中已测得的延迟带到新名册；有可用节点缺少有效延迟时返回 false。 */
    private static boolean carryLatency(List<Node> previous, List<Node> fresh) {
        for (Node node : fresh) {
            if (!node.usable()) continue;
            Node old = null;
            for (Node item : previous) {
                // A match needs both the same id and the same address, so a node that moved to a
                // new url is measured again.
                if (item.id.equals(node.id) && item.base().equals(node.base())) { old = item; break; }
            }
            if (old == null || old.latencyMs < 0) return false;
            // Latencies are copied as the loop goes, so a later false return leaves some copied;
            // measure then overwrites exactly these usable nodes.
            node.latencyMs = old.latencyMs;
        }
        return true;
    }

    /** TCP 连接耗时（毫秒），失败返回 -1。 */
    private static long ping(String host, int port) {
        if (host == null || host.isEmpty()) return -1;
        // The label under which NetworkMonitor records the probe.
        String endpoint = "tcp://" + host + ":" + port;
        long requestId = NetworkMonitor.requestStarted(endpoint);
        long latency;
        try {
            // The DNS lookup happens before the timer starts, so latency excludes name resolution
            // and the connect timeout does not bound it.
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
            long started = SystemClock.elapsedRealtime();
            try (Socket socket = new Socket()) {
                socket.connect(address, PING_TIMEOUT_MS);
            }
            // Clamped to at least 1 ms, so a success always gives a positive value and only -1
            // means failure.
            latency = Math.max(1, SystemClock.elapsedRealtime() - started);
        } catch (Exception ignored) {
            NetworkMonitor.requestFinished(requestId, -1, "连接失败");
            return -1;
        } catch (Throwable t) {
            NetworkMonitor.requestFinished(requestId, -1, "连接失败");
            throw t;
        }
        NetworkMonitor.requestFinished(requestId, 200, "");
        return latency;
    }

    private static int portOf(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getPort() > 0) return uri.getPort();
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
    }

    /** 清空路由状态并取消固定节点。 */
    static void reset(Context context) {
        // The backup switch, its saved flag, the in-flight counters and the watchdog thread are
        // not touched here.
        nodes = Collections.emptyList();
        activeId = MAIN_ID;
        activeUrl = null;
        refreshedAt = 0;
        measuredAt = 0;
        UNHEALTHY.clear();
        policy = POLICY_MAIN_FIRST;
        rollout = 100;
        refreshIntervalMs = REFRESH_INTERVAL_MS;
        prefs(context).edit().remove(KEY_PINNED).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context, so every caller reads and writes the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
