package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Whether the one-time app initialization setup has been answered, and the gate that sends a
 * signed-in first-time user to it.
 */
final class AppInitSetup {
    private static final String PREFS = "app_init";
    private static final String KEY_DONE = "done_v1";
    private static final String KEY_DONE_AT = "done_at";
    /** Set once the gate has launched the setup or the user skipped it, so it is not shown again. */
    private static final String KEY_INTERCEPTED = "intercepted_v1";
    private static final String KEY_SKIPPED = "skipped";
    /** Set alongside KEY_DONE by markDone; answeredFullSetup treats its presence as a slim answer. */
    private static final String KEY_SLIM = "slim_v2";
    /** Marks a setup page opened on request rather than by the gate. */
    static final String EXTRA_MANUAL = "app_init_manual";
    /**
     * Process-wide and not persisted. After process death only the stored flags decide whether the
     * gate runs.
     */
    private static boolean showing;

    private AppInitSetup() {
    }

    static boolean done(Context context) {
        return prefs(context).getBoolean(KEY_DONE, false);
    }

    /**
     * True for a signed-in user who has neither finished the setup nor already been sent to it or
     * skipped it.
     */
    static boolean pending(Context context) {
        // A null context never blocks and never triggers the gate.
        if (context == null) return false;
        return !done(context)
                && !prefs(context).getBoolean(KEY_INTERCEPTED, false)
                && AuthSession.isSignedIn(context);
    }

    /** While pending or showing, ordinary entry surfaces must not open a page. */
    static boolean blocking(Context context) {
        return showing || pending(context);
    }

    /** Records that the user skipped the setup. */
    static void markSkipped(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_INTERCEPTED, true)
                .putBoolean(KEY_SKIPPED, true)
                .apply();
    }

    /** Opens the setup page on request, unless it is already showing. */
    static void openManually(Activity overview) {
        // Unlike the gate, a manual open leaves KEY_INTERCEPTED untouched.
        if (overview == null || overview.isFinishing() || showing) return;
        showing = true;
        overview.startActivity(new Intent(overview, AppInitActivity.class)
                .putExtra(EXTRA_MANUAL, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Present the setup over {@code blocked} when it is pending. Returns true when the setup is
     * pending and either launched now or already showing.
     */
    static boolean launchIfPending(Activity blocked) {
        if (blocked == null || blocked.isFinishing() || !pending(blocked)) return false;
        if (showing) return true;
        // Marked before launching so the gate opens at most once.
        showing = true;
        // commit() writes synchronously, so the intercepted flag is on disk before the page
        // starts, and a restart cannot re-open the gate.
        prefs(blocked).edit()
                .putBoolean(KEY_INTERCEPTED, true)
                .commit();
        blocked.startActivity(new Intent(blocked, AppInitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        PageTransitions.fade(blocked);
        return true;
    }

    /** Called by the presented page only. */
    static void onPageCreated() {
        showing = true;
    }

    /** Clears the showing flag only when the page is finishing, not on recreation. */
    static void onPageDestroyed(boolean finishing) {
        // A configuration change destroys the page with finishing == false, so the flag survives
        // until the page really closes.
        if (finishing) showing = false;
    }

    /** Mark the initialization finished; committed synchronously. */
    static void markDone(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_DONE, true)
                .putBoolean(KEY_SLIM, true)
                .putLong(KEY_DONE_AT, System.currentTimeMillis())
                .commit();
    }

    /** True when the setup was finished without the slim flag. */
    static boolean answeredFullSetup(Context context) {
        // Because markDone writes KEY_SLIM together with KEY_DONE, any completion recorded by
        // markDone reads as slim here.
        return done(context) && !prefs(context).getBoolean(KEY_SLIM, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
