/*
 * Registers the signed-in user's device with the server for group-room push through whichever
 * phone maker's push SDK is present, and shows group notices. register hands work to one
 * background thread, which picks an SDK from the device maker and fetches a token through
 * reflection. It then sends push_register only when the token, notification switch, time zone or
 * user changed, or a day has passed. The SharedPreferences file holds the last sent key and time;
 * signOut clears it and queues push_unregister on the same thread, so it runs after any pending
 * registration. showNotice toasts in the foreground and otherwise posts a notification that opens
 * the group room.
 */
package com.daldenia.cn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class GroupPush {
    private static final String TAG = "GroupPush";
    static final String CHANNEL_ID = "group_room";
    private static final String PREFS = "group_push";
    private static final long REFRESH_MS = 24L * 60 * 60 * 1000;
    /**
     * One worker thread, so registrations and unregistrations run one at a time in queued order,
     * and the blocking waits in the token methods stay off the caller's thread.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Application context saved by register; signOut does nothing until register has been called
     * at least once in the process.
     */
    private static volatile Context app;
    private GroupPush() {}

    static void register(Context context) {
        app = context.getApplicationContext();
        // Any throwable, including reflection failures, is logged and dropped; nothing retries
        // until register is called again.
        EXEC.execute(() -> {
            try { registerNow(app); } catch (Throwable e) { Log.w(TAG, "push register failed", e); }
        });
    }

    static void signOut() {
        Context context = app;
        if (context == null) return;
        // The token is read on the caller's thread and handed to the background call explicitly
        // through callWithToken.
        String token = AuthSession.getSessionToken(context);
        // Clearing the saved key and time forces the next register to send push_register again,
        // even for the same token; this happens even when no session token exists.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        if (token == null || token.isEmpty()) return;
        EXEC.execute(() -> {
            try { GroupRoomApi.callWithToken(context, "push_unregister", GroupRoomApi.obj(), token); }
            catch (Throwable e) { Log.w(TAG, "push unregister failed", e); }
        });
    }

    static void showNotice(Context context, long gid, String text) {
        if (text == null || text.trim().isEmpty()) return;
        Context app = context.getApplicationContext();
        // Foreground notices become a toast instead of a notification; the Handler makes the toast
        // run on the main thread.
        if (DaldeniaApplication.isAppInForeground()) {
            new Handler(Looper.getMainLooper()).post(() -> UiKit.toastAny(app, text, false));
            return;
        }
        // Nothing is posted when the app's message notification setting forbids it.
        if (!AppNotificationSettings.canPostMessageNotifications(app)) return;
        MessageNotifier.ensureChannels(app);
        // A gid of zero or less opens the room screen without a query, while gid 42 adds ?gid=42
        // to the link.
        Intent open = new Intent(Intent.ACTION_VIEW,
            Uri.parse("daldenia://grouproom/open" + (gid > 0 ? ("?gid=" + gid) : ""))).setPackage(app.getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Per-group notification id, offset so it does not collide with other notifications
        int id = (int) gid ^ 0x67100000;
        // The same id serves as the PendingIntent request code, so each group keeps its own
        // pending intent, and FLAG_UPDATE_CURRENT refreshes it when that group is notified again.
        PendingIntent intent = PendingIntent.getActivity(app, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = NotificationSound.builder(app)
            .setSmallIcon(R.drawable.ic_stat_daldenia).setColor(ContextCompat.getColor(app, R.color.brand_green))
            .setContentTitle(UiText.s(R.string.group_notify_channel_group)).setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(intent)
            .setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_MESSAGE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A SecurityException from notify, such as when the notification permission is missing, is
        // swallowed, so the notice is dropped silently.
        try { if (manager != null) manager.notify(id, builder.build()); } catch (SecurityException ignored) {}
    }

    /**
     * Maps Build maker and brand to a push family by lower-case substring. Honor is tested before
     * Huawei, so "huawei honor" gives "honor"; OnePlus and realme share the oppo family, Redmi and
     * POCO the xiaomi one. Any other device gets "", which registerNow treats as no push.
     */
    static String vendor() {
        String value = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (value.contains("honor")) return "honor";
        if (value.contains("huawei")) return "huawei";
        if (value.contains("xiaomi") || value.contains("redmi") || value.contains("poco")) return "xiaomi";
        if (value.contains("oppo") || value.contains("oneplus") || value.contains("realme")) return "oppo";
        if (value.contains("vivo") || value.contains("iqoo")) return "vivo";
        return "";
    }

    private static void registerNow(Context context) {
        // Without a signed-in user there is nothing to register, so no token is fetched.
        if (!AuthSession.isSignedIn(context)) return;
        ensureChannel(context);
        String vendor = vendor();
        String token;
        switch (vendor) {
            case "xiaomi": token = xiaomiToken(context); break;
            case "huawei": token = huaweiToken(context); break;
            // When the Honor SDK is absent or gives no token, Huawei's SDK is tried, and vendor is
            // rewritten so the server and the cache key record huawei.
            case "honor": token = honorToken(context); if (empty(token)) { token = huaweiToken(context); vendor = "huawei"; } break;
            case "oppo": token = oppoToken(context); break;
            case "vivo": token = vivoToken(context); break;
            default: return;
        }
        if (empty(token)) return;
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        // Offset in minutes, including any daylight saving now in effect; UTC+8 gives 28800000 /
        // 60000 = 480.
        int zone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // A change to vendor, token, notification switch, zone or user id makes the key differ, so
        // the next call registers again.
        String key = vendor + "|" + token + "|" + enabled + "|" + zone + "|" + AuthSession.getUserId(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Skip re-registering when nothing changed and the last registration is still fresh
        if (key.equals(prefs.getString("last", "")) && System.currentTimeMillis() - prefs.getLong("at", 0) < REFRESH_MS) return;
        GroupRoomApi.Result result = GroupRoomApi.callSync(context, "push_register", GroupRoomApi.obj("vendor", vendor,
            "token", token, "app_version", versionName(context), "tz_offset_min", zone, "enabled", enabled));
        // The key and time are saved only on a successful reply, so after a failed or null result
        // the next register call tries again with no throttling.
        if (result != null && result.ok) prefs.edit().putString("last", key).putLong("at", System.currentTimeMillis()).apply();
    }

    private static boolean empty(String value) { return value == null || value.trim().isEmpty(); }

    /**
     * Creates the high-importance group channel once on Android 8 and later; an existing channel
     * is left untouched, keeping any user changes to it.
     */
    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, UiText.s(R.string.group_notify_channel_name),
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(UiText.s(R.string.group_notify_channel_desc));
        manager.createNotificationChannel(channel);
    }

    private static String versionName(Context context) {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * Reads a manifest meta-data value as trimmed text, converting non-string values with
     * String.valueOf, and strips prefix when it starts the value: "appid=123" with prefix "appid="
     * gives "123". A missing bundle, missing key or lookup error gives "".
     */
    private static String meta(Context context, String key, String prefix) {
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
            String value = bundle == null || bundle.get(key) == null ? "" : String.valueOf(bundle.get(key)).trim();
            return prefix.isEmpty() || !value.startsWith(prefix) ? value : value.substring(prefix.length());
        } catch (Exception e) { return ""; }
    }

    /**
     * Null when the SDK class is not in the app, which each token method treats as no token.
     */
    private static Class<?> find(String name) { try { return Class.forName(name); } catch (Throwable e) { return null; } }

    // Generic vendor SDK callback: takes the first long string argument as the token,
    // and releases the latch on a token or on any fail/error callback.
    private static Object callback(Class<?> type, AtomicReference<String> value, CountDownLatch latch) {
        // Object methods are answered here and never count as a token or a failure.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            String name = method.getName();
            if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);
            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
            if ("toString".equals(name)) return "GroupPushCallback";
            // Names with fail or error release the waiter without a token; other callbacks release
            // it only once a token is held, so a success call whose strings are all 16 characters
            // or shorter leaves the caller waiting for its timeout.
            boolean failure = name.toLowerCase(Locale.ROOT).contains("fail") || name.toLowerCase(Locale.ROOT).contains("error");
            if (!failure && args != null) for (Object arg : args)
                if (arg instanceof String && !((String) arg).isEmpty() && ((String) arg).length() > 16) {
                    // compareAndSet keeps the first token seen if the SDK calls back more than
                    // once.
                    value.compareAndSet(null, (String) arg); break;
                }
            if (failure || value.get() != null) latch.countDown();
            return null;
        });
    }

    /**
     * getToken is called directly on the worker thread with the app id from meta-data and the
     * "HCM" scope; a missing SDK or app id gives null.
     */
    private static String huaweiToken(Context context) {
        Class<?> type = find("com.huawei.hms.aaid.HmsInstanceId");
        String appId = meta(context, "com.huawei.hms.client.appid", "appid=");
        if (type == null || appId.isEmpty()) return null;
        try {
            Object instance = type.getMethod("getInstance", Context.class).invoke(null, context);
            return (String) type.getMethod("getToken", String.class, String.class).invoke(instance, appId, "HCM");
        } catch (Throwable e) { Log.w(TAG, "huawei token", e); return null; }
    }

    private static String honorToken(Context context) {
        Class<?> client = find("com.hihonor.push.sdk.HonorPushClient");
        Class<?> callback = find("com.hihonor.push.sdk.HonorPushCallback");
        if (client == null || callback == null) return null;
        try {
            Object instance = client.getMethod("getInstance").invoke(null);
            Object supported = client.getMethod("checkSupportHonorPush", Context.class).invoke(instance, context);
            // Only an explicit false stops here; a null or non-Boolean result still goes on to
            // init.
            if (Boolean.FALSE.equals(supported)) return null;
            client.getMethod("init", Context.class, boolean.class).invoke(instance, context, true);
            AtomicReference<String> value = new AtomicReference<>(); CountDownLatch latch = new CountDownLatch(1);
            client.getMethod("getPushToken", callback).invoke(instance, callback(callback, value, latch));
            // Waits up to 10 seconds; on timeout or a failure callback the result is null.
            latch.await(10, TimeUnit.SECONDS); return value.get();
        } catch (Throwable e) { Log.w(TAG, "honor token", e); return null; }
    }

    private static String xiaomiToken(Context context) {
        Class<?> client = find("com.xiaomi.mipush.sdk.MiPushClient");
        String appId = meta(context, "daldenia.push.xiaomi.app_id", "id:");
        String appKey = meta(context, "daldenia.push.xiaomi.app_key", "key:");
        if (client == null || appId.isEmpty() || appKey.isEmpty()) return null;
        try {
            Method get = client.getMethod("getRegId", Context.class);
            String token = (String) get.invoke(null, context);
            // After registerPush the id is polled every 500 ms up to 20 times, about 10 seconds,
            // stopping at the first non-blank id.
            if (empty(token)) {
                client.getMethod("registerPush", Context.class, String.class, String.class).invoke(null, context, appId, appKey);
                for (int i = 0; i < 20 && empty(token); i++) { Thread.sleep(500); token = (String) get.invoke(null, context); }
            }
            return token;
        } catch (Throwable e) { Log.w(TAG, "xiaomi token", e); return null; }
    }

    private static String oppoToken(Context context) {
        Class<?> manager = find("com.heytap.msp.push.HeytapPushManager");
        Class<?> callback = find("com.heytap.msp.push.callback.ICallBackResultService");
        String key = meta(context, "daldenia.push.oppo.app_key", "key:");
        String secret = meta(context, "daldenia.push.oppo.app_secret", "secret:");
        if (manager == null || callback == null || key.isEmpty() || secret.isEmpty()) return null;
        try {
            manager.getMethod("init", Context.class, boolean.class).invoke(null, context, false);
            Object supported = manager.getMethod("isSupportPush", Context.class).invoke(null, context);
            if (Boolean.FALSE.equals(supported)) return null;
            Method get = manager.getMethod("getRegisterID");
            String token = (String) get.invoke(null);
            // A register id already held skips the callback registration.
            if (!empty(token)) return token;
            AtomicReference<String> value = new AtomicReference<>(); CountDownLatch latch = new CountDownLatch(1);
            manager.getMethod("register", Context.class, String.class, String.class, callback)
                .invoke(null, context, key, secret, callback(callback, value, latch));
            latch.await(10, TimeUnit.SECONDS); token = value.get();
            // If the callback gave nothing in time, the manager's id is read once more in case it
            // was stored meanwhile.
            return empty(token) ? (String) get.invoke(null) : token;
        } catch (Throwable e) { Log.w(TAG, "oppo token", e); return null; }
    }

    private static String vivoToken(Context context) {
        Class<?> client = find("com.vivo.push.PushClient");
        if (client == null) return null;
        try {
            Object instance = client.getMethod("getInstance", Context.class).invoke(null, context);
            Class<?> config = find("com.vivo.push.PushConfig");
            Class<?> builder = find("com.vivo.push.PushConfig$Builder");
            // When PushConfig and its Builder exist, initialize gets a config built with the
            // privacy agreement; otherwise the no-argument initialize is used.
            if (config != null && builder != null) {
                Object b = builder.getConstructor().newInstance();
                builder.getMethod("agreePrivacyStatement", boolean.class).invoke(b, true);
                client.getMethod("initialize", config).invoke(instance, builder.getMethod("build").invoke(b));
            } else {
                client.getMethod("initialize").invoke(instance);
            }
            Class<?> action = find("com.vivo.push.IPushActionListener");
            if (action != null) {
                CountDownLatch latch = new CountDownLatch(1);
                Object listener = Proxy.newProxyInstance(action.getClassLoader(), new Class<?>[] { action },
                    (proxy, method, args) -> { if ("onStateChanged".equals(method.getName())) latch.countDown(); return null; });
                client.getMethod("turnOnPush", action).invoke(instance, listener);
                latch.await(10, TimeUnit.SECONDS);
            }
            Class<?> query = find("com.vivo.push.listener.IPushQueryActionListener");
            if (query != null) {
                AtomicReference<String> value = new AtomicReference<>(); CountDownLatch latch = new CountDownLatch(1);
                // Asks for the id through the shared callback; a blank or missing answer falls
                // through to the synchronous getRegId.
                client.getMethod("getRegId", query).invoke(instance, callback(query, value, latch));
                latch.await(10, TimeUnit.SECONDS); if (!empty(value.get())) return value.get();
            }
            try { return (String) client.getMethod("getRegId").invoke(instance); }
            catch (NoSuchMethodException e) { return null; }
        } catch (Throwable e) { Log.w(TAG, "vivo token", e); return null; }
    }
}
