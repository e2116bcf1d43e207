package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Removes, once per install, the thinking-text cache file written by the older per-message
 * thinking display. Replies now keep their thinking in ReplyThinking.
 */
final class LegacyThinkingCleanup {
    private static final String PREFS = "legacy_thinking_cleanup";
    private static final String KEY_DONE = "done_v1";
    private static final String[] FILES = {"thinking_output.json", "thinking_output.json.tmp"};

    private LegacyThinkingCleanup() {
    }

    static void runInBackground(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false)) return;
        Thread worker = new Thread(() -> {
            boolean clean = true;
            for (String name : FILES) {
                File file = new File(app.getFilesDir(), name);
                if (file.exists() && !file.delete()) clean = false;
            }
            // A file that could not be deleted is tried again on the next start.
            if (clean) prefs.edit().putBoolean(KEY_DONE, true).apply();
        }, "legacy-thinking-cleanup");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }
}
