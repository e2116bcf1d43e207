/*
 * Streams text-to-speech over a WebSocket. from() turns a JSON intent into a configured client,
 * and endpoint() turns an https base URL into a wss URL on an allowed host. speak() opens a fresh
 * VoiceSocket for each call, calls run(), then reads back what the inner Exchange listener
 * recorded. Exchange drives the protocol: after the connect event it sends task_start, after
 * task_started it sends the text, then it decodes hex audio frames into the Sink until a final
 * frame arrives. cancel() and speak() share the volatile closed flag and current socket, and
 * resume() must be called after cancel() before speak() works again.
 */
package com.daldenia.cn;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

final class ClientTts {
  /**
   * deliver() splits audio into pieces of at most this many bytes, always even-sized so no 16-bit
   * sample is split across chunks.
   */
  static final int CHUNK_BYTES = 32768;
  static final int STEP_TIMEOUT_MS = 20000;

  private final String key;
  private final String endpoint;
  private final String model;
  private final String voiceId;
  private final String language;
  private final String emotion;
  private final double speed;
  private final int sampleRate;
  /**
   * Socket of the speak() in progress, kept so cancel() on another thread can close it; null
   * between calls.
   */
  private volatile VoiceSocket current;
  private volatile boolean closed;

  private ClientTts(
      String key,
      String endpoint,
      String model,
      String voiceId,
      String language,
      String emotion,
      double speed,
      int sampleRate) {
    this.key = key;
    this.endpoint = endpoint;
    this.model = model;
    this.voiceId = voiceId;
    this.language = language;
    this.emotion = emotion;
    this.speed = speed;
    this.sampleRate = sampleRate;
  }

  /**
   * Returns null rather than throwing for any unusable input: mode not client, blank key, rejected
   * endpoint, blank model or voice, or a format other than pcm.
   */
  static ClientTts from(JSONObject intent, String key, int fallbackRate) {
    if (intent == null
        || !"client".equals(intent.optString("mode"))
        || key == null
        || key.trim().isEmpty()) return null;
    String endpoint = endpoint(intent.optString("api_base", ""));
    String model = intent.optString("model", "").trim();
    String voiceId = intent.optString("voice_id", "").trim();
    if (endpoint == null || model.isEmpty() || voiceId.isEmpty()) return null;
    if (!"pcm".equals(intent.optString("format", "pcm"))) return null;
    int rate = intent.optInt("sample_rate", fallbackRate);
    // Example: sample_rate 0 with fallbackRate -1 ends at 24000.
    if (rate <= 0) rate = fallbackRate > 0 ? fallbackRate : 24000;
    double speed = intent.optDouble("speed", 1);
    if (Double.isNaN(speed) || speed <= 0) speed = 1;
    // Speed is clamped to 0.5–2, so 3 becomes 2 and 0.2 becomes 0.5, while 0, negatives and NaN
    // first become 1.
    speed = Math.min(2, Math.max(0.5, speed));
    String language = intent.optString("language_boost", "").trim();
    return new ClientTts(
        key.trim(),
        endpoint,
        model,
        voiceId,
        language.isEmpty() ? "auto" : language,
        intent.optString("emotion", "").trim(),
        speed,
        rate);
  }

  static String endpoint(String raw) {
    try {
      URI uri = URI.create(raw.trim());
      String host = uri.getHost();
      // A debug environment may serve the socket from its own host, plain http included.
      boolean local = ApiEnvironment.isDebug() && host != null
          && host.equalsIgnoreCase(URI.create(ApiEnvironment.baseUrl()).getHost());
      // Only https is accepted, except that a matching debug host may also use http, which then
      // maps to ws.
      if (!("https".equals(uri.getScheme()) || local && "http".equals(uri.getScheme())) || host == null) return null;
      host = host.toLowerCase(Locale.ROOT);
      // The host allowlist is skipped only for the local debug host.
      if (!local && !host.equals("api.minimaxi.com")
          && !host.equals("api.minimax.cn")
          && !host.endsWith(".minimaxi.com")) return null;
      // Trailing slashes are stripped so the appended path never starts with a double slash.
      String path = uri.getRawPath() == null ? "" : uri.getRawPath();
      while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
      return ("http".equals(uri.getScheme()) ? "ws://" : "wss://")
          + host
          + (uri.getPort() > 0 ? ":" + uri.getPort() : "")
          + path
          + "/ws/v1/t2a_v2";
    } catch (Exception ignored) {
      return null;
    }
  }

