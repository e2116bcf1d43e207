/*
 * Turns a server-sent discount object into an immutable value (enabled flag, paid percent, label,
 * product set), keeps the last raw object in memory and in SharedPreferences, and applies it to
 * prices. It also runs the discount popup. App background and foreground hooks set a pending flag,
 * onActivityResumed fetches features for an eligible activity, and a matching discount queues a
 * dialog through LaunchPopups, shown at most once per calendar day. The dialog is built in code
 * with an animated label and ears, and it closes when the host activity's window detaches. init
 * should run before rememberValue, or the value is kept only in memory.
 */
package com.daldenia.cn;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 商品折扣：服务端下发 enabled / percent / products，并负责折扣弹窗。 */
final class RechargeDiscount {

    /**
     * Product keys, compared with the strings in the server's "products" array and passed to
     * appliesTo and forProduct.
     */
    static final String RECHARGE = "recharge";
    static final String PLAN = "plan";
    static final String VOICE_CARD = "voice_card";
    static final String RESET = "reset";
    static final String GROUP_BUY = "group_buy";
    static final String VOICE_CALL = "voice_call";
    /**
     * Result for every missing, switched-off or out-of-range discount: enabled and any are false
     * and percent is 100, so price and amount return the original figures.
     */
    static final RechargeDiscount NONE = new RechargeDiscount(false, 100, "", false, false, Collections.emptySet());
    private static final String CACHE_PREFS = "recharge_discount";
    private static final String KEY_VALUE = "value";
    /**
     * Set only by init; until then rememberValue keeps the value in memory and does not persist
     * it.
     */
    private static volatile SharedPreferences cachePrefs;
    /**
     * Raw JSON of the last discount, parsed again by each current() call; volatile so a value
     * stored from a network callback is seen by later readers.
     */
    private static volatile JSONObject cachedValue;

    /**
     * When false, price and amount leave figures undiscounted, even if products are covered
     * through any.
     */
    final boolean enabled;
    /**
     * Percent of the original price that is paid, limited to 10..99 by fromValue: 80 means the
     * user pays 80%.
     */
    final int percent;
    final String label;
    /**
     * True only when the product set is non-empty; appliesTo and the popup both require it.
     */
    final boolean any;
    /**
     * Chooses the "all products" wording in the popup title.
     */
    final boolean all;
    final Set<String> products;

    private RechargeDiscount(boolean enabled, int percent, String label, boolean any,
                             boolean all, Set<String> products) {
        this.enabled = enabled;
        this.percent = percent;
        this.label = label;
        this.any = any;
        this.all = all;
        this.products = products;
    }

    /**
     * Reads the "discount" key; a present value replaces the cache, while null data or a missing
     * key leaves the cache alone and yields NONE.
     */
    static RechargeDiscount from(JSONObject data) {
        JSONObject value = data == null ? null : data.optJSONObject("discount");
        if (value != null) rememberValue(value);
        return fromValue(value);
    }

