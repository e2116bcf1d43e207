package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 网络监视器悬浮窗：开发者模式下浮在所有页面上，实时列出 NetworkMonitor 记录的请求、步骤、
 * 工具输出和错误。需要悬浮窗权限；拖动标题栏移动，点“清空”清掉记录。
 */
final class NetworkMonitorOverlay {
    private static final int SHOWN_EVENTS = 60;

    private static WindowManager windowManager;
    private static View panel;
    private static TextView list;
    private static final NetworkMonitor.Listener LISTENER = NetworkMonitorOverlay::refresh;

    private NetworkMonitorOverlay() {
    }

    static boolean hasPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    static Intent permissionIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
    }

    static boolean isShowing() {
        return panel != null;
    }

    /** Returns false when the overlay permission is missing or the window can't be added. */
    static boolean show(Context context) {
        if (panel != null) return true;
        if (!hasPermission(context)) return false;
        Context app = context.getApplicationContext();
        WindowManager manager = app.getSystemService(WindowManager.class);
        if (manager == null) return false;
        View view = build(app);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                UiKit.dp(app, 300), UiKit.dp(app, 360),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = UiKit.dp(app, 12);
        params.y = UiKit.dp(app, 96);
        try {
            manager.addView(view, params);
        } catch (RuntimeException e) {
            return false;
        }
        windowManager = manager;
        panel = view;
        NetworkMonitor.setActive(app, true);
        NetworkMonitor.addListener(LISTENER);
        refresh();
        return true;
    }

    static void hide() {
        if (panel == null) return;
        NetworkMonitor.removeListener(LISTENER);
        Context app = panel.getContext();
        try {
            windowManager.removeView(panel);
        } catch (RuntimeException ignored) {
        }
        panel = null;
        list = null;
        windowManager = null;
        NetworkMonitor.setActive(app, false);
    }

    private static View build(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6202420);
        background.setCornerRadius(UiKit.dp(context, 12));
        root.setBackground(background);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int pad = UiKit.dp(context, 10);
        header.setPadding(pad, pad, pad, pad / 2);
        TextView title = new TextView(context);
        title.setText("网络监视器");
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView clear = new TextView(context);
        clear.setText("清空");
        clear.setTextColor(0xFFB8D8B8);
        clear.setPadding(pad, 0, 0, 0);
        clear.setOnClickListener(v -> NetworkMonitor.clearEvents());
        header.addView(clear);
        header.setOnTouchListener(new Dragger());
        root.addView(header);

        ScrollView scroll = new ScrollView(context);
        list = new TextView(context);
        list.setTextColor(0xFFE8ECE8);
        list.setTextSize(11);
        list.setTypeface(Typeface.MONOSPACE);
        list.setPadding(pad, 0, pad, pad);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private static void refresh() {
        if (list == null) return;
        List<NetworkMonitor.Event> events = NetworkMonitor.events();
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
        StringBuilder text = new StringBuilder();
        for (int i = events.size() - 1, shown = 0; i >= 0 && shown < SHOWN_EVENTS; i--, shown++) {
            NetworkMonitor.Event event = events.get(i);
            text.append(time.format(new Date(event.time))).append(' ').append(label(event))
                    .append(' ').append(event.title);
            if (event.kind == NetworkMonitor.KIND_REQUEST && !event.pending) {
                text.append(" · ").append(event.status);
                if (event.durationMs >= 0) text.append(" · ").append(event.durationMs).append("ms");
            }
            if (event.detail != null && !event.detail.isEmpty()) text.append('\n').append("  ").append(event.detail);
            text.append('\n');
        }
        list.setText(text.length() == 0 ? "暂无记录" : text);
    }

    private static String label(NetworkMonitor.Event event) {
        if (event.pending) return "…";
        if (event.failed || event.kind == NetworkMonitor.KIND_ERROR) return "✕";
        switch (event.kind) {
            case NetworkMonitor.KIND_STEP: return "→";
            case NetworkMonitor.KIND_TOOL: return "⚙";
            case NetworkMonitor.KIND_ANALYSIS: return "◆";
            default: return "✓";
        }
    }

    /** Moves the window with the header. */
    private static final class Dragger implements View.OnTouchListener {
        private float startX, startY;
        private int originX, originY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (panel == null || windowManager == null) return false;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX();
                    startY = event.getRawY();
                    originX = params.x;
                    originY = params.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    params.x = originX + Math.round(event.getRawX() - startX);
                    params.y = originY + Math.round(event.getRawY() - startY);
                    windowManager.updateViewLayout(panel, params);
                    return true;
                default:
                    return false;
            }
        }
    }
}
