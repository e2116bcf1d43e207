/*
 * Shows a full-screen maintenance notice and keeps asking MaintenanceGate whether the server is
 * back, leaving for sign-in once it is. onCreate builds the layout in code and shows the saved
 * state straight away. onStart starts a check; each finished check either leaves the page or
 * schedules the next poll through the handler. Two flags coordinate this: checking stops
 * overlapping requests, and started stops polling while the page is stopped. onStop and onDestroy
 * cancel any pending poll.
 */
package com.daldenia.cn;

import android.graphics.Outline;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by MaintenanceGate while the server is under maintenance: the reason and expected end,
 * a manual re-check, and a poll at the server's retry interval. Once maintenance is over the whole
 * task is replaced by the sign-in screen.
 */
public final class MaintenanceActivity extends AppCompatActivity {
    /**
     * Main-looper handler, so each poll runs on the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(poll) cancels exactly the pending re-check.
     */
    private final Runnable poll = this::check;

    private TextView message;
    private TextView status;
    private TextView retry;
    /**
     * True while a refresh is in flight; the callback clears it even when the activity is already
     * finishing.
     */
    private boolean checking;
    /**
     * True between onStart and onStop; a finished check schedules the next poll only while it
     * holds.
     */
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MaintenanceGate.setPageVisible(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(getColor(R.color.page_background));
        root.setPadding(dp(28), 0, dp(28), dp(32));

        View top = new View(this);
        // The top spacer and the bottom spacer both have weight 1 and height 0, so they split the
        // free height equally and centre the logo block above the status line and button.
        root.addView(top, new LinearLayout.LayoutParams(1, 0, 1));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_logo_mascot);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        float radius = dp(22);
        // The outline provider and setClipToOutline together clip the 96dp logo to a rounded
        // square with 22dp corners.
        logo.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        logo.setClipToOutline(true);
        root.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));

        TextView title = new TextView(this);
        title.setText("服务器维护中");
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(getColor(R.color.text_primary));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(20);
        root.addView(title, titleParams);

        message = new TextView(this);
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(dp(3), 1f);
        message.setTextColor(getColor(R.color.text_secondary));
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(12);
        root.addView(message, messageParams);

        View bottom = new View(this);
        root.addView(bottom, new LinearLayout.LayoutParams(1, 0, 1));

        status = new TextView(this);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(getColor(R.color.text_hint));
        root.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        retry = UiKit.primaryButton(this, "重新检查");
        retry.setOnClickListener(v -> {
            // Drops any scheduled poll first, so a manual check is not followed straight away by a
            // timed one; check reschedules when it finishes.
            handler.removeCallbacks(poll);
            check();
        });
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        retryParams.topMargin = dp(12);
        root.addView(retry, retryParams);

        setContentView(root);
        UiKit.applyPageChrome(this);
        // Shows the last saved state before the first network check returns.
        render(MaintenanceGate.saved(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Checks at once on every return to the page, then keeps polling while it is visible.
        handler.removeCallbacks(poll);
        check();
    }

    @Override
    protected void onStop() {
        started = false;
        handler.removeCallbacks(poll);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Only the page really closing lets MaintenanceGate open a new one.
        if (isFinishing()) MaintenanceGate.setPageVisible(false);
        super.onDestroy();
    }

    private void check() {
        if (checking) return;
        checking = true;
        // The button stays disabled and dimmed until the refresh callback runs.
        retry.setEnabled(false);
        retry.setAlpha(0.6f);
        status.setText("正在检查服务器状态…");
        MaintenanceGate.refresh(this, state -> {
            checking = false;
            // The callback can arrive after the page closed; in that case no view is touched and
            // nothing is rescheduled.
            if (isFinishing() || isDestroyed()) return;
            retry.setEnabled(true);
            retry.setAlpha(1f);
            // A null state means the check failed; only a successful check reporting no active
            // maintenance leaves the page.
            if (state != null && !state.active) {
                if (state.allowed) MaintenanceGate.showAllowedToast(this);
                MaintenanceGate.setPageVisible(false);
                MaintenanceGate.leave(this);
                return;
            }
            // A failed check keeps the saved state on screen and tries again later.
            MaintenanceGate.State shown = state == null ? MaintenanceGate.saved(this) : state;
            render(shown);
            status.setText(state == null ? "暂时连不上服务器，稍后自动重试" : "维护结束后会自动进入");
            if (started) {
                // The delay is the server interval with a 10 s floor: a retrySeconds of 3 gives
                // 10000 ms and 60 gives 60000 ms. After a failure, the saved state's interval is
                // used.
                handler.postDelayed(poll, Math.max(10, shown.retrySeconds) * 1000L);
            }
        });
    }

    private void render(MaintenanceGate.State state) {
        message.setText(MaintenanceGate.message(this, state));
    }

    /**
     * Converts dp to pixels with rounding: 28dp at density 2.75 gives 77 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
