// Stands in for the backend's voice services: voice.php (voices, previews, speech, personal key, clone uploads), speech_to_text.php, the call actions of voice_call.php (open/turn/close), the voice server's status page and its TTS WebSocket (/ws/v1/t2a_v2); speech is recognised from the audio's length and bytes, and audio is made from the text, a tone per character.
package com.daldenia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Voices: a fixed set of system voices (ids 1–6) plus each account's clones (made by
 * upload_begin/upload_part then preview with the upload_id; usable after purchase, paid in fish
 * from the shop balance). A personal key (key_import) lets calls run without bought time. A call
 * (voice_call.php open) hands out a TTS intent whose api_base is the loopback socket server; the
 * socket accepts the account's personal key or the call's own key, which close revokes. Closing a
 * call without a personal key takes its length from the shop's voice time and adds a ledger row.
 * Test hooks: {@link #busyOpens}, {@link #setCallAvailable}, {@link #grantTime},
 * {@link #spokenTexts}.
 */
public final class VoiceEndpoints {
    static final String STATE = "voice";
    static final String TTS_PATH = "/ws/v1/t2a_v2";
    static final String STATUS_PATH = "v1/voice/status";
    static final String AUDIO_PATH = "voice_audio.php";
    static final int SAMPLE_RATE = 24000;
    static final int PART_BYTES = 256 * 1024;
    static final long MAX_UPLOAD_BYTES = 20L * 1024 * 1024;
    static final String CLONE_PRICE = "30";
    private static final int MAX_CLIPS = 64;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** voice, name, TTS voice_id. */
    private static final String[][] SYSTEM_VOICES = {
            {"1", "温柔女声", "female-wenrou"}, {"2", "元气少女", "female-yuanqi"},
            {"3", "沉稳男声", "male-chenwen"}, {"4", "清澈少年", "male-shaonian"},
            {"5", "知性御姐", "female-yujie"}, {"6", "磁性大叔", "male-dashu"}};
    private static final String[] LANGUAGES = {"Chinese", "Chinese,Yue", "English", "Japanese", "Korean",
            "Spanish", "French", "Russian", "German", "Portuguese", "Arabic", "Italian", "Indonesian",
            "Vietnamese", "Turkish", "Dutch", "Ukrainian", "Thai", "Polish", "Romanian", "Greek", "Czech",
            "Finnish", "Hindi", "Bulgarian", "Danish", "Hebrew", "Malay", "Persian", "Slovak", "Swedish",
            "Croatian", "Filipino", "Hungarian", "Norwegian", "Slovenian", "Catalan", "Nynorsk", "Tamil",
            "Afrikaans", "auto"};
    private static final String[] WORDS = {"今天", "天气", "真不错", "我", "想", "和你", "聊聊", "刚才",
            "那件事", "晚上", "一起", "吃饭", "好不好", "其实", "有点", "累了", "你呢", "在做什么", "周末",
            "去", "散步", "听说", "那家店", "很好吃", "明天", "早点", "休息", "记得", "喝水", "想你了"};

    private final Backend backend;
    private final AtomicInteger nextVoice = new AtomicInteger(1001);
    /** API key → account id: imported personal keys and the keys of open calls. */
    private final Map<String, Integer> keys = new ConcurrentHashMap<>();
    /** TTS voice_id → voice, for every voice the socket can speak. */
    private final Map<String, Integer> voiceIds = new ConcurrentHashMap<>();
    private final Map<String, byte[]> clips = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > MAX_CLIPS;
        }
    });
    /** Texts the TTS socket spoke, in order. */
    public final List<String> spokenTexts = Collections.synchronizedList(new ArrayList<>());
    /** The next this many call opens answer busy. */
    public final AtomicInteger busyOpens = new AtomicInteger();
    private volatile boolean callAvailable = true;
    private SocketServer sockets;

    /** Everything one account owns here. */
    static final class State {
        String personalKey = "";
        final Map<Integer, JSONObject> clones = new LinkedHashMap<>();
        final Map<String, Upload> uploads = new LinkedHashMap<>();
        final Map<String, Open> calls = new LinkedHashMap<>();
    }

    static final class Upload {
        final long bytes;
        final double seconds;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int nextIndex;

        Upload(long bytes, double seconds) {
            this.bytes = bytes;
            this.seconds = seconds;
        }
    }

    static final class Open {
        final String id;
        final boolean personal;
        final String key;
        final String name;
        final long openedAt = System.currentTimeMillis();
        final List<String> heard = new ArrayList<>();

        Open(String id, boolean personal, String key, String name) {
            this.id = id;
            this.personal = personal;
            this.key = key;
            this.name = name;
        }
    }

    VoiceEndpoints(Backend backend) {
        this.backend = backend;
        for (String[] voice : SYSTEM_VOICES) voiceIds.put(voice[2], Integer.parseInt(voice[0]));
        backend.register("voice.php", this::voice);
        backend.register("speech_to_text.php", this::speechToText);
        backend.registerRaw(STATUS_PATH, this::status);
        backend.registerRaw(AUDIO_PATH, this::audio);
    }

    // —— test hooks ——

    /** Whether the status page reports calls as available. */
    public void setCallAvailable(boolean available) {
        callAvailable = available;
    }

    /** Adds call time to an account (what a paid voice-time order would do). */
    public void grantTime(Accounts.Account account, long ms) {
        ShopEndpoints.State shop = shop(account);
        synchronized (shop) {
            shop.voiceRemainingMs += ms;
        }
    }

    /** The TTS socket's base URL ("http://127.0.0.1:PORT"), starting its listener on first use. */
    public synchronized String socketBase() throws IOException {
        if (sockets == null) sockets = new SocketServer().route(TTS_PATH, this::tts).start();
        return sockets.baseUrl();
    }

    // —— voice.php ——

    private JSONObject voice(Call call) throws Exception {
        Accounts.Account account = call.requireAccount();
        State state = state(account);
        String action = call.text("action");
        if ("purchase".equals(action)) {
            // The shop's lock first, as on voice_call.php, since the fish come from its balance.
            synchronized (shop(account)) {
                synchronized (state) {
                    return Json.ok(purchase(account, state, call.body.optInt("voice")));
                }
            }
        }
        synchronized (state) {
            switch (action) {
                case "overview":
                    return Json.ok(overview(state));
                case "preview":
                    return Json.ok(preview(call, state));
                case "speak": {
                    JSONObject voice = usable(state, call.body.optInt("voice"));
                    String language = call.text("language");
                    if (!language.isEmpty() && !known(language)) throw ApiError.invalid("不支持的语言");
                    String text = spoken(call.text("text"));
                    double speed = speed(call.body.optDouble("speed", 1));
                    return Json.ok(clip(text, speed, Json.obj("voice", voice.optInt("voice"),
                            "chars", text.codePointCount(0, text.length()))));
                }
                case "key_import": {
                    String key = call.raw("api_key").replaceAll("\\s+", "");
                    if (key.startsWith("Bearer")) key = key.substring("Bearer".length());
                    if (key.length() < 20) throw ApiError.invalid("密钥格式不正确");
                    if (!state.personalKey.isEmpty()) keys.remove(state.personalKey);
                    state.personalKey = key;
                    keys.put(key, account.id);
                    return Json.ok("密钥已导入", keyStatus(state));
                }
                case "key_fetch": {
                    JSONObject data = keyStatus(state);
                    if (!state.personalKey.isEmpty()) data.put("api_key", state.personalKey);
                    return Json.ok(data);
                }
                case "key_remove":
                    if (!state.personalKey.isEmpty()) keys.remove(state.personalKey);
                    state.personalKey = "";
                    return Json.ok("密钥已移除", keyStatus(state));
                case "rename": {
                    JSONObject clone = clone(state, call.body.optInt("voice"));
                    String name = call.required("name", "请填写声音名称");
                    if (name.codePointCount(0, name.length()) > 20) throw ApiError.invalid("名称最多 20 个字");
                    clone.put("name", name);
                    return Json.ok(Json.copy(clone));
                }
                case "delete": {
                    JSONObject clone = clone(state, call.body.optInt("voice"));
                    state.clones.remove(clone.optInt("voice"));
                    voiceIds.remove(clone.optString("voice_id"));
                    return Json.ok(Json.obj("deleted", clone.optInt("voice")));
                }
                case "upload_begin": {
                    long bytes = call.body.optLong("bytes");
                    double seconds = call.body.optDouble("seconds", 0);
                    if (bytes <= 0 || bytes > MAX_UPLOAD_BYTES) throw ApiError.invalid("音频文件需小于 20 MB");
                    if (!(seconds >= 3 && seconds <= 600)) throw ApiError.invalid("音频时长需在 3 秒到 10 分钟之间");
                    String id = "up" + hex(8);
                    state.uploads.put(id, new Upload(bytes, seconds));
                    return Json.ok(Json.obj("upload_id", id, "part_bytes", PART_BYTES));
                }
                case "upload_part": {
                    Upload upload = state.uploads.get(call.text("upload_id"));
                    if (upload == null) throw new ApiError(404, "upload_missing", "上传已失效，请重新选择文件");
                    int index = call.body.optInt("index", -1);
                    byte[] data = Base64.getDecoder().decode(call.raw("data"));
                    // A retried part that already arrived is acknowledged again without appending.
                    if (index == upload.nextIndex - 1) return Json.ok(Json.obj("received", upload.data.size()));
                    if (index != upload.nextIndex) throw ApiError.invalid("分片顺序不正确");
                    if (upload.data.size() + data.length > upload.bytes) throw ApiError.invalid("分片超出声明的大小");
                    upload.data.write(data);
                    upload.nextIndex++;
                    return Json.ok(Json.obj("received", upload.data.size()));
                }
                default:
                    throw ApiError.invalid("未知操作");
            }
        }
    }

    private JSONObject overview(State state) throws Exception {
        JSONArray voices = new JSONArray();
        for (String[] voice : SYSTEM_VOICES) {
            voices.put(Json.obj("voice", Integer.parseInt(voice[0]), "name", voice[1], "mine", false,
                    "owned", true, "series", Json.arr("hd", "turbo")));
        }
        for (JSONObject clone : state.clones.values()) voices.put(Json.copy(clone));
        JSONObject data = keyStatus(state);
        data.put("voices", voices).put("clone_price", CLONE_PRICE).put("languages", new JSONArray(LANGUAGES));
        return data;
    }

    private JSONObject preview(Call call, State state) throws Exception {
        String uploadId = call.text("upload_id");
        String name = call.text("name");
        String text = call.text("text");
        if (!uploadId.isEmpty()) {
            Upload upload = state.uploads.get(uploadId);
            if (upload == null) throw new ApiError(404, "upload_missing", "上传已失效，请重新选择文件");
            if (upload.data.size() != upload.bytes) throw ApiError.invalid("音频还没有上传完");
            state.uploads.remove(uploadId);
            int id = nextVoice.getAndIncrement();
            String voiceId = "clone-" + id + "-" + digest(upload.data.toByteArray()).substring(0, 8);
            JSONObject clone = Json.obj("voice", id, "name", name.isEmpty() ? "我的声音 " + (state.clones.size() + 1) : name,
                    "mine", true, "owned", false, "price", CLONE_PRICE, "voice_id", voiceId,
                    "seconds", upload.seconds, "series", Json.arr(call.text("series").isEmpty() ? "hd" : call.text("series")));
            state.clones.put(id, clone);
            voiceIds.put(voiceId, id);
            return clip(text.isEmpty() ? "你好，这是" + clone.optString("name") + "。" : spoken(text), 1,
                    Json.obj("voice", id, "name", clone.optString("name"), "owned", false));
        }
        JSONObject voice = find(state, call.body.optInt("voice"));
        if (voice == null) throw new ApiError(404, "voice_missing", "这个声音不存在");
        String label = voice.optString("name");
        return clip(text.isEmpty() ? "你好，我是" + label + "。" : spoken(text), 1,
                Json.obj("voice", voice.optInt("voice"), "name", label, "owned", voice.optBoolean("owned")));
    }

    private JSONObject purchase(Accounts.Account account, State state, int id) throws Exception {
        JSONObject clone = clone(state, id);
        if (clone.optBoolean("owned")) return Json.copy(clone);
        BigDecimal price = new BigDecimal(CLONE_PRICE);
        if (backend.shop.balance(account).compareTo(price) < 0) {
            throw new ApiError(409, "insufficient_fish", "猫粮不足，需要 " + CLONE_PRICE + " 猫粮");
        }
        backend.shop.grant(account, -price.longValue());
        clone.put("owned", true);
        return Json.copy(clone);
    }

    private JSONObject keyStatus(State state) {
        String key = state.personalKey;
        return Json.obj("ready", true, "imported", !key.isEmpty(),
                "tail", key.isEmpty() ? "" : key.substring(key.length() - 4));
    }

    // —— speech_to_text.php ——

    private JSONObject speechToText(Call call) {
        call.requireAccount();
        String format = call.text("format");
        byte[] audio;
        try {
            audio = Base64.getDecoder().decode(call.raw("audio_base64"));
        } catch (IllegalArgumentException error) {
            throw ApiError.invalid("音频数据无效");
        }
        long durationMs = call.body.optLong("duration_ms");
        String text = heard(audio, format.isEmpty() ? "m4a" : format, durationMs);
        if (text.isEmpty()) throw new ApiError(422, "speech_empty", "没有识别到说话内容");
        return Json.ok(Json.obj("text", text, "duration_ms", durationMs));
    }

    /**
     * Words picked by a digest of the format and the bytes, about two per second of audio; "" for
     * clips under 300 ms, under 64 bytes, or (PCM) silent.
     */
    static String heard(byte[] audio, String format, long durationMs) {
        if (audio.length < 64 || durationMs < 300) return "";
        if ("pcm".equals(format) && rms(audio) < 200) return "";
        int count = (int) Math.max(1, Math.min(30, Math.round(durationMs / 500.0)));
        byte[] seed = sha256(concat(format.getBytes(StandardCharsets.UTF_8), audio));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i % 8 == 7) {
                text.append('，');
                seed = sha256(seed);
            }
            text.append(WORDS[(seed[i % seed.length] & 0xFF) % WORDS.length]);
        }
        return text.append('。').toString();
    }

    // —— voice_call.php: open, turn, close (routed here by ShopEndpoints) ——

    JSONObject voiceCall(Call call, ShopEndpoints.State shop) {
        try {
            return callAction(call, shop);
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private JSONObject callAction(Call call, ShopEndpoints.State shop) throws Exception {
        Accounts.Account account = call.requireAccount();
        State state = state(account);
        synchronized (state) {
            switch (call.text("action")) {
                case "open":
                    return Json.ok(open(call, account, state, shop));
                case "turn": {
                    Open open = open(state, call.text("call_id"));
                    String userText = call.text("text");
                    if (userText.isEmpty() && !call.raw("audio_base64").isEmpty()) {
                        String format = call.text("format").isEmpty() ? "pcm" : call.text("format");
                        byte[] audio;
                        try {
                            audio = Base64.getDecoder().decode(call.raw("audio_base64"));
                        } catch (IllegalArgumentException error) {
                            throw ApiError.invalid("音频数据无效");
                        }
                        int rate = call.body.optInt("sample_rate", SAMPLE_RATE);
                        long ms = "pcm".equals(format) ? audio.length * 1000L / (Math.max(8000, rate) * 2L)
                                : call.body.optLong("duration_ms");
                        userText = heard(audio, format, ms);
                    }
                    String reply = "";
                    if (!userText.isEmpty()) {
                        open.heard.add(userText);
                        reply = "你说「" + clip(userText, 60) + "」，" + open.name + "听到了"
                                + (open.heard.size() > 1 ? "，这是我们这次通话的第 " + open.heard.size() + " 句。" : "。");
                    }
                    return Json.ok(Json.obj("user_text", userText, "reply_text", reply,
                            "remaining_ms", open.personal ? -1 : Math.max(0, shop.voiceRemainingMs
                                    - (System.currentTimeMillis() - open.openedAt))));
                }
                case "close": {
                    Open open = state.calls.get(call.text("call_id"));
                    if (open == null) return Json.ok(Json.obj("billed_ms", 0, "remaining_ms", shop.voiceRemainingMs));
                    long billed = close(state, shop, open, call.body.optLong("duration_ms", -1));
                    return Json.ok(Json.obj("billed_ms", billed, "remaining_ms", shop.voiceRemainingMs));
                }
                default:
                    throw ApiError.invalid("未知操作");
            }
        }
    }

    private JSONObject open(Call call, Accounts.Account account, State state, ShopEndpoints.State shop)
            throws Exception {
        if (!callAvailable) throw new ApiError(503, "voice_call_unavailable", "语音通话服务暂不可用");
        if (busyOpens.get() > 0 && busyOpens.getAndDecrement() > 0) {
            throw new ApiError(409, "voice_call_busy", "线路繁忙，请稍后再试");
        }
        JSONObject pack = call.body.optJSONObject("voice_pack");
        if (pack == null) throw ApiError.invalid("请先设置声音");
        JSONObject voice = usable(state, pack.optInt("voice"));
        String language = pack.optString("language", "auto");
        if (!known(language)) throw ApiError.invalid("不支持的语言");
        boolean personal = call.body.optBoolean("personal");
        if (personal && state.personalKey.isEmpty()) {
            throw new ApiError(409, "voice_key_missing", "还没有导入个人密钥");
        }
        if (!personal && shop.voiceRemainingMs <= 0) {
            throw new ApiError(403, "voice_time_empty", "语音通话时间不足");
        }
        // One call per account: a call left open (the app died) is closed and billed first.
        for (Open stale : new ArrayList<>(state.calls.values())) close(state, shop, stale, -1);
        String name = call.text("character_name");
        String id = "c" + hex(8);
        String key = personal ? "" : "call-" + hex(16);
        if (!personal) keys.put(key, account.id);
        state.calls.put(id, new Open(id, personal, key, name.isEmpty() ? "Ta" : name));
        String series = "turbo".equals(pack.optString("series")) ? "turbo" : "hd";
        JSONObject tts = Json.obj("mode", "client", "api_base", socketBase(),
                "model", "speech-02-" + series, "voice_id", voice.optString("voice_id"), "format", "pcm",
                "sample_rate", SAMPLE_RATE, "speed", speed(pack.optDouble("speed", 1)),
                "language_boost", language, "emotion", pack.optString("emotion", ""));
        if (!personal) tts.put("api_key", key);
        return Json.obj("call_id", id, "personal", personal,
                "remaining_ms", personal ? -1 : shop.voiceRemainingMs, "tts", tts);
    }

    private long close(State state, ShopEndpoints.State shop, Open open, long reportedMs) throws Exception {
        state.calls.remove(open.id);
        if (!open.key.isEmpty()) keys.remove(open.key);
        long elapsed = System.currentTimeMillis() - open.openedAt;
        // The app's own count is trusted up to what the server saw.
        long billed = reportedMs < 0 ? elapsed : Math.min(reportedMs, elapsed + 5000);
        if (open.personal) return 0;
        billed = Math.min(billed, shop.voiceRemainingMs);
        shop.voiceRemainingMs -= billed;
        long nextId = 1;
        for (JSONObject item : shop.voiceLedger) nextId = Math.max(nextId, item.optLong("id") + 1);
        shop.voiceLedger.add(Json.obj("id", nextId, "delta_ms", -billed, "title", "语音通话 · " + open.name,
                "created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date())));
        return billed;
    }

    private static Open open(State state, String id) {
        Open open = state.calls.get(id);
        if (open == null) throw new ApiError(404, "voice_call_closed", "通话已结束");
        return open;
    }

    // —— status page and audio clips ——

    private void status(HttpExchange exchange, Backend backend) throws Exception {
        boolean available = callAvailable;
        send(exchange, 200, "application/json; charset=UTF-8", Json.obj("success", true, "data",
                Json.obj("service", "daldenia-voice", "ready", true, "version", "stub-1",
                        "call", Json.obj("available", available, "implemented", true))).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    private void audio(HttpExchange exchange, Backend backend) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        String file = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("f=")) file = pair.substring(2);
        }
        byte[] wav = clips.get(file);
        if (wav == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "音频不存在".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/wav", wav);
    }

    /** Makes a WAV clip of the text and returns {audio_url, duration_ms} plus {@code extra}. */
    private JSONObject clip(String text, double speed, JSONObject extra) throws Exception {
        byte[] pcm = pcm(text, SAMPLE_RATE, speed);
        String file = "v" + digest(concat(text.getBytes(StandardCharsets.UTF_8),
                Double.toString(speed).getBytes(StandardCharsets.UTF_8))).substring(0, 16) + ".wav";
        clips.put(file, wav(pcm, SAMPLE_RATE));
        extra.put("audio_url", backend.url() + AUDIO_PATH + "?f=" + file)
                .put("format", "wav").put("duration_ms", pcm.length * 1000L / (SAMPLE_RATE * 2L));
        return extra;
    }

    // —— the TTS socket ——

    /**
     * connected_success → task_start (voice, audio settings) → task_started → task_continue
     * (text) → hex PCM frames, then a final frame with empty audio and extra_info → task_finish →
     * task_finished. An unknown key is refused at the handshake (401).
     */
    private void tts(SocketServer.Connection connection) throws Exception {
        String auth = connection.header("Authorization");
        String key = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (key.isEmpty() || !keys.containsKey(key)) {
            connection.reject(401, "invalid api key");
            return;
        }
        connection.accept();
        String session = hex(8);
        connection.send(frame("connected_success", session).toString());
        JSONObject start = null;
        for (String text = connection.receive(); text != null; text = connection.receive()) {
            JSONObject message = new JSONObject(text);
            String event = message.optString("event");
            if ("task_start".equals(event)) {
                JSONObject voice = message.optJSONObject("voice_setting");
                JSONObject audio = message.optJSONObject("audio_setting");
                if (voice == null || !voiceIds.containsKey(voice.optString("voice_id"))) {
                    fail(connection, session, 2054, "voice id not exist");
                    return;
                }
                if (audio != null && !"pcm".equals(audio.optString("format", "pcm"))) {
                    fail(connection, session, 2013, "invalid params: format");
                    return;
                }
                start = message;
                connection.send(frame("task_started", session).toString());
            } else if ("task_continue".equals(event)) {
                String said = message.optString("text", "").trim();
                if (start == null || said.isEmpty()) {
                    fail(connection, session, 2013, start == null ? "task not started" : "empty text");
                    return;
                }
                if (!keys.containsKey(key)) {
                    fail(connection, session, 1004, "api key revoked");
                    return;
                }
                JSONObject audio = start.optJSONObject("audio_setting");
                int rate = audio == null ? SAMPLE_RATE : audio.optInt("sample_rate", SAMPLE_RATE);
                double speed = speed(start.optJSONObject("voice_setting").optDouble("speed", 1));
                byte[] pcm = pcm(said, rate, speed);
                spokenTexts.add(said);
                for (int offset = 0; offset < pcm.length; offset += 16000) {
                    int length = Math.min(16000, pcm.length - offset);
                    connection.send(frame(null, session).put("data", Json.obj("audio", hex(pcm, offset, length),
                            "status", 1)).put("is_final", false).toString());
                }
                connection.send(frame(null, session).put("data", Json.obj("audio", "", "status", 2))
                        .put("is_final", true).put("extra_info", Json.obj(
                                "audio_length", pcm.length * 1000L / (rate * 2L), "audio_sample_rate", rate,
                                "audio_size", pcm.length, "usage_characters", said.codePointCount(0, said.length()),
                                "audio_format", "pcm", "audio_channel", 1)).toString());
            } else if ("task_finish".equals(event)) {
                connection.send(frame("task_finished", session).toString());
                return;
            } else {
                fail(connection, session, 2013, "unknown event " + event);
                return;
            }
        }
    }

    private static JSONObject frame(String event, String session) {
        return Json.obj("event", event, "session_id", session, "trace_id", session,
                "base_resp", Json.obj("status_code", 0, "status_msg", "success"));
    }

    private static void fail(SocketServer.Connection connection, String session, int code, String message)
            throws IOException {
        connection.send(Json.obj("event", "task_failed", "session_id", session,
                "base_resp", Json.obj("status_code", code, "status_msg", message)).toString());
    }

    // —— audio made from text ——

    /**
     * 16-bit little-endian mono PCM: a 110 ms tone per letter or digit (its pitch from the code
     * point), 160 ms of silence per other character, both divided by the speed.
     */
    static byte[] pcm(String text, int rate, double speed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int toneSamples = (int) (rate * 0.110 / speed);
        int restSamples = (int) (rate * 0.160 / speed);
        int fade = Math.max(1, rate / 100);
        int limit = rate * 2 * 120;
        for (int i = 0; i < text.length() && out.size() < limit; ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetterOrDigit(cp)) {
                out.write(new byte[restSamples * 2], 0, restSamples * 2);
                continue;
            }
            double frequency = 180 + (cp % 23) * 25;
            ByteBuffer tone = ByteBuffer.allocate(toneSamples * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int n = 0; n < toneSamples; n++) {
                double envelope = Math.min(1, Math.min(n, toneSamples - 1 - n) / (double) fade);
                tone.putShort((short) Math.round(Math.sin(2 * Math.PI * frequency * n / rate) * 6000 * envelope));
            }
            out.write(tone.array(), 0, tone.capacity());
        }
        return out.toByteArray();
    }

    static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII)).put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII))
                .putInt(pcm.length);
        return concat(header.array(), pcm);
    }

    private static double rms(byte[] pcm) {
        double sum = 0;
        int samples = pcm.length / 2;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int value = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            sum += (double) value * value;
        }
        return Math.sqrt(sum / Math.max(1, samples));
    }

    // —— helpers ——

    private State state(Accounts.Account account) {
        return (State) account.state.computeIfAbsent(STATE, key -> new State());
    }

    private static ShopEndpoints.State shop(Accounts.Account account) {
        return (ShopEndpoints.State) account.state.computeIfAbsent(ShopEndpoints.STATE, key -> new ShopEndpoints.State());
    }

    /** A system voice (with its voice_id) or one of the account's clones; null when unknown. */
    private static JSONObject find(State state, int id) {
        for (String[] voice : SYSTEM_VOICES) {
            if (Integer.parseInt(voice[0]) == id) {
                return Json.obj("voice", id, "name", voice[1], "voice_id", voice[2], "owned", true);
            }
        }
        return state.clones.get(id);
    }

    private static JSONObject usable(State state, int id) {
        JSONObject voice = find(state, id);
        if (voice == null) throw new ApiError(404, "voice_missing", "这个声音不存在");
        if (!voice.optBoolean("owned")) throw new ApiError(409, "voice_not_owned", "购买后才能使用这个声音");
        return voice;
    }

    private static JSONObject clone(State state, int id) {
        JSONObject clone = state.clones.get(id);
        if (clone == null) throw new ApiError(404, "voice_missing", "这个声音不存在");
        return clone;
    }

    private static boolean known(String language) {
        for (String code : LANGUAGES) if (code.equals(language)) return true;
        return false;
    }

    private static String spoken(String text) {
        if (text.isEmpty()) throw ApiError.invalid("请输入要朗读的文字");
        if (text.codePointCount(0, text.length()) > 300) throw ApiError.invalid("文字最多 300 个字");
        return text;
    }

    private static double speed(double speed) {
        if (Double.isNaN(speed) || speed <= 0) return 1;
        return Math.max(0.5, Math.min(2, speed));
    }

    private static String clip(String text, int max) {
        return text.codePointCount(0, text.length()) <= max ? text
                : text.substring(0, text.offsetByCodePoints(0, max)) + "…";
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random, 0, bytes);
    }

    private static String hex(byte[] data, int offset, int length) {
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            out[i * 2] = Character.forDigit((data[offset + i] >> 4) & 0xF, 16);
            out[i * 2 + 1] = Character.forDigit(data[offset + i] & 0xF, 16);
        }
        return new String(out);
    }

    private static String digest(byte[] data) {
        byte[] sum = sha256(data);
        return hex(sum, 0, sum.length);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
