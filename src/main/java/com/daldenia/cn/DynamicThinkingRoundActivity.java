package com.daldenia.cn;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** One dynamic-thinking round: its trigger, plan, tool actions and the handoff it left. */
public final class DynamicThinkingRoundActivity extends AppCompatActivity {

    static final String EXTRA_ROUND_ID = "round_id";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String roundId = "";
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String id = getIntent().getStringExtra(EXTRA_ROUND_ID);
        if (id == null || id.trim().isEmpty()) {
            finish();
            return;
        }
        roundId = id.trim();

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ContextCompat.getColor(this, R.color.page_background));
        page.addView(UiKit.navBar(this, "本轮思考", v -> finish(), null),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(6), dp(16), dp(32));
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        UiKit.applyPageChrome(this);
        load();
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    private void load() {
        content.removeAllViews();
        content.addView(DtViews.empty(this, getString(R.string.dt_loading)),
                new LinearLayout.LayoutParams(-1, -2));
        if (io.isShutdown()) return;
        io.execute(() -> {
            JSONObject data = null;
            String[] error = new String[1];
            try {
                data = DynamicThinking.call(this, DynamicThinking.base(this, "round")
                        .put("round_id", roundId), error);
                JSONObject round = data == null ? null : data.optJSONObject("round");
                if (round != null) {
                    DtViews.annotateConversations(this, new JSONArray().put(round), false);
                }
            } catch (Exception e) {
                error[0] = String.valueOf(e.getMessage());
            }
            JSONObject loaded = data == null ? null : data.optJSONObject("round");
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (loaded == null) {
                    renderError(error[0] == null ? "这一轮记录不存在" : error[0]);
                } else {
                    render(loaded);
                }
            });
        });
    }

    private void renderError(String detail) {
        content.removeAllViews();
        TextView failed = DtViews.empty(this, getString(R.string.dt_load_failed, detail));
        failed.setGravity(Gravity.CENTER);
        failed.setPadding(dp(24), dp(48), dp(24), dp(16));
        content.addView(failed, new LinearLayout.LayoutParams(-1, -2));
        TextView retry = new TextView(this);
        retry.setText(R.string.dt_retry);
        retry.setTextSize(15);
        retry.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        retry.setTextColor(ContextCompat.getColor(this, R.color.brand_green_deep));
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(dp(12), dp(12), dp(12), dp(12));
        retry.setOnClickListener(v -> load());
        content.addView(retry, new LinearLayout.LayoutParams(-1, -2));
    }

    private void render(JSONObject round) {
        content.removeAllViews();

        // Summary card: where and when, the status and any error.
        LinearLayout head = DtViews.card(this);
        String status = round.optString("status_label");
        if (status.isEmpty()) status = DtViews.roundStatusLabel(this, round.optString("status"));
        String scope = DtViews.scopeTitle(round);
        head.addView(DtViews.title(this, scope.isEmpty() ? status
                        : status.isEmpty() ? scope : scope + " · " + status),
                new LinearLayout.LayoutParams(-1, -2));
        StringBuilder meta = new StringBuilder(time(round.optLong("created_at")));
        String trigger = DtViews.triggerLabel(this, round.optString("trigger"));
        if (!trigger.isEmpty()) meta.append(meta.length() > 0 ? " · " : "").append(trigger);
        if (DynamicThinking.economyRound(round)) {
            meta.append(meta.length() > 0 ? " · " : "")
                    .append(DynamicThinking.modeLabel(DynamicThinking.RUN_ECONOMY)).append("模式");
        }
        if (meta.length() > 0) head.addView(DtViews.meta(this, meta), new LinearLayout.LayoutParams(-1, -2));
        String errorCode = round.optString("error_code");
        if (!errorCode.isEmpty()) {
            TextView error = DtViews.meta(this, DtViews.errorLabel(this, errorCode));
            error.setTextColor(ContextCompat.getColor(this, R.color.danger_red));
            head.addView(error, new LinearLayout.LayoutParams(-1, -2));
        }
        DtViews.line(this, head, R.string.context_part_this_turn, round.optString("input_text"));
        content.addView(head, DtViews.cardParams(this));

        // The plan may come as an object or as the stored JSON text.
        JSONObject plan = round.optJSONObject("plan");
        if (plan == null) plan = DtViews.parse(round.optString("plan"));
        content.addView(DtViews.section(this, getString(R.string.dt_phase_plan)),
                new LinearLayout.LayoutParams(-1, -2));
        int revision = round.optInt("plan_revision");
        content.addView(DtViews.record(this, plan, revision > 1
                        ? getString(R.string.dt_phase_plan) + " · 第 " + revision + " 版"
                        : getString(R.string.dt_phase_plan)),
                DtViews.cardParams(this));

        content.addView(DtViews.section(this, getString(R.string.dt_actions_title)),
                new LinearLayout.LayoutParams(-1, -2));
        content.addView(DtViews.actions(this, round.optJSONArray("actions")), DtViews.cardParams(this));

        JSONObject handoff = round.optJSONObject("handoff");
        if (handoff == null) handoff = DtViews.parse(round.optString("handoff"));
        content.addView(DtViews.section(this, getString(R.string.dt_handoff_title)),
                new LinearLayout.LayoutParams(-1, -2));
        content.addView(DtViews.handoff(this, handoff, round.optString("delivery"),
                        round.has("delivered_text") ? round.optString("delivered_text") : null,
                        scope.isEmpty() ? getString(R.string.dt_handoff_title) : scope),
                DtViews.cardParams(this));

        TextView id = DtViews.meta(this, "编号 " + round.optString("round_id", roundId));
        id.setGravity(Gravity.CENTER);
        id.setPadding(0, dp(12), 0, 0);
        content.addView(id, new LinearLayout.LayoutParams(-1, -2));
    }

    private static String time(long value) {
        if (value <= 0) return "";
        return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(value));
    }

    private int dp(float value) {
        return UiKit.dp(this, value);
    }
}