  int sampleRate() {
    return sampleRate;
  }

  /**
   * Sets the flag before closing so that speak()'s re-checks see it. The flag stays set until
   * resume().
   */
  void cancel() {
    closed = true;
    VoiceSocket socket = current;
    if (socket != null) socket.close();
  }

  void resume() {
    closed = false;
  }

  /**
   * Failures are reported in this order: cancellation, then the first error Exchange recorded,
   * then an HTTP handshake status (401 or 403 flagged as auth), then a plain disconnect with any
   * close error, then an empty result.
   */
  Result speak(String text, Sink sink) throws Exception {
    if (closed) throw new TtsException("已取消", false);
    if (text == null || text.trim().isEmpty()) throw new TtsException("没有要合成的文字", false);
    Exchange exchange = new Exchange(text, sink);
    VoiceSocket socket =
        new VoiceSocket(
            endpoint,
            exchange,
            Collections.singletonMap("Authorization", "Bearer " + key),
            STEP_TIMEOUT_MS);
    exchange.socket = socket;
    current = socket;
    try {
      // cancel() may have returned just before the exchange became visible;
      // re-check before entering the blocking handshake or interruption is
      // lost until the connect timeout expires.
      if (closed) throw new TtsException("已取消", false);
      socket.run();
    } finally {
      // Cleared even on exceptions so a later cancel() does not close a socket that has already
      // ended.
      current = null;
    }
    if (closed) throw new TtsException("已取消", false);
    if (exchange.failure != null) throw exchange.failure;
    if (!exchange.finished) {
      int status = socket.rejectedStatus;
      if (status == 401 || status == 403) {
        throw new TtsException("MiniMax 拒绝了密钥（HTTP " + status + "）", true);
      }
      if (status > 0) throw new TtsException("语音合成握手失败（HTTP " + status + "）", false);
      throw new TtsException(
          exchange.closeError == null
              ? "语音合成连接中断"
              : "语音合成连接中断：" + exchange.closeError.getMessage(),
          false);
    }
    if (exchange.bytes == 0) throw new TtsException("语音合成没有返回音频", false);
    // Falls back to 16-bit mono PCM size: 48000 bytes at 24000 Hz gives 48000*1000/48000 = 1000
    // ms.
    long ms =
        exchange.audioMs > 0
            ? exchange.audioMs
            : (long) exchange.bytes * 1000 / ((long) sampleRate * 2);
    // Falls back to counting code points, so a surrogate pair counts as one character.
    int chars =
        exchange.chars > 0 ? exchange.chars : text.codePointCount(0, text.length());
    return new Result(exchange.bytes, ms, chars);
  }

  static final class Result {
    final int bytes;
    final long audioMs;
    final int chars;

    Result(int bytes, long audioMs, int chars) {
      this.bytes = bytes;
      this.audioMs = audioMs;
      this.chars = chars;
    }
  }

  interface Sink {
    void audio(byte[] audio);
  }

  /**
   * Records the outcome of one speak() call. speak() reads bytes, audioMs and chars after run()
   * returns.
   */
  private final class Exchange implements VoiceSocket.Listener {
    final String text;
    final Sink sink;
    VoiceSocket socket;
    volatile boolean finished;
    volatile TtsException failure;
    volatile Exception closeError;
    int bytes;
    long audioMs;
    int chars;

    Exchange(String text, Sink sink) {
      this.text = text;
      this.sink = sink;
    }

    @Override
    public void opened(VoiceSocket ignored) {}

