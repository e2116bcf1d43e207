package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 语音通话时长流水：购买到账与每次通话扣除，按 id 倒序分页（before_id 取更早的一页）。
 *
 * <p>每条 {id, title, delta_ms, created_at}；delta_ms 为正是到账，为负是通话消耗。
 */
final class VoiceTimeLedger {
    private final Activity activity;
    private final Dialog dialog;
    private final String owner;
    private LinearLayout list;
    private TextView more;
    private View error;
    private long beforeId;
    private boolean loading;

    private VoiceTimeLedger(Activity activity) {
        this.activity = activity;
        this.dialog = new Dialog(activity);
        this.owner = AppStorage.voiceCallAccount(activity);
    }

    static void show(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        new VoiceTimeLedger(activity).open();
    }

    private void open() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = UiKit.sheetContent(activity, activity.getString(R.string.voice_time_view_detail));
        MaxHeightScrollView scroll = new MaxHeightScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        column.addView(list, new LinearLayout.LayoutParams(-1, -2));
        more = CatViews.text(activity, "加载更多", 14, R.color.brand_green_deep, true);
        more.setGravity(Gravity.CENTER);
        more.setPadding(0, dp(12), 0, dp(12));
        more.setVisibility(View.GONE);
        more.setOnClickListener(v -> load());
        column.addView(more, new LinearLayout.LayoutParams(-1, -2));
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        UiKit.onNearBottom(scroll, () -> {
            if (more.getVisibility() == View.VISIBLE) load();
        });
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        dialog.setContentView(panel);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
        load();
    }

    private void load() {
        if (loading) return;
        loading = true;
        more.setVisibility(View.GONE);
        if (error != null) {
            list.removeView(error);
            error = null;
        }
        LinearLayout spinner = UiKit.loadingRow(activity, activity.getString(R.string.chat_pass_loading));
        list.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
        VoiceCallApi.ledger(activity, beforeId, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                loading = false;
                if (!alive()) return;
                list.removeView(spinner);
                JSONObject data = response.optJSONObject("data");
                JSONArray items = data == null ? null : data.optJSONArray("items");
                if ((items == null || items.length() == 0) && list.getChildCount() == 0) {
                    list.addView(UiKit.stateText(activity, "还没有通话时长记录"),
                            new LinearLayout.LayoutParams(-1, -2));
                    return;
                }
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    addRow(item);
                    long id = item.optLong("id");
                    if (id > 0 && (beforeId == 0 || id < beforeId)) beforeId = id;
                }
                boolean hasMore = data != null && data.optBoolean("has_more");
                more.setText("加载更多");
                more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
            }

            @Override public void onFailure(String message) {
                loading = false;
                if (!alive()) return;
                list.removeView(spinner);
                error = UiKit.stateText(activity, message);
                list.addView(error, new LinearLayout.LayoutParams(-1, -2));
                more.setText(activity.getString(R.string.chat_pass_retry));
                more.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addRow(JSONObject item) {
        if (list.getChildCount() > 0) list.addView(Rows.divider(activity));
        long delta = item.optLong("delta_ms");
        String amount = (delta >= 0 ? "+" : "-") + VoiceCallApi.format(Math.abs(delta));
        LinearLayout row = CatViews.row(activity);
        row.setPadding(0, dp(12), 0, dp(12));
        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        String title = item.optString("title");
        words.addView(CatViews.text(activity, title.isEmpty() ? (delta >= 0 ? "购买时长" : "语音通话") : title,
                14, R.color.text_primary, false));
        TextView time = CatViews.text(activity, item.optString("created_at"), 12, R.color.text_secondary, false);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        timeParams.topMargin = dp(4);
        words.addView(time, timeParams);
        row.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(CatViews.text(activity, amount, 14,
                delta >= 0 ? R.color.brand_green_deep : R.color.text_primary, true));
        list.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private boolean alive() {
        return dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()
                && owner.equals(AppStorage.voiceCallAccount(activity));
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }
}
