package com.daldenia.cn;

import android.Manifest;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The one-time setup page AppInitSetup presents to a signed-in first-time user (or opens on
 * request with {@link AppInitSetup#EXTRA_MANUAL}): chat tools, message notifications and the
 * background connection, each of which can be changed later in settings.
 */
public final class AppInitActivity extends AppCompatActivity {
    private static final int REQUEST_NOTIFICATIONS = 41;
    /** Tools that are on for everyone and so are not part of the tools switch. */
    private static final java.util.Set<String> ALWAYS_ON = new java.util.HashSet<>(java.util.Arrays.asList(
            PluginSettings.PLUGIN_LOREBOOK, PluginSettings.PLUGIN_INTENT,
            PluginSettings.TOOL_RED_PACKET, PluginSettings.TOOL_GIFT));

    private boolean manual;
    private Switch toolsSwitch;
    private Switch notifySwitch;
    private Switch keepAliveSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitSetup.onPageCreated();
        manual = getIntent().getBooleanExtra(AppInitSetup.EXTRA_MANUAL, false);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(48), dp(20), dp(28));

        TextView title = new TextView(this);
        title.setText("开始之前");
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(getColor(R.color.text_primary));
        page.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("先选好这几项，之后都可以在设置里随时修改。");
        subtitle.setTextSize(14);
        subtitle.setTextColor(getColor(R.color.text_secondary));
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(8);
        page.addView(subtitle, subtitleParams);

        LinearLayout group = UiKit.groupCard(this);
        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        groupParams.topMargin = dp(24);
        page.addView(group, groupParams);

        toolsSwitch = switchRow(group, "聊天小工具",
                "表情包、天气、记忆搜索、画图等，角色会在合适的时候使用",
                PluginSettings.isEnabled(this, PluginSettings.TOOL_STICKER));
        group.addView(UiKit.rowDivider(this, 16));
        notifySwitch = switchRow(group, "消息通知", "角色主动找你或群里有新消息时提醒",
                AppNotificationSettings.canPostMessageNotifications(this));
        group.addView(UiKit.rowDivider(this, 16));
        keepAliveSwitch = switchRow(group, "后台保持连接", "切到后台后继续接收消息，通知栏会常驻一条提示",
                AppNotificationSettings.isKeepAliveEnabled(this));

        TextView done = UiKit.primaryButton(this, "完成");
        done.setOnClickListener(v -> complete());
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        doneParams.topMargin = dp(32);
        page.addView(done, doneParams);

        TextView skip = new TextView(this);
        skip.setText(manual ? getString(R.string.auth_cancel) : "跳过");
        UiKit.styleButton(skip, false);
        skip.setOnClickListener(v -> skip());
        LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        skipParams.topMargin = dp(10);
        page.addView(skip, skipParams);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.page_background));
        scroll.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        UiKit.applyPageChrome(this);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                skip();
            }
        });
    }

    @Override
    protected void onDestroy() {
        AppInitSetup.onPageDestroyed(isFinishing());
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_NOTIFICATIONS) return;
        // A refusal leaves message notifications off, so the switch matches what can be posted.
        AppNotificationSettings.setMessageNotificationsEnabled(this,
                AppNotificationSettings.hasSystemNotificationPermission(this));
        close();
    }

    private void complete() {
        boolean tools = toolsSwitch.isChecked();
        for (String key : PluginSettings.ALL) {
            if (ALWAYS_ON.contains(key) || PluginSettings.isEnabled(this, key) == tools) continue;
            PluginSettings.setEnabled(this, key, tools);
        }
        AppNotificationSettings.setKeepAliveEnabled(this, keepAliveSwitch.isChecked());
        boolean notify = notifySwitch.isChecked();
        AppNotificationSettings.setMessageNotificationsEnabled(this, notify);
        AppInitSetup.markDone(this);
        if (notify && Build.VERSION.SDK_INT >= 33
                && !AppNotificationSettings.hasSystemNotificationPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
            return;
        }
        close();
    }

    private void skip() {
        // A page opened on request only closes; the gate's page records the skip.
        if (!manual && !AppInitSetup.done(this)) AppInitSetup.markSkipped(this);
        close();
    }

    private void close() {
        finish();
        PageTransitions.fade(this);
    }

    private Switch switchRow(LinearLayout group, String title, String detail, boolean checked) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(12), dp(14), dp(12));
        row.setMinimumHeight(dp(64));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(title);
        name.setTextSize(15);
        name.setTextColor(getColor(R.color.text_primary));
        text.addView(name);
        TextView sub = new TextView(this);
        sub.setText(detail);
        sub.setTextSize(12);
        sub.setTextColor(getColor(R.color.text_secondary));
        text.addView(sub);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch toggle = new Switch(this);
        toggle.setChecked(checked);
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toggleParams.setMarginStart(dp(12));
        row.addView(toggle, toggleParams);
        row.setOnClickListener(v -> toggle.toggle());
        group.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return toggle;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
