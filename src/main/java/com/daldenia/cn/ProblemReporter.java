/*
 * Keeps an in-memory ring buffer of recent API exchanges and turns the recent ones into a problem
 * report that the user previews and confirms before it is sent. record() is the entry point for
 * data. It skips some endpoint prefixes, rebuilds the request and response through fullBody
 * (dropping DROP_KEYS and replacing base64 payloads), clips the text and appends it to RECORDS,
 * evicting the oldest entries past twelve. confirmAndReport builds the report from roundRecords
 * and shows a dialog with a collapsible preview; only the confirm button calls upload, which adds
 * the session token to a copy and posts it with a 60-second timeout. Every read and write of the
 * shared RECORDS deque happens inside synchronized(RECORDS).
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问题排查：记录接口的请求与返回，报问题时包成一条 JSON 上传。
 * <p>记录只保存在内存环形缓冲里（最近 {@link #MAX_RECORDS} 条交互），只在用户确认上传时才组包。</p>
 *
 * <p>上传包含最近一轮的接口交互（还原后的请求体和返回，过长会截断），外加页面、伴侣、问题描述、
 * 版本与设备信息。</p>
 *
 * <p>所有层级的账号识别字段（{@link #DROP_KEYS}）都会删掉；base64 图片/音频替成占位符。</p>
 */
final class ProblemReporter {
    // 单条请求/返回体最多保留的字符数
    private static final int MAX_REQUEST_CHARS = 480_000;
    /**
     * Limit for response text, smaller than the request limit. clip appends a truncation marker
     * after this many characters, so stored text can run slightly past the limit.
     */
    private static final int MAX_RESPONSE_CHARS = 200_000;
    /**
     * Capacity of RECORDS. record() trims from the head once the size exceeds this, so storing a
     * 13th record pushes out the oldest one.
     */
    private static final int MAX_RECORDS = 12;
    /** 报问题时最多带的交互条数；只取距现在不超过 {@link #ROUND_WINDOW_MS} 的交互。 */
    private static final int MAX_REPORT_RECORDS = 6;
    /**
     * 15 × 60 × 1000 = 900,000 ms. The L suffix makes the multiplication long.
     */
    private static final long ROUND_WINDOW_MS = 15 * 60 * 1000L;

    /**
     * Image data URL whose slash and base64 body may contain backslashes, which covers
     * JSON-escaped text such as image\/png.
     */
    private static final Pattern DATA_URL = Pattern.compile(
            "data:image\\\\?/[A-Za-z0-9.+-]+;base64,[A-Za-z0-9+/=\\\\]+");
    /** 通用 data URL（图片、音频等）。 */
    private static final Pattern ANY_DATA_URL = Pattern.compile(
            "data:[A-Za-z0-9.+-]+\\\\?/[A-Za-z0-9.+-]+(;[A-Za-z0-9=._-]+)*;base64,[A-Za-z0-9+/=\\\\\\s]+");
    /** 整串像裸 base64（没有 data:…;base64, 前缀）。 */
    private static final Pattern BASE64_BLOB = Pattern.compile("^[A-Za-z0-9+/=\\s]+$");

    /**
     * One stored exchange. The request and response are already sanitized and clipped text rather
     * than JSON objects, so report builders copy these strings as they are.
     */
    private static final class Record {
        final String endpoint;
        final long time;
        final int status;
        final String request;
        final String response;
        final String error;
        /** 来自请求体的 character_id——全局记录混了所有伴侣，报问题只捞当前伴侣的。 */
        final String characterId;
        Record(String endpoint, long time, int status, String request, String response, String error,
                String characterId) {
            this.endpoint = endpoint; this.time = time; this.status = status;
            this.request = request; this.response = response; this.error = error;
            // A null id becomes "" so the equals checks in roundRecords and exchangesBetween never
            // see null.
            this.characterId = characterId == null ? "" : characterId;
        }
    }

