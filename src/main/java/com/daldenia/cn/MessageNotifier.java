/*
 * Decides how a character's new message reaches the user, and builds that alert off the caller's
 * thread. onIncoming hands each message to one worker thread, which skips it while that
 * character's conversation is on screen, looks up the name, avatar address and a downscaled
 * avatar, and turns the message into one preview line. In the foreground the main thread tries the
 * in-app popup and falls back to a system notification; in the background the notification is
 * posted directly, one per character, each replacing that character's previous one.
 */
package com.daldenia.cn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 角色发来新消息时的提醒：聊天页正开着这个角色时不打扰；应用在前台时弹应用内卡片，
 * 在后台时发系统通知（渠道和提示音跟 NotificationSound 走）。
 */
final class MessageNotifier {
    /** 头像解码后的最长边。 */
    private static final int AVATAR_EDGE = 256;
    /** 每个角色一条通知，id 从这里偏移，避开群聊通知的区间。 */
    private static final int ID_BASE = 0x43480000;

    /** 解码头像、查角色都在这条线程上做，调用方可以在任何线程。 */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MessageNotifier() {
    }

    /** 建好消息渠道；换过提示音后渠道 id 带版本号，旧渠道由 NotificationSound 删掉。 */
    static void ensureChannels(Context context) {
        // Channels exist only from Android O, so earlier versions have nothing to create here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Context app = context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (manager == null) return;
        String id = NotificationSound.messageChannelId(app);
        // An existing channel with this id is left as it is, so this method sets its sound and
        // importance only when the id is first created.
        if (manager.getNotificationChannel(id) != null) return;
        NotificationChannel channel = new NotificationChannel(id, "聊天消息",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("角色发来的新消息");
        channel.enableVibration(true);
        NotificationSound.applyTo(app, channel);
        try {
            manager.createNotificationChannel(channel);
        } catch (Exception ignored) {
        }
    }

    /** 一条角色消息已写进聊天：按当前所在界面决定是否提醒、怎么提醒。 */
    static void onIncoming(Context context, String characterId, ChatStore.Message message) {
        // Null input is dropped silently, and only the application context is kept for the
        // background task.
        if (context == null || characterId == null || message == null) return;
        Context app = context.getApplicationContext();
        WORK.execute(() -> {
            // A RuntimeException inside the task is logged against the character instead of
            // reaching the executor.
            try {
                notifyNow(app, characterId, message);
            } catch (RuntimeException error) {
                NetworkMonitor.error(characterId, "消息提醒失败", String.valueOf(error.getMessage()));
            }
        });
    }

    private static void notifyNow(Context app, String characterId, ChatStore.Message message) {
        if (ConversationActivity.isDisplayingCharacter(characterId)) return;
        CharacterStore.CharacterSummary character = ProactiveRunner.findCharacter(app, characterId);
        // With no character found the name is empty and the avatar is null, and the notification
        // title falls back to the app name.
        String name = character == null || character.name == null ? "" : character.name;
        String avatarUri = character == null ? null : avatarUri(app, character);
        Bitmap avatar = character == null ? null : decodeAvatar(app, character);
        String text = previewText(message);
        if (DaldeniaApplication.isAppInForeground()) {
            MAIN.post(() -> {
                // The popup needs a host screen; when none can take it the system notification
                // still goes out.
                if (!InAppMessagePopup.show(characterId, name, avatarUri, avatar, text)) {
                    // The fallback goes back to the worker thread, where post checks the settings
                    // and the open conversation again.
                    WORK.execute(() -> post(app, characterId, name, avatarUri, text));
                }
            });
            return;
        }
        post(app, characterId, name, avatarUri, text);
    }

    private static void post(Context app, String characterId, String name, String avatarUri,
                             String text) {
        if (!AppNotificationSettings.canPostMessageNotifications(app)) return;
        // Checked again because time passes after the first check, for example while the popup was
        // tried on the main thread.
        if (ConversationActivity.isDisplayingCharacter(characterId)) return;
        ensureChannels(app);
        // The low 16 bits of the hash fill the empty low half of the base, so a hash ending in
        // 0x1234 gives id 0x43481234; the same id is the PendingIntent request code, which keeps
        // each character's intent apart while FLAG_UPDATE_CURRENT refreshes its extras.
        int id = ID_BASE ^ (characterId.hashCode() & 0xFFFF);
        Intent main = new Intent(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent chat = new Intent(app, ConversationActivity.class)
                .putExtra("character_id", characterId)
                .putExtra("character_name", name)
                .putExtra("avatar_uri", avatarUri);
        // The conversation opens above the main screen, so Back returns to the chat list.
        PendingIntent open = PendingIntent.getActivities(app, id, new Intent[]{main, chat},
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = name.isEmpty() ? app.getString(R.string.app_name) : name;
        NotificationCompat.Builder builder = NotificationSound.builder(app)
                .setSmallIcon(R.drawable.ic_stat_daldenia)
                .setColor(ContextCompat.getColor(app, R.color.brand_green))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // A SecurityException from notify is swallowed, so the message is simply not shown.
            if (manager != null) manager.notify(id, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /** 通知里显示的一行：文字原样，语音给转写，其余按聊天列表的预览。 */
    private static String previewText(ChatStore.Message message) {
        // A voice message with a transcript comes first, then an image with a caption; anything
        // else uses the chat list preview with line breaks turned into spaces.
        if (message.isVoice() && !message.transcript.trim().isEmpty()) {
            return "[语音] " + message.transcript.trim();
        }
        if (ChatStore.TYPE_IMAGE.equals(message.type) && !message.caption.trim().isEmpty()) {
            return "[图片] " + message.caption.trim();
        }
        String preview = message.preview();
        return preview == null ? "" : preview.replace('\n', ' ').trim();
    }

    private static String avatarUri(Context context, CharacterStore.CharacterSummary character) {
        // The summary's own avatar address comes first and the stored avatar is the fallback; null
        // means neither exists.
        if (character.avatarUri != null && !character.avatarUri.isEmpty()) return character.avatarUri;
        Uri stored = AppStorage.getStoredCharacterAvatarUri(context, character.id);
        return stored == null ? null : stored.toString();
    }

    /** 角色头像，长边缩到 256 以内；没有头像或读不出来时返回 null。 */
    static Bitmap decodeAvatar(Context context, CharacterStore.CharacterSummary character) {
        if (context == null || character == null) return null;
        String uri = avatarUri(context, character);
        if (uri == null || uri.isEmpty()) return null;
        // The notify: prefix keeps this downscaled copy under its own key in AvatarBitmapCache.
        String key = "notify:" + uri;
        Bitmap cached = AvatarBitmapCache.get(key);
        if (cached != null) return cached;
        try {
            Uri source = Uri.parse(uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size, so the sampling factor is known before any
            // pixels are decoded; the stream is opened twice because the first read consumes it.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = AppStorage.openMediaInput(context, source)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, AVATAR_EDGE);
            Bitmap bitmap;
            try (InputStream input = AppStorage.openMediaInput(context, source)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) return null;
            // Sampling alone can leave the image above the limit, so it is then scaled exactly:
            // 600 by 400 gives a scale of 256/600, about 0.427, and a 256 by 171 result.
            int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (edge > AVATAR_EDGE) {
                float scale = AVATAR_EDGE / (float) edge;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap can return the same bitmap, which must then stay unrecycled.
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }
            AvatarBitmapCache.put(key, bitmap);
            return bitmap;
        } catch (Exception | OutOfMemoryError error) {
            // Any read or decode error, including running out of memory, yields null instead of
            // failing the notification.
            return null;
        }
    }
}
