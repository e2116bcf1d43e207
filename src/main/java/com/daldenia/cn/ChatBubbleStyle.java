/*
 * Defines the chat bubble look for each side and applies it to views. Settings holds an immutable
 * Side for received and for sent messages. load and save keep it in the "app_theme" preferences as
 * JSON, with the default stored as an absent key, and a cache keyed on the raw string avoids
 * reparsing. styleBody, styleCard and withTail install GlassBubbleDrawable backgrounds for a Side,
 * and withTail also wraps the bubble with a separate tail view when the shape is SHAPE_TAIL.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

// Per-side (received / sent) chat bubble style: a shape plus optional glass with
// opacity, backdrop blur and corner radius, persisted as JSON in preferences.
// Shared by text and full-card chat bubbles.
final class ChatBubbleStyle {
    /**
     * Shape ids index SHAPE_KEYS and SHAPE_NAMES, so SHAPE_COUNT must stay equal to both arrays'
     * lengths.
     */
    static final int SHAPE_ROUND = 0;
    static final int SHAPE_CORNER = 1;
    static final int SHAPE_TAIL = 2;
    static final int SHAPE_COUNT = 3;
    /**
     * The stored JSON uses these keys, not the int ids.
     */
    static final String[] SHAPE_KEYS = {"round", "corner", "tail"};
    static final String[] SHAPE_NAMES = {"圆润", "小角", "尾巴"};

    // Glass tuning ranges (blur = backdrop sampling blur radius in dp).
    static final int MIN_OPACITY = 15;
    static final int MAX_OPACITY = 100;
    static final int DEFAULT_BLUR_DP = 14;
    static final int MAX_BLUR_DP = 30;
    static final int DEFAULT_RADIUS_DP = 18;
    static final int MIN_RADIUS_DP = 4;
    static final int MAX_RADIUS_DP = 24;
    static final float CORNER_DP = 6f;
    static final float TAIL_WIDTH_DP = 7f;
    static final float TAIL_HEIGHT_DP = 11f;
    // Turning glass on lowers opacity to this default (unless already <= 70).
    static final int GLASS_SUGGESTED_OPACITY = 45;
    private static final int GLASS_SUGGEST_ABOVE = 70;

    private static final String PREFERENCES = "app_theme";
    private static final String KEY = "chat_bubble_style";

    /**
     * cached is valid only while cachedText equals the raw preference string it was parsed from.
     */
    private static volatile Settings cached;
    private static volatile String cachedText;

    private ChatBubbleStyle() {
    }

    static int shapeFromKey(String key) {
        for (int index = 0; index < SHAPE_KEYS.length; index++) {
            if (SHAPE_KEYS[index].equals(key)) return index;
        }
        return SHAPE_ROUND;
    }

    static Settings load(Context context) {
        String raw = preferences(context).getString(KEY, "");
        // A cache hit needs both a cached value and an unchanged raw string, so a value written by
        // any other path is still noticed on the next load.
        if (cached != null && raw.equals(cachedText)) return cached;
        Settings settings;
        try {
            // An absent key gives defaults; malformed JSON also falls back to defaults, and that
            // result is cached against the bad text so it is not reparsed.
            settings = raw.isEmpty() ? Settings.defaults() : Settings.fromJson(new JSONObject(raw));
        } catch (Exception ignored) {
            settings = Settings.defaults();
        }
        cachedText = raw;
        cached = settings;
        return settings;
    }

    static void save(Context context, Settings settings) {
        // Default or null settings remove the key instead of storing JSON, so the cache becomes
        // the empty string with defaults, matching what load would produce.
        String raw = settings == null || settings.isDefault() ? "" : settings.toJson().toString();
        SharedPreferences.Editor editor = preferences(context).edit();
        if (raw.isEmpty()) editor.remove(KEY); else editor.putString(KEY, raw);
        editor.apply();
        cachedText = raw;
        cached = settings == null ? Settings.defaults() : settings;
    }

    /**
     * Exports the current settings; fromJson below parses and saves, with missing or invalid
     * fields taking defaults through Side.fromJson.
     */
    static JSONObject toJson(Context context) {
        return load(context).toJson();
    }

    static void fromJson(Context context, JSONObject object) {
        save(context, Settings.fromJson(object));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the view's background; setBackground disposes a previous glass drawable first.
     */
    static void styleBody(View bubble, Side style, boolean outgoing, int fillColor) {
        setBackground(bubble, new GlassBubbleDrawable(
                bubble, style, outgoing, fillColor, GlassBubbleDrawable.PART_BODY));
    }

    static void styleCard(View card, Side style, boolean outgoing, int fillColor) {
        setBackground(card, new GlassBubbleDrawable(
                card, style, outgoing, fillColor, GlassBubbleDrawable.PART_CARD));
    }

    // Tail shape: draw a separate background-only tail view on the speaker side.
    static View withTail(View body, Side style, boolean outgoing, int fillColor, float scale) {
        // Non-tail shapes return the body itself, so callers must add whatever view this returns.
        // For the tail shape the body must not have a parent yet, because addView throws for a
        // child that already has one.
        if (style.shape != SHAPE_TAIL) {
            return body;
        }
        Context context = body.getContext();
        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.BOTTOM);
        // Clipping is off so the children can draw past their own bounds inside the wrapper.
        wrap.setClipChildren(false);

        // The wrapper takes over the body's outer placement: margins and gravity move to the
        // wrapper, while the body keeps only its width and height.
        ViewGroup.LayoutParams outerIn = body.getLayoutParams();
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams bodyParams;
        if (outerIn instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams source = (LinearLayout.LayoutParams) outerIn;
            wrapParams.setMargins(source.leftMargin, source.topMargin,
                    source.rightMargin, source.bottomMargin);
            wrapParams.setMarginStart(source.getMarginStart());
            wrapParams.setMarginEnd(source.getMarginEnd());
            wrapParams.gravity = source.gravity;
            bodyParams = new LinearLayout.LayoutParams(source.width, source.height);
        } else if (outerIn != null) {
            bodyParams = new LinearLayout.LayoutParams(outerIn.width, outerIn.height);
        } else {
            bodyParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View tail = new View(context);
        tail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tail.setBackground(new GlassBubbleDrawable(
                tail, style, outgoing, fillColor, GlassBubbleDrawable.PART_TAIL));
        float density = context.getResources().getDisplayMetrics().density;
        // Tail size in pixels, at least 1 each way. Example: scale 1 at density 3 gives 21x33 px.
        LinearLayout.LayoutParams tailParams = new LinearLayout.LayoutParams(
                Math.max(1, Math.round(TAIL_WIDTH_DP * scale * density)),
                Math.max(1, Math.round(TAIL_HEIGHT_DP * scale * density)));
        tailParams.gravity = Gravity.BOTTOM;

        // The tail sits on the speaker side: after the body for outgoing, before it for incoming,
        // both bottom-aligned.
        if (outgoing) {
            wrap.addView(body, bodyParams);
            wrap.addView(tail, tailParams);
        } else {
            wrap.addView(tail, tailParams);
            wrap.addView(body, bodyParams);
        }
        wrap.setLayoutParams(wrapParams);
        return wrap;
    }

    private static void setBackground(View view, Drawable drawable) {
        Drawable previous = view.getBackground();
        // dispose is called on a replaced glass drawable before it is dropped.
        if (previous instanceof GlassBubbleDrawable) ((GlassBubbleDrawable) previous).dispose();
        view.setBackground(drawable);
    }

    private static int clamp(int value, int min, int max) {
        // Example: clamp(5, 15, 100) is 15 and clamp(30, 4, 24) is 24.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Immutable; every with-method builds a new Side through the constructor, so values are always
     * normalized.
     */
    static final class Side {
        final int shape;
        final boolean glass;
        final int opacity;
        final int blurDp;
        final int radiusDp;

        Side(int shape, boolean glass, int opacity, int blurDp, int radiusDp) {
            // An out-of-range shape falls back to round; opacity is kept in 15..100, blur in 0..30
            // and radius in 4..24 dp. Example: opacity 5 becomes 15 and radius 30 becomes 24.
            this.shape = shape < 0 || shape >= SHAPE_COUNT ? SHAPE_ROUND : shape;
            this.glass = glass;
            this.opacity = clamp(opacity, MIN_OPACITY, MAX_OPACITY);
            this.blurDp = clamp(blurDp, 0, MAX_BLUR_DP);
            this.radiusDp = clamp(radiusDp, MIN_RADIUS_DP, MAX_RADIUS_DP);
        }

        static Side defaults() {
            return new Side(SHAPE_ROUND, false, MAX_OPACITY, DEFAULT_BLUR_DP, DEFAULT_RADIUS_DP);
        }

        Side withShape(int shape) {
            return new Side(shape, glass, opacity, blurDp, radiusDp);
        }

        Side withOpacity(int opacity) {
            return new Side(shape, glass, opacity, blurDp, radiusDp);
        }

        Side withBlur(int blurDp) {
            return new Side(shape, glass, opacity, blurDp, radiusDp);
        }

        Side withRadius(int radiusDp) {
            return new Side(shape, glass, opacity, blurDp, radiusDp);
        }

        // Turning glass ON suggests a lower default opacity; the user can still
        // change it afterwards.
        Side withGlass(boolean glass) {
            // Only an off-to-on switch with opacity above 70 changes opacity: 100 becomes 45, 60
            // stays 60, and turning glass off keeps the current value.
            int nextOpacity = glass && !this.glass && opacity > GLASS_SUGGEST_ABOVE
                    ? GLASS_SUGGESTED_OPACITY : opacity;
            return new Side(shape, glass, nextOpacity, blurDp, radiusDp);
        }

        // The backdrop is sampled only when glass is on and blur > 0.
        boolean samplesBackdrop() {
            return glass && blurDp > 0;
        }

        boolean isDefault() {
            // The default is round, no glass, opacity 100, blur 14 dp and radius 18 dp;
            // Settings.isDefault uses this to decide whether save removes the key.
            return equals(defaults());
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("shape", SHAPE_KEYS[shape])
                    .put("glass", glass)
                    .put("opacity", opacity)
                    .put("blur", blurDp)
                    .put("radius", radiusDp);
        }

        static Side fromJson(JSONObject object) {
            Side defaults = defaults();
            if (object == null) return defaults;
            // A missing shape reads as the empty string and so maps to round; other missing fields
            // take the defaults, and all values pass the constructor's clamps.
            return new Side(
                    shapeFromKey(object.optString("shape")),
                    object.optBoolean("glass", defaults.glass),
                    object.optInt("opacity", defaults.opacity),
                    object.optInt("blur", defaults.blurDp),
                    object.optInt("radius", defaults.radiusDp));
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Side)) return false;
            Side side = (Side) other;
            return shape == side.shape && glass == side.glass && opacity == side.opacity
                    && blurDp == side.blurDp && radiusDp == side.radiusDp;
        }

        @Override
        public int hashCode() {
            // Combines the same five fields that equals compares, so equal sides hash alike.
            int result = shape;
            result = 31 * result + (glass ? 1 : 0);
            result = 31 * result + opacity;
            result = 31 * result + blurDp;
            result = 31 * result + radiusDp;
            return result;
        }
    }

    static final class Settings {
        final Side received;
        final Side sent;

        Settings(Side received, Side sent) {
            // Null sides become defaults, so received and sent are never null.
            this.received = received == null ? Side.defaults() : received;
            this.sent = sent == null ? Side.defaults() : sent;
        }

        static Settings defaults() {
            return new Settings(Side.defaults(), Side.defaults());
        }

        Side side(boolean outgoing) {
            return outgoing ? sent : received;
        }

        Settings with(boolean outgoing, Side side) {
            // Returns a copy with only the given side replaced.
            return outgoing ? new Settings(received, side) : new Settings(side, sent);
        }

        boolean anyGlass() {
            return received.glass || sent.glass;
        }

        boolean isDefault() {
            return received.isDefault() && sent.isDefault();
        }

        JSONObject toJson() {
            try {
                return new JSONObject().put("received", received.toJson()).put("sent", sent.toJson());
            } catch (JSONException impossible) {
                return new JSONObject();
            }
        }

        static Settings fromJson(JSONObject object) {
            // Missing "received" or "sent" objects give default sides.
            if (object == null) return defaults();
            return new Settings(
                    Side.fromJson(object.optJSONObject("received")),
                    Side.fromJson(object.optJSONObject("sent")));
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Settings)) return false;
            Settings settings = (Settings) other;
            return received.equals(settings.received) && sent.equals(settings.sent);
        }

        @Override
        public int hashCode() {
            // Hashes both sides, consistent with equals.
            return 31 * received.hashCode() + sent.hashCode();
        }
    }
}