    /**
     * When "any" is present it overrides enabled; otherwise any starts equal to enabled. A default
     * or out-of-range percent gives NONE, so 100 never discounts. The default label is the percent
     * written as tenths when it ends in zero: 80 gives "8", 85 gives "85".
     */
    static RechargeDiscount fromValue(JSONObject value) {
        if (value == null) return NONE;
        boolean enabled = value.optBoolean("enabled");
        boolean any = enabled;
        if (value.has("any")) any = value.optBoolean("any");
        if (!any) return NONE;
        int percent = value.optInt("percent", 100);
        if (percent < 10 || percent > 99) return NONE;
        String label = value.optString("label");
        if (label.isEmpty()) label = percent % 10 == 0 ? String.valueOf(percent / 10) : String.valueOf(percent);
        Set<String> products = new LinkedHashSet<>();
        JSONArray arr = value.optJSONArray("products");
        // A given array is copied as-is; without one, an enabled discount covers recharge only,
        // and a discount with any true but enabled false ends up covering nothing.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) products.add(arr.optString(i));
        } else if (enabled) {
            products.add(RECHARGE);
        }
        // An enabled discount always covers recharge, even when the array leaves it out.
        if (enabled) products.add(RECHARGE);
        // any is recomputed from the set, so {"any":true,"products":[]} gives an object with any
        // false rather than NONE.
        return new RechargeDiscount(enabled, percent, label, !products.isEmpty(),
                value.optBoolean("all"), Collections.unmodifiableSet(products));
    }

    boolean appliesTo(String field) {
        return any && products.contains(field);
    }

    /**
     * True when some covered product is neither a plan nor a group buy; the popup uses it to
     * decide whether to show when plans are hidden.
     */
    boolean appliesBeyondPlans() {
        if (!any) return false;
        for (String product : products) if (!PLAN.equals(product) && !GROUP_BUY.equals(product)) return true;
        return false;
    }

    /**
     * The copy has enabled set to true, so a product covered only through the products list still
     * gets discounted prices; the product set is shared, not copied.
     */
    RechargeDiscount forProduct(String field) {
        return appliesTo(field) ? new RechargeDiscount(true, percent, label, true, all, products) : NONE;
    }

    /** 单价（元）折扣：四舍五入到分，至少 1 分。 */
    String price(int originalYuan) {
        // Example: 9 yuan at 80 gives 720 cents and "7.2", and 1 yuan at 85 gives "0.85". Whole
        // yuan print with no decimals, and a trailing zero is dropped.
        if (!enabled) return String.valueOf(originalYuan);
        // The long cast keeps the cents product from overflowing int, and the result is never
        // below 1 cent.
        long cents = Math.max(1, Math.round((long) originalYuan * 100 * percent / 100.0));
        if (cents % 100 == 0) return String.valueOf(cents / 100);
        if (cents % 10 == 0) return String.format(Locale.US, "%.1f", cents / 100.0);
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    /** 金额（元，如 "9.00"）折扣；未启用时只做格式化。 */
    String amount(String original) {
        // Null gives an empty string, and unparsable text comes back only formatted.
        if (original == null) return "";
        if (!enabled) return ShopPlanPanel.formatPrice(original);
        try {
            BigDecimal yuan = new BigDecimal(original.trim());
            // Converts yuan to whole cents, rounding half up: "9.005" becomes 901.
            long cents = yuan.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
            // Example: "9.00" at 80 gives 900 then 720 cents, passed on as "7.20"; the result is
            // never below 1 cent.
            cents = Math.max(1, Math.round(cents * percent / 100.0));
            return ShopPlanPanel.formatPrice(BigDecimal.valueOf(cents, 2).toPlainString());
        } catch (Exception e) {
            return ShopPlanPanel.formatPrice(original);
        }
    }

    /**
     * Uses the application context so the preferences do not hold an activity; empty or corrupt
     * stored JSON leaves the cache null, so current() returns NONE.
     */
    static void init(Context context) {
        cachePrefs = context.getApplicationContext().getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        try {
            String raw = cachePrefs.getString(KEY_VALUE, "");
            cachedValue = raw == null || raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception e) {
            cachedValue = null;
        }
    }

    /**
     * Null is stored as an empty string, which init reads back as null.
     */
    static void rememberValue(JSONObject value) {
        cachedValue = value;
        SharedPreferences prefs = cachePrefs;
        if (prefs != null) prefs.edit().putString(KEY_VALUE, value == null ? "" : value.toString()).apply();
    }

    static RechargeDiscount current() {
        return fromValue(cachedValue);
    }

    /**
     * NONE unless the cached discount covers this product key.
     */
    static RechargeDiscount current(String field) {
        return current().forProduct(field);
    }

    /** 冷启弹窗：同一次进程内只判一次；切后台再回来且间隔超过阈值才算新一次。 */
    private static final long REOPEN_AFTER_MS = 5 * 60 * 1000L;
    /**
     * True at process start, so the first eligible resume can show the popup; cleared once a
     * resume takes the chance.
     */
    private static boolean pending = true;
    /**
     * Keeps a second resume from starting another features request while one is in flight.
     */
    private static boolean fetching;
    /**
     * Zero means the app has not gone to the background yet in this process.
     */
    private static long backgroundSince;
    /**
     * Latest resumed activity, held weakly; the fetch callback shows the dialog on this one rather
     * than on the activity that started the fetch.
     */
    private static WeakReference<Activity> resumed = new WeakReference<>(null);
    /**
     * Held weakly so a dismissed dialog can be collected; isShowing and the popup checks read it.
     */
    private static WeakReference<Dialog> showing = new WeakReference<>(null);

    static boolean isShowing() {
        Dialog dialog = showing.get();
        return dialog != null && dialog.isShowing();
    }

    /** 切后台记时间，不动 pending，给间隔一个判定基准。 */
    static void onAppBackground() {
        backgroundSince = SystemClock.elapsedRealtime();
    }

    /** 回到前台：离开足够久才把 pending 重新点亮（真正出示仍由 onActivityResumed 把关）。首次启动无基准，保持 pending。 */
    static void onAppForeground() {
        // Example: back after 3 minutes leaves pending as it is; back after 6 minutes sets it
        // again.
        if (backgroundSince == 0 || SystemClock.elapsedRealtime() - backgroundSince >= REOPEN_AFTER_MS) {
            pending = true;
        }
    }

    static void onActivityResumed(Activity activity) {
        // Recorded before any check, so the callback always targets the most recently resumed
        // activity.
        resumed = new WeakReference<>(activity);
        if (!pending || fetching || !eligible(activity)) return;
        // Cleared before the daily check, so a resume on a day the popup was already shown still
        // uses up this chance.
        pending = false;
        if (shownToday(activity)) return;
        fetching = true;
        AuthApi.post("features.php", new JSONObject(), new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                fetching = false;
                // The discount sits under data.recharge_discount; a present value also replaces
                // the cache.
                JSONObject features = data.optJSONObject("data");
                JSONObject value = features == null ? null : features.optJSONObject("recharge_discount");
                if (value != null) rememberValue(value);
                RechargeDiscount discount = fromValue(value);
                if (!discount.any) return;
                Activity target = resumed.get();
                // If the target is gone, not eligible or the app is in the background, pending is
                // set again so a later resume retries. A failed request only clears fetching and
                // leaves pending false.
                if (target == null || target.isFinishing() || target.isDestroyed() || !eligible(target)
                        || !DaldeniaApplication.isAppInForeground()) {
                    pending = true;
                    return;
                }
                Dialog dialog = showing.get();
                if (dialog != null && dialog.isShowing()) return;
                boolean showVip = FeatureFlags.usagePlans(target);
                // With usage plans turned off, a discount that covers only plans or group buys
                // shows no popup.
                if (!showVip && !discount.appliesBeyondPlans()) return;
                if (ChatPassNotice.blocksOtherPopups(target)) return;
                // "plan" only when recharge is not covered, plans are covered and plans are shown:
                // {plan} with plans shown gives "plan", and {plan, recharge} gives "fish".
                String section = discount.appliesTo(RECHARGE) || !(discount.appliesTo(PLAN) && showVip)
                        ? "fish" : "plan";
                // The task re-checks the activity and the current dialog when it runs and returns
                // false when it shows nothing; it returns true only after showing.
                LaunchPopups.offer(3, () -> {
                    if (target.isFinishing() || target.isDestroyed() || !DaldeniaApplication.isAppInForeground()) return false;
                    Dialog current = showing.get();
                    if (current != null && current.isShowing()) return false;
                    // The day is marked only when the dialog is actually shown.
                    markShownToday(target);
                    discount.showDialog(target, () -> {
                        // Already inside the shop, the primary button just closes the dialog.
                        if (!(target instanceof ShopActivity)) {
                            target.startActivity(ShopActivity.intent(target, section));
                        }
                    });
                    return true;
                }, null);
            }
            @Override public void onFailure(String message) {
                fetching = false;
            }
        });
    }

    /**
     * Eight-digit year-month-day key in the device time zone; a new key each day lets the popup
     * show again.
     */
    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    private static boolean shownToday(Activity activity) {
        // Kept in the same preferences file as the cached discount, under "shown_day"; an empty
        // value never matches.
        return today().equals(activity.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).getString("shown_day", ""));
    }

    private static void markShownToday(Activity activity) {
        activity.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                .edit().putString("shown_day", today()).apply();
    }

    /**
     * Needs an activity that is not finishing, a non-empty session token, and a page that is not
     * an auth screen, matched by type or by simple class-name prefix.
     */
    private static boolean eligible(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        if (AuthSession.getSessionToken(activity).isEmpty()) return false;
        String name = activity.getClass().getSimpleName();
        if (activity instanceof AuthActivity || activity instanceof NewWorldActivity
                || name.startsWith("PhoneAuth") || name.startsWith("OneTap")) return false;
        Intent intent = activity.getIntent();
        Uri data = intent == null ? null : intent.getData();
        // Pages opened by a "daldenia" scheme link are skipped so the popup does not cover
        // deep-linked content.
        return data == null || !"daldenia".equals(data.getScheme());
    }

    void showDialog(Activity activity, Runnable toShop) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Animations run below API 26, or when the system has animators turned on.
        boolean canAnimate = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
        int surface = color(activity, R.color.card_surface);
        int stroke = color(activity, R.color.chip_stroke);
        int brand = color(activity, R.color.brand_green);
        int brandDeep = color(activity, R.color.brand_green_deep);

        FrameLayout root = new FrameLayout(activity);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        // 双耳先加入，卡片叠在其上压住耳根。
        ImageView leftEar = ear(activity, false);
        FrameLayout.LayoutParams leftEarParams = new FrameLayout.LayoutParams(dp(activity, 62), dp(activity, 56), Gravity.TOP | Gravity.START);
        leftEarParams.leftMargin = dp(activity, 20);
        root.addView(leftEar, leftEarParams);
        ImageView rightEar = ear(activity, true);
        FrameLayout.LayoutParams rightEarParams = new FrameLayout.LayoutParams(dp(activity, 62), dp(activity, 56), Gravity.TOP | Gravity.END);
        rightEarParams.rightMargin = dp(activity, 20);
        root.addView(rightEar, rightEarParams);

        FrameLayout card = new FrameLayout(activity);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(surface);
        cardBackground.setCornerRadius(dp(activity, 24));
        cardBackground.setStroke(Math.max(1, dp(activity, 1)), stroke);
        card.setBackground(cardBackground);
        // Clips the oversized mascot to the card's rounded corners.
        card.setClipToOutline(true);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pushes the card 36dp down so the 56dp-tall ears show above it and the card covers their
        // lower 20dp.
        cardParams.topMargin = dp(activity, 36);
        root.addView(card, cardParams);

        // 吉祥物水印：超大号贴在卡片右下角，倾斜并部分移出卡片。
        ImageView mascot = new ImageView(activity);
        mascot.setImageResource(R.drawable.art_discount_cat);
        mascot.setAlpha(UiTokens.mascotWatermarkAlpha(activity));
        mascot.setRotation(-8);
        mascot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams mascotParams = new FrameLayout.LayoutParams(dp(activity, 240), dp(activity, 240), Gravity.BOTTOM | Gravity.END);
        // Negative margins move the mascot past the card's bottom-right corner, where the outline
        // clip cuts it off.
        mascotParams.rightMargin = -dp(activity, 60);
        mascotParams.bottomMargin = -dp(activity, 50);
        card.addView(mascot, mascotParams);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(activity, 20), dp(activity, 34), dp(activity, 20), dp(activity, 14));
        card.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 标题：折扣数字放大、渐变填充并轻微缩放，其余文字保持正文体量。
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER);
        title.setBaselineAligned(true);
        title.addView(word(activity, popupBefore(activity), color(activity, R.color.text_secondary), false));
        TextView stamp = word(activity, label, brand, true);
        stamp.setTextSize(28);
        stamp.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
        // The gradient needs the laid-out height, so it is set in a layout listener and rebuilt on
        // each size change; it runs from the brand color mixed 28% toward white at the top down to
        // the deep brand color.
        stamp.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = bottom - top;
            if (height <= 0) return;
            int lightBrand = ColorUtils.blendARGB(brand, 0xFFFFFFFF, 0.28f);
            stamp.getPaint().setShader(new LinearGradient(0, 0, 0, height,
                    lightBrand, brandDeep, Shader.TileMode.CLAMP));
            stamp.invalidate();
        });
        title.addView(stamp);
        title.addView(word(activity, activity.getString(all
                        ? R.string.discount_popup_after_all : R.string.discount_popup_after),
                color(activity, R.color.text_primary), true));
        // The parts of the title are hidden from accessibility, so the row carries the whole
        // sentence as one description.
        title.setContentDescription(popupBefore(activity) + " " + label + " "
                + activity.getString(all ? R.string.discount_popup_after_all : R.string.discount_popup_after));
        body.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The button text depends on whether recharge is covered, matching the "fish" section
        // chosen by the caller.
        TextView primary = UiKit.primaryButton(activity,
                activity.getString(appliesTo(RECHARGE) ? R.string.discount_popup_recharge
                        : R.string.discount_popup_shop));
        primary.setOnClickListener(v -> {
            // Dismissed before the callback, so the dialog is gone before the shop activity
            // starts.
            dialog.dismiss();
            if (toShop != null) toShop.run();
        });
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 46));
        primaryParams.topMargin = dp(activity, 24);
        body.addView(primary, primaryParams);

        // 次按钮：弱化的纯文字按钮，只关闭弹窗。
        TextView secondary = new TextView(activity);
        secondary.setText(R.string.discount_popup_later);
        secondary.setTextSize(13);
        secondary.setTextColor(color(activity, R.color.text_secondary));
        secondary.setGravity(Gravity.CENTER);
        secondary.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        secondary.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondaryParams.topMargin = dp(activity, 4);
        body.addView(secondary, secondaryParams);

        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.setClipChildren(false);
        wrapper.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24));
        // Width is 320dp or the screen width less the 48dp of wrapper padding, whichever is
        // smaller: a 360dp screen gives 312dp.
        wrapper.addView(root, new FrameLayout.LayoutParams(Math.min(dp(activity, 320), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 48)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(wrapper);
        dialog.setCanceledOnTouchOutside(true);
        UiKit.prepareDialog(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.6f);
        }

        ObjectAnimator rise = null;
        ObjectAnimator twitchLeft = null;
        ObjectAnimator twitchRight = null;
        if (canAnimate) {
            rise = ObjectAnimator.ofPropertyValuesHolder(stamp,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.05f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.05f, 1f));
            rise.setDuration(2400);
            rise.setRepeatCount(ObjectAnimator.INFINITE);
            rise.setInterpolator(new AccelerateDecelerateInterpolator());
            twitchLeft = twitch(leftEar, 0.8f, 1f);
            twitchRight = twitch(rightEar, 0.4f, -1f);
            rise.start();
            twitchLeft.start();
            twitchRight.start();
        }
        // Holds nulls when animation is off; the dismiss listener skips them.
        ObjectAnimator[] running = {rise, twitchLeft, twitchRight};
        // The dialog goes away with the hosting activity's window.
        View decor = activity.getWindow().getDecorView();
        View.OnAttachStateChangeListener dismissOnDetach = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) { dialog.dismiss(); }
        };
        decor.addOnAttachStateChangeListener(dismissOnDetach);
        // Removing the listener frees the decor view from this dialog, and the three animators
        // repeat forever until they are cancelled here.
        dialog.setOnDismissListener(ignored -> {
            decor.removeOnAttachStateChangeListener(dismissOnDetach);
            for (ObjectAnimator animator : running) {
                if (animator != null) animator.cancel();
            }
        });
        // Set before show(), so isShowing and the popup checks see this dialog at once.
        showing = new WeakReference<>(dialog);
        dialog.show();
        if (window != null) window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Names only known product keys, in set order. The plain phrase is used when none is known, or
     * when the single known name comes from a set that includes recharge. Two names are joined
     * with "、"; with three or more, only the first is named through discount_scope_more.
     */
    private String popupBefore(Context context) {
        if (all) return context.getString(R.string.discount_popup_before_all);
        List<String> names = new ArrayList<>();
        for (String product : products) {
            int res = productName(product);
            if (res != 0) names.add(context.getString(res));
        }
        if (names.isEmpty() || (names.size() == 1 && products.contains(RECHARGE))) {
            return context.getString(R.string.discount_popup_before);
        }
        String scope = names.size() <= 2
                ? TextUtils.join("、", names)
                : context.getString(R.string.discount_scope_more, names.get(0));
        return context.getString(R.string.discount_popup_before_products, scope);
    }

    /**
     * Zero marks an unknown key, which popupBefore skips.
     */
    private static int productName(String product) {
        switch (product) {
            case PLAN: return R.string.discount_product_plan;
            case RECHARGE: return R.string.discount_product_recharge;
            case GROUP_BUY: return R.string.discount_product_group_buy;
            case VOICE_CARD: return R.string.discount_product_voice_card;
            case VOICE_CALL: return R.string.discount_product_voice_call;
            case RESET: return R.string.discount_product_reset;
            default: return 0;
        }
    }

    private static ImageView ear(Context context, boolean right) {
        ImageView ear = new ImageView(context);
        ear.setImageResource(R.drawable.art_discount_ear);
        ear.setScaleType(ImageView.ScaleType.FIT_XY);
        ear.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (right) ear.setScaleX(-1f);
        // 旋转中心固定在耳根（底边中点），镜像后的右耳同样绕耳根抖动。
        ear.setPivotX(dp(context, 31));
        ear.setPivotY(dp(context, 56));
        return ear;
    }

    /**
     * Within each 4-second cycle the view rests until startFraction, swings by -12, +5 and -6
     * degrees times direction in 5% steps, and is back at 0 by startFraction + 0.2. The left ear
     * starts at 0.8 and the right at 0.4 with the opposite sign.
     */
    private static ObjectAnimator twitch(View view, float startFraction, float direction) {
        List<Keyframe> keyframes = new ArrayList<>();
        keyframes.add(Keyframe.ofFloat(0f, 0f));
        keyframes.add(Keyframe.ofFloat(startFraction, 0f));
        keyframes.add(Keyframe.ofFloat(startFraction + 0.05f, -12f * direction));
        keyframes.add(Keyframe.ofFloat(startFraction + 0.1f, 5f * direction));
        keyframes.add(Keyframe.ofFloat(startFraction + 0.15f, -6f * direction));
        // Capped at 1 because keyframe fractions cannot exceed 1, and the extra end frame is added
        // only when the twitch ends before the cycle does.
        keyframes.add(Keyframe.ofFloat(Math.min(1f, startFraction + 0.2f), 0f));
        if (startFraction + 0.2f < 1f) keyframes.add(Keyframe.ofFloat(1f, 0f));
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofKeyframe(View.ROTATION, keyframes.toArray(new Keyframe[0])));
        animator.setDuration(4000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    /**
     * Hidden from accessibility because the title row supplies the spoken text.
     */
    private static TextView word(Context context, String text, int color, boolean semibold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (semibold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private static int color(Context context, int res) {
        return ContextCompat.getColor(context, res);
    }

    /**
     * Rounds to whole pixels: 62dp at density 2.75 is 170.5, which becomes 171px.
     */
    private static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
