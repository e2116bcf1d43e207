/*
 * Stores two user switches, message notifications and a keep-alive notice, in a private
 * preferences file, and combines each with system state to decide whether the app may post. Both
 * switches default to on until written, and writes use apply, so the next read sees the new value
 * at once. Posting messages needs the switch plus the runtime notification permission; showing the
 * keep-alive notice also needs notifications to be enabled for the app as a whole.
 */
package com.daldenia.cn;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public final class AppNotificationSettings {
    private static final String PREFERENCES_NAME = "app_notification_settings";
    private static final String KEY_MESSAGE_NOTIFICATIONS_ENABLED = "message_notifications_enabled";
    private static final String KEY_KEEP_ALIVE_ENABLED = "keep_alive_enabled";

    private AppNotificationSettings() {
    }

    public static boolean isMessageNotificationsEnabled(Context context) {
        return preferences(context).getBoolean(KEY_MESSAGE_NOTIFICATIONS_ENABLED, true);
    }

    public static void setMessageNotificationsEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_MESSAGE_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public static boolean hasSystemNotificationPermission(Context context) {
        // Below API 33 there is no runtime notification permission, so the check is
        // short-circuited to true; from 33 on POST_NOTIFICATIONS must be granted.
        return Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canPostMessageNotifications(Context context) {
        return isMessageNotificationsEnabled(context) && hasSystemNotificationPermission(context);
    }

    public static boolean isKeepAliveEnabled(Context context) {
        return preferences(context).getBoolean(KEY_KEEP_ALIVE_ENABLED, true);
    }

    public static void setKeepAliveEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_KEEP_ALIVE_ENABLED, enabled).apply();
    }

    public static boolean canShowKeepAlive(Context context) {
        return isKeepAliveEnabled(context)
                && hasSystemNotificationPermission(context)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
