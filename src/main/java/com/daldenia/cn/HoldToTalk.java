/*
 * Records a held voice clip: touch-down checks the microphone permission, then starts a
 * MediaRecorder writing a temp .m4a in the cache directory and lays a full-window overlay over the
 * decor view. Moves pass the finger position to the overlay, and release or the 60-second limit
 * ends the clip in whatever mode the overlay reports. While recording, a main-looper tick
 * refreshes the level and countdown every 80 ms. finish tears down the recorder, tick and overlay,
 * then either deletes the file or hands it to the listener; a non-null recorder marks an active
 * recording.
 */
package com.daldenia.cn;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

/**
 * 按住说话（私聊与群聊共用）：按下开始录音并盖上录音浮层，手指上滑选取消或转文字，
 * 松手（或录满 60 秒）后把够长的录音交给页面。没有麦克风权限时先申请。
 */
final class HoldToTalk {
    interface Listener {
        /** 录好的一段：toText 为「转文字」，否则为「发送」。文件归页面处理。 */
        void onRecorded(File file, long durationMs, boolean toText);
    }

    private static final long VOICE_MAX_MS = 60_000L;
    private static final long VOICE_MIN_MS = 1_000L;

    private final Activity activity;
    private final int requestCode;
    private final VoicePlayer player;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in finish can find and drop the pending tick.
     */
    private final Runnable tick = this::tick;
    private MediaRecorder recorder;
    private File recording;
    private long startedAt;
    private VoiceRecordOverlay overlay;

    HoldToTalk(Activity activity, int requestCode, VoicePlayer player, Listener listener) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.player = player;
        this.listener = listener;
    }

    boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without the permission it only requests it and records nothing; the user must
                // press again once it is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
                    return true;
                }
                start();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (overlay != null) overlay.updateTouch(event.getRawX(), event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
                // An UP with no active recorder (permission asked, or start failed) does nothing;
                // the last position is fed in before getMode so where the finger lifts picks the
                // mode.
                if (recorder != null) {
                    overlay.updateTouch(event.getRawX(), event.getRawY());
                    finish(overlay.getMode());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
            default:
                return true;
        }
    }

    /** 离开页面时丢掉正在录的一段。 */
    void cancel() {
        if (recorder != null) finish(VoiceRecordOverlay.MODE_CANCEL);
    }

    private void start() {
        // Guards against a second DOWN starting a second recorder.
        if (recorder != null) return;
        player.stop();
        MediaRecorder created = null;
        try {
            recording = File.createTempFile("voice_", ".m4a", activity.getCacheDir());
            created = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(activity) : new MediaRecorder();
            created.setAudioSource(MediaRecorder.AudioSource.MIC);
            created.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            created.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            created.setAudioSamplingRate(16000);
            created.setAudioEncodingBitRate(32000);
            created.setOutputFile(recording.getAbsolutePath());
            created.prepare();
            created.start();
            // Assigned only after start succeeds, so any failure leaves recorder null and later
            // events ignore it.
            recorder = created;
        } catch (IOException | RuntimeException e) {
            if (created != null) created.release();
            // If the temp file cannot be deleted now, deleteOnExit is the fallback.
            if (recording != null && !recording.delete()) recording.deleteOnExit();
            recording = null;
            UiKit.toast(activity, "无法开始录音", false);
            return;
        }
        startedAt = System.currentTimeMillis();
        overlay = new VoiceRecordOverlay(activity);
        overlay.setBottomInset(UiKit.navigationBarInset(activity));
        View decor = activity.getWindow().getDecorView();
        // The overlay is attached only when the decor is a FrameLayout; otherwise recording still
        // runs with an unattached overlay.
        if (decor instanceof FrameLayout) {
            ((FrameLayout) decor).addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        }
        main.post(tick);
    }

    private void tick() {
        if (recorder == null || overlay == null) return;
        try {
            // An amplitude of 20000 or more fills the meter; 10000 gives 0.5. Read failures just
            // skip the update.
            overlay.setLevel(Math.min(1f, recorder.getMaxAmplitude() / 20000f));
        } catch (RuntimeException ignored) {
        }
        long elapsed = System.currentTimeMillis() - startedAt;
        // Whole seconds left, rounded down: at 12,345 ms elapsed, (60,000 − 12,345) / 1000 = 47.
        overlay.setRemainingSeconds((int) Math.max(0, (VOICE_MAX_MS - elapsed) / 1000));
        // Reaching the limit sends the clip as if the finger were released in send mode.
        if (elapsed >= VOICE_MAX_MS) {
            finish(VoiceRecordOverlay.MODE_SEND);
            return;
        }
        main.postDelayed(tick, 80);
    }

    private void finish(int mode) {
        // Clearing recorder before anything else means a later cancel or UP sees no recording and
        // cannot finish twice.
        MediaRecorder active = recorder;
        recorder = null;
        main.removeCallbacks(tick);
        long duration = System.currentTimeMillis() - startedAt;
        boolean ok = true;
        try {
            // stop can throw when too little was captured; the clip is then discarded, and release
            // runs either way.
            active.stop();
        } catch (RuntimeException e) {
            ok = false;
        } finally {
            active.release();
        }
        VoiceRecordOverlay shown = overlay;
        overlay = null;
        if (shown != null) {
            // The overlay leaves its parent only after its dismiss callback runs.
            shown.dismiss(() -> {
                if (shown.getParent() instanceof ViewGroup) ((ViewGroup) shown.getParent()).removeView(shown);
            });
        }
        File file = recording;
        recording = null;
        if (file == null) return;
        // Cancelled, failed or sub-second clips are deleted; the "too short" toast shows for every
        // case except a cancel.
        if (mode == VoiceRecordOverlay.MODE_CANCEL || !ok || duration < VOICE_MIN_MS) {
            if (mode != VoiceRecordOverlay.MODE_CANCEL) UiKit.toast(activity, "说话时间太短", false);
            if (!file.delete()) file.deleteOnExit();
            return;
        }
        listener.onRecorded(file, duration, mode == VoiceRecordOverlay.MODE_TO_TEXT);
    }
}
