/*
 * Shows a dialog with one row per model: its name, a status pill and an uptime bar whose tapped
 * slot reveals a one-line detail. show() renders the cached payload (or a loading row) first,
 * opens the dialog, then calls fetch(). A successful fetch re-renders and schedules the next fetch
 * on the main handler. A failed fetch shows a retry prompt only if nothing has been rendered yet;
 * otherwise it just reschedules. Dismissal sets closed and cancels the pending refresh, and every
 * entry point checks closed, so late responses leave the dialog alone.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模型状态面板：每个模型一行状态标签与近 24 小时的可用记录（48 格，每格 30 分钟），
 * 点某一格显示那段时间的详情。先显示缓存，再拉新数据；面板开着时按 next_update_at 自动刷新。
 */
final class ModelStatusSheet {
    /**
     * Floor on the refresh delay: if next_update_at is missing, past, or only 10 s away, the next
     * fetch still waits 30 000 ms.
     */
    private static final long MIN_REFRESH_MS = 30_000L;

    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout list;
    private final TextView footer;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(refresh) cancels exactly the queued refresh
     * and at most one is ever pending.
     */
    private final Runnable refresh = this::fetch;
    /** 上一次绑定的各模型格子，刷新时让颜色从旧值过渡。 */
    private final Map<String, JSONArray> shownSlots = new HashMap<>();
    /**
     * The last rendered payload, null until the first render. fetch() sends it as the previous
     * value, and onFailure uses it to choose between a retry prompt and a quiet reschedule.
     */
    private JSONObject data;
    /**
     * Set only by the dismiss listener and never cleared; a sheet instance is not reopened.
     */
    private boolean closed;