    @Override
    public void text(String frame) {
      // Frames arriving after success or failure are dropped.
      if (finished || failure != null) return;
      try {
        JSONObject data = new JSONObject(frame);
        String event = data.optString("event");
        JSONObject base = data.optJSONObject("base_resp");
        int code = base == null ? 0 : base.optInt("status_code", 0);
        // Any nonzero status_code fails the task. A task_failed event with code 0 is reported as
        // 1000, and codes 1004 and 2049 are flagged as auth errors.
        if ("task_failed".equals(event) || code != 0) {
          String message = base == null ? event : base.optString("status_msg", event);
          fail(
              new TtsException(
                  "语音合成出错（"
                      + (code == 0 ? 1000 : code)
                      + "："
                      + clip(message)
                      + "）",
                  code == 1004 || code == 2049));
          return;
        }
        if ("connected_success".equals(event)) {
          JSONObject voice =
              new JSONObject()
                  .put("voice_id", voiceId)
                  .put("speed", speed)
                  .put("vol", 1)
                  .put("pitch", 0);
          if (!emotion.isEmpty()) voice.put("emotion", emotion);
          JSONObject audio =
              new JSONObject()
                  .put("sample_rate", sampleRate)
                  .put("format", "pcm")
                  .put("channel", 1);
          socket.text(
              new JSONObject()
                  .put("event", "task_start")
                  .put("model", model)
                  .put("voice_setting", voice)
                  .put("language_boost", language)
                  .put("audio_setting", audio)
                  .toString());
          return;
        }
        if ("task_started".equals(event)) {
          socket.text(new JSONObject().put("event", "task_continue").put("text", text).toString());
          return;
        }
        JSONObject payload = data.optJSONObject("data");
        byte[] audio = hex(payload == null ? "" : payload.optString("audio", ""));
        // Non-final frames are delivered whole.
        if (!data.optBoolean("is_final", false)) {
          deliver(audio);
          return;
        }
        JSONObject extra = data.optJSONObject("extra_info");
        int size = extra == null ? 0 : (int) extra.optDouble("audio_size", 0);
        // Example: audio_size 1000, 600 bytes already delivered, final frame carries 1000 bytes:
        // 600+1000 is not 1000, so the frame is treated as a repeat of the whole audio and
        // skipped.
        boolean duplicateFinal = size > 0 && audio.length == size && bytes + audio.length != size;
        if (audio.length > 0 && (!duplicateFinal || bytes == 0)) deliver(audio);
        if (extra != null) {
          // These overwrite earlier values. A zero leaves speak() to use its fallbacks.
          chars = (int) extra.optDouble("usage_characters", 0);
          audioMs = (long) extra.optDouble("audio_length", 0);
        }
        // finished is set before task_finish is sent, so a failed send or the close below still
        // counts as success.
        finished = true;
        try {
          socket.text(new JSONObject().put("event", "task_finish").toString());
        } catch (IOException ignored) {
        }
        socket.close();
      } catch (TtsException failed) {
        fail(failed);
      } catch (Exception ignored) {
        fail(new TtsException("语音合成返回了无法识别的内容", false));
      }
    }

    /**
     * An odd remainder loses its last byte and ends the loop. Example: 5 bytes gives length 5 then
     * 4, a 4-byte chunk is delivered, and since 4 < 5 the loop breaks. bytes counts only delivered
     * bytes.
     */
    private void deliver(byte[] audio) {
      for (int offset = 0; offset < audio.length; ) {
        int length = Math.min(CHUNK_BYTES, audio.length - offset);
        if (length % 2 != 0) length--;
        if (length <= 0) break;
        byte[] chunk = new byte[length];
        System.arraycopy(audio, offset, chunk, 0, length);
        bytes += length;
        sink.audio(chunk);
        if (length < Math.min(CHUNK_BYTES, audio.length - offset)) break;
        offset += length;
      }
    }

    /**
     * Only the first error is kept, but the socket is closed on every call.
     */
    private void fail(TtsException error) {
      if (failure == null) failure = error;
      socket.close();
    }

    @Override
    public void binary(byte[] data) {}

    @Override
    public void closed(Exception error) {
      // Kept only so speak() can add its message when the exchange never finished.
      closeError = error;
    }
  }

  static final class TtsException extends Exception {
    /**
     * True when the server or handshake rejected the key, letting callers tell key errors apart
     * from other failures.
     */
    final boolean auth;

    TtsException(String message, boolean auth) {
      super(message);
      this.auth = auth;
    }
  }

  /**
   * Empty or null input gives an empty array. An odd length or a non-hex character throws.
   * Example: "0aFF" gives bytes 0x0A and 0xFF.
   */
  static byte[] hex(String raw) throws TtsException {
    String text = raw == null ? "" : raw.trim();
    if (text.length() % 2 != 0) throw new TtsException("语音合成返回的音频不是十六进制", false);
    byte[] out = new byte[text.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int high = Character.digit(text.charAt(i * 2), 16);
      int low = Character.digit(text.charAt(i * 2 + 1), 16);
      if (high < 0 || low < 0) throw new TtsException("语音合成返回的音频不是十六进制", false);
      out[i] = (byte) ((high << 4) | low);
    }
    return out;
  }

  private static String clip(String message) {
    String text = message == null ? "" : message.trim();
    int count = text.codePointCount(0, text.length());
    // Cuts at 80 code points, so a surrogate pair is never split.
    return count > 80 ? text.substring(0, text.offsetByCodePoints(0, 80)) : text;
  }
}
