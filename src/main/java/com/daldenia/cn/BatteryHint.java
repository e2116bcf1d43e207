package com.daldenia.cn;

import android.content.Context;
import android.os.PowerManager;

/**
 * 电池优化提示：群聊要在后台收消息，加入或创建群后记一笔待提示，
 * 系统已对本应用放开电池优化时不记。
 */
final class BatteryHint {
    private static final String PREFS = "battery_hint";
    private static final String KEY_PENDING = "pending";

    private BatteryHint() {
    }

    static void markPending(Context context) {
        Context app = context.getApplicationContext();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (power != null && power.isIgnoringBatteryOptimizations(app.getPackageName())) return;
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING, true).apply();
    }
}
