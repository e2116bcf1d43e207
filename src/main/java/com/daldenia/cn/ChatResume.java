/*
 * Tracks chat request IDs through their life. sent puts an ID in an in-memory set. finished takes
 * it out and, when delivered, appends it to a persisted comma-joined list capped at 60.
 * orphanState checks both to report running, delivered or unknown. The in-flight set exists only
 * in this process, while the delivered list and the per-request flags written by observe share one
 * preferences file. friendly turns raw network error text into user prompts.
 */
package com.daldenia.cn;

/**
 * 记录发送中的请求编号和最近已送达的请求编号，并把网络错误转成易懂的提示。
 */
final class ChatResume {
    private ChatResume() {}

    /** 生成一次性的请求编号。*/
    static String newRequestId() {
        // The result is 32 hex characters with the dashes removed, so IDs contain no commas and
        // fit the comma-joined list.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** 正在进行中的请求编号。*/
    private static final java.util.Set<String> IN_FLIGHT =
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /** 把请求登记为进行中。*/
    static void sent(String requestId) {
        if (requestId == null || requestId.isEmpty()) {
            return;
        }
        IN_FLIGHT.add(requestId);
    }

    /** 请求结束：移出进行中；送达的记进最近送达列表（最多保留 DELIVERED_KEEP 个）。*/
    static void finished(android.content.Context context, String requestId, boolean delivered) {
        if (requestId == null || requestId.isEmpty()) {
            return;
        }
        IN_FLIGHT.remove(requestId);
        if (!delivered || context == null) {
            return;
        }
        // Locking the class keeps concurrent finishes from overwriting each other's
        // read-modify-write of the list.
        synchronized (ChatResume.class) {
            android.content.SharedPreferences preferences = prefs(context);
            java.util.List<String> ids = new java.util.ArrayList<>(java.util.Arrays.asList(
                    preferences.getString(KEY_DELIVERED, "").split(",")));
            // Splitting an empty stored string yields one empty entry, which is dropped here.
            ids.remove("");
            ids.remove(requestId);
            // Removing and then re-adding moves a repeated ID to the newest end; once the list
            // passes 60, the oldest entries at the front are dropped.
            ids.add(requestId);
            while (ids.size() > DELIVERED_KEEP) {
                ids.remove(0);
            }
            preferences.edit().putString(KEY_DELIVERED, android.text.TextUtils.join(",", ids)).apply();
        }
    }

    private static final String PREFS = "chat_resume";
    private static final String KEY_DELIVERED = "delivered_ids";
    private static final int DELIVERED_KEEP = 60;

    /**
     * 返回值：0 既不在进行中也没有送达；1 已经送达；2 还在进行中。
     */
    static int orphanState(android.content.Context context, String requestId) {
        if (requestId == null || requestId.isEmpty()) {
            return 0;
        }
        if (IN_FLIGHT.contains(requestId)) {
            return 2;
        }
        // Commas on both ends make the match whole-entry: ",x1,ab," contains ",ab," but not ",b,".
        String raw = "," + prefs(context).getString(KEY_DELIVERED, "") + ",";
        return raw.contains("," + requestId + ",") ? 1 : 0;
    }

    static boolean supported(android.content.Context context, String requestId) {
        return requestId != null && prefs(context).getBoolean(requestId, false);
    }

    static void observe(android.content.Context context, String requestId, boolean support) {
        if (requestId == null) {
            return;
        }
        android.content.SharedPreferences prefs = prefs(context);
        // Writing is skipped when the stored value already matches; an absent key reads as false,
        // so observing false for a new ID writes nothing.
        if (prefs.getBoolean(requestId, false) == support) {
            return;
        }
        prefs.edit().putBoolean(requestId, support).apply();
    }

    private static android.content.SharedPreferences prefs(android.content.Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
    }

    static final long[] RETRY_DELAYS_MS = {2000, 6000};

    /** 从错误信息里找出异常类名。*/
    private static final java.util.regex.Pattern EXCEPTION =
            java.util.regex.Pattern.compile("\\b([A-Za-z]+(?:Exception|Error))\\b");

    static String friendly(String raw) {
        if (raw == null) {
            raw = "";
        }
        String lower = raw.toLowerCase(java.util.Locale.ROOT);
        String text;
        // Branches are tested in order, so text containing both "timeout" and "ssl" gets the
        // timeout prompt.
        if (lower.contains("timeout") || lower.contains("timed out")) {
            text = "等了很久都没收到回复（网络不稳定，或者服务器这会儿比较忙），请稍后再试";
        } else if (lower.contains("connection abort") || lower.contains("connection reset")
                || lower.contains("broken pipe") || lower.contains("unexpected end of stream")
                || lower.contains("socketexception") || lower.contains("eofexception")) {
            text = "网络中断了，没有收到回复（可能是切换了网络，或者熄屏后被系统限制了联网），请检查网络后重试";
        } else if (lower.contains("unknownhost") || lower.contains("unable to resolve host")
                || lower.contains("connectexception") || lower.contains("failed to connect")
                || lower.contains("network is unreachable")) {
            text = "连不上服务器，请检查网络后重试";
        } else if (lower.contains("ssl") || lower.contains("handshake") || lower.contains("certificate")) {
            text = "网络连接被拦截或不安全（可能是代理、VPN 或公共 Wi-Fi），请换个网络重试";
        } else {
            // Unrecognized errors pass through unchanged; null comes back as an empty string.
            return raw;
        }
        // Appends the first exception class name found, for example SocketTimeoutException from
        // "java.net.SocketTimeoutException: timeout".
        java.util.regex.Matcher matcher = EXCEPTION.matcher(raw);
        if (matcher.find()) {
            text += "（" + matcher.group(1) + "）";
        }
        return text;
    }
}
