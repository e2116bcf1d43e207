package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Bottom sheet listing ServerRouter's nodes with their latency, where the user pins one node or
 * goes back to automatic choice. Opened from the sign-in page's switch button, and on its own
 * after a request that looks like a timeout.
 */
final class ServerSwitchSheet {
    /** At most one sheet at a time: repeated timeouts must not stack sheets. */
    private static WeakReference<Dialog> open;

    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout list;
    private final TextView note;
    private boolean busy;

    private ServerSwitchSheet(Activity activity, boolean fromTimeout) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity, "选择服务器");
        if (fromTimeout) {
            content.addView(UiKit.stateText(activity, "连接好像超时了，可以换一个服务器再试试"),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Capped at half the screen; a longer list scrolls.
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.5f);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, maxHeight));
        note = UiKit.stateText(activity, "");
        note.setVisibility(View.GONE);
        content.addView(note, new LinearLayout.LayoutParams(-1, -2));

        TextView close = new TextView(activity);
        close.setText("关闭");
        UiKit.styleButton(close, false);
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-1, dp(46));
        closeParams.topMargin = dp(10);
        content.addView(close, closeParams);
        dialog.setContentView(content);
    }

    static void show(Activity activity, boolean fromTimeout) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog current = open == null ? null : open.get();
        if (current != null && current.isShowing()) return;
        ServerSwitchSheet sheet = new ServerSwitchSheet(activity, fromTimeout);
        open = new WeakReference<>(sheet.dialog);
        UiKit.prepareSheet(sheet.dialog);
        sheet.dialog.show();
        UiKit.layoutSheet(sheet.dialog);
        // The stored roster shows at once; a fresh list with new latencies replaces it.
        sheet.render(ServerRouter.nodes(), ServerRouter.activeId(), ServerRouter.isAuto(activity));
        sheet.load(null);
    }

    /** Fetches and measures the roster again; {@code pinId} non-null also stores a new choice. */
    private void load(String pinId) {
        busy = true;
        note.setText(pinId == null ? "正在测速…" : "正在切换…");
        note.setVisibility(View.VISIBLE);
        ServerRouter.Listener listener = (nodes, activeId, auto) -> {
            busy = false;
            if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
            note.setVisibility(View.GONE);
            render(nodes, activeId, auto);
            if (pinId != null) {
                UiKit.toast(activity, pinId.isEmpty() ? "已改为自动选择服务器"
                        : "已切换到 " + nameOf(nodes, activeId), true);
            }
        };
        if (pinId == null) {
            ServerRouter.refresh(activity, listener);
        } else {
            ServerRouter.select(activity, pinId, listener);
        }
    }

    private void render(List<ServerRouter.Node> nodes, String activeId, boolean auto) {
        list.removeAllViews();
        list.addView(row("自动选择（推荐）", "按连接速度和负载自动切换", "", auto, true, ""));
        String pinned = ServerRouter.pinned(activity);
        for (ServerRouter.Node node : nodes) {
            String detail = node.region.isEmpty() ? "" : node.region;
            if (node.id.equals(activeId)) detail = detail.isEmpty() ? "当前使用" : detail + " · 当前使用";
            list.addView(row(node.name + (node.main ? "（主服务器）" : ""), detail, state(node),
                    !auto && node.id.equals(pinned), node.usable(), node.id));
        }
        if (nodes.isEmpty()) {
            list.addView(UiKit.stateText(activity, "暂时没有可选的节点，自动选择会使用主服务器"));
        }
    }

    private View row(String title, String detail, String state, boolean selected,
                     boolean usable, String id) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setBackgroundResource(R.drawable.background_list_row);

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(activity);
        name.setText(title);
        name.setTextSize(15);
        name.setTextColor(activity.getColor(R.color.text_primary));
        if (selected) name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.addView(name);
        if (!detail.isEmpty()) {
            TextView sub = new TextView(activity);
            sub.setText(detail);
            sub.setTextSize(12);
            sub.setTextColor(activity.getColor(R.color.text_secondary));
            text.addView(sub);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (!state.isEmpty()) {
            TextView latency = new TextView(activity);
            latency.setText(state);
            latency.setTextSize(13);
            latency.setTextColor(activity.getColor(R.color.text_secondary));
            row.addView(latency);
        }
        TextView check = new TextView(activity);
        check.setText(selected ? "✓" : "");
        check.setTextSize(17);
        check.setGravity(Gravity.END);
        check.setTextColor(activity.getColor(R.color.brand_green_deep));
        row.addView(check, new LinearLayout.LayoutParams(dp(28), ViewGroup.LayoutParams.WRAP_CONTENT));

        row.setAlpha(usable ? 1f : 0.45f);
        row.setEnabled(usable);
        row.setOnClickListener(v -> {
            // A pick while a refresh or switch is running waits for it to finish.
            if (busy || selected) return;
            load(id);
        });
        return row;
    }

    private static String state(ServerRouter.Node node) {
        if (!node.usable()) return "离线";
        if (!node.healthy()) return "暂不可用";
        if (node.latencyMs < 0) return "无法连接";
        return node.latencyMs + " ms" + ("busy".equals(node.status) ? " · 繁忙" : "");
    }

    private static String nameOf(List<ServerRouter.Node> nodes, String id) {
        for (ServerRouter.Node node : nodes) if (node.id.equals(id)) return node.name;
        return ServerRouter.MAIN_ID.equals(id) ? "主服务器" : id;
    }

    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
