/*
 * Runs the daily check-in through WalletApi. When the server reports a fresh check-in, it holds
 * the reward and announces it once the activity is free. The first attempt comes after 2.5
 * seconds. It retries every 0.8 seconds, up to 150 times, while the gate blocks, the window lacks
 * focus or LaunchPopups asks to wait. All attempts run on a main-looper handler, and release
 * cancels any still queued.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 签到；签到成功后等页面空闲再弹到账通知。
 */
final class DailyRewardController {

    private static final long FIRST_DELAY_MS = 2500L;
    private static final long RETRY_MS = 800L;
    /** 重试超过这么多次就不再等。 */
    private static final int MAX_WAITS = 150;

    interface Gate {
        /** 为 true 时到账通知先不弹。 */
        boolean blocked();
    }

    private final Activity activity;
    private final Gate gate;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Blocks overlapping check-in requests; both callbacks clear it.
     */
    private boolean requesting;
    /**
     * A positive value means an undelivered reward. It is zeroed before display, so any later
     * queued attempt returns early.
     */
    private double pendingReward;
    private int waits;

    DailyRewardController(Activity activity, Gate gate) {
        this.activity = activity;
        this.gate = gate;
    }

    void claim() {
        if (requesting || activity.isFinishing() || activity.isDestroyed()) return;
        String token = AuthSession.getSessionToken(activity);
        if (token.isEmpty()) return;
        requesting = true;
        WalletApi.checkin(token, "checkin", new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                requesting = false;
                JSONObject data = response.optJSONObject("data");
                if (data == null || !data.optBoolean("checked_in_now")) return;
                // A missing reward field defaults to 10.
                pendingReward = data.optDouble("reward", 10d);
                // Each new reward gets a fresh retry budget.
                waits = 0;
                handler.postDelayed(() -> showWhenFree(), FIRST_DELAY_MS);
            }

            @Override
            public void onFailure(String error) {
                requesting = false;
            }
        });
    }

    private void showWhenFree() {
        if (pendingReward <= 0d || activity.isFinishing() || activity.isDestroyed()) return;
        if ((gate != null && gate.blocked()) || !activity.hasWindowFocus()) {
            retryLater();
            return;
        }
        // 1：稍后再试；0：弹框；其他：改用 toast。
        int decision = LaunchPopups.request(3);
        if (decision == 1) {
            retryLater();
            return;
        }
        double reward = pendingReward;
        pendingReward = 0d;
        if (decision == 0) {
            DailyRewardPopup.show(activity, reward);
        } else {
            // Whole amounts drop the decimal part: 10.0 shows as "10", while 2.5 stays "2.5".
            String value = reward == Math.rint(reward) ? String.valueOf((long) reward) : String.valueOf(reward);
            UiKit.toast(activity, activity.getString(R.string.daily_reward_title, value), true);
        }
    }

    private void retryLater() {
        // After 150 retries, roughly 120 seconds beyond the first delay, no further attempt is
        // scheduled.
        if (++waits > MAX_WAITS) return;
        handler.postDelayed(() -> showWhenFree(), RETRY_MS);
    }

    void release() {
        handler.removeCallbacksAndMessages(null);
    }
}
