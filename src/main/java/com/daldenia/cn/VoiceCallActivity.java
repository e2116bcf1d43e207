/*
 * Runs a live voice call with one character. After the voice pack and microphone checks pass,
 * connect() opens the call on the server, retrying while the line is busy. It then builds the
 * CallAudio duplex and feeds its 20 ms microphone chunks to hear(), which cuts them into sentences
 * by loudness. Each sentence goes to the single io thread as a turn, and the reply text that comes
 * back is synthesised segment by segment into CallAudio's playback queue. The AtomicLong reply
 * counter links these steps: every new sentence bumps it, so any turn or speak loop still holding
 * an older id stops. end() runs once and hands server billing and transcript storage to the static
 * CLOSING thread.
 */
package com.daldenia.cn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 语音通话页。接通：声音包、语音服务器状态、个人密钥（或本次通话的密钥）、voice_call.php open
 * （线路忙时按 VoiceCallReconnect 重试）。通话中麦克风按句切分，每句 PCM 交给 turn 识别并换回
 * 角色的回复文字，回复逐句经 ClientTts 合成后由 CallAudio 播放；用户开口会打断正在说的回复。
 * 挂断时通知服务器计时，并把通话写进 VoiceCallStore（聊天里随之多一行通话记录）。
 * 从前台服务的通知回来时不带参数：通话还在就是同一个页面（singleTop），不在就直接关掉。
 */
public final class VoiceCallActivity extends AppCompatActivity {
    /**
     * Request code that onRequestPermissionsResult matches before it acts on the answer.
     */
    private static final int REQUEST_MICROPHONE = 7303;
    /**
     * Timeouts in milliseconds passed to AuthApi.postForResult for the open, turn and close
     * actions of voice_call.php.
     */
    private static final int OPEN_TIMEOUT_MS = 20_000;
    private static final int TURN_TIMEOUT_MS = 60_000;
    private static final int CLOSE_TIMEOUT_MS = 10_000;
    /**
     * Upper bound on earlier chat messages shown above the call; only messages for which
     * CallTranscript.historyText is non-null count.
     */
    private static final int HISTORY_LINES = 6;
    /** CallAudio delivers 20 ms chunks of 24 kHz mono PCM. */
    private static final int MIC_RATE = 24000;
    /**
     * A chunk counts as voiced when the root mean square of its signed 16-bit samples is at least
     * this value (range 0 to 32767).
     */
    private static final double VOICED_RMS = 800;
    /** 80 ms of voice opens a sentence, 800 ms of quiet closes it, 300 ms before it is kept. */
    private static final int START_CHUNKS = 4;
    private static final int END_CHUNKS = 40;
    /**
     * The preroll includes the voiced chunks that opened the sentence, so a sentence starts with
     * at most 15 chunks of earlier audio.
     */
    private static final int PREROLL_CHUNKS = 15;
    /** Sentences with less than 200 ms of voice are dropped; none runs past 30 s. */
    private static final int MIN_VOICED_CHUNKS = 10;
    private static final int MAX_CHUNKS = 1500;
    /**
     * Counted in code points, not chars, by segments().
     */
    private static final int SEGMENT_MAX_CHARS = 80;
    /**
     * Characters that end a sentence in segments(); endsSentence looks past any trailing CLOSERS
     * to find one.
     */
    private static final String STOPS = "。！？!?；;…\n";
    /**
     * Closing quotes and brackets that may follow a stop without splitting it off into the next
     * segment.
     */
    private static final String CLOSERS = "」』”’）)】\"'";
    /** Hang-ups are written on their own thread, so they finish after the page is gone. */
    private static final ExecutorService CLOSING = Executors.newSingleThreadExecutor();
    /** The character of the call running in this process, or null. */
    private static volatile String running;

    /**
     * Every UI change from another thread goes through this handler, via ui().
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread for the history load, connect() and every turn. A new sentence's turn
     * waits until the previous turn, including its whole speak loop, has returned.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final CallBackground background = new CallBackground();
    /**
     * Id of the newest turn. interruptReply and turn both increment it, and any work whose id no
     * longer matches drops out.
     */
    private final AtomicLong reply = new AtomicLong();
    /** Length of each synthesised segment of the reply being spoken, for the wave's progress. */
    private final Map<Integer, Long> segmentMs = new ConcurrentHashMap<>();
    private String characterId;
    private String characterName;
    private VoicePack pack;
    private TextView statusView;
    private TextView timerView;
    private TextView muteButton;
    private View pulse;
    private VoiceWaveView wave;
    private ScrollView scroll;
    private CallTranscript transcript;
    /**
     * Toggled by the captions button: true shows only the newest lines, false shows the whole
     * transcript.
     */
    private boolean focus = true;
    /**
     * Set only after every check in onCreate passes, so onDestroy ends a call only when this page
     * claimed one.
     */
    private boolean started;

