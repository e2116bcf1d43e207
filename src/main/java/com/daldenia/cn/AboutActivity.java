/*
 * Builds the About screen entirely in code: a nav bar, a rounded logo, the app name, the installed
 * version, and a card of rows for update checks, feedback, the website and two legal documents.
 * Row taps hand off to other activities or to AppUpdateController, while the website row opens a
 * browser and falls back to the clipboard. Tapping the version label quickly enough seven times
 * toggles the network monitor overlay together with a developer unlock flag. When the overlay
 * cannot be shown, a confirmation dialog sends the user to the permission screen, and onResume
 * checks the outcome once the user comes back.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class AboutActivity extends AppCompatActivity {
    /**
     * Number of quick taps on the version label that toggles the monitor; a hint toast appears
     * only once three or fewer taps remain.
     */
    private static final int MONITOR_TAPS = 7;
    /**
     * Largest gap between two taps that still continues a run; a gap strictly longer than this
     * restarts the count at 1, while exactly 1200 ms still continues it.
     */
    private static final long MONITOR_TAP_WINDOW_MS = 1_200L;

    /**
     * Elapsed-realtime of the previous version tap; starting at 0 means the first tap normally
     * opens a new run, since the device clock is well past the window by then.
     */
    private long lastVersionTap;
    private int versionTaps;
    /**
     * Raised just before leaving for the overlay permission screen so onResume knows to check the
     * result; it is cleared before that check, so the check runs once per request.
     */
    private boolean monitorPermissionPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(getColor(R.color.page_background));

        root.addView(
                UiKit.navBar(this, getString(R.string.app_settings_about), v -> finish(), null),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_logo_mascot);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackgroundColor(getColor(R.color.placeholder_default));
        // The radius is converted once and captured by the outline provider, which reads the
        // view's current size, so the rounded corners follow the laid-out 88dp square;
        // setClipToOutline is what actually trims the image to that shape.
        float radius = dp(20);
        logo.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        logo.setClipToOutline(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(88), dp(88));
        logoParams.topMargin = dp(40);
        root.addView(logo, logoParams);

        TextView title = new TextView(this);
        title.setText(R.string.about_app_name);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(getColor(R.color.text_primary));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(16);
        root.addView(title, titleParams);

        TextView version = new TextView(this);
        // Besides showing the version, this label is the hidden tap target for the monitor toggle.
        version.setText(getString(R.string.about_version, AppUpdateApi.installedVersionName(this)));
        version.setTextSize(13);
        version.setTextColor(getColor(R.color.text_secondary));
        version.setPadding(dp(12), dp(4), dp(12), dp(4));
        version.setOnClickListener(view -> onVersionTapped());
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        versionParams.topMargin = dp(6);
        root.addView(version, versionParams);

        LinearLayout group = UiKit.groupCard(this);
        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        groupParams.setMargins(dp(16), dp(32), dp(16), 0);
        root.addView(group, groupParams);

        LinearLayout update = new LinearLayout(this);
        update.setGravity(Gravity.CENTER_VERTICAL);
        update.setPadding(dp(16), 0, dp(14), 0);
        update.setBackgroundResource(R.drawable.background_list_row);
        update.setOnClickListener(view -> AppUpdateController.manualCheck(this));
        TextView updateTitle = new TextView(this);
        updateTitle.setText(R.string.app_settings_check_update);
        updateTitle.setTextSize(15);
        updateTitle.setTextColor(getColor(R.color.text_primary));
        // Width 0 with weight 1 lets the title take all leftover space, pushing the chevron to the
        // row's end; the other rows use the same pattern.
        update.addView(updateTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        update.addView(UiKit.chevron(this), new LinearLayout.LayoutParams(dp(16), dp(16)));
        group.addView(update, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        group.addView(UiKit.rowDivider(this, 16));
        group.addView(documentRow(R.string.feedback_title, view ->
                startActivity(new Intent(this, FeedbackActivity.class))), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        group.addView(UiKit.rowDivider(this, 16));
        LinearLayout website = new LinearLayout(this);
        website.setGravity(Gravity.CENTER_VERTICAL);
        website.setPadding(dp(16), 0, dp(14), 0);
        website.setBackgroundResource(R.drawable.background_list_row);
        website.setContentDescription(getString(R.string.site_description));
        website.setOnClickListener(view -> openWebsite());
        // Returning true consumes the long press, so releasing the finger does not also fire the
        // click that would open the browser.
        website.setOnLongClickListener(view -> {
            copyWebsite();
            return true;
        });
        TextView websiteTitle = new TextView(this);
        websiteTitle.setText(R.string.site_label);
        websiteTitle.setTextSize(15);
        websiteTitle.setTextColor(getColor(R.color.text_primary));
        website.addView(websiteTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView domain = new TextView(this);
        domain.setText(R.string.site_domain);
        domain.setTextSize(13);
        domain.setTextColor(getColor(R.color.text_secondary));
        LinearLayout.LayoutParams domainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        domainParams.setMarginEnd(dp(6));
        website.addView(domain, domainParams);
        website.addView(UiKit.chevron(this), new LinearLayout.LayoutParams(dp(16), dp(16)));
        group.addView(website, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        group.addView(UiKit.rowDivider(this, 16));
        group.addView(documentRow(R.string.legal_privacy_title, view ->
                LegalDocumentActivity.openPrivacy(this)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        group.addView(UiKit.rowDivider(this, 16));
        group.addView(documentRow(R.string.legal_statement_title, view ->
                LegalDocumentActivity.openLegalStatement(this)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        setContentView(root);
        UiKit.applyPageChrome(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!monitorPermissionPending) return;
        monitorPermissionPending = false;
        // The permission is checked before show, so a refused permission and a show that still
        // fails both end in the denial toast.
        if (NetworkMonitorOverlay.hasPermission(this) && NetworkMonitorOverlay.show(this)) {
            UiKit.toast(this, getString(R.string.monitor_opened), true);
        } else {
            UiKit.toast(this, getString(R.string.monitor_permission_denied), false);
        }
    }

    /**
     * If no app can handle the view intent, the URL is copied to the clipboard instead, so the tap
     * still gives the user something usable.
     */
    private void openWebsite() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.site_url))));
        } catch (ActivityNotFoundException e) {
            copyWebsite();
        }
    }

    private void copyWebsite() {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        // With no clipboard service, nothing is copied and no toast appears.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.site_label), getString(R.string.site_url)));
        UiKit.toast(this, getString(R.string.site_copied), true);
    }

    /**
     * Builds one tappable row with a title and a trailing chevron; the caller sets the 56dp
     * height. The padding and background match the hand-built update and website rows.
     */
    private LinearLayout documentRow(int titleRes, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), 0, dp(14), 0);
        row.setBackgroundResource(R.drawable.background_list_row);
        row.setOnClickListener(listener);
        TextView title = new TextView(this);
        title.setText(titleRes);
        title.setTextSize(15);
        title.setTextColor(getColor(R.color.text_primary));
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(UiKit.chevron(this), new LinearLayout.LayoutParams(dp(16), dp(16)));
        return row;
    }

    private void onVersionTapped() {
        long now = SystemClock.elapsedRealtime();
        // Taps 500 ms apart count 1, 2, 3 and so on; a pause of 1500 ms before the next tap resets
        // the count to 1 instead of adding to it.
        versionTaps = now - lastVersionTap > MONITOR_TAP_WINDOW_MS ? 1 : versionTaps + 1;
        lastVersionTap = now;
        int remaining = MONITOR_TAPS - versionTaps;

        // With seven taps needed, taps 4, 5 and 6 leave 3, 2 and 1 remaining and each shows a
        // toast; taps 1 to 3 stay silent.
        if (remaining > 0) {
            if (remaining <= 3) {
                UiKit.toast(this, getString(R.string.monitor_taps_remaining, remaining), true);
            }
            return;
        }

        // Resetting the count means the next toggle needs a fresh run of seven taps.
        versionTaps = 0;
        // If the overlay is already up, this run closes it and clears the unlock flag; otherwise
        // the run sets the flag and tries to open the overlay.
        if (NetworkMonitorOverlay.isShowing()) {
            NetworkMonitorOverlay.hide();
            DevOptions.setUnlocked(this, false);
            UiKit.toast(this, getString(R.string.dev_unlocked_monitor_closed), true);
            return;
        }

        // The unlock flag is set before show is tried, so it stays set even when the overlay can't
        // appear and the permission dialog is offered.
        DevOptions.setUnlocked(this, true);
        if (NetworkMonitorOverlay.show(this)) {
            UiKit.toast(this, getString(R.string.dev_unlocked_monitor_opened), true);
        } else {
            UiKit.toast(this, getString(R.string.dev_unlocked), true);
            askOverlayPermission();
        }
    }

    private void askOverlayPermission() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_action_confirmation, null, false);
        ((TextView) view.findViewById(R.id.actionDialogTitle)).setText(R.string.monitor_permission_title);
        ((TextView) view.findViewById(R.id.actionDialogMessage)).setText(R.string.monitor_permission_message);
        TextView confirm = view.findViewById(R.id.actionDialogConfirm);
        confirm.setText(R.string.monitor_permission_confirm);
        view.findViewById(R.id.actionDialogCancel).setOnClickListener(current -> dialog.dismiss());
        confirm.setOnClickListener(current -> {
            dialog.dismiss();
            // The flag is raised before startActivity so it is already set when this activity
            // resumes. If launching the permission screen throws, the flag is lowered again and
            // the denial toast shows at once.
            monitorPermissionPending = true;
            try {
                startActivity(NetworkMonitorOverlay.permissionIntent(this));
            } catch (Exception e) {
                monitorPermissionPending = false;
                UiKit.toast(this, getString(R.string.monitor_permission_denied), false);
            }
        });
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        UiKit.prepareDialog(dialog);
        dialog.show();
        // The width is applied after show(), at 80% of UiKit.refWidth truncated to an int; a
        // reference width of 411 gives 328.
        if (window != null) {
            window.setLayout((int) (UiKit.refWidth(getResources()) * 0.80f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Converts dp to pixels with the current density and rounds; at density 2.75, dp(56) is 154
     * and dp(88) is 242.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
