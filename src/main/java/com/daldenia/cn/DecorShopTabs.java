/*
 * Builds a vertical page with a tab strip, an optional divider, a closed-shop banner and a stage
 * that holds one lazily created DecorShopPanel per section, and serves as the host those panels
 * call back into. start() loads the per-user config: a cached copy sets up the tabs at once, and
 * the server response replaces it only when its enabled flag or filtered section list differs.
 * Switching sections hides the old panel view and shows the new one, sliding and fading when
 * animations are on, and stores the choice in preferences. Item events go to every live panel, and
 * theme exports go through the system document picker, with the file copy run off the main thread.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Switches between the enabled shop sections. */
final class DecorShopTabs implements DecorShopHost {

    /**
     * Balance display callback: refresh() is forwarded from refreshFish, and show receives the raw
     * "balance" value from the config response; the field may be null, and both call sites check
     * it.
     */
    interface Fish {
        void refresh();
        void show(Object balance);
    }

    /**
     * Request code passed to startActivityForResult; handleActivityResult claims only results that
     * carry it.
     */
    static final int REQUEST_SAVE_THEME = 7302;
    private static final String PREFS = "decor_shop";
    private static final String KEY_LAST = "last_kind";
    /**
     * Prefix only; the current user id is appended so each account keeps its own cached config.
     */
    private static final String KEY_CONFIG = "config_cache_";

    private final AppCompatActivity activity;
    private final String requestedKind;
    private final Fish fish;
    private final LinearLayout root;
    private final FrameLayout tabsSlot;
    private final View tabsDivider;
    private final TextView closedBanner;
    private final FrameLayout stage;
    /**
     * Ordered section kinds; a tab's index equals the kind's position in this list.
     */
    private final List<String> sections = new ArrayList<>();
    /**
     * Panels created so far, keyed by kind; both rebuild and onDestroy destroy them and empty the
     * map.
     */
    private final Map<String, DecorShopPanel> panels = new HashMap<>();
    private PlazaTabs tabs;
    /**
     * Kind on screen, or null before the first show and right after rebuild.
     */
    private String current;
    /**
     * Set once setUp has run from either the cache or the server; until then a failure replaces
     * the stage with a status message.
     */
    private boolean configured;
    private boolean shopOpen = true;
    private boolean destroyed;
    /**
     * Temp file waiting for the picker result; cleared as soon as that result arrives or the
     * launch fails.
     */
    private File pendingSave;

