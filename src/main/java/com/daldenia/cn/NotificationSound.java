/*
 * Keeps one user-chosen mp3 as the message notification sound and keeps notification channels in
 * step with it. A version counter in private preferences names both the sound file (sound_N.mp3)
 * and the channel id, so file(), isCustom(), messageChannelId() and soundUri() all derive from
 * that one integer. install() streams the picked audio into a temp file and checks its size,
 * header and duration, then bumps the version, renames the file into place and deletes the other
 * files. reset() bumps with no file, so file() finds nothing and the default sound applies.
 * builder() attaches the content Uri to pre-O notifications and applyTo() to O+ channels, while
 * preview() and stopPreview() share one static MediaPlayer.
 */
package com.daldenia.cn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 消息通知用的自定义提示音（仅 mp3，时长上限 30 秒，体积上限 2MB）。
 *
 * <p>Android 会把渠道的提示音固定在创建时，所以换音效时升版本号、删掉旧渠道，
 * 再用带版本号的新渠道 id 重建。没有自定义音效时不设置声音，沿用渠道默认提示音。
 */
final class NotificationSound {

    private static final String PREFS = "notify_sound";
    private static final String KEY_VERSION = "channel_version";
    private static final String KEY_NAME = "display_name";

    /** 音效文件所在的 filesDir 子目录；cleanup() 会删掉其中除当前音效外的文件。 */
    private static final String DIRECTORY = "notify_sound";

    /** 时长硬限。 */
    static final long MAX_DURATION_MS = 30_000;
    /** 体积硬限（byte）。 */
    static final long MAX_BYTES = 2L * 1024 * 1024;
    /**
     * MediaPlayer of the running file preview, or null; a default-ringtone preview is never stored
     * here.
     */
    private static MediaPlayer previewPlayer;

    private NotificationSound() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 当前渠道版本号，写进渠道 id 里。0 表示从未换过音效。
     */
    static int version(Context context) {
        return prefs(context).getInt(KEY_VERSION, 0);
    }