    private ModelStatusSheet(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity, "模型状态", "近 24 小时的可用记录，每格 30 分钟");
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        content.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        footer = UiKit.footnote(activity, "");
        footer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1, -2);
        footerParams.topMargin = UiKit.dp(activity, 12);
        content.addView(footer, footerParams);
        dialog.setContentView(content);
        // Stops the refresh loop; without removeCallbacks the handler would keep posting fetches
        // for a dialog nobody sees.
        dialog.setOnDismissListener(d -> {
            closed = true;
            main.removeCallbacks(refresh);
        });
    }

    static void show(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        ModelStatusSheet sheet = new ModelStatusSheet(activity);
        JSONObject cached = ModelStatusApi.cached(activity);
        // Rendering the cache also sets data, so a failing first fetch keeps the cached rows and
        // reschedules instead of showing the retry prompt.
        if (cached != null) sheet.render(cached);
        else sheet.list.addView(UiKit.loadingRow(activity, "正在获取模型状态…"));
        UiKit.prepareSheet(sheet.dialog);
        sheet.dialog.show();
        // Layout is applied after show(), once the dialog window exists; prepareSheet runs before
        // it.
        UiKit.layoutSheet(sheet.dialog);
        AppFont.attachLater(sheet.dialog);
        sheet.fetch();
    }

    private void fetch() {
        if (closed) return;
        // Manual retries and scheduled runs both land here, so any queued refresh is dropped first
        // to avoid two loops.
        main.removeCallbacks(refresh);
        // Falls back to the stored cache when nothing has been rendered in this sheet yet.
        JSONObject previous = data != null ? data : ModelStatusApi.cached(activity);
        ModelStatusApi.fetch(activity, previous, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                JSONObject fresh = response.optJSONObject("data");
                // A response without a data object neither renders nor schedules, so no further
                // automatic refresh is queued.
                if (fresh == null) return;
                render(fresh);
                schedule(fresh);
            }

            @Override
            public void onFailure(String message) {
                if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                // The error replaces the loading row only when nothing has been shown; tapping it
                // swaps in a loading row and fetches again.
                if (data == null) {
                    list.removeAllViews();
                    TextView failed = UiKit.stateText(activity, TextUtils.isEmpty(message)
                            ? "暂时无法获取模型状态，点此重试" : message + "，点此重试");
                    failed.setGravity(Gravity.CENTER);
                    failed.setOnClickListener(v -> {
                        list.removeAllViews();
                        list.addView(UiKit.loadingRow(activity, "正在获取模型状态…"));
                        fetch();
                    });
                    list.addView(failed, new LinearLayout.LayoutParams(-1, -2));
                } else {
                    // With content already on screen the failure is silent; schedule(null) retries
                    // after MIN_REFRESH_MS.
                    schedule(null);
                }
            }
        });
    }

    /** 下一次刷新：服务器给的 next_update_at（秒），至少隔 30 秒。 */
    private void schedule(JSONObject fresh) {
        if (closed) return;
        // next_update_at is in seconds. Example: now = 1 000 000 ms, next_update_at = 1 120 s, so
        // next = 1 120 000 and delay = max(30 000, 120 000) = 120 000 ms. A missing value gives 0,
        // so the delay is 30 000 ms.
        long next = fresh == null ? 0 : fresh.optLong("next_update_at") * 1000L;
        long delay = Math.max(MIN_REFRESH_MS, next - System.currentTimeMillis());
        main.postDelayed(refresh, delay);
    }

    private void render(JSONObject fresh) {
        data = fresh;
        list.removeAllViews();
        // When disabled, the footer is cleared and shownSlots is left as it was.
        if (!fresh.optBoolean("enabled")) {
            TextView off = UiKit.stateText(activity, "模型状态暂未开放，请稍后再来看看");
            off.setGravity(Gravity.CENTER);
            list.addView(off, new LinearLayout.LayoutParams(-1, -2));
            footer.setText("");
            return;
        }
        JSONArray models = fresh.optJSONArray("models");
        int slotMinutes = fresh.optInt("slot_minutes", 30);
        Map<String, JSONArray> bound = new HashMap<>();
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject model = models.optJSONObject(i);
            if (model == null) continue;
            // The key is id, falling back to name. If two models share a key, the later one's
            // slots win in bound.
            String key = model.optString("id", model.optString("name"));
            JSONArray slots = model.optJSONArray("slots");
            // shownSlots still holds the previous render's slots here, so each bar can animate
            // from its old colours.
            list.addView(modelRow(model, slots, shownSlots.get(key), slotMinutes),
                    new LinearLayout.LayoutParams(-1, -2));
            bound.put(key, slots);
        }
        // Replaced only after the loop. Models absent from this payload drop out, so a returning
        // model starts without a previous value.
        shownSlots.clear();
        shownSlots.putAll(bound);
        // Covers a missing models array and arrays whose entries are all non-objects.
        if (list.getChildCount() == 0) {
            list.addView(UiKit.stateText(activity, "暂无模型"), new LinearLayout.LayoutParams(-1, -2));
        }
        long updated = fresh.optLong("updated_at");
        // updated_at is in seconds; 0 or missing leaves the footer blank.
        footer.setText(updated > 0 ? "更新于 " + clock(updated * 1000L) : "");
    }

    private View modelRow(JSONObject model, JSONArray slots, JSONArray previous, int slotMinutes) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, UiKit.dp(activity, 10), 0, UiKit.dp(activity, 10));

        LinearLayout head = CatViews.row(activity);
        String name = model.optString("name");
        TextView title = Rows.text(activity, name, UiTokens.TEXT_BODY, R.color.text_primary);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all remaining space, so the pill keeps its
        // natural size and long names ellipsize.
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(ModelStatusPill.create(activity, model.optString("status")));
        box.addView(head, new LinearLayout.LayoutParams(-1, -2));

        UptimeBarView bar = new UptimeBarView(activity);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 32));
        barParams.topMargin = UiKit.dp(activity, 8);
        box.addView(bar, barParams);

        TextView detail = Rows.text(activity, "", UiTokens.TEXT_FOOTNOTE, R.color.text_secondary);
        detail.setVisibility(View.GONE);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = UiKit.dp(activity, 4);
        box.addView(detail, detailParams);

        // The tap handler uses only the slot; the same detail TextView is reused and overwritten
        // on each tap.
        bar.bind(name, slots, previous, (index, slot, localX) -> {
            detail.setText(slotDetail(slot, slotMinutes));
            detail.setVisibility(View.VISIBLE);
        });
        box.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        return box;
    }

    /** 例如“14:00–14:30 · 正常，成功 52 次，失败 0 次”。 */
    private static String slotDetail(JSONObject slot, int slotMinutes) {
        // t is seconds; 0 or missing omits the time range. With slotMinutes 30, the end is start +
        // 1 800 000 ms.
        long start = slot.optLong("t") * 1000L;
        String range = start > 0
                ? clock(start) + "–" + clock(start + slotMinutes * 60_000L) + " · " : "";
        // Only s == 2 reads as failed; every other value, including missing, reads as normal.
        String state = slot.optInt("s") == 2 ? "有失败" : "正常";
        // Counts appear when either key is present; the absent one prints as 0.
        if (!slot.has("ok") && !slot.has("fail")) return range + state;
        return range + state + "，成功 " + slot.optInt("ok") + " 次，失败 " + slot.optInt("fail") + " 次";
    }

    private static String clock(long millis) {
        // A new formatter per call, using the device's default time zone.
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(millis));
    }
}
