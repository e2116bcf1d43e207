/*
 * Decides whether the app should be locked behind a maintenance screen and keeps that decision
 * across launches. Status arrives either from a POST to the status endpoint run on one shared
 * background thread, or from a 503 maintenance error seen by `observe`. Each result is saved to
 * SharedPreferences with its check time, which `enterIfKnown` later trusts for twelve hours.
 * `open` launches the maintenance screen on a fresh task unless `setPageVisible(true)` says it is
 * already showing. `message` and `etaText` turn a saved state into user-facing text.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MaintenanceGate {
    static final String ERROR_CODE = "maintenance";
    static final String ENDPOINT = "app_status.php";
    private static final String PREFS = "maintenance_state";
    /**
     * 12 h = 43,200,000 ms; a saved active state older than this is no longer enough to lock the
     * app without a new check.
     */
    private static final long REMEMBER_MS = 12L * 60L * 60L * 1000L;
    /**
     * Minimum gap between refreshes started by `refreshIfStale`; `observe` also resets the clock
     * so a fresh 503 is not immediately re-queried.
     */
    private static final long STALE_MS = 60_000L;
    private static final int TIMEOUT_MS = 8_000;
    /**
     * One thread, so status requests run one at a time in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Written when a check is started rather than when it finishes, so a failed or slow request
     * still holds off the next refresh for a minute.
     */
    private static volatile long lastCheckAt;
    private static volatile boolean pageVisible;
    /**
     * Static and never reset by the code here, so the toast shows at most once per process.
     */
    private static volatile boolean allowedToastShown;

    interface Callback {
        void onResult(State state);
    }

    /**
     * One status snapshot. `eta` is in epoch seconds, 0 meaning unknown, and `checkedAt` is in
     * epoch millis.
     */
    static final class State {
        final boolean active;
        final boolean allowed;
        final long eta;
        final long checkedAt;
        final int retrySeconds;
        final String reason;

        State(boolean active, boolean allowed, long eta, long checkedAt, int retrySeconds) {
            this(active, allowed, eta, checkedAt, retrySeconds, "");
        }

        State(boolean active, boolean allowed, long eta, long checkedAt,
              int retrySeconds, String reason) {
            this.active = active;
            this.allowed = allowed;
            this.eta = eta;
            this.checkedAt = checkedAt;
            this.retrySeconds = retrySeconds;
            // A null reason becomes "" so callers can call `isEmpty()` without a null check.
            this.reason = reason == null ? "" : reason.trim();
        }
    }

    private MaintenanceGate() {
    }

    static State saved(Context context) {
        SharedPreferences p = prefs(context);
        // With no saved data the defaults give an inactive state with `checkedAt` 0 and a 30 s
        // retry.
        return new State(p.getBoolean("active", false), p.getBoolean("allowed", false),
                p.getLong("eta", 0), p.getLong("checked_at", 0),
                p.getInt("retry_seconds", 30), p.getString("reason", ""));
    }

    private static void save(Context context, State state) {
        prefs(context).edit()
                .putBoolean("active", state.active)
                .putBoolean("allowed", state.allowed)
                .putLong("eta", state.eta)
                .putLong("checked_at", state.checkedAt)
                .putInt("retry_seconds", state.retrySeconds)
                .putString("reason", state.reason)
                .apply();
    }

    private static boolean knownActive(Context context) {
        State state = saved(context);
        long age = System.currentTimeMillis() - state.checkedAt;
        // `age >= 0` rejects a saved time in the future, e.g. after the device clock was turned
        // back, instead of treating it as fresh.
        return state.active && age >= 0 && age < REMEMBER_MS;
    }

    static boolean enterIfKnown(Activity activity) {
        if (activity == null || !knownActive(activity)) return false;
        open(activity);
        return true;
    }

    static void refreshIfStale(Activity activity) {
        if (activity == null
                || System.currentTimeMillis() - lastCheckAt < STALE_MS) {
            return;
        }
        Context appContext = activity.getApplicationContext();
        // The callback runs on the main thread and may receive null when the request failed; in
        // that case nothing changes on screen.
        refresh(appContext, state -> {
            if (state == null) return;
            if (state.active) {
                open(appContext);
            } else if (state.allowed) {
                showAllowedToast(appContext);
            }
        });
    }

    static void refresh(Context context, Callback callback) {
        Context appContext = context.getApplicationContext();
        lastCheckAt = System.currentTimeMillis();
        // Runs off the main thread because `AuthApi.postForResult` waits on the network for up to
        // 8 s.
        EXECUTOR.execute(() -> {
            State result = null;
            JSONObject body = new JSONObject();
            // A failure reading the session token only drops it from the body; the status request
            // is still sent.
            try {
                String token = AuthSession.getSessionToken(appContext);
                if (token != null && !token.isEmpty()) body.put("session_token", token);
            } catch (Exception ignored) {
            }
            AuthApi.Result resp = AuthApi.postForResult(ENDPOINT, body, TIMEOUT_MS);
            if (resp.success) {
                result = parse(resp.data());
                save(appContext, result);
            } else if (resp.statusCode == 404 || resp.statusCode == 405) {
                result = new State(false, false, 0, System.currentTimeMillis(), 30);
                save(appContext, result);
            }
            if (callback != null) {
                State finalResult = result;
                MAIN.post(() -> callback.onResult(finalResult));
            }
        });
    }

    private static State parse(JSONObject data) {
        // `enabled` falls back to the `maintenance` field, and `maintenance` falls back to
        // `enabled && !allowed`. For example, {"enabled":true,"allowed":true} yields active=false
        // and allowed=true, while {"maintenance":true} yields active=true and allowed=false.
        boolean enabled = data.optBoolean("enabled", data.optBoolean("maintenance", false));
        boolean allowed = data.optBoolean("allowed", false);
        boolean maintenance = data.optBoolean("maintenance", enabled && !allowed);
        return new State(
                maintenance,
                enabled && allowed,
                Math.max(0, data.optLong("eta", 0)),
                System.currentTimeMillis(),
                Math.max(10, data.optInt("retry_seconds", 30)),
                cleanReason(data.optString("reason", ""))
        );
    }

    /**
     * Collapses whitespace runs to one space, strips one of the two listed leading words, and
     * strips a trailing run of ASCII or fullwidth punctuation. The result is then cut to 40 UTF-16
     * chars.
     */
    static String cleanReason(String raw) {
        String reason = raw == null ? "" : raw.replaceAll("\\s+", " ").trim();
        reason = reason.replaceFirst("^(由于|因为)\\s*", "");
        reason = reason.replaceFirst("[\\s，,。.！!；;、：:]+$", "").trim();
        if (reason.length() > 40) reason = reason.substring(0, 40);
        return reason;
    }

    static void observe(Context context, String endpoint, int status, JSONObject data) {
        // Acts only on a 503 whose `error_code` is "maintenance"; every other response is ignored.
        if (context == null || data == null || status != 503
                || !ERROR_CODE.equals(data.optString("error_code", ""))) {
            return;
        }
        JSONObject maintenance = data.optJSONObject("maintenance");
        // With no nested details the server is taken to be in maintenance with an unknown ETA.
        // With details, a parsed state that is not active is dropped and nothing is saved.
        State state = maintenance == null
                ? new State(true, false, 0, System.currentTimeMillis(), 30)
                : parse(maintenance);
        if (!state.active) return;
        Context appContext = context.getApplicationContext();
        save(appContext, state);
        lastCheckAt = System.currentTimeMillis();
        // Posted to the main looper because callers may report responses from a worker thread.
        MAIN.post(() -> open(appContext));
    }

    static void open(Context context) {
        // The `pageVisible` guard stops repeated triggers from relaunching the screen over itself.
        if (context == null || pageVisible) return;
        // NEW_TASK is required when starting from an application context, and CLEAR_TASK drops
        // every other activity so the user cannot go back past the maintenance screen.
        Intent intent = new Intent(context, MaintenanceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Replaces the whole task with the login screen, then finishes the calling activity.
     */
    static void leave(Activity activity) {
        activity.startActivity(new Intent(activity, AuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        PageTransitions.fade(activity);
        activity.finish();
    }

    static void setPageVisible(boolean visible) {
        pageVisible = visible;
    }

    static void showAllowedToast(Context context) {
        if (allowedToastShown || context == null) return;
        allowedToastShown = true;
        UiKit.toastAny(context, context.getString(R.string.maintenance_allowed_toast), true);
    }

    /**
     * A null state is shown as an unknown ETA with no reason.
     */
    static String message(Context context, State state) {
        String eta = etaText(context, state == null ? 0 : state.eta,
                System.currentTimeMillis());
        String reason = state == null ? "" : state.reason;
        if (!reason.isEmpty()) {
            return context.getString(R.string.maintenance_message_reason, reason, eta);
        }
        return context.getString(R.string.maintenance_message, eta);
    }

    static String etaText(Context context, long etaSeconds, long nowMillis) {
        // Checks in order: no ETA means "unknown", an ETA at or before now means "soon", then a
        // day-relative label, then a month/day date, then a full date when the ETA is in another
        // year.
        if (etaSeconds <= 0) return context.getString(R.string.maintenance_eta_unknown);
        long etaMillis = etaSeconds * 1000L;
        if (etaMillis <= nowMillis) return context.getString(R.string.maintenance_eta_soon);

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMillis);
        Calendar eta = Calendar.getInstance();
        eta.setTimeInMillis(etaMillis);
        String time = String.format(Locale.CHINA, "%02d:%02d",
                eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE));
        // Counts calendar days, not 24-hour spans. 23:30 now and an ETA of 00:30 the next local
        // day give days=1, so the text reads "tomorrow".
        long days = localDay(eta) - localDay(now);
        if (days == 0) return context.getString(R.string.maintenance_eta_today, time);
        if (days == 1) return context.getString(R.string.maintenance_eta_tomorrow, time);
        if (days == 2) return context.getString(R.string.maintenance_eta_after_tomorrow, time);

        int month = eta.get(Calendar.MONTH) + 1;
        int day = eta.get(Calendar.DAY_OF_MONTH);
        if (eta.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return context.getString(R.string.maintenance_eta_date, month, day, time);
        }
        return context.getString(R.string.maintenance_eta_full_date,
                eta.get(Calendar.YEAR), month, day, time);
    }

    private static long localDay(Calendar calendar) {
        // Adds the zone and DST offsets so the integer division by 86,400,000 splits days at local
        // midnight. With UTC+8 it adds 28,800,000 ms before dividing.
        long ms = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET);
        return ms / 86_400_000L;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