    /**
     * Oldest record sits at the head and newest at the tail. ArrayDeque has no locking of its own,
     * so every access in this class synchronizes on it.
     */
    private static final ArrayDeque<Record> RECORDS = new ArrayDeque<>();

    private ProblemReporter() {}

    /* 不记录的接口：问题上传本身、云备份分片与下载、文生图任务、语音转文字。 */
    private static boolean skipped(String endpoint) {
        // Prefix match, so any endpoint that merely begins with one of these names is also
        // skipped. Skipping problem_report keeps the report upload itself out of the buffer.
        return endpoint.startsWith("problem_report")
                || endpoint.startsWith("cloud_backup_part")
                || endpoint.startsWith("cloud_backup_download")
                || endpoint.startsWith("image_tasks")
                || endpoint.startsWith("speech_to_text");
    }

    /** 记录一次接口交互。 */
    static void record(String endpoint, JSONObject request, int status, JSONObject response, String error) {
        // A null endpoint returns before skipped() could call startsWith on it.
        if (endpoint == null || skipped(endpoint)) {
            return;
        }
        try {
            // optString yields "" when character_id is absent, so requests without it are stored
            // with an empty id.
            String characterId = request == null ? "" : request.optString("character_id");
            // fullBody starts at depth 0 with an empty key. String.valueOf turns the returned
            // JSONObject into compact JSON text before it is clipped to 480,000 characters.
            String reqText = request != null
                    ? clip(String.valueOf(fullBody(request, "", 0)), MAX_REQUEST_CHARS) : "";
            String resText = response != null
                    ? clip(String.valueOf(fullBody(response, "", 0)), MAX_RESPONSE_CHARS) : "";
            // Error text is clipped at 4,000 characters. The timestamp is taken after sanitizing,
            // so it marks when the record was stored.
            Record record = new Record(endpoint, System.currentTimeMillis(), status,
                    reqText, resText, error == null ? "" : clip(error, 4_000), characterId);
            // Adding and trimming under one lock means no reader ever sees more than MAX_RECORDS
            // entries.
            synchronized (RECORDS) {
                RECORDS.addLast(record);
                while (RECORDS.size() > MAX_RECORDS) {
                    RECORDS.removeFirst();
                }
            }
        } catch (Exception ignored) {
            // 监听不能反过来影响业务
        }
    }