    DecorShopTabs(AppCompatActivity activity, String requestedKind,
                  boolean showTabsDivider, Fish fish) {
        this.activity = activity;
        this.requestedKind = requestedKind;
        this.fish = fish;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        tabsSlot = new FrameLayout(activity);
        LinearLayout.LayoutParams tabsParams =
                new LinearLayout.LayoutParams(-1, -2);
        tabsParams.setMargins(dp(16), 0, dp(16), 0);
        root.addView(tabsSlot, tabsParams);
        tabsDivider = new View(activity);
        tabsDivider.setBackgroundColor(
                ContextCompat.getColor(activity, R.color.line_soft));
        tabsDivider.setVisibility(showTabsDivider ? View.VISIBLE : View.GONE);
        // At least one pixel high, so a half-dp divider still shows on low-density screens.
        root.addView(tabsDivider, new LinearLayout.LayoutParams(
                -1, Math.max(1, dp(0.5f))));
        closedBanner = UiKit.stateText(activity,
                activity.getString(R.string.decor_closed_hint));
        closedBanner.setGravity(Gravity.CENTER);
        closedBanner.setPadding(dp(16), dp(10), dp(16), 0);
        closedBanner.setVisibility(View.GONE);
        root.addView(closedBanner, new LinearLayout.LayoutParams(-1, -2));
        stage = new FrameLayout(activity);
        // Zero height with weight 1 lets the stage take all remaining vertical space.
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    View root() {
        return root;
    }

    void start() {
        loadConfig();
    }

    void onDestroy() {
        destroyed = true;
        // A copy of the values is iterated, so the loop does not depend on the map staying
        // unchanged while each panel tears down.
        for (DecorShopPanel panel : new ArrayList<>(panels.values())) {
            panel.onDestroy();
        }
        panels.clear();
    }

    /**
     * Async callbacks check this before touching views, because the activity may have finished
     * while a request or copy was running.
     */
    private boolean alive() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    @Override
    public AppCompatActivity activity() {
        return activity;
    }

    @Override
    public boolean isShopOpen() {
        return shopOpen;
    }

    @Override
    public void onItemChanged(DecorItem item) {
        for (DecorShopPanel panel : panels.values()) {
            panel.onItemChanged(item);
        }
    }

    @Override
    public void onItemRemoved(long id) {
        for (DecorShopPanel panel : panels.values()) {
            panel.onItemRemoved(id);
        }
    }

    @Override
    public void onItemRemovedFromMine(long id) {
        for (DecorShopPanel panel : panels.values()) {
            panel.onRemovedFromMine(id);
        }
    }

    @Override
    public void refreshFish() {
        if (fish != null) fish.refresh();
    }

    @Override
    public void showPendingToast() {
        // The message lives in a static field on DecorShopActivity and is cleared only when it is
        // actually shown, so it waits while the page is not alive.
        String message = DecorShopActivity.pendingToast;
        if (message != null && alive()) {
            DecorShopActivity.pendingToast = null;
            UiKit.toast(activity, message, true);
        }
    }

    @Override
    public boolean animationsOn() {
        // A system animator duration scale of 0 counts as animations off; a missing setting
        // defaults to 1.
        return Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    @Override
    public void shopClosed() {
        // Runs once, only while the shop is open and a config has been applied, which also
        // guarantees sections is non-empty for the get(0) fallback.
        if (shopOpen && configured) {
            shopOpen = false;
            FeatureFlags.markDisabled(activity, FeatureFlags.DECOR_SHOP);
            saveConfig(false, null);
            UiKit.toast(activity,
                    activity.getString(R.string.decor_closed), false);
            // Rebuilding recreates every panel so each gets the closed flag, while the section on
            // screen is kept.
            rebuild(current == null ? sections.get(0) : current);
        }
    }

    private void loadConfig() {
        String token = AuthSession.getSessionToken(activity);
        // Without a session token no request is sent, and the page shows a login prompt that
        // cannot be tapped to retry.
        if (token.isEmpty()) {
            showPageStatus(activity.getString(R.string.decor_login_first),
                    false);
            return;
        }
        // Show the cached tab shape immediately; the fresh response below
        // replaces it when it differs.
        JSONObject cached = cachedConfig();
        // The cache applies only before anything is configured; afterwards the current tabs stay
        // until the response arrives.
        if (cached != null && !configured) {
            setUp(cached.optBoolean("enabled", false),
                    cached.optJSONArray("kinds"));
        } else if (!configured) {
            showPageLoading();
        }
        DecorApi.config(token, new AuthApi.DetailedCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!alive()) return;
                JSONObject data = response.optJSONObject("data");
                // A missing data object is read as empty, so the shop counts as disabled with the
                // default sections.
                if (data == null) data = new JSONObject();
                if (data.has("balance") && fish != null) {
                    fish.show(data.opt("balance"));
                }
                boolean enabled = data.optBoolean("enabled", false);
                if (!enabled) FeatureFlags.markDisabled(activity, FeatureFlags.DECOR_SHOP);
                JSONArray kinds = data.optJSONArray("kinds");
                // Compares normalized signatures: a server answer of true with
                // ["theme","bubble","theme"] gives "true:theme,bubble", which equals an open page
                // showing theme and bubble, so nothing is rebuilt and the visible panel survives.
                boolean unchanged = configured && configSignature(
                        enabled, kinds).equals(configSignature(
                        shopOpen, sectionsJson()));
                // Written even when unchanged, so the next launch starts from the latest server
                // shape.
                saveConfig(enabled, kinds);
                if (!unchanged) setUp(enabled, kinds);
            }

            @Override
            public void onFailure(String message) {
                // Plain failures take the detailed path with an empty error code and status 0, so
                // they never match the closed-shop case.
                onFailure(message, "", 0);
            }

            @Override
            public void onFailure(String message, String error, int statusCode) {
                if (!alive()) return;
                if (DecorApi.ERROR_SHOP_CLOSED.equals(error)) {
                    FeatureFlags.markDisabled(activity, FeatureFlags.DECOR_SHOP);
                    saveConfig(false, null);
                    // Switches to the closed state only if nothing is configured yet or the shop
                    // was open; a page already closed is left as is.
                    if (!configured || shopOpen) setUp(false, null);
                    return;
                }
                // Once a config is on screen, other failures are silent and keep the current tabs.
                if (!configured) {
                    showPageStatus(activity.getString(
                            R.string.decor_failed, message)
                            + "\n" + activity.getString(
                            R.string.decor_retry), true);
                }
            }
        });
    }

    /** Sections from the cached config of the current user. */
    static List<String> cachedSections(Context context) {
        // Static counterpart of cachedConfig that needs no instance; missing or malformed JSON
        // yields the default section list.
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_CONFIG + AuthSession.getUserId(context),
                null);
        JSONArray kinds = null;
        if (raw != null && !raw.isEmpty()) {
            try {
                kinds = new JSONObject(raw).optJSONArray("kinds");
            } catch (JSONException ignored) {
            }
        }
        return filterKinds(kinds);
    }

    /**
     * Keeps recognised kinds in server order and drops repeats, so ["frame","x","frame","bubble"]
     * yields frame, bubble; null or all-unknown input never gives an empty list.
     */
    private static List<String> filterKinds(JSONArray kinds) {
        List<String> sections = new ArrayList<>();
        for (int i = 0; kinds != null && i < kinds.length(); i++) {
            String kind = kinds.optString(i);
            if (isKnownKind(kind) && !sections.contains(kind)) {
                sections.add(kind);
            }
        }
        if (sections.isEmpty()) {
            // Fall back to the default section set.
            sections.add("bubble");
            sections.add("theme");
        }
        return sections;
    }

    private String configKey() {
        return KEY_CONFIG + AuthSession.getUserId(activity);
    }

    private JSONObject cachedConfig() {
        String raw = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(configKey(), null);
        if (raw == null || raw.isEmpty()) return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException ignored) {
            return null;
        }
    }

    private void saveConfig(boolean enabled, JSONArray kinds) {
        try {
            JSONObject config = new JSONObject()
                    .put("enabled", enabled)
                    .put("kinds", kinds == null ? new JSONArray() : kinds);
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(configKey(), config.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    private JSONArray sectionsJson() {
        JSONArray kinds = new JSONArray();
        for (String kind : sections) kinds.put(kind);
        return kinds;
    }

    /**
     * Because kinds pass through filterKinds, a null list and an empty one give the same
     * signature, for example "false:bubble,theme".
     */
    private static String configSignature(boolean enabled, JSONArray kinds) {
        return enabled + ":" + TextUtils.join(",", filterKinds(kinds));
    }

    private void setUp(boolean enabled, JSONArray configuredKinds) {
        configured = true;
        shopOpen = enabled;
        sections.clear();
        sections.addAll(filterKinds(configuredKinds));
        // Start tab priority is the requested kind, then the last kind shown, then the first
        // section, though a kind already on screen that is still listed wins over all three.
        String first = requestedKind;
        if (first == null || !sections.contains(first)) {
            first = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_LAST, null);
        }
        if (first == null || !sections.contains(first)) first = sections.get(0);
        rebuild(current != null && sections.contains(current) ? current : first);
    }

    private void rebuild(String initialKind) {
        for (DecorShopPanel panel : new ArrayList<>(panels.values())) {
            panel.onDestroy();
        }
        panels.clear();
        stage.removeAllViews();
        // Reset so the following show treats the initial kind as new and runs with no outgoing
        // panel and no animation.
        current = null;
        closedBanner.setVisibility(shopOpen ? View.GONE : View.VISIBLE);
        String[] titles = new String[sections.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = activity.getString(titleOf(sections.get(i)));
        }
        tabsSlot.removeAllViews();
        // Tab taps call show with animation; indexOf gives the tab position of the initial kind.
        tabs = PlazaTabs.underline(activity, titles, sections.indexOf(initialKind),
                index -> show(sections.get(index), true));
        tabsSlot.addView(tabs, new FrameLayout.LayoutParams(-1, -2));
        // With a single section the strip is hidden.
        tabsSlot.setVisibility(sections.size() > 1 ? View.VISIBLE : View.GONE);
        show(initialKind, false);
    }

    private static boolean isKnownKind(String kind) {
        return "bubble".equals(kind)
                || "theme".equals(kind)
                || "frame".equals(kind);
    }

    static int titleOf(String kind) {
        if ("theme".equals(kind)) return R.string.decor_tab_theme;
        if ("frame".equals(kind)) return R.string.decor_tab_frame;
        // Any kind other than theme or frame, unknown ones included, gets the bubble title.
        return R.string.decor_tab_bubble;
    }

    private DecorShopPanel panel(String kind) {
        DecorShopPanel panel = panels.get(kind);
        if (panel != null) return panel;
        // The closed flag is fixed when the panel is created, so a later change of shopOpen
        // reaches panels only through rebuild.
        panel = new DecorShopPanel(this, kind, !shopOpen);
        panels.put(kind, panel);
        View view = panel.root();
        // Added hidden; show decides when it becomes visible.
        view.setVisibility(View.GONE);
        stage.addView(view, new FrameLayout.LayoutParams(-1, -1));
        return panel;
    }

    void select(String kind) {
        // Ignores null and kinds missing from the current sections, so callers cannot open a
        // section that is not enabled.
        if (kind != null && sections.contains(kind)) show(kind, true);
    }

    private void show(String target, boolean animate) {
        if (target.equals(current)) return;
        DecorShopPanel old = current == null ? null : panels.get(current);
        // Direction is +1 toward a tab on the right, -1 toward the left and 0 on first show; going
        // from index 0 to 2, the old view slides 24dp left while the new one enters from 24dp
        // right.
        int direction = current == null ? 0
                : Integer.signum(sections.indexOf(target) - sections.indexOf(current));
        current = target;
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAST, target).apply();
        if (tabs != null) tabs.select(sections.indexOf(target));
        DecorShopPanel next = panel(target);
        boolean animated = animate && old != null && animationsOn();
        if (old != null) {
            View oldView = old.root();
            // Cancels a fade still running from an earlier quick switch before this switch applies
            // its own state.
            oldView.animate().cancel();
            if (animated) {
                oldView.animate().alpha(0f).translationX(-direction * dp(24))
                        .setDuration(150).withEndAction(() -> {
                            oldView.setVisibility(View.GONE);
                            oldView.setAlpha(1f);
                            oldView.setTranslationX(0f);
                        }).start();
            } else {
                oldView.setVisibility(View.GONE);
            }
        }
        View nextView = next.root();
        nextView.animate().cancel();
        nextView.setVisibility(View.VISIBLE);
        // Puts the incoming view above the outgoing one while that one fades.
        stage.bringChildToFront(nextView);
        if (animated) {
            nextView.setAlpha(0f);
            nextView.setTranslationX(direction * dp(24));
            // The 60ms delay lets the 150ms outgoing fade begin before the incoming view appears.
            nextView.animate().alpha(1f).translationX(0f).setStartDelay(60)
                    .setDuration(250).setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            nextView.setAlpha(1f);
            nextView.setTranslationX(0f);
        }
        // Called after visibility is set, every time a panel becomes current.
        next.onShown();
    }

    private void showPageLoading() {
        stage.removeAllViews();
        stage.addView(UiKit.loadingRow(activity,
                activity.getString(R.string.decor_loading)),
                new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
    }

    private void showPageStatus(String message, boolean retryable) {
        stage.removeAllViews();
        TextView status = new TextView(activity);
        status.setText(message);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setLineSpacing(0, 1.3f);
        status.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        status.setPadding(dp(24), dp(64), dp(24), dp(64));
        // Tapping a retryable message restarts the whole config load, cache step included.
        if (retryable) status.setOnClickListener(v -> loadConfig());
        stage.addView(status, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }

    @Override
    public void saveThemeFile(File temp, String name) {
        // Kept until the picker returns; a second call before then replaces it.
        pendingSave = temp;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, safeName(name));
        // The launch can throw when no app handles document creation; the pending file is then
        // dropped and the user is told.
        try {
            activity.startActivityForResult(intent, REQUEST_SAVE_THEME);
        } catch (Exception error) {
            pendingSave = null;
            UiKit.toast(activity, activity.getString(R.string.decor_save_failed), false);
        }
    }

    /**
     * Returns true for its own request code even when cancelled, so the caller stops dispatching;
     * the copy runs only on RESULT_OK with both a target URI and a pending file.
     */
    boolean handleActivityResult(int request, int result, Intent data) {
        if (request != REQUEST_SAVE_THEME) return false;
        File source = pendingSave;
        pendingSave = null;
        Uri target = data == null ? null : data.getData();
        if (result == android.app.Activity.RESULT_OK && target != null && source != null) {
            DecorStore.runInBackground(() -> {
                boolean ok = false;
                try (InputStream input = new FileInputStream(source);
                     OutputStream output =
                             activity.getContentResolver().openOutputStream(target)) {
                    // openOutputStream may return null, which is turned into an error so the
                    // failure toast is shown.
                    if (output == null) throw new IOException("no output");
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    ok = true;
                } catch (Exception ioError) {
                    ok = false;
                }
                // Copied into an effectively final local so the UI lambda can read it.
                boolean saved = ok;
                activity.runOnUiThread(() -> {
                    // No toast if the page was torn down during the copy.
                    if (!alive()) return;
                    UiKit.toast(activity, activity.getString(saved
                            ? R.string.decor_save_done
                            : R.string.decor_save_failed), saved);
                });
            });
        }
        return true;
    }

    private static String safeName(String name) {
        String value = name == null || name.trim().isEmpty() ? "theme" : name.trim();
        // Replaces characters not allowed in file names, so "My/Theme?" becomes "My_Theme_.zip"; a
        // null or blank name becomes "theme.zip".
        return value.replaceAll("[\\\\/:*?\"<>|]", "_") + ".zip";
    }
}
