/*
 * Keeps a voice call running as a foreground service with an ongoing, low-importance call
 * notification that shows the peer's name and an elapsed-time counter. Callers use start and stop.
 * onStartCommand builds the notification from the name extra and promotes the service to the
 * foreground, declaring microphone use on API 29 and later. If that promotion fails, the service
 * stops itself. Tapping the notification brings VoiceCallActivity to the front.
 */
package com.daldenia.cn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class VoiceCallService extends Service {
    private static final String CHANNEL_ID = "voice_call";
    /**
     * A fixed ID means each later start replaces the same notification instead of adding another
     * one.
     */
    private static final int NOTIFICATION_ID = 7302;
    private static final String EXTRA_NAME = "name";

    /**
     * A null name is sent as an empty string, so onStartCommand falls back to the unknown-caller
     * title.
     */
    static void start(Context context, String name) {
        Intent intent = new Intent(context, VoiceCallService.class)
                .putExtra(EXTRA_NAME, name == null ? "" : name);
        try {
            // From API 26 a background start must use startForegroundService, and the service must
            // then call startForeground soon after, which onStartCommand does on its first
            // command.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception ignored) {
            // Failing to start the service is ignored.
        }
    }

    static void stop(Context context) {
        try { context.stopService(new Intent(context, VoiceCallService.class)); }
        catch (Exception ignored) {}
    }

    /**
     * Binding is refused, so the service is driven only through the start and stop intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Both a missing intent and a missing extra become an empty name, so notification never
        // receives null.
        String name = intent == null ? "" : intent.getStringExtra(EXTRA_NAME);
        try {
            Notification notification = notification(name == null ? "" : name);
            // The API 29 overload takes a foreground service type, and the microphone type
            // declares audio capture for the call.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception failure) {
            // Stop the service if it cannot be moved to the foreground.
            stopSelf();
        }
        // If the process is killed, the system does not recreate the service, so a call has to
        // call start again.
        return START_NOT_STICKY;
    }

    private Notification notification(String name) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist only from API 26, and the channel is created once; later calls find it
        // and skip creation.
        if (Build.VERSION.SDK_INT >= 26 && manager != null
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.voice_call_service_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.voice_call_service_channel_description));
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE keeps
        // the intent from being altered by whoever fires it.
        PendingIntent content = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, VoiceCallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        // The chronometer counts from setWhen, which is the build time, so every onStartCommand
        // restarts the displayed elapsed time.
        return builder
                .setSmallIcon(R.drawable.ic_stat_daldenia)
                .setContentTitle(name.isEmpty()
                        ? getString(R.string.voice_call_service_title_unknown)
                        : getString(R.string.voice_call_service_title, name))
                .setContentText(getString(R.string.voice_call_service_text))
                .setContentIntent(content)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setUsesChronometer(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .build();
    }
}