    /**
     * The fields below are volatile because the main, io and microphone threads write and read
     * them.
     */
    private volatile CallAudio audio;
    private volatile ClientTts tts;
    private volatile String callId;
    private volatile boolean ended;
    private volatile boolean muted;
    private volatile long startedAt;
    private volatile long connectedAt;
    /** elapsedRealtime when bought time runs out; 0 with a personal key or before connecting. */
    private volatile long deadline;
    /** Reply whose audio is queued or playing (-1: none) and its last segment. */
    private volatile long speakingReply = -1;
    private volatile int finalSegment = -1;
    /**
     * Written by the audio listener. frame() uses the larger of the two to drive the pulse disc.
     */
    private volatile float localLevel;
    private volatile float remoteLevel;
    /**
     * Written only in progress(); it limits wave updates to one post every 100 ms.
     */
    private long lastProgressPost;

    // Microphone thread only.
    private final ArrayDeque<byte[]> preroll = new ArrayDeque<>();
    /**
     * Null between sentences; while it is null, incoming chunks only fill the preroll.
     */
    private ByteArrayOutputStream sentence;
    private int voicedRun;
    private int quietRun;
    private int voicedChunks;
    private int sentenceChunks;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Notification relaunches carry no extras, so an empty id means the call is gone.
        characterId = getIntent().getStringExtra("character_id");
        // Reopened from the notification after the call already ended: nothing to return to.
        if (characterId == null || characterId.isEmpty()) { finish(); return; }
        // A non-null value means another page in this process already holds a call.
        if (running != null) { UiKit.toast(this, "已经在通话中", false); finish(); return; }
        // A call needs this character's voice pack; without one the page closes with a toast.
        pack = VoicePack.read(this, characterId);
        if (pack == null) {
            UiKit.toast(this, getString(R.string.voice_call_need_voice_pack), false);
            finish();
            return;
        }
        CharacterStore.CharacterSummary summary = SyncGate.character(this, characterId);
        // Falls back to a generic other-side label when the summary is missing or its name is
        // blank.
        characterName = summary == null || summary.name.trim().isEmpty()
                ? UiText.s(R.string.voice_history_other_side) : summary.name;
        // The call is claimed before the screen is built, so a second launch is refused from here
        // on.
        running = characterId;
        started = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(buildScreen());
        // Back asks for confirmation instead of finishing, so the call is not dropped by accident.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { confirmHangUp(); }
        });
        status("正在接通…");
        loadHistory();
        // Connecting starts either here or from the permission result, never both, because only
        // one of the two branches runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            connect();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
        }
    }

    /**
     * Relaunches of this singleTop page arrive here. A request for another character only shows a
     * toast and leaves the running call alone.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String other = intent.getStringExtra("character_id");
        if (other != null && !other.equals(characterId)) UiKit.toast(this, "已经在通话中", false);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_MICROPHONE) return;
        // An empty grantResults, as when the request is interrupted, is treated as a denial and
        // ends the page.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) connect();
        else end("需要麦克风权限才能语音通话", true);
    }

    // ───── 页面 ─────

    private View buildScreen() {
        // Layers from the bottom up: the scene image, a scrim, and then the control column, which
        // is added last.
        FrameLayout root = new FrameLayout(this);
        ImageView scene = new ImageView(this);
        root.addView(scene, new FrameLayout.LayoutParams(-1, -1));
        root.addView(CallTranscript.scrim(this), new FrameLayout.LayoutParams(-1, -1));
        background.load(this, scene, characterId);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding adds the status and navigation bar insets, so the name and buttons stay clear of
        // the system bars.
        column.setPadding(dp(20), UiKit.statusBarInset(this) + dp(36), dp(20),
                UiKit.navigationBarInset(this) + dp(28));
        TextView name = text(characterName, 26, R.color.text_primary);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(name);
        statusView = text("", 14, R.color.text_secondary);
        statusView.setPadding(0, dp(8), 0, 0);
        // Polite live region, so screen readers announce each status change.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        column.addView(statusView);
        timerView = text("", 13, R.color.text_hint);
        timerView.setPadding(0, dp(4), 0, 0);
        column.addView(timerView);

        FrameLayout meter = new FrameLayout(this);
        pulse = new View(this);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(ContextCompat.getColor(this, R.color.brand_green_soft));
        pulse.setBackground(disc);
        pulse.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A 96 dp disc whose scale and alpha frame() changes with the audio level.
        meter.addView(pulse, new FrameLayout.LayoutParams(dp(96), dp(96), Gravity.CENTER));
        wave = new VoiceWaveView(this, 17);
        wave.setSeed(characterId, 17);
        meter.addView(wave, new FrameLayout.LayoutParams(dp(76), dp(28), Gravity.CENTER));
        LinearLayout.LayoutParams meterParams = new LinearLayout.LayoutParams(dp(132), dp(132));
        meterParams.topMargin = dp(18);
        column.addView(meter, meterParams);

        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        // fillViewport lets the short transcript fill the scroll area.
        scroll.setFillViewport(true);
        LinearLayout lines = new LinearLayout(this);
        lines.setPadding(dp(4), dp(12), dp(4), dp(12));
        scroll.addView(lines, new FrameLayout.LayoutParams(-1, -2));
        transcript = new CallTranscript(this, lines, characterName, false, false, false, true);
        transcript.setFocus(true, false);
        // Posting fullScroll lets the new line lay out first, so the view scrolls to the true
        // bottom.
        transcript.setOnChanged(() -> scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)));
        // Zero height with weight 1 gives the transcript all the height left between the timer and
        // the buttons.
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        muteButton = roundButton("静音", R.color.card_surface, R.color.text_primary, dp(60));
        muteButton.setOnClickListener(v -> setMuted(!muted));
        TextView hangUp = roundButton("挂断", R.color.voice_danger, R.color.onBrand, dp(72));
        // Hanging up from the button skips the confirmation and shows no toast, because the reason
        // is empty.
        hangUp.setOnClickListener(v -> end("", false));
        TextView captions = roundButton("字幕", R.color.card_surface, R.color.text_primary, dp(60));
        captions.setContentDescription("显示全部通话文字");
        // The content description names the action the next tap will take.
        captions.setOnClickListener(v -> {
            focus = !focus;
            transcript.setFocus(focus, true);
            captions.setContentDescription(focus ? "显示全部通话文字" : "只显示最新的通话文字");
        });
        addControl(controls, muteButton, dp(60));
        addControl(controls, hangUp, dp(72));
        addControl(controls, captions, dp(60));
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(-1, -2);
        controlParams.topMargin = dp(16);
        column.addView(controls, controlParams);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    private TextView roundButton(String label, int fillRes, int textRes, int size) {
        // Only the 72 dp hang-up button is larger than 64 dp, so it alone gets 16 sp text.
        TextView button = text(label, size > dp(64) ? 16 : 14, textRes);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(this, fillRes));
        button.setBackground(circle);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        UiKit.pressFeedback(button);
        return button;
    }

    /**
     * Each control gets 18 dp margins on both sides, which spaces the three buttons evenly around
     * the centre.
     */
    private void addControl(LinearLayout row, View button, int size) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginStart(dp(18));
        params.setMarginEnd(dp(18));
        row.addView(button, params);
    }

    private void loadHistory() {
        Context app = getApplicationContext();
        String id = characterId;
        // Reads the chat on the io thread. It walks from the newest message backward and inserts
        // at index 0, so the kept lines stay oldest first. Example: if the last eight messages
        // hold five with history text, all five are kept in chat order.
        io.execute(() -> {
            List<ChatStore.Message> recent = new ArrayList<>();
            try {
                List<ChatStore.Message> all = ChatStore.getMessages(app, id);
                for (int i = all.size() - 1; i >= 0 && recent.size() < HISTORY_LINES; i--) {
                    if (CallTranscript.historyText(all.get(i)) != null) recent.add(0, all.get(i));
                }
            } catch (Exception ignored) {
                // The call goes on without the chat's last lines.
            }
            // The divider and hint are added even when reading the chat failed, with an empty
            // history.
            ui(() -> {
                transcript.history(recent);
                transcript.divider("语音通话 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()));
                transcript.hint("正在接通…");
            });
        });
    }

    private void setMuted(boolean value) {
        // Stored even before audio exists; connect() applies it to CallAudio once the duplex has
        // started.
        muted = value;
        muteButton.setText(value ? "已静音" : "静音");
        muteButton.setContentDescription(value ? "取消静音" : "静音");
        CallAudio current = audio;
        if (current != null) current.muted(value);
    }

    private void confirmHangUp() {
        // Once the call has ended, back just closes the page without asking.
        if (ended) { finish(); return; }
        UiKit.confirmAction(this, "挂断通话？", "通话记录会保存在和 " + characterName + " 的聊天里。",
                "挂断", true, () -> end("", false));
    }

    /** Redraws the timer, the level disc and the wave; runs every 100 ms while connected. */
    private final Runnable frame = new Runnable() {
        @Override public void run() {
            if (ended) return;
            long now = SystemClock.elapsedRealtime();
            // Shows 0 until connectedAt is set.
            long elapsed = connectedAt == 0 ? 0 : now - connectedAt;
            String left = "";
            // deadline stays 0 for personal keys, so no countdown or time limit applies to them.
            if (deadline > 0) {
                long remaining = deadline - now;
                // Time running out ends the call from the UI thread and stops the loop by not
                // posting again.
                if (remaining <= 0) { end("通话时长已用完", true); return; }
                // The remaining time is shown only in the last minute.
                if (remaining < 60_000) left = " · 剩余 " + VoiceCallApi.format(remaining);
            }
            timerView.setText(VoiceCallApi.format(elapsed) + left);
            // Example: a level of 0.5 scales the disc to 1.15 and sets alpha to 0.775.
            float level = Math.max(localLevel, remoteLevel);
            pulse.setScaleX(1f + level * 0.3f);
            pulse.setScaleY(1f + level * 0.3f);
            pulse.setAlpha(0.55f + level * 0.45f);
            // Reschedules itself; end() removes the pending post.
            main.postDelayed(this, 100);
        }
    };

    // ───── 接通 ─────

    private void connect() {
        // Starts the foreground service first, so the process keeps running while the network work
        // goes on.
        VoiceCallService.start(this, characterName);
        Context app = getApplicationContext();
        // The token is read once on the main thread and reused by the open request and any close
        // request from this method.
        String token = AuthSession.getSessionToken(app);
        io.execute(() -> {
            // Runs on io, because it fetches the voice server status over the network.
            VoiceServerStatus server = VoiceServerStatus.fetch();
            if (!server.online) { fail("语音服务器连接失败：" + server.message); return; }
            if (!server.ready || !server.available) { fail("语音通话服务暂不可用，请稍后再试"); return; }
            try {
                // Calls left open by a crash are closed before a new one starts.
                VoiceCallStore.migrateAndRecover(app, characterId);
            } catch (Exception ignored) {
            }
            String personalKey = null;
            // A personal pack needs the locally imported key, and without one the call fails
            // before anything is opened.
            if (pack.personal) {
                personalKey = VoiceKeyLocal.get(app);
                if (personalKey == null) { fail("个人语音密钥不可用，请在声音设置里重新导入"); return; }
            }
            AuthApi.Result opened;
            try {
                JSONObject body = AuthApi.payload("session_token", token, "action", "open",
                        "character_id", characterId, "character_name", characterName);
                body.put("voice_pack", VoicePack.payload(app, characterId)).put("personal", pack.personal);
                int attempt = 0;
                // After each post the loop checks whether the page ended meanwhile. A late
                // successful open is then closed on the server with zero duration.
                while (true) {
                    opened = AuthApi.postForResult("voice_call.php", body, OPEN_TIMEOUT_MS);
                    if (ended) {
                        String late = opened.success ? opened.data().optString("call_id", "") : "";
                        if (!late.isEmpty()) CLOSING.execute(() -> closeOnServer(token, late, 0, ""));
                        return;
                    }
                    // attempt is incremented before retryBusy sees it, so the first retry is
                    // attempt 1. The loop breaks on success or when VoiceCallReconnect declines
                    // another try.
                    if (opened.success || !VoiceCallReconnect.retryBusy(++attempt, opened.errorCode)) break;
                    long wait = VoiceCallReconnect.delayMs(attempt);
                    // Shows at least one second. Example: a 1500 ms delay shows 1.
                    status("线路繁忙，" + Math.max(1, wait / 1000) + " 秒后重试（第 " + attempt + " 次）");
                    // onDestroy's shutdownNow interrupts this sleep, which lands in the
                    // InterruptedException branch and returns quietly.
                    Thread.sleep(wait);
                    if (ended) return;
                    status("正在接通…");
                }
            } catch (InterruptedException stopped) {
                return;
            } catch (Exception error) {
                fail("接通失败：" + error.getMessage());
                return;
            }
            if (!opened.success) {
                // Both busy codes get the same busy text; any other failure shows the server's
                // message.
                fail(opened.errorCode.equals("voice_call_busy") || opened.errorCode.equals("busy")
                        ? "线路繁忙，请稍后再拨" : opened.message);
                return;
            }
            JSONObject data = opened.data();
            String id = data.optString("call_id", "");
            JSONObject intent = data.optJSONObject("tts");
            // Personal packs use the local key; otherwise the api_key comes from the tts object,
            // and it is null when that object is absent.
            ClientTts speaker = ClientTts.from(intent, pack.personal ? personalKey
                    : intent == null ? null : intent.optString("api_key", ""), MIC_RATE);
            // The call cannot work without an id and a synthesiser. A call the server already
            // opened is closed with a reason so it is not left running.
            if (id.isEmpty() || speaker == null) {
                if (!id.isEmpty()) closeOnServer(token, id, 0, "语音合成配置无效");
                fail("语音合成配置无效，请稍后再试");
                return;
            }
            CallAudio duplex;
            try {
                // Playback runs at the synthesiser's sample rate, while the microphone side stays
                // at MIC_RATE.
                duplex = new CallAudio(app, audioListener, speaker.sampleRate());
            } catch (Exception error) {
                closeOnServer(token, id, 0, "设备无法通话");
                fail(error.getMessage() == null ? "设备无法通话" : error.getMessage());
                return;
            }
            // -1 when the server sends no remaining_ms, which leaves deadline at 0.
            long remaining = data.optLong("remaining_ms", -1);
            main.post(() -> {
                // The page may have ended while the duplex was being built. The unused duplex is
                // closed and the server call is closed off the UI thread.
                if (ended) {
                    duplex.close();
                    CLOSING.execute(() -> closeOnServer(token, id, 0, ""));
                    return;
                }
                callId = id;
                tts = speaker;
                startedAt = System.currentTimeMillis();
                connectedAt = SystemClock.elapsedRealtime();
                // Bought time only: deadline is set for a non-personal pack with a positive
                // remaining_ms.
                if (!pack.personal && remaining > 0) deadline = connectedAt + remaining;
                VoiceCallStore.active(id);
                String scope = characterId;
                long at = startedAt;
                // An append with an empty line and empty text, made as soon as the call starts,
                // using startedAt for both times.
                CLOSING.execute(() -> {
                    try {
                        VoiceCallStore.append(app, scope, id, "", "", false, at, at);
                    } catch (Exception ignored) {
                    }
                });
                try {
                    duplex.start();
                } catch (Exception error) {
                    // audio is set before end() so that end() closes the duplex that failed to
                    // start.
                    audio = duplex;
                    end(error.getMessage() == null ? "麦克风无法启动" : error.getMessage(), true);
                    return;
                }
                audio = duplex;
                duplex.muted(muted);
                listening();
                transcript.hint("说点什么吧，" + characterName + " 在听");
                // The first frame runs at once, and frame then repeats every 100 ms.
                main.post(frame);
            });
        });
    }

    /**
     * Safe to call from any thread: it posts end() with a toast to the UI thread.
     */
    private void fail(String message) {
        ui(() -> end(message, true));
    }

    // ───── 通话 ─────

    private final CallAudio.Listener audioListener = new CallAudio.Listener() {
        // Called on the microphone thread; after end() the chunks are ignored.
        @Override public void microphone(byte[] pcm) {
            if (!ended) hear(pcm);
        }

        @Override public void level(float value, boolean remote) {
            if (remote) remoteLevel = value; else localLevel = value;
        }

        // Ignores progress for any reply but the current one and posts at most once per 100 ms.
        // Example: 500 ms into a 2000 ms segment gives 0.25. The fraction is 0 until speak() has
        // stored that segment's length.
        @Override public void progress(long replyId, int segment, long ms) {
            if (replyId != speakingReply) return;
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgressPost < 100) return;
            lastProgressPost = now;
            Long total = segmentMs.get(segment);
            float fraction = total == null || total <= 0 ? 0f : Math.min(1f, ms / (float) total);
            ui(() -> {
                wave.setMode(VoiceWaveView.PLAYING);
                wave.setProgress(fraction);
            });
        }

        // Only the final segment of the current reply returns the page to listening; earlier
        // segments and old replies are ignored.
        @Override public void played(long replyId, int segment) {
            if (replyId != speakingReply || segment != finalSegment) return;
            speakingReply = -1;
            ui(VoiceCallActivity.this::listening);
        }

        @Override public void error(String message) {
            ui(() -> end("通话中断：" + message, true));
        }
    };

    /** Splits the microphone stream into sentences; a new sentence interrupts the reply. */
    private void hear(byte[] pcm) {
        // Between sentences each chunk goes into the preroll, trimmed to the newest
        // PREROLL_CHUNKS.
        boolean voiced = rms(pcm) >= VOICED_RMS;
        if (sentence == null) {
            preroll.addLast(pcm);
            while (preroll.size() > PREROLL_CHUNKS) preroll.removeFirst();
            // A quiet chunk resets the voiced run, so START_CHUNKS consecutive voiced chunks are
            // needed to open a sentence.
            voicedRun = voiced ? voicedRun + 1 : 0;
            if (voicedRun < START_CHUNKS) return;
            // The new sentence begins with the whole preroll, whose last chunks are the voiced
            // run.
            sentence = new ByteArrayOutputStream();
            for (byte[] chunk : preroll) sentence.write(chunk, 0, chunk.length);
            sentenceChunks = preroll.size();
            preroll.clear();
            // Counts the opening run as voiced, so MIN_VOICED_CHUNKS is reached 6 chunks later.
            voicedChunks = voicedRun;
            quietRun = 0;
            // Opening a sentence cuts off any reply that is being spoken.
            interruptReply();
            status("在听你说…");
            return;
        }
        // Inside a sentence every chunk is kept, and a voiced chunk resets the quiet run.
        sentence.write(pcm, 0, pcm.length);
        sentenceChunks++;
        if (voiced) { voicedChunks++; quietRun = 0; } else quietRun++;
        // A sentence closes after END_CHUNKS quiet chunks in a row or MAX_CHUNKS chunks in total.
        // Example: 4 voiced chunks that open a sentence, 50 more voiced and then 40 quiet chunks
        // close it with 54 voiced chunks.
        if (quietRun < END_CHUNKS && sentenceChunks < MAX_CHUNKS) return;
        byte[] said = sentence.toByteArray();
        boolean enough = voicedChunks >= MIN_VOICED_CHUNKS;
        // The preroll is already empty, so the next sentence is built only from chunks heard after
        // this one.
        sentence = null;
        voicedRun = 0;
        // A sentence with too little voice is dropped without a turn.
        if (!enough) { ui(this::listening); return; }
        try {
            io.execute(() -> turn(said));
        } catch (Exception closing) {
            // The page is going away.
        }
    }

    private void interruptReply() {
        // A reply still on its way to a sentence the user has talked over is dropped as well.
        reply.incrementAndGet();
        // With no reply queued or playing, only the counter moves.
        if (speakingReply < 0) return;
        speakingReply = -1;
        ClientTts speaker = tts;
        // Stops synthesis, then clears audio that is already queued in CallAudio.
        if (speaker != null) speaker.cancel();
        CallAudio current = audio;
        if (current != null) current.interrupt();
    }

    /** One sentence of the user's: recognised by the server, answered, then spoken. */
    private void turn(byte[] pcm) {
        // Runs on io; a turn queued before the call ended does nothing.
        if (ended) return;
        // Taking a fresh id also makes any older reply drop out. The id keys the user line and the
        // reply line, u and a followed by the id.
        long id = reply.incrementAndGet();
        String userLine = "u" + id;
        long said = System.currentTimeMillis();
        ui(() -> {
            // Shows a placeholder at once; it is replaced by the recognised text or removed.
            transcript.line(userLine, false, "…", said);
            status(characterName + " 正在想…");
            wave.setMode(VoiceWaveView.LOADING);
        });
        AuthApi.Result result;
        try {
            JSONObject body = AuthApi.payload("session_token", AuthSession.getSessionToken(this),
                    "action", "turn", "call_id", callId, "format", "pcm");
            // 16-bit mono, so the duration is bytes × 1000 / (rate × 2). Example: 48000 bytes at
            // 24 kHz give 1000 ms.
            body.put("sample_rate", MIC_RATE).put("duration_ms", pcm.length * 1000L / (MIC_RATE * 2L))
                    .put("audio_base64", Base64.encodeToString(pcm, Base64.NO_WRAP));
            result = AuthApi.postForResult("voice_call.php", body, TURN_TIMEOUT_MS);
        } catch (Exception error) {
            // An exception is turned into a failed Result, so one failure path handles both cases.
            result = new AuthApi.Result(false, true, -1, null, error.getMessage(), "");
        }
        if (ended) return;
        if (!result.success) {
            String message = result.message;
            // Only voice_call_closed ends the call. Any other failure drops the placeholder and
            // goes back to listening with the message.
            boolean closed = "voice_call_closed".equals(result.errorCode);
            ui(() -> {
                transcript.remove(userLine);
                if (closed) end("通话已被服务器结束", true);
                else { listening(); status("没听清：" + message); }
            });
            return;
        }
        JSONObject data = result.data();
        String userText = data.optString("user_text", "").trim();
        String replyText = data.optString("reply_text", "").trim();
        long remaining = data.optLong("remaining_ms", -1);
        // The server's remaining time resets the deadline. Using at least 1 ms keeps a remaining
        // time of 0 from meaning no deadline, so the next frame ends the call.
        if (!pack.personal && remaining >= 0) deadline = SystemClock.elapsedRealtime() + Math.max(1, remaining);
        ui(() -> {
            if (userText.isEmpty()) transcript.remove(userLine);
            else transcript.line(userLine, false, userText, said);
        });
        record(userLine, userText, false, said);
        // The user text is still recorded. When the reply is empty, or a newer sentence began
        // during the request, the reply is not spoken.
        if (replyText.isEmpty() || reply.get() != id) {
            ui(this::listening);
            return;
        }
        speak(id, replyText);
    }

    /** Speaks the reply segment by segment; the line grows as each segment starts to sound. */
    private void speak(long id, String text) {
        ClientTts speaker = tts;
        CallAudio duplex = audio;
        // Returns without speaking when the call never fully connected or has already ended.
        if (speaker == null || duplex == null) return;
        List<String> parts = segments(text);
        String line = "a" + id;
        long at = System.currentTimeMillis();
        // Segment lengths belong to one reply at a time; progress() reads them by segment index.
        segmentMs.clear();
        // Undoes an earlier cancel() from an interruption, so this reply can be synthesised.
        speaker.resume();
        // Both are set before any PCM is enqueued, so played() can already recognise this reply's
        // last segment.
        finalSegment = parts.size() - 1;
        speakingReply = id;
        StringBuilder shown = new StringBuilder();
        boolean stopped = false;
        for (int i = 0; i < parts.size() && !stopped; i++) {
            // Checked before each segment, so an interruption stops synthesis at the next
            // boundary.
            if (ended || reply.get() != id) { stopped = true; break; }
            int segment = i;
            shown.append(parts.get(i));
            String soFar = shown.toString();
            // A one-element array lets the callback flip the flag; the line and status change only
            // on the first PCM of each segment.
            boolean[] first = {true};
            try {
                ClientTts.Result result = speaker.speak(parts.get(i), pcm -> {
                    if (first[0]) {
                        first[0] = false;
                        ui(() -> {
                            transcript.line(line, true, soFar, at);
                            status(characterName + " 正在说话");
                        });
                    }
                    // Each chunk is tagged with reply id and segment, which CallAudio passes back
                    // through progress and played.
                    duplex.enqueue(pcm, id, segment);
                });
                // The segment's length in milliseconds, used as the denominator for wave progress.
                segmentMs.put(segment, result.audioMs);
            } catch (ClientTts.TtsException error) {
                if (ended || reply.get() != id) { stopped = true; break; }
                // An auth rejection ends the call. For a personal pack the local key is cleared,
                // so the user has to import it again.
                if (error.auth) {
                    if (pack.personal) VoiceKeyLocal.clear(getApplicationContext());
                    String message = pack.personal ? "个人语音密钥被拒绝，请在声音设置里重新导入"
                            : "语音服务拒绝了本次通话";
                    record(line, soFar, true, at);
                    ui(() -> {
                        transcript.line(line, true, soFar, at);
                        end(message, true);
                    });
                    return;
                }
                // Any other synthesis error shows the text and moves on to the next segment.
                String message = error.getMessage();
                ui(() -> {
                    transcript.line(line, true, soFar, at);
                    status("语音合成失败：" + message);
                });
            } catch (Exception error) {
                if (ended || reply.get() != id) { stopped = true; break; }
                ui(() -> transcript.line(line, true, soFar, at));
            } finally {
                // Marks the segment's end in CallAudio even after a failure, unless the reply has
                // been superseded or the call has ended.
                if (!ended && reply.get() == id) duplex.segmentEnd(id, segment);
            }
        }
        String spoken = shown.toString();
        // On an interruption the line is updated to the text reached, including a segment that was
        // cut off.
        if (stopped && !spoken.isEmpty()) ui(() -> transcript.line(line, true, spoken, at));
        record(line, spoken, true, at);
    }

    private void listening() {
        // Does nothing before connecting or after the end, so late callbacks cannot reset the
        // status.
        if (ended || connectedAt == 0) return;
        wave.setMode(VoiceWaveView.IDLE);
        status(muted ? "已静音" : "通话中");
    }

    private void record(String line, String text, boolean incoming, long at) {
        String id = callId;
        // Does nothing until the call has an id, and for blank text.
        if (id == null || text.trim().isEmpty()) return;
        Context app = getApplicationContext();
        String scope = characterId;
        long begun = startedAt;
        // Goes through CLOSING, so lines are stored before the finish that end() submits later.
        CLOSING.execute(() -> {
            try {
                VoiceCallStore.append(app, scope, id, line, text, incoming, begun, at);
            } catch (Exception ignored) {
                // A broken transcript file is kept as it is; the call itself goes on.
            }
        });
    }

    // ───── 挂断 ─────

    /** Ends the call once: stops audio and the service, bills it and stores it with its chat row. */
    private void end(String reason, boolean notice) {
        // The ended flag is also what every other thread checks to stop its work.
        if (ended) return;
        ended = true;
        main.removeCallbacks(frame);
        long endedAt = System.currentTimeMillis();
        // 0 if the call never connected; otherwise measured on the elapsedRealtime clock used for
        // the deadline.
        long duration = connectedAt == 0 ? 0 : SystemClock.elapsedRealtime() - connectedAt;
        ClientTts speaker = tts;
        if (speaker != null) speaker.cancel();
        CallAudio current = audio;
        // Cleared before close(), so setMuted and interruptReply no longer reach the closed
        // duplex.
        audio = null;
        if (current != null) current.close();
        VoiceCallService.stop(this);
        // Releases the claim only when it is this page's own.
        if (characterId.equals(running)) running = null;
        String id = callId;
        // No server or store work is needed when the call never got an id.
        if (id != null) {
            Context app = getApplicationContext();
            String token = AuthSession.getSessionToken(app);
            String scope = characterId;
            long begun = startedAt;
            // In order on CLOSING: bill the call on the server, finish the stored call, mark it
            // inactive, then tell the chat to refresh so the call row appears.
            CLOSING.execute(() -> {
                closeOnServer(token, id, duration, reason);
                try {
                    VoiceCallStore.finish(app, scope, id, begun, endedAt, duration, reason);
                } catch (Exception ignored) {
                    // Recovery closes it on the next call.
                }
                VoiceCallStore.inactive(id);
                ConversationDeliveryService.broadcast(app, scope, "message");
            });
        }
        // Stops io from taking new turns; tasks already queued still run and return early on
        // ended.
        io.shutdown();
        // A toast appears only when asked for and there is a reason, so a plain hang-up is silent.
        if (notice && reason != null && !reason.isEmpty()) UiKit.toast(this, reason, false);
        if (!isFinishing()) finish();
    }

    /**
     * Static, so it needs nothing from a page that may already be gone; any failure is swallowed.
     */
    private static void closeOnServer(String token, String id, long durationMs, String reason) {
        try {
            JSONObject body = AuthApi.payload("session_token", token, "action", "close",
                    "call_id", id, "reason", reason == null ? "" : reason);
            // Negative durations are sent as 0.
            body.put("duration_ms", Math.max(0, durationMs));
            AuthApi.postForResult("voice_call.php", body, CLOSE_TIMEOUT_MS);
        } catch (Exception ignored) {
            // The server closes calls it no longer hears from.
        }
    }

    @Override protected void onDestroy() {
        // A page destroyed without a hang-up still ends the call, so billing and storage happen.
        if (started && !ended) end("", false);
        background.close();
        // Interrupts the io thread, for example during a busy-retry sleep.
        io.shutdownNow();
        super.onDestroy();
    }

    // ───── 工具 ─────

    /**
     * Sentences of at most SEGMENT_MAX_CHARS, cut after 。！？；… or a line break, unless a closing
     * quote or bracket or a comma follows, which stays in the same sentence.
     */
    static List<String> segments(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        // Walks the text by code point so surrogate pairs are never split. Example: "你好。我在。" gives
        // "你好。" and "我在。"; in "好。」，然后" the comma after the closer keeps everything in one segment.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            part.appendCodePoint(cp);
            boolean stop = endsSentence(part)
                    && (i >= text.length() || (CLOSERS + "，、,：:").indexOf(text.charAt(i)) < 0);
            // A segment is cut at 80 code points even in the middle of a sentence.
            boolean full = part.codePointCount(0, part.length()) >= SEGMENT_MAX_CHARS;
            // A whitespace-only part is not emitted or cleared and stays as the start of the next
            // part. Emitted parts are trimmed.
            if ((stop || full) && !part.toString().trim().isEmpty()) {
                out.add(part.toString().trim());
                part.setLength(0);
            }
        }
        // Text left without a final stop becomes the last segment.
        if (!part.toString().trim().isEmpty()) out.add(part.toString().trim());
        return out;
    }

    private static boolean endsSentence(StringBuilder part) {
        int end = part.length();
        while (end > 0 && CLOSERS.indexOf(part.charAt(end - 1)) >= 0) end--;
        return end > 0 && STOPS.indexOf(part.charAt(end - 1)) >= 0;
    }

    private static double rms(byte[] pcm) {
        double sum = 0;
        int samples = pcm.length / 2;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Little-endian 16-bit: the low byte is masked, and the shifted high byte carries the
            // sign.
            int value = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) value * value;
        }
        // A trailing odd byte is ignored, and an empty chunk gives 0 instead of dividing by zero.
        // Example: every sample at ±800 gives 800, which counts as voiced.
        return Math.sqrt(sum / Math.max(1, samples));
    }

    private void status(String text) {
        ui(() -> statusView.setText(text));
    }

    private void ui(Runnable action) {
        // Posts to the main thread and drops the action once the activity is destroyed, so late
        // callbacks do not touch dead views.
        main.post(() -> {
            if (!isDestroyed()) action.run();
        });
    }

    /**
     * Centred text with its size in sp and its colour from a resource.
     */
    private TextView text(String value, int sp, int colorRes) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(this, colorRes));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Converts dp to pixels for this activity's display through UiKit.
     */
    private int dp(int value) {
        return UiKit.dp(this, value);
    }
}
