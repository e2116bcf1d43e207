/*
 * Plays one voice clip at a time, identified by a caller-chosen key, and reports progress, play or
 * pause state and failures through a Listener. Remote http or https URLs are first downloaded on a
 * shared two-thread pool into a cache file named from a SHA-1 of the URL, then played from that
 * file; other URIs go straight to MediaPlayer. A generation counter, bumped by every play and
 * stop, lets late download results be dropped, and each player callback checks that its
 * MediaPlayer is still the current one. After each download the cache keeps only the 40 most
 * recently touched files.
 */
package com.daldenia.cn;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Plays voice clips, caching remote ones first, with a single player and progress ticker. */
final class VoicePlayer {
    interface Listener {
        void onProgress(String key, float progress, int currentMs, int totalMs);
        void onStateChanged(String key, boolean playing);
        void onError(String key);
    }

    /**
     * A response body larger than 25 MiB aborts the download.
     */
    private static final long MAX_BYTES = 25L * 1024 * 1024;
    private static final int MAX_CACHED = 40;
    /**
     * Static, so every VoicePlayer instance shares the same two download threads.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private String currentKey = "";
    /**
     * Incremented by play and stop; a finished download proceeds only if the value it captured
     * still matches.
     */
    private int generation;
    private Listener listener;
    /**
     * Set only by the prepared callback; pause, resume and the ticker all depend on it.
     */
    private boolean prepared;
    /**
     * True from dispatching a fetch until its result is handled, so isActive counts a clip that
     * has no player yet.
     */
    private boolean downloading;

    VoicePlayer(Context context) { this.context = context; }
    void setListener(Listener value) { listener = value; }
    boolean isActive(String key) { return key != null && key.equals(currentKey) && (player != null || downloading); }

    /**
     * A second toggle during download cancels it, and once prepared it pauses or resumes. A player
     * that throws IllegalStateException is rebuilt by play. A clip still preparing ignores the
     * toggle.
     */
    void toggle(String key, String url) {
        if (isActive(key)) {
            if (downloading) {
                stop();
            } else if (prepared) {
                try {
                    if (player.isPlaying()) {
                        player.pause();
                        notifyState(false);
                    } else {
                        player.start();
                        notifyState(true);
                        // The ticker stops rescheduling itself while paused, so resuming must post
                        // it again.
                        handler.post(ticker);
                    }
                    return;
                } catch (IllegalStateException ignored) {
                }
                play(key, url);
            }
        } else {
            play(key, url);
        }
    }