    /** 会被整个删掉的账号识别字段。 */
    private static final java.util.Set<String> DROP_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "session_token", "registration_token", "password", "new_password", "code",
            "phone", "email", "username", "invitation_code", "nickname", "avatar", "balance", "user_id",
            "real_name", "id_card"));
    /** 这些字段的值是短枚举/标识，不是对话内容，留明文。 */
    private static final java.util.Set<String> SAFE_TEXT_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "plan_id", "payment_method", "order_no", "task_id", "purpose", "action",
            "status", "variant", "platform"));

    /** 请求骨架：删掉 {@link #DROP_KEYS}；字符串只留长度（{@link #SAFE_TEXT_KEYS} 除外），数组/对象只留数量。 */
    static JSONObject requestSkeleton(JSONObject request) throws Exception {
        // Only string, number, boolean, array and object values are written out; JSONObject.NULL
        // and any other type are left out. Example: {"message":"hello","count":3} becomes
        // {"message":"[5 字，内容未上传]","count":3}.
        JSONObject out = new JSONObject();
        java.util.Iterator<String> keys = request.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // A listed key is dropped whatever its value type.
            if (DROP_KEYS.contains(k)) {
                continue;
            }
            Object v = request.opt(k);
            // The messages array gets a count per role instead of just its length.
            if ("messages".equals(k) && v instanceof JSONArray) {
                out.put(k, messagesSummary((JSONArray) v));
            } else if (v instanceof JSONArray) {
                out.put(k, "[" + ((JSONArray) v).length() + " 项，内容未上传]");
            } else if (v instanceof JSONObject) {
                out.put(k, "{" + ((JSONObject) v).length() + " 个字段，内容未上传}");
            } else if (v instanceof String) {
                String s = (String) v;
                // Values of the allowed short fields are kept but cut to 120 characters.
                out.put(k, SAFE_TEXT_KEYS.contains(k)
                        ? clip(s, 120) : "[" + s.length() + " 字，内容未上传]");
            } else if (v instanceof Number || v instanceof Boolean) {
                out.put(k, v);
            }
        }
        return out;
    }

    /** 对话数组只记结构：按 role 计数。 */
    private static String messagesSummary(JSONArray messages) {
        // LinkedHashMap keeps roles in first-seen order. For
        // [{role:user},{role:assistant},{role:user}] the result is "共 3 条（user 2、assistant
        // 1），内容未上传"; elements that are not objects, or lack a role, count under "?".
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            String role = m == null ? "?" : m.optString("role", "?");
            Integer n = counts.get(role);
            counts.put(role, n == null ? 1 : n + 1);
        }
        // The total is messages.length(), so it includes elements that are not objects.
        StringBuilder sb = new StringBuilder("共 ").append(messages.length()).append(" 条（");
        boolean first = true;
        for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
            // The separator goes only between entries. An empty array gives "共 0 条（），内容未上传".
            if (!first) {
                sb.append("、");
            }
            first = false;
            sb.append(e.getKey()).append(' ').append(e.getValue());
        }
        return sb.append("），内容未上传").toString();
    }

    /**
     * 还原请求体：删掉 {@link #DROP_KEYS}，base64 图片/音频替成标注长度的占位符，其余原样；
     * 超过 24 层的部分用省略号代替。
     */
    static Object fullBody(Object value, String key, int depth) throws Exception {
        // Depth grows by one for each object or array level, starting at 0 for the root. Values
        // nested more than 24 levels down become "…".
        if (depth > 24) {
            return "…";
        }
        if (value instanceof JSONObject) {
            JSONObject src = (JSONObject) value;
            JSONObject out = new JSONObject();
            java.util.Iterator<String> keys = src.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Dropped at every level. For example, {"user":{"email":"…"}} keeps user but loses
                // its email.
                if (DROP_KEYS.contains(k)) {
                    continue;
                }
                out.put(k, fullBody(src.opt(k), k, depth + 1));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray src = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                // Array elements are passed an empty key.
                out.put(fullBody(src.opt(i), "", depth + 1));
            }
            return out;
        }
        if (value instanceof String) {
            String s = (String) value;
            // 整串裸 base64：只留长度
            if (s.length() > 2048 && BASE64_BLOB.matcher(s).matches()) {
                return "[资源已省略：" + s.length() + " 字节]";
            }
            // Strings without "base64," skip the regex entirely and are returned unchanged.
            if (s.indexOf("base64,") < 0) {
                return s;
            }
            // 带媒体类型前缀的 data URL 逐个替成占位符
            Matcher m = ANY_DATA_URL.matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(
                        "[资源已省略：" + m.group().length() + " 字节]"));
            }
            m.appendTail(sb);
            // A string that contains "base64," but no matching data URL comes back unchanged
            // through appendTail.
            value = sb.toString();
        }
        // Numbers, booleans and JSONObject.NULL pass through as they are.
        return value;
    }

    /**
     * 响应脱敏：{@link #REDACT_KEYS} 字段只留结构（类型 + 数量/长度），{@link #DROP_KEYS} 删掉，
     * 其它字段原样。
     */
    static Object sanitizeResponse(Object value, String key, int depth) throws Exception {
        // This depth limit is 12, shallower than fullBody's 24.
        if (depth > 12) {
            return "…";
        }
        // Redaction is checked before recursing, so a redacted field's nested content is
        // summarized whole. The root call passes an empty key and is never redacted. An empty
        // string stays "" to tell "empty" apart from "withheld".
        if (!key.isEmpty() && REDACT_KEYS.contains(key)) {
            if (value instanceof String) {
                String s = (String) value;
                return s.isEmpty() ? "" : "[" + s.length() + " 字，内容未上传]";
            }
            if (value instanceof JSONArray) {
                return "[" + ((JSONArray) value).length() + " 项，内容未上传]";
            }
            if (value instanceof JSONObject) {
                return "{" + ((JSONObject) value).length() + " 个字段，内容未上传}";
            }
            // Numbers, booleans and null under a redacted key are kept as they are.
            return value;
        }
        if (value instanceof JSONObject) {
            JSONObject src = (JSONObject) value;
            JSONObject out = new JSONObject();
            java.util.Iterator<String> keys = src.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Drop keys are removed by the parent before recursing, at every object level.
                if (DROP_KEYS.contains(k)) {
                    continue;
                }
                out.put(k, sanitizeResponse(src.opt(k), k, depth + 1));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray src = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                // Elements get an empty key, so redaction depends on the field name. For example,
                // "results":[…] is summarized at the field itself, while an array under an
                // unlisted key is walked element by element.
                out.put(sanitizeResponse(src.opt(i), "", depth + 1));
            }
            return out;
        }
        return value;
    }

    /** 值属于对话/文本内容的字段，响应脱敏时只留结构。 */
    private static final java.util.Set<String> REDACT_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "text", "content", "arguments", "output", "outputs", "result", "results",
            "messages", "note", "notebook", "wakeup_note", "prompt", "reason",
            "state", "rules", "recovery", "quote", "tool_trace", "emotion_ops", "pending",
            "intent", "keywords", "transcript", "setting", "persona", "greeting", "summary", "snippet"));

    /**
     * A null string becomes "". A string of exactly max characters is kept whole. With max 4,000,
     * a 5,000-character string becomes its first 4,000 characters plus "…（已截断）".
     */
    private static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max) + "…（已截断）";
    }

    /** 最近一轮对话：从最新往前取，遇到早于 {@link #ROUND_WINDOW_MS} 的就停，最多 {@link #MAX_REPORT_RECORDS} 条。
     *  {@code characterId} 非空时只收该伴侣的交互。 */
    private static List<Record> roundRecords(String characterId) {
        // Walks from newest to oldest and inserts each kept record at index 0, so the list ends up
        // in oldest-first order. Records for other companions are skipped without counting toward
        // the six. A null or empty characterId accepts every record.
        List<Record> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (RECORDS) {
            java.util.Iterator<Record> it = RECORDS.descendingIterator();
            while (it.hasNext() && out.size() < MAX_REPORT_RECORDS) {
                Record r = it.next();
                // The first record that is too old stops the walk. Example: with now = 1,000,000,
                // a record at 50,000 is 950,000 ms old, more than 900,000, so it and everything
                // before it are left out.
                if (now - r.time > ROUND_WINDOW_MS) {
                    break;
                }
                if (characterId != null && !characterId.isEmpty()
                        && !characterId.equals(r.characterId)) {
                    continue;
                }
                out.add(0, r);
            }
        }
        return out;
    }

    /** 挑 {@code [from, to]} 窗口内该伴侣的缓冲交互（最多 {@code cap} 条），按时间正序返回为上传数组。 */
    static JSONArray exchangesBetween(String characterId, long from, long to, int cap) {
        // Unlike roundRecords, records outside the window are skipped with continue, not break, so
        // the scan goes on through the whole buffer until cap records are found. Both bounds are
        // inclusive, and a cap of 0 or less returns an empty array.
        List<Record> out = new ArrayList<>();
        synchronized (RECORDS) {
            java.util.Iterator<Record> it = RECORDS.descendingIterator();
            while (it.hasNext() && out.size() < cap) {
                Record r = it.next();
                if (r.time < from || r.time > to) {
                    continue;
                }
                if (characterId == null || characterId.isEmpty()
                        || characterId.equals(r.characterId)) {
                    out.add(0, r);
                }
            }
        }
        JSONArray arr = new JSONArray();
        // Formats in the device's default time zone. Locale.US keeps the digits ASCII.
        java.text.SimpleDateFormat fmt =
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        for (Record r : out) {
            // If one record's put fails, only that record is left out of the array.
            try {
                arr.put(new JSONObject()
                        .put("endpoint", r.endpoint)
                        .put("time", fmt.format(new java.util.Date(r.time)))
                        .put("status", r.status)
                        .put("request", r.request)
                        .put("response", r.response)
                        .put("error", r.error));
            } catch (Exception ignored) {
            }
        }
        return arr;
    }

    /**
     * 组包后弹出确认框，用户确认才上传。
     */
    static void confirmAndReport(Activity activity, String screen,
            String problemDescription, String characterId) {
        // A finishing activity cannot host the dialog, so nothing is built or shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        JSONObject report;
        // If building the report fails, a toast shows the exception message (String.valueOf turns
        // a null message into "null") and no dialog opens.
        try {
            report = buildReport(activity, screen, problemDescription, characterId);
        } catch (Exception e) {
            UiKit.toast(activity, activity.getString(R.string.problem_report_failed,
                    String.valueOf(e.getMessage())), false);
            return;
        }
        showConfirmation(activity, report);
    }

    private static void showConfirmation(Activity activity, JSONObject report) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent; the dialog supplies the container when setContentView runs.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_action_confirmation, null, false);
        ((TextView) view.findViewById(R.id.actionDialogTitle)).setText(R.string.problem_report_title);
        ((TextView) view.findViewById(R.id.actionDialogMessage)).setText(R.string.problem_report_notice);

        /* 预览默认收起，点开显示的就是要上传的内容（最多显示前 2 万字）。 */
        LinearLayout contentContainer = view.findViewById(R.id.dialogContent);
        // density converts dp to pixels. For example, 10 dp at density 3.0 is 30 px.
        float density = activity.getResources().getDisplayMetrics().density;
        TextView toggle = new TextView(activity);
        toggle.setText(R.string.problem_report_preview_show);
        toggle.setTextSize(13);
        toggle.setGravity(Gravity.CENTER);
        toggle.setTextColor(ContextCompat.getColor(activity, R.color.brand_green_deep));
        toggle.setPadding(0, Math.round(10 * density), 0, Math.round(4 * density));
        ScrollView previewScroll = new ScrollView(activity);
        // The preview starts hidden, and GONE takes up no layout space.
        previewScroll.setVisibility(View.GONE);
        android.graphics.drawable.GradientDrawable previewBg = new android.graphics.drawable.GradientDrawable();
        previewBg.setCornerRadius(10 * density);
        previewBg.setColor(ContextCompat.getColor(activity, R.color.page_background));
        previewScroll.setBackground(previewBg);
        TextView previewText = new TextView(activity);
        previewText.setTypeface(Typeface.MONOSPACE);
        previewText.setTextSize(11);
        previewText.setTextIsSelectable(true);
        previewText.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        int pad = Math.round(10 * density);
        previewText.setPadding(pad, pad, pad, pad);
        String full;
        try {
            // Two-space indented JSON. org.json escapes "/" as "\/", and the replace undoes that
            // for readability. Only the preview text changes; the uploaded object is not touched.
            full = report.toString(2).replace("\\/", "/");
        } catch (Exception e) {
            full = report.toString();
        }
        // The preview is capped at 20,000 characters. Upload is unaffected.
        previewText.setText(full.length() > 20_000
                ? full.substring(0, 20_000) + "\n…（预览只显示前 2 万字，上传的是全部内容）"
                : full);
        previewScroll.addView(previewText);
        // Fixed preview height of 42% of the screen height. For example, 2400 px gives 1008 px.
        int previewHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.42f);
        LinearLayout.LayoutParams positionedLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, previewHeight);
        positionedLp.topMargin = Math.round(6 * density);
        // Each tap flips the preview's visibility and switches the label to match.
        toggle.setOnClickListener(v -> {
            boolean open = previewScroll.getVisibility() != View.VISIBLE;
            previewScroll.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText(open ? R.string.problem_report_preview_hide
                    : R.string.problem_report_preview_show);
        });
        // Inserting at indexes 2 and 3 requires dialogContent to already hold at least two
        // children. addView throws if the index is greater than the child count.
        contentContainer.addView(toggle, 2, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentContainer.addView(previewScroll, 3, positionedLp);

        // Cancel only dismisses the dialog, and nothing is sent.
        view.findViewById(R.id.actionDialogCancel).setOnClickListener(v -> dialog.dismiss());
        Button confirm = view.findViewById(R.id.actionDialogConfirm);
        confirm.setText(R.string.problem_report_confirm);
        // Uploads the same report object that was previewed.
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            upload(activity, report);
        });
        dialog.setContentView(view);
        UiKit.prepareDialog(dialog);
        // The window exists only once the dialog is shown. The transparent background lets the
        // layout's own background show, and the width is set to 88% of UiKit.refWidth.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(Math.round(UiKit.refWidth(activity.getResources()) * 0.88f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static JSONObject buildReport(Activity activity, String screen,
            String problemDescription, String characterId) throws Exception {
        JSONArray exchanges = new JSONArray();
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        // characterId both filters the exchanges and is sent as character_id. Null text fields
        // become empty strings.
        for (Record r : roundRecords(characterId)) {
            exchanges.put(new JSONObject()
                    .put("endpoint", r.endpoint)
                    .put("time", fmt.format(new java.util.Date(r.time)))
                    .put("status", r.status)
                    .put("request", r.request)
                    .put("response", r.response)
                    .put("error", r.error));
        }
        JSONObject body = AuthApi.payload(
                "screen", screen == null ? "" : screen,
                "character_id", characterId == null ? "" : characterId,
                "error_message", problemDescription == null ? "" : problemDescription,
                "app_version", appVersion(activity),
                "device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                        + " · Android " + android.os.Build.VERSION.RELEASE
                        + " (API " + android.os.Build.VERSION.SDK_INT + ")");
        // The exchanges array is attached after the payload is built.
        body.put("exchanges", exchanges);
        return body;
    }

    private static void upload(Activity activity, JSONObject report) {
        // An empty session token means the user is not logged in. A toast is shown and no request
        // is made.
        String token = AuthSession.getSessionToken(activity);
        if (token.isEmpty()) {
            UiKit.toast(activity, activity.getString(R.string.problem_report_failed,
                    UiText.s(R.string.problem_report_not_logged_in)), false);
            return;
        }
        JSONObject body;
        try {
            // The token goes into a copy parsed from the report's text, so the previewed report
            // object never contains it.
            body = new JSONObject(report.toString()).put("session_token", token);
        } catch (Exception e) {
            UiKit.toast(activity,
                    activity.getString(R.string.problem_report_failed, String.valueOf(e.getMessage())), false);
            return;
        }
        // 报文可能较大，超时给 60 秒
        AuthApi.post("problem_report.php", body, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject dataJson) {
                // Toasts are skipped if the activity finished while the request was running.
                if (!activity.isFinishing()) {
                    UiKit.toast(activity, activity.getString(R.string.problem_report_done), true);
                }
            }

            @Override
            public void onFailure(String msg) {
                // The failure message from the callback is shown inside the failure string.
                if (!activity.isFinishing()) {
                    UiKit.toast(activity, activity.getString(R.string.problem_report_failed, msg), false);
                }
            }
        }, 60_000);
    }

    /**
     * Returns "versionName (versionCode)". Any exception gives "", and a null versionName prints
     * as "null".
     */
    static String appVersion(Activity activity) {
        try {
            android.content.pm.PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            long versionCode;
            // getLongVersionCode exists from API 28; older releases use the int versionCode field.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                versionCode = info.getLongVersionCode();
            } else {
                versionCode = info.versionCode;
            }
            return info.versionName + " (" + versionCode + ")";
        } catch (Exception ignored) {
            return "";
        }
    }
}