    private static File directory(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), DIRECTORY);
    }

    /**
     * 当前音效文件，按版本号命名；不存在时返回 null。
     */
    static File file(Context context) {
        // The name follows the current version: version 3 looks for sound_3.mp3. After reset()
        // bumps to 4 without writing a file, sound_4.mp3 is absent and this returns null.
        File candidate = new File(directory(context), "sound_" + version(context) + ".mp3");
        return candidate.isFile() ? candidate : null;
    }

    /** 是否正在用自定义音效（而非系统默认）。 */
    static boolean isCustom(Context context) {
        return file(context) != null;
    }

    /** 音效文件名（展示用）。系统默认时返回空串。 */
    static String displayName(Context context) {
        // The stored name is shown only while the file exists, so a name left in preferences never
        // appears when the default sound is in use.
        return isCustom(context) ? prefs(context).getString(KEY_NAME, "") : "";
    }

    static String messageChannelId(Context context) {
        int version = version(context);
        // Version 0, or any negative stored value, keeps the unsuffixed id; version 2 gives
        // conversation_messages_s2.
        return version <= 0 ? "conversation_messages" : "conversation_messages_s" + version;
    }

    static NotificationCompat.Builder builder(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, messageChannelId(context));
        // Before Android O the sound rides on each notification; from O on the channel carries it
        // (see applyTo), so the builder leaves it unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri sound = soundUri(context);
            if (sound != null) {
                builder.setSound(sound);
            }
        }
        return builder;
    }

    static void applyTo(Context context, NotificationChannel channel) {
        // Channels exist only from O; below it the builder sets the sound instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Uri sound = soundUri(context);
        // With no custom file the channel is left with its default sound.
        if (sound == null) {
            return;
        }
        // Uses the same usage and content type that preview() uses.
        channel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
    }

    /**
     * 音效文件的 content:// Uri，并给系统通知进程（com.android.systemui）和 android 进程授予读权限。
     */
    static Uri soundUri(Context context) {
        File file = file(context);
        if (file == null) {
            return null;
        }
        try {
            Context app = context.getApplicationContext();
            // Requires a FileProvider with authority <package>.fileprovider whose paths cover this
            // directory; otherwise getUriForFile throws and the catch below returns null.
            Uri uri = FileProvider.getUriForFile(app,
                    app.getPackageName() + ".fileprovider", file);
            // Notification sounds are played by system processes rather than this app, so each
            // call grants them read access to the content Uri.
            app.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            app.grantUriPermission("android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri;
        } catch (Exception ignored) {
            // 拿不到 Uri 时回退到渠道默认提示音。
            return null;
        }
    }

    /**
     * 把用户选的音频复制进应用目录，校验后启用。
     *
     * @return 展示用文件名。
     */
    static String install(Context context, Uri source) throws IOException {
        Context app = context.getApplicationContext();

        // queryName never returns null or blank, so trim() here only strips surrounding spaces.
        String name = queryName(app, source).trim();

        File directory = directory(app);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(app.getString(R.string.notify_sound_failed));
        }
        // 先落到 .incoming 再校验、再决定是否上位。
        File incoming = new File(directory, ".incoming.tmp");
        // copied totals every byte read to enforce MAX_BYTES while streaming; head collects the
        // first four bytes for the format check, even when they arrive across several reads.
        long copied = 0;
        byte[] head = new byte[4];
        int headed = 0;
        try (InputStream in = app.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(incoming, false)) {
            if (in == null) {
                throw new IOException(app.getString(R.string.notify_sound_failed));
            }
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (headed < head.length) {
                    // Example: a first read of 2 bytes takes 2 (headed=2); the next read of 32768
                    // bytes takes min(2, 32768)=2 more, filling head.
                    int take = Math.min(head.length - headed, read);
                    System.arraycopy(buffer, 0, head, headed, take);
                    headed += take;
                }
                copied += read;
                // Checked before writing, so copying stops as soon as the total passes 2,097,152
                // bytes; a file of exactly that size is accepted.
                if (copied > MAX_BYTES) {
                    throw new IOException(app.getString(R.string.notify_sound_too_big));
                }
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Removes the partial temp file, or schedules it for VM exit; any later cleanup() also
            // deletes it, since only the kept target survives.
            if (!incoming.delete()) {
                incoming.deleteOnExit();
            }
            throw e;
        }

        // 文件头是 ID3 标签或 MPEG 帧同步字时才读时长，否则视为不是 mp3
        boolean mp3Like = (headed >= 3
                && head[0] == 'I' && head[1] == 'D' && head[2] == '3')
                || (headed >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
        // Frame sync means a first byte of 0xFF and the top three bits of the second byte set (for
        // example FF FB). Files failing the header check skip the metadata read and get -1, and
        // zero, missing or unparsable durations are all treated as not mp3.
        long duration = mp3Like ? durationMs(incoming) : -1;
        if (duration <= 0) {
            if (!incoming.delete()) {
                incoming.deleteOnExit();
            }
            throw new IOException(app.getString(R.string.notify_sound_not_mp3));
        }
        // Exactly 30,000 ms passes, while 30,001 is rejected.
        if (duration > MAX_DURATION_MS) {
            if (!incoming.delete()) {
                incoming.deleteOnExit();
            }
            throw new IOException(app.getString(R.string.notify_sound_too_long));
        }

        // The version advances only after every check passes, so a rejected file leaves the
        // current sound and channel as they were; bump() also deletes the old channel.
        int version = bump(app);
        File target = new File(directory, "sound_" + version + ".mp3");
        // If the rename fails, the version has already moved on, so file() finds no file for it
        // and the default sound applies.
        if (!incoming.renameTo(target)) {
            if (!incoming.delete()) {
                incoming.deleteOnExit();
            }
            throw new IOException(app.getString(R.string.notify_sound_failed));
        }
        prefs(app).edit().putString(KEY_NAME, name).apply();
        // Keeps only the new target, removing the previous sound_N.mp3 and any leftover temp file.
        cleanup(app, target);
        // Called last, so the version, file and name are all current by the time it runs.
        MessageNotifier.ensureChannels(app);
        return name;
    }

    /** 恢复系统默认音效。bump 之后上一个版本号的文件已无人引用。 */
    static void reset(Context context) {
        Context app = context.getApplicationContext();
        // Bumping without writing a file makes file() return null for the new version.
        bump(app);
        prefs(app).edit().remove(KEY_NAME).apply();
        // A null keep deletes every file in the directory.
        cleanup(app, null);
        MessageNotifier.ensureChannels(app);
    }

    /** 试听当前音效；没有自定义音效时播放系统默认通知音。 */
    static void preview(Context context) {
        Context app = context.getApplicationContext();
        // Ends any earlier file preview first, so at most one MediaPlayer is held.
        stopPreview();
        File file = file(app);
        try {
            if (file != null) {
                MediaPlayer player = new MediaPlayer();
                // Stored before setup so that the catch's stopPreview() can release a player that
                // failed in setDataSource or prepare.
                previewPlayer = player;
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                player.setDataSource(file.getAbsolutePath());
                // Frees the player when playback ends, without waiting for stopPreview().
                player.setOnCompletionListener(MediaPlayer::release);
                // Synchronous prepare on the caller's thread, for a local file of at most 2 MiB.
                player.prepare();
                player.start();
            } else {
                // The Ringtone is not kept, so stopPreview() has no handle to stop it.
                Ringtone ringtone = RingtoneManager.getRingtone(
                        app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        } catch (Exception ignored) {
            // 试听失败时静默忽略。
            stopPreview();
        }
    }

    static void stopPreview() {
        // Clears the field before stopping, so the reference is gone even if stop or release
        // throws.
        MediaPlayer player = previewPlayer;
        previewPlayer = null;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads the channel id under the old version before writing: going from 1 to 2 deletes
     * conversation_messages_s1, and callers then build conversation_messages_s2. commit() writes
     * synchronously before the channel is deleted and the caller names the new file.
     */
    private static int bump(Context context) {
        // 记下旧渠道 id，升版本号后删掉旧渠道。
        String oldChannelId = messageChannelId(context);
        int next = version(context) + 1;
        prefs(context).edit().putInt(KEY_VERSION, next).commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            if (manager != null) {
                try {
                    // Errors from deleting the channel are ignored, because the new version is
                    // already stored.
                    manager.deleteNotificationChannel(oldChannelId);
                } catch (Exception ignored) {
                }
            }
        }
        return next;
    }

    /**
     * Deletes every entry in the sound directory except keep, compared by absolute path; a null
     * listing, such as for a missing directory, does nothing.
     */
    private static void cleanup(Context context, @Nullable File keep) {
        File[] files = directory(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (keep != null && keep.getAbsolutePath().equals(file.getAbsolutePath())) {
                continue;
            }
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * Duration in milliseconds from the file's metadata, or -1 when the retriever cannot open the
     * file, reports no duration, or returns a non-numeric value.
     */
    private static long durationMs(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return raw == null ? -1 : Long.parseLong(raw);
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Asks the provider for the DISPLAY_NAME column and falls back to the notify_sound_custom
     * string when the query throws, returns no row, or yields a blank name.
     */
    private static String queryName(Context context, Uri source) {
        String name = "";
        try (Cursor cursor = context.getContentResolver().query(
                source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        if (name == null || name.trim().isEmpty()) {
            name = context.getString(R.string.notify_sound_custom);
        }
        return name;
    }
}