    void play(String key, String url) {
        // Releases any previous clip and tells its listener it stopped; this also bumps the
        // generation before it is captured below.
        stop();
        if (url == null || url.isEmpty()) {
            if (listener != null) listener.onError(key);
            return;
        }
        currentKey = key;
        final int requestGeneration = ++generation;
        // The clip is reported as playing at once, so the caller sees it as busy while it
        // downloads or prepares.
        notifyState(true);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            start(uri);
            return;
        }
        downloading = true;
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            File file = null;
            // Any download or cache failure leaves the file null and takes the error path below.
            try { file = cached(app, url); } catch (Exception ignored) {}
            File audio = file;
            handler.post(() -> {
                // Drops the result if stop or another play ran after this request began.
                if (requestGeneration != generation) return;
                downloading = false;
                if (audio != null) { start(Uri.fromFile(audio)); return; }
                // The key is read before stop clears it to empty, so the error names the failed
                // clip.
                String failedKey = currentKey;
                stop();
                if (listener != null) listener.onError(failedKey);
            });
        });
    }

    private void start(Uri uri) {
        final MediaPlayer current = new MediaPlayer();
        player = current;
        prepared = false;
        try {
            current.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                current.setDataSource(uri.getPath());
            } else {
                current.setDataSource(context.getApplicationContext(), uri);
            }
            // Each callback compares its player with the field, so events from a player already
            // replaced or released are ignored.
            current.setOnPreparedListener(mp -> {
                if (player != mp) return;
                prepared = true;
                mp.start();
                notifyState(true);
                handler.post(ticker);
            });
            current.setOnCompletionListener(mp -> {
                if (player != mp) return;
                handler.removeCallbacks(ticker);
                // Duration is floored at 1, so an unknown duration of -1 still reports full
                // progress as 1 of 1 ms.
                int duration = Math.max(1, mp.getDuration());
                if (listener != null) listener.onProgress(currentKey, 1f, duration, duration);
                notifyState(false);
                // The player stays set and prepared, so isActive remains true and the next toggle
                // replays from the start.
                try { mp.seekTo(0); } catch (IllegalStateException ignored) {}
            });
            current.setOnErrorListener((mp, what, extra) -> {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                if (player != mp) return true;
                String failedKey = currentKey;
                stop();
                if (listener != null) listener.onError(failedKey);
                return true;
            });
            current.prepareAsync();
        } catch (Exception ignored) {
            String failedKey = currentKey;
            stop();
            if (listener != null) listener.onError(failedKey);
        }
    }

    void stop() {
        // Fields are cleared before the old player is released, and the listener hears the old key
        // only if one was set.
        generation++;
        downloading = false;
        handler.removeCallbacks(ticker);
        MediaPlayer old = player;
        String key = currentKey;
        player = null;
        prepared = false;
        currentKey = "";
        if (old != null) {
            // Stopping a player that never prepared throws, so that case is ignored and the player
            // is still released.
            try { old.stop(); } catch (IllegalStateException ignored) {}
            old.release();
        }
        if (listener != null && !key.isEmpty()) listener.onStateChanged(key, false);
    }

    private void notifyState(boolean playing) {
        if (listener != null && !currentKey.isEmpty()) listener.onStateChanged(currentKey, playing);
    }

    /**
     * Reports progress every 50 ms while playing, with the fraction capped at 1; position 1200 of
     * 3000 ms gives 0.4.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            MediaPlayer current = player;
            if (current == null || !prepared) return;
            try {
                int total = Math.max(1, current.getDuration());
                int position = current.getCurrentPosition();
                if (listener != null) listener.onProgress(currentKey, Math.min(1f, position / (float) total), position, total);
                if (current.isPlaying()) handler.postDelayed(this, 50);
            } catch (IllegalStateException ignored) {}
        }
    };

    static File cached(Context context, String url) throws Exception {
        File directory = new File(context.getCacheDir(), "voice_audio");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("缓存目录不可用");
        File target = new File(directory, cacheName(url));
        // A non-empty cached file is reused, and its modified time is refreshed so trim treats it
        // as recent.
        if (target.isFile() && target.length() > 0L) {
            target.setLastModified(System.currentTimeMillis());
            return target;
        }
        download(url, target);
        trim(directory);
        return target;
    }

    static void download(String url, File target) throws IOException {
        // The thread id in the part name keeps the two pool threads from writing one temporary
        // file for the same URL.
        File temp = new File(target.getParentFile(), target.getName() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = MonitoredConnection.open(new URL(url));
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "audio/*");
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int read;
                long total = 0;
                while ((read = in.read(buffer)) != -1) {
                    // The running total is checked before writing, so no more than 25 MiB reaches
                    // disk.
                    if ((total += read) > MAX_BYTES) throw new IOException("音频太大");
                    out.write(buffer, 0, read);
                }
            }
            // An empty download, an existing target that cannot be deleted or a failed rename
            // removes the temporary file and fails.
            if (temp.length() == 0 || (target.exists() && !target.delete()) || !temp.renameTo(target)) {
                temp.delete();
                throw new IOException("音频无法保存");
            }
        } catch (IOException ex) {
            // HTTP, size and save errors all remove the partial file before the exception is
            // rethrown.
            temp.delete();
            throw ex;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * When query parameter f holds 4 to 96 safe characters, the key becomes host, path, # and f,
     * so URLs that differ only in other query parameters share one file. The name is 40 hex digits
     * plus .audio, with the hex string hash as fallback.
     */
    static String cacheName(String url) {
        try {
            Uri uri = Uri.parse(url);
            String file = uri.getQueryParameter("f");
            if (file != null && file.matches("[A-Za-z0-9_.-]{4,96}")) {
                url = uri.getHost() + uri.getPath() + "#" + file;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder builder = new StringBuilder();
            for (byte item : digest.digest(url.getBytes("UTF-8"))) builder.append(String.format(Locale.US, "%02x", item));
            return builder + ".audio";
        } catch (Exception ignored) {
            return Integer.toHexString(url.hashCode()) + ".audio";
        }
    }

    private static void trim(File directory) {
        // Sorted oldest modified first, so 43 files delete the 3 oldest and leave 40.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".audio"));
        if (files == null || files.length <= MAX_CACHED) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - MAX_CACHED; i++) files[i].delete();
    }
}
