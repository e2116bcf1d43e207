/*
 * Wraps a VoiceSocket as a JSON message channel for group rooms. Text frames are parsed into
 * JSONObject and handed to the listener, and binary frames are dropped. An open flag makes send
 * return false before the connection opens and after it closes. start must be called to run the
 * socket loop on a daemon thread.
 */
package com.daldenia.cn;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class GroupSocket {
  interface Listener {
    void opened(GroupSocket socket);
    void closed(GroupSocket socket, Exception error, boolean wasOpen);
    void frame(GroupSocket socket, JSONObject data);
  }

  private final VoiceSocket socket;
  private volatile boolean open;

  GroupSocket(String url, Listener listener) {
    socket = new VoiceSocket(url, new VoiceSocket.Listener() {
      public void opened(VoiceSocket source) {
        open = true;
        listener.opened(GroupSocket.this);
      }

      public void text(String text) {
        try {
          listener.frame(GroupSocket.this, new JSONObject(text));
        } catch (JSONException expected) {
          // Frames that are not valid JSON are ignored.
        }
      }

      public void binary(byte[] data) { }
      public void closed(Exception reason) {
        // wasOpen lets the listener tell a connection that never opened from one that dropped.
        boolean wasOpen = open;
        open = false;
        listener.closed(GroupSocket.this, reason, wasOpen);
      }
    });
  }

  void start() {
    Thread thread = new Thread(socket::run, "group-socket");
    thread.setDaemon(true);
    thread.start();
  }

  boolean send(JSONObject value) {
    if (!open) return false;
    try {
      socket.text(value.toString());
      return true;
    } catch (IOException failure) {
      return false;
    }
  }

  boolean isOpen() { return open; }
  void close() { socket.close(); }
}
