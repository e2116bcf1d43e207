package com.daldenia.cn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * In-app wake engine: while the app is in the foreground it periodically runs
 * due local wakeups and pulls pending tasks from the server.
 */
final class WakeCenter {
    private static final long TICK_MS = 30_000;
    private static final long LATE_LIMIT_MS = 10 * 60_000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Character ids with a wakeup currently being handled.
    private static final Set<String> RUNNING = Collections.synchronizedSet(new HashSet<>());
    private static Context app;
    private static long lastPull;

    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            check();
            // Rescheduling after check() keeps ticks from overlapping on the main thread.
            MAIN.postDelayed(this, TICK_MS);
        }
    };

    private WakeCenter() {
    }

    static void onAppForeground(Context context) {
        app = context.getApplicationContext();
        if (!AuthSession.isSignedIn(app)) {
            return;
        }
        // Pull server tasks in the background, then start ticking.
        WakeTasks.pullAsync(app);
        // Removing first means repeated foreground calls never stack more than one tick chain.
        MAIN.removeCallbacks(TICK);
        MAIN.postDelayed(TICK, 3_000);
    }

    static void onAppBackground() {
        // check() also re-tests foreground state, covering a tick that is already queued.
        MAIN.removeCallbacks(TICK);
    }

    private static void check() {
        if (app == null || !AuthSession.isSignedIn(app)
                || !DaldeniaApplication.isAppInForeground()) {
            return;
        }
        long now = System.currentTimeMillis();
        long lead = WakeTasks.leadMs();

        for (ProactiveScheduler.Wakeup wake : ProactiveScheduler.pendingAll(app).values()) {
            // Wakeups fire up to lead ms before dueAt.
            if (wake.dueAt - lead <= now && RUNNING.add(wake.characterId)) {
                run(app, wake);
            }
        }

        // Pull once the next server task is past due, but no more often than
        // every 60 seconds.
        long nextServerDue = WakeTasks.nextServerDue();
        // With the next server task due at T, this pulls from T+70 s on, at most once per 60 s.
        // lastPull starts at 0, so the first pull is never held back.
        if (nextServerDue > 0 && now >= nextServerDue + 70_000
                && now - lastPull >= 60_000) {
            lastPull = now;
            WakeTasks.pullAsync(app);
        }
    }

    private static void run(Context context, ProactiveScheduler.Wakeup wake) {
        String characterId = wake.characterId;
        if (!"uploaded".equals(wake.upload)) {
            // Never uploaded: run it on this device.
            runLocal(context, wake);
            return;
        }
        // Every branch releases the character, either directly or through runLocal.
        WakeTasks.cancelForLocalRun(context, wake, outcome -> {
            switch (outcome) {
                case 0:
                case 1:
                    runLocal(context, wake);
                    break;
                case 3:
                    // Handled elsewhere: drop the local copy.
                    ProactiveScheduler.dropLocal(context, characterId, wake.taskId);
                    RUNNING.remove(characterId);
                    break;
                case 2:
                    // The server is already generating: drop the local copy and
                    // pull the result a little later.
                    ProactiveScheduler.dropLocal(context, characterId, wake.taskId);
                    NetworkMonitor.step(characterId, "唤醒器：服务器已经在生成，稍后取回");
                    RUNNING.remove(characterId);
                    MAIN.postDelayed(() -> WakeTasks.pullAsync(context), 40_000);
                    break;
                default:
                    // Server state unknown: only drop the local copy if it is far
                    // past due, otherwise keep it for the next attempt.
                    if (wake.dueAt + LATE_LIMIT_MS < System.currentTimeMillis()) {
                        ProactiveScheduler.dropLocal(context, characterId, wake.taskId);
                    }
                    RUNNING.remove(characterId);
                    break;
            }
        });
    }

    private static void runLocal(Context context, ProactiveScheduler.Wakeup wake) {
        String characterId = wake.characterId;
        ProactiveScheduler.Wakeup consumed =
                ProactiveScheduler.consume(context, characterId, wake.taskId);
        // Skip wakeups that are missing, too late, or whose feature is turned off.
        if (consumed == null
                || consumed.dueAt + LATE_LIMIT_MS < System.currentTimeMillis()
                || !PluginSettings.isEnabled(context, "tool_wakeup")
                || !ProactiveScheduler.isEnabled(context, characterId)) {
            RUNNING.remove(characterId);
            return;
        }
        // Released only when the runner calls back, so the character stays claimed for the whole
        // run.
        ProactiveRunner.run(context, consumed, () -> RUNNING.remove(characterId));
    }
}
