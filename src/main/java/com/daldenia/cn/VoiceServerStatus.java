/*
 * Queries the voice server's status endpoint and condenses the reply into an immutable snapshot.
 * fetch does blocking network I/O, so it must run off the main thread. Any failure, whether a
 * non-200 code, an oversized body, unparseable JSON or an unexpected service name, produces an
 * offline status carrying the error text instead of throwing.
 */
package com.daldenia.cn;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class VoiceServerStatus {
  final boolean online;
  final boolean ready;
  /**
   * True only when the call section reports both available and implemented.
   */
  final boolean available;
  /**
   * Milliseconds from the start of the request to the end of parsing, or -1 on failure.
   */
  final long latency;
  final String version;
  final String message;

  private VoiceServerStatus(boolean online, boolean ready, boolean available,
      long latency, String version, String message) {
    this.online = online;
    this.ready = ready;
    this.available = available;
    this.latency = latency;
    this.version = version;
    this.message = message;
  }

  static VoiceServerStatus fetch() {
    long started = SystemClock.elapsedRealtime();
    HttpURLConnection connection = null;
    try {
      // Debug builds query the configured base URL; other builds use a fixed host.
      connection = MonitoredConnection.open(new URL(ApiEnvironment.isDebug()
          ? ApiEnvironment.baseUrl() + "v1/voice/status" : "https://tts.voice-host.example/v1/status"));
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);

      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          body.write(buffer, 0, read);
          // The size is checked after each write, so up to 65536 plus one 4096-byte chunk is
          // buffered before the request is aborted.
          if (body.size() > 65536) throw new IOException("状态响应过大");
        }
      }
      JSONObject root = new JSONObject(body.toString("UTF-8"));
      JSONObject data = root.optJSONObject("data");
      // A missing success flag, a missing data object or a different service name counts as
      // invalid.
      if (!root.optBoolean("success") || data == null
          || !"daldenia-voice".equals(data.optString("service"))) {
        throw new IOException("语音服务器状态格式无效");
      }
      JSONObject call = data.optJSONObject("call");
      return new VoiceServerStatus(true, data.optBoolean("ready"),
          call != null && call.optBoolean("available") && call.optBoolean("implemented"),
          SystemClock.elapsedRealtime() - started, data.optString("version"), "");
    } catch (Exception e) {
      return new VoiceServerStatus(false, false, false, -1,
          "", e.getMessage() == null ? "连接失败" : e.getMessage());
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
