package com.daldenia.cn;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息通知：新消息通知开关（需要系统通知权限）与消息提示音（导入 mp3、试听、恢复默认）。
 */
public final class NotificationSettingsActivity extends AppCompatActivity {
    private static final int REQUEST_NOTIFICATION_PERMISSION = 520;
    private static final int REQUEST_PICK_SOUND = 521;

    /** 导入提示音要复制并解析音频，放到后台单线程做。 */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SwitchCompat messageSwitch;
    private LinearLayout soundCard;
    /** refreshSwitch 写入开关状态时为 true，监听器据此忽略代码触发的变化。 */
    private boolean changingState;
    private boolean installing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        UiKit.applyPageChrome(this);
        findViewById(R.id.notificationSettingsBackButton).setOnClickListener(view -> finish());
        messageSwitch = findViewById(R.id.messageNotificationSwitch);
        refreshSwitch();
        messageSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (changingState) return;
            if (checked) requestNotifications();
            else {
                AppNotificationSettings.setMessageNotificationsEnabled(this, false);
                refreshSwitch();
            }
        });
        ((android.view.View) messageSwitch.getParent()).setOnClickListener(view -> messageSwitch.toggle());

        LinearLayout content = findViewById(R.id.notificationSettingsContent);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.topMargin = UiKit.dp(this, 22);
        labelParams.bottomMargin = UiKit.dp(this, 8);
        content.addView(UiKit.sectionLabel(this, "提示音"), labelParams);
        soundCard = UiKit.groupCard(this);
        content.addView(soundCard, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
        noteParams.topMargin = UiKit.dp(this, 8);
        noteParams.setMarginStart(UiKit.dp(this, 4));
        content.addView(UiKit.footnote(this, "仅支持 MP3，时长不超过 "
                + NotificationSound.MAX_DURATION_MS / 1000 + " 秒、大小不超过 "
                + NotificationSound.MAX_BYTES / 1024 / 1024 + " MB。"), noteParams);
        renderSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 权限可能在系统设置里改过。
        refreshSwitch();
    }

    @Override
    protected void onPause() {
        NotificationSound.stopPreview();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /** 开关只显示实际能否弹出通知：应用内开关与系统权限都要有。 */
    private void refreshSwitch() {
        changingState = true;
        messageSwitch.setChecked(AppNotificationSettings.canPostMessageNotifications(this));
        changingState = false;
    }

    private void requestNotifications() {
        if (Build.VERSION.SDK_INT >= 33 && !AppNotificationSettings.hasSystemNotificationPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
            return;
        }
        AppNotificationSettings.setMessageNotificationsEnabled(this, true);
        refreshSwitch();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_NOTIFICATION_PERMISSION) return;
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) AppNotificationSettings.setMessageNotificationsEnabled(this, true);
        else UiKit.toast(this, "未获得通知权限，可在系统设置中开启", false);
        refreshSwitch();
    }

    private void renderSound() {
        soundCard.removeAllViews();
        boolean custom = NotificationSound.isCustom(this);
        soundCard.addView(Rows.action(this, "消息提示音",
                installing ? "导入中…" : custom ? NotificationSound.displayName(this) : "系统默认",
                view -> pickSound()), Rows.single(this));
        soundCard.addView(Rows.divider(this));
        soundCard.addView(Rows.action(this, "试听", null,
                view -> NotificationSound.preview(this)), Rows.single(this));
        if (custom) {
            soundCard.addView(Rows.divider(this));
            soundCard.addView(Rows.action(this, "恢复系统默认", null,
                    view -> UiKit.confirmAction(this, "恢复系统默认提示音？", "自定义的提示音将被删除。",
                            "恢复", false, () -> {
                                NotificationSound.stopPreview();
                                NotificationSound.reset(this);
                                renderSound();
                                UiKit.toast(this, "已恢复系统默认提示音", true);
                            })), Rows.single(this));
        }
    }

    private void pickSound() {
        if (installing) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/mpeg", "audio/mp3"});
        try {
            startActivityForResult(intent, REQUEST_PICK_SOUND);
        } catch (Exception e) {
            UiKit.toast(this, getString(R.string.appearance_no_file_app), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_SOUND || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri source = data.getData();
        NotificationSound.stopPreview();
        installing = true;
        renderSound();
        worker.execute(() -> {
            String name = null;
            String error = null;
            try {
                name = NotificationSound.install(this, source);
            } catch (IOException | RuntimeException e) {
                error = e.getMessage() == null || e.getMessage().isEmpty()
                        ? getString(R.string.notify_sound_failed) : e.getMessage();
            }
            String installed = name;
            String failure = error;
            runOnUiThread(() -> {
                installing = false;
                if (isFinishing() || isDestroyed()) return;
                renderSound();
                if (failure != null) UiKit.toast(this, failure, false);
                else UiKit.toast(this, "提示音已换成「" + installed + "」", true);
            });
        });
    }
}
