/*
 * Shows a full-screen dialog for one red packet. A pending packet first gets a tappable envelope
 * cover; any other packet goes straight to its final claim result. Tapping the seal calls
 * RedPackets.openBlocking on a worker thread. On success it starts one linear 5000 ms timeline,
 * and render() derives every keyframed property from that single time value: cover fade, scrim
 * colour and window blur, seal, flap, kitten, counter, ears, footer and falling catfood. Animators
 * are collected in running so dismissal can cancel them and clear the blur, while opening, closing
 * and claimShown stop repeated taps and late callbacks from restarting work.
 */
package com.daldenia.cn;

import static android.animation.PropertyValuesHolder.ofFloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 播放和领取同一块画布：一层背景，一个红包主体，用 progress 驱动所有关键帧。 */
final class RedPacketDialog {
    /**
     * Keyframes in milliseconds on the claim timeline: T_* values are start times and D_* values
     * are durations, each turned into 0..1 progress by span(); T_END (2100) equals T_FOOT +
     * D_FOOT, the moment the footer finishes fading in.
     */
    private static final float T_FADE = 220f, T_FLAP = 300f;
    private static final float T_SEAL = 120f, T_KITTEN = 720f;
    private static final float T_EAR_LEFT = 1350f, T_EAR_RIGHT = 1420f;
    private static final float T_RAIN = 1000f, T_END = 2100f, T_FOOT = 1700f;
    private static final float T_COUNT = 900f;
    /**
     * The timeline runs past T_END so late drops can finish: the last one ends at 1000 + 1100 +
     * 2200 = 4300 ms, inside the 5000 ms total; T_DIM is the length of the scrim and blur
     * transition.
     */
    private static final float T_TOTAL = 5000f, T_DIM = 400f;
    private static final float D_COUNT = 650f, D_FOOT = 400f;
    private static final float D_SEAL = 500f, D_FLAP = 550f, D_EAR = 550f;

    /**
     * One row per catfood drop, read by render(): horizontal centre as a fraction of the rain
     * layer's width, size in dp, start offset in ms after T_RAIN, fall duration in ms, and total
     * rotation in degrees over the fall; drops[] holds the views in the same order.
     */
    private static final float[][] DROPS = {{0.06f,22,0,2300,260},{0.14f,16,250,2000,-200},{0.22f,26,100,2600,320},{0.31f,18,450,2200,-280},{0.40f,24,50,2400,200},{0.49f,16,600,2000,-240},{0.57f,28,150,2700,300},{0.66f,18,350,2100,-320},{0.74f,22,0,2500,240},{0.82f,16,500,2000,-180},{0.90f,26,200,2600,280},{0.11f,14,800,1900,-260},{0.36f,14,900,2000,220},{0.61f,14,750,2100,-220},{0.86f,20,950,2300,260},{0.47f,20,1100,2200,-300}};
    private static final float T_GLOW = 850f, D_GLOW = 700f;
    private static final float HEAD = 80f, BLUR_DP = 28f;

    /**
     * INK tints text and icons; the three scrims are the cover backdrop and the two claim
     * backdrops, one used without blur and one with blur, chosen once in the constructor.
     */
    private static final int INK = 0xFF1E2D45, SCRIM_COVER = 0xC20C0F15, SCRIM_PLAIN = 0xDB0E131A, SCRIM_BLUR = 0x940E131A;
    /**
     * Cubic-bezier easing curves shared by render() and the helper animations; each maps 0..1
     * progress to 0..1 output.
     */
    private static final TimeInterpolator EASE_OUT = new PathInterpolator(0f, 0f, .58f, 1f);
    private static final TimeInterpolator EASE_IN = new PathInterpolator(.42f, 0f, 1f, 1f);

    private static final TimeInterpolator EASE_IN_OUT = new PathInterpolator(.42f, 0f, .58f, 1f);
    private static final TimeInterpolator DECELERATE = new PathInterpolator(0f, 0f, .2f, 1f);
    private static final TimeInterpolator FLAP_CURVE = new PathInterpolator(.5f, 0f, .4f, 1f);
    // M3 emphasized decelerate
    private static final TimeInterpolator EMPHASIZED = new PathInterpolator(.05f, .7f, .1f, 1f);

    private final Activity activity;
    private final RedPackets.Packet packet;
    private final boolean blurAvailable;
    private final int scrimClaim;

    private Dialog dialog;
    private FrameLayout root;
    private View scrim;
    private FrameLayout card;
    private EnvelopeView envelope;

    private FrameLayout seal;
    private FrameLayout stage, stageSeal, claim, rain;
    private FlapView flapInside, flapFront;

    private FrameLayout kitten;
    private ImageView earLeft, earRight;
    private TextView sum, unit, footerText;
    private ImageView unitIcon;
    private LinearLayout footer;
    private View coverGlow;
    /**
     * Animators to cancel when the dialog is dismissed; play(), animateBlur(), the claim timeline
     * and the cover ear wiggle all add to it.
     */
    private final List<Animator> running = new ArrayList<>();

    private ValueAnimator timeline;
    /**
     * Cover entrance animators (scrim fade, card, seal, close button, ear wiggle) that
     * endCoverAnimators() jumps to their end values once the seal is pressed.
     */
    private final List<Animator> coverAnimators = new ArrayList<>();
    private final ImageView[] drops = new ImageView[DROPS.length];
    private View glow;
    private View close;
    private TextView toast;

    /**
     * shownAmount -1 means no count has been written yet, so the first render after labels()
     * always sets the sum text; amount is the value the counter climbs to.
     */
    private long shownAmount = -1, amount;
    /**
     * Current claim timeline position in ms; set to T_END when skipped, when animations are off,
     * or when the final state is shown directly.
     */
    private float time;
    /**
     * opening blocks a second seal tap while the request runs; closing blocks further closes and
     * late results; rainOn switches drops off after a skip; confirmed makes the haptic fire once;
     * claimShown lets skipToEnd act; expired selects the no-count, no-rain layout.
     */
    private boolean opening, closing, fromCover, rainOn, confirmed, claimShown, expired;
    /**
     * Last blur progress applied (0..1); setBlur skips repeated values and closeAnimated animates
     * back down from it.
     */
    private float blurProgress;
    /**
     * Last colour written to the scrim, compared each frame so setBackgroundColor runs only when
     * the blended colour changes.
     */
    private int scrimColor = SCRIM_COVER;

    private RedPacketDialog(Activity activity, RedPackets.Packet packet) {
        this.activity = activity;
        this.packet = packet;
        // Window blur needs RenderEffect (API 31) and a hardware-accelerated decor view; otherwise
        // setBlur and clearBlur do nothing.
        this.blurAvailable = Build.VERSION.SDK_INT >= 31 && activity.getWindow().getDecorView().isHardwareAccelerated();
        // With blur available the claim backdrop uses the more transparent scrim (alpha 0x94
        // instead of 0xDB).
        this.scrimClaim = blurAvailable ? SCRIM_BLUR : SCRIM_PLAIN;
    }

    /**
     * Static entry point; the instance is reachable afterwards only through the dialog's listeners
     * and the callbacks it registers.
     */
    static void show(Activity activity, RedPackets.Packet packet) { new RedPacketDialog(activity, packet).open(); }

    // ---------- 入场 ----------

    private void open() {
        // Translucent fullscreen dialog; the root does not clip children, so scaled or translated
        // views may draw outside their slots.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        root = new FrameLayout(activity);
        root.setClipChildren(false);
        scrim = new View(activity);
        scrim.setBackgroundColor(SCRIM_COVER);
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        // This local decides whether the cover is built; the fromCover field is set later by
        // startClaim or showFinal.
        boolean fromCover = packet.pending();
        // Views are added in z-order: scrim, cover glow, rain, claim canvas, then card and close
        // button above them, and the toast on top of everything.
        if (fromCover) buildCoverGlow();
        buildClaim();
        if (fromCover) buildCover();
        buildToast();
        // Each inset pass adds the system-bar bottom inset to the footer and toast margins so
        // neither sits under the navigation bar.
        root.setOnApplyWindowInsetsListener((v, insets) -> { applyBottomInset(bottomInset(insets)); return insets; });
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -1);
        }
        // Setting closing here makes a worker result that arrives after dismissal return early;
        // the blur on the activity window is removed too.
        dialog.setOnDismissListener(d -> {
            closing = true;
            // 遍历副本，再清空 running
            for (Animator a : new ArrayList<>(running)) a.cancel();
            running.clear(); coverAnimators.clear(); clearBlur();
        });
        dialog.show();

        if (fromCover) {
            scrim.setAlpha(0f);
            // Cover path: scrim fades in over T_FADE while playCoverIn animates card, seal and
            // close button.
            coverAnimators.add(play(scrim, 0, (long) T_FADE, new LinearInterpolator(),
                    ofFloat(View.ALPHA, 0f, 1f)));
            playCoverIn();
        } else {
            // A packet that is no longer pending skips the cover and the open request and shows
            // its stored status and amount.
            showFinal(packet.status, packet.amount);
        }
    }

    /**
     * Radial glow behind the card, using the same 56dp bottom margin as the card so both share a
     * centre.
     */
    private void buildCoverGlow() {
        coverGlow = new View(activity);
        GradientDrawable soft = new GradientDrawable();
        soft.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        soft.setColors(new int[]{0x6BEE5F57, 0x00EE5F57});
        soft.setGradientRadius(dp(210));
        coverGlow.setBackground(soft);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(420), dp(420), Gravity.CENTER);
        params.bottomMargin = dp(56);
        root.addView(coverGlow, params);
    }

    /**
     * Builds the 288x472dp envelope card: drawn envelope, sender avatar and name, optional
     * greeting, tappable seal, brand row, plus a separate close button.
     */
    private void buildCover() {
        card = new FrameLayout(activity);
        card.setClipChildren(false);
        envelope = new EnvelopeView(activity);
        card.addView(envelope, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout sender = new LinearLayout(activity);
        sender.setOrientation(LinearLayout.VERTICAL);
        sender.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout avatarRing = new FrameLayout(activity);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xEBFFFFFF);
        avatarRing.setBackground(ring);
        ImageView avatar = new ImageView(activity);
        Drawable header = RedPacketUi.headerAvatar(activity);
        if (header != null) avatar.setImageDrawable(header);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) { outline.setOval(0, 0, view.getWidth(), view.getHeight()); }
        });
        avatar.setClipToOutline(true);
        avatarRing.addView(avatar, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));
        sender.addView(avatarRing, new LinearLayout.LayoutParams(dp(70), dp(70)));

        // The name is single-line and ellipsized so a long name cannot push the greeting and seal
        // down.
        TextView sender_name = text(RedPacketUi.characterName(activity) + "的红包", 19, Color.WHITE, true);
        sender_name.setSingleLine(true);
        sender_name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-2, -2);
        nameParams.topMargin = dp(12);
        sender.addView(sender_name, nameParams);

        // The greeting is added only when non-empty; isEmpty() is called on it directly, so it
        // must not be null.
        if (!packet.greeting.isEmpty()) {
            TextView del = text(packet.greeting, 15, 0xD6FFFFFF, false);
            del.setGravity(Gravity.CENTER);
            del.setMaxLines(2);
            LinearLayout.LayoutParams delParams = new LinearLayout.LayoutParams(-2, -2);
            delParams.topMargin = dp(8);
            sender.addView(del, delParams);
        }
        sender.setPadding(dp(24), 0, dp(24), 0);
        FrameLayout.LayoutParams senderParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        senderParams.topMargin = dp(67);
        card.addView(sender, senderParams);

        seal = new FrameLayout(activity);
        GradientDrawable seal_bg = new GradientDrawable();
        seal_bg.setShape(GradientDrawable.OVAL);
        seal_bg.setColor(0xFFF6C04E);
        seal_bg.setStroke(dp(8), 0x33FFFFFF);
        seal.setBackground(seal_bg);
        seal.setElevation(dp(8));
        ImageView catSeal = new ImageView(activity);
        catSeal.setImageResource(R.drawable.ic_paw);
        catSeal.setImageTintList(ColorStateList.valueOf(INK));
        seal.addView(catSeal, new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER));
        seal.setContentDescription("开");
        seal.setOnClickListener(v -> onSeal());
        FrameLayout.LayoutParams sealParams = new FrameLayout.LayoutParams(dp(92), dp(92), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // The seal spans y 290..382dp with its centre at 336dp, where the envelope's flap curve
        // reaches its lowest point (quadratic midpoint 0.25·296 + 0.5·376 + 0.25·296 = 336).
        sealParams.topMargin = dp(290);
        card.addView(seal, sealParams);

        LinearLayout brand = new LinearLayout(activity);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(Gravity.CENTER);
        ImageView foodIcon = new ImageView(activity);
        foodIcon.setImageResource(R.drawable.ic_catfood);
        brand.addView(foodIcon, new LinearLayout.LayoutParams(dp(16), dp(16)));
        TextView brand_text = text("猫粮红包", 12, 0xD1FFFFFF, false);
        brand_text.setPadding(dp(6), 0, 0, 0);
        brand.addView(brand_text);
        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        brandParams.bottomMargin = dp(24);
        card.addView(brand, brandParams);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(dp(288), dp(472), Gravity.CENTER);
        cardParams.bottomMargin = dp(56);
        // Pivot (144, 336) is the card's horizontal centre at seal height, so render() shrinks the
        // card toward the seal.
        card.setPivotX(dp(144));
        card.setPivotY(dp(336));
        root.addView(card, cardParams);

        TextView closeButton = text("✕", 18, Color.WHITE, false);
        closeButton.setGravity(Gravity.CENTER);
        GradientDrawable close_bg = new GradientDrawable();
        close_bg.setShape(GradientDrawable.OVAL);
        close_bg.setStroke(Math.max(1, dp(1.5f)), 0x80FFFFFF);
        closeButton.setBackground(close_bg);
        closeButton.setContentDescription("关闭");
        closeButton.setOnClickListener(v -> closeAnimated());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER);
        // Shifted 212dp below screen centre so the close button sits under the card rather than on
        // top of it.
        closeButton.setTranslationY(dp(212));
        root.addView(closeButton, closeParams);
        close = closeButton;
    }

    /**
     * Entrance stagger: card at 60 ms, seal at 340 ms with overshoot, close button at 400 ms, ears
     * at 550 and 620 ms; each view starts at alpha 0 so nothing flashes before its delay.
     */
    private void playCoverIn() {
        card.setAlpha(0f);
        coverAnimators.add(play(card, 60, 500, EMPHASIZED, ofFloat(View.ALPHA, 0f, 1f), ofFloat(View.TRANSLATION_Y, dp(48), 0f), ofFloat(View.SCALE_X, .9f, 1f), ofFloat(View.SCALE_Y, .9f, 1f)));
        seal.setAlpha(0f);
        coverAnimators.add(play(seal, 340, 450, new OvershootInterpolator(1.6f), ofFloat(View.ALPHA, 0f, 1f), ofFloat(View.SCALE_X, .3f, 1f), ofFloat(View.SCALE_Y, .3f, 1f)));
        close.setAlpha(0f);
        coverAnimators.add(play(close, 400, 300, new LinearInterpolator(), ofFloat(View.ALPHA, 0f, 1f)));
        // 耳朵摆动走独立的 0→-12→8→0 曲线
        List<Animator> wiggle = new ArrayList<>();
        envelope.wiggle(550, 620, wiggle);
        coverAnimators.addAll(wiggle);
        // The wiggle animators are added to running by hand because they do not pass through
        // play().
        running.addAll(wiggle);
    }

    /**
     * 手势介入前先把已起的封面动画（含耳朵摆动）直接跳到终值，
     * 避免它们继续改写随后手动设置的属性。
     */
    private void endCoverAnimators() {
        List<Animator> snapshot = new ArrayList<>(coverAnimators);
        coverAnimators.clear();
        for (Animator anim : snapshot) anim.end();
    }

    /**
     * Guard: a second tap, or a tap during closing, is ignored until a failed request re-enables
     * the seal.
     */
    private void onSeal() {
        if (opening || closing) return;
        opening = true;
        seal.setEnabled(false);
        seal.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Ending the cover animators first keeps their remaining frames from overwriting the press
        // scale started next.
        endCoverAnimators();
        // 封印按下：scale 从 1.0 下到 0.88
        play(seal, 0, 150, new DecelerateInterpolator(), ofFloat(View.SCALE_X, 1f, .88f), ofFloat(View.SCALE_Y, 1f, .88f));

        Context context = activity.getApplicationContext();
        // openBlocking runs off the UI thread; its result is posted back with runOnUiThread.
        new Thread(() -> {
            RedPackets.Result result = RedPackets.openBlocking(context, packet.characterId, packet.id);
            activity.runOnUiThread(() -> {
                // The dialog may have been dismissed or be closing by the time the request
                // returns, so the result is dropped.
                if (dialog == null || !dialog.isShowing() || closing) return;
                // Null data is a failed request: state is reset so the seal can be tapped again,
                // and the server error or a fallback message is shown.
                if (result.data == null) {
                    opening = false;
                    seal.setEnabled(true);
                    // 错误恢复：scale 从 0.88 弹回 1.0
                    play(seal, 0, 200, new OvershootInterpolator(),
                            ofFloat(View.SCALE_X, .88f, 1f), ofFloat(View.SCALE_Y, .88f, 1f));
                    showToast(result.error == null ? "没领到，稍后再试" : result.error);
                    return;
                }
                JSONObject packetData = result.data.optJSONObject("packet");
                // A missing packet object or status counts as "taken"; a missing amount falls back
                // to the locally known packet.amount.
                String status = packetData == null ? "taken" : packetData.optString("status", "taken");
                long displayAmount = packetData == null ? packet.amount : packetData.optLong("amount", packet.amount);
                startClaim(status, displayAmount);
            });
        }, "red-packet-open").start();
    }

    // ---------- 领取画布 ----------

    private void buildClaim() {
        // Drops are created once, fully transparent, anchored top-start; render() positions them
        // each frame with translations.
        rain = new FrameLayout(activity);
        for (int i = 0; i < DROPS.length; i++) {
            ImageView drop = new ImageView(activity);
            drop.setImageResource(R.drawable.ic_catfood);
            drop.setAlpha(0f);
            int size = dp(DROPS[i][1]);
            rain.addView(drop, new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.TOP));
            drops[i] = drop;
        }
        // 纯装饰，对读屏隐藏整层
        rain.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        root.addView(rain, new FrameLayout.LayoutParams(-1, -1));

        claim = new FrameLayout(activity);
        claim.setClipChildren(false);
        claim.setVisibility(View.INVISIBLE);
        // A tap anywhere on the claim canvas jumps the timeline to its end.
        claim.setOnClickListener(v -> skipToEnd());

        glow = new View(activity);
        GradientDrawable mist = new GradientDrawable();
        mist.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        mist.setColors(new int[]{0x9EF6C04E, 0x52F6C04E, 0x00F6C04E});
        mist.setGradientRadius(dp(180));
        glow.setBackground(mist);
        glow.setAlpha(0f);
        FrameLayout.LayoutParams mistParams = new FrameLayout.LayoutParams(dp(360), dp(360), Gravity.CENTER);
        mistParams.bottomMargin = dp(43);
        claim.addView(glow, mistParams);

        stage = new FrameLayout(activity);
        // Children go back to front: rays, pocket back, inside flap, kitten, pocket front, front
        // flap, seal; the kitten therefore rises from behind the pocket front, and the stage clips
        // anything pushed below its 366dp height.
        stage.setClipChildren(true);
        View rays = new View(activity);
        GradientDrawable ray_bg = new GradientDrawable();
        ray_bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        ray_bg.setColors(new int[]{0x73200402, 0x00200402});
        ray_bg.setGradientRadius(dp(150));
        rays.setBackground(ray_bg);
        // Squashing the radial gradient vertically turns the circle into a flat ellipse.
        rays.setScaleY(.2f);
        stage.addView(rays, at(300, 300, -20, 170));

        View pocket_bg = new View(activity);
        GradientDrawable pocket_paint = new GradientDrawable();
        pocket_paint.setColor(0xFFC9433B);
        pocket_paint.setCornerRadius(dp(22));
        pocket_bg.setBackground(pocket_paint);
        stage.addView(pocket_bg, at(260, 142, 0, 184));
        flapInside = new FlapView(activity, true);
        setupFlap(flapInside);
        // The inside flap stays hidden until render() rotates the flap past 90°.
        flapInside.setVisibility(View.INVISIBLE);
        stage.addView(flapInside, at(260, 104, 0, 184));

        FrameLayout litter_box = new FrameLayout(activity);
        kitten = buildKitten();
        litter_box.addView(kitten, at(200, 228, 30, 58));
        stage.addView(litter_box, at(260, 326, 0, 0));
        stage.addView(new PocketView(activity), at(260, 120, 0, 206));
        flapFront = new FlapView(activity, false);
        setupFlap(flapFront);
        stage.addView(flapFront, at(260, 104, 0, 184));

        stageSeal = new FrameLayout(activity);
        GradientDrawable stage_seal_bg = new GradientDrawable();
        stage_seal_bg.setShape(GradientDrawable.OVAL);
        stage_seal_bg.setColor(0xFFF6C04E);
        stage_seal_bg.setStroke(dp(6), 0x33FFFFFF);
        stageSeal.setBackground(stage_seal_bg);
        stageSeal.setElevation(dp(6));
        ImageView stageCat = new ImageView(activity);
        stageCat.setImageResource(R.drawable.ic_paw);
        stageCat.setImageTintList(ColorStateList.valueOf(INK));
        stageSeal.addView(stageCat, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
        // The stage seal's centre (94 + 36, 210 + 36) = (130, 246) equals the stage pivot set
        // next, so the stage scales about the seal.
        stage.addView(stageSeal, at(72, 72, 94, 210));
        stage.setPivotX(dp(130));
        stage.setPivotY(dp(246));
        FrameLayout.LayoutParams stageParams = new FrameLayout.LayoutParams(dp(260), dp(366), Gravity.CENTER);
        stageParams.bottomMargin = dp(20);
        claim.addView(stage, stageParams);

        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.setAlpha(0f);
        LinearLayout receipt = new LinearLayout(activity);
        receipt.setOrientation(LinearLayout.HORIZONTAL);
        receipt.setGravity(Gravity.CENTER_VERTICAL);
        ImageView receiptIcon = new ImageView(activity);
        receiptIcon.setImageResource(R.drawable.ic_catfood_bowl);
        receipt.addView(receiptIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        footerText = text("已存入我的猫粮", 15, 0xE6FFFFFF, false);
        footerText.setPadding(dp(6), 0, 0, 0);
        receipt.addView(footerText);
        footer.addView(receipt);
        TextView done = text("好", 17, INK, false);
        done.setTypeface(weight(600));
        done.setGravity(Gravity.CENTER);
        GradientDrawable done_bg = new GradientDrawable();
        done_bg.setColor(Color.WHITE);
        done_bg.setCornerRadius(dp(26));
        done.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1F1E2D45), done_bg, null));
        // The first tap during the animation skips to the end; once time has reached T_END a tap
        // closes the dialog.
        done.setOnClickListener(v -> { if (time < T_END) skipToEnd(); else closeAnimated(); });
        UiKit.pressFeedback(done);
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(dp(168), dp(52));
        doneParams.topMargin = dp(16);
        footer.addView(done, doneParams);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        footerParams.bottomMargin = dp(48);
        claim.addView(footer, footerParams);
        root.addView(claim, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Ears at x 20 and 134dp; the right ear is mirrored with scaleX -1, and render() negates its
     * rotation so both ears swing outward alike.
     */
    private FrameLayout buildKitten() {
        FrameLayout kit = new FrameLayout(activity);
        earLeft = ear();
        kit.addView(earLeft, at(46, 36, 20, 0));
        earRight = ear();
        earRight.setScaleX(-1f);
        kit.addView(earRight, at(46, 36, 134, 0));

        LinearLayout face = new LinearLayout(activity);
        face.setOrientation(LinearLayout.VERTICAL);
        face.setGravity(Gravity.CENTER_HORIZONTAL);
        face.setPadding(dp(12), 0, dp(12), 0);
        GradientDrawable face_bg = new GradientDrawable();
        face_bg.setColor(Color.WHITE);
        face_bg.setStroke(Math.max(1, dp(2.5f)), INK);
        face_bg.setCornerRadius(dp(36));
        face.setBackground(face_bg);
        ImageView catFace = new ImageView(activity);
        catFace.setImageResource(R.drawable.ic_rp_kitten_face);
        LinearLayout.LayoutParams faceParams = new LinearLayout.LayoutParams(dp(84), dp(26));
        faceParams.topMargin = dp(20);
        face.addView(catFace, faceParams);
        sum = new TextView(activity);
        sum.setTextColor(INK);
        sum.setIncludeFontPadding(false);
        sum.setSingleLine(true);
        sum.setGravity(Gravity.CENTER);
        sum.setLetterSpacing(-.01f);
        sum.setFontFeatureSettings("tnum");
        LinearLayout.LayoutParams sumParams = new LinearLayout.LayoutParams(-1, -2);
        sumParams.topMargin = dp(12);
        face.addView(sum, sumParams);
        LinearLayout money_row = new LinearLayout(activity);
        money_row.setOrientation(LinearLayout.HORIZONTAL);
        money_row.setGravity(Gravity.CENTER_VERTICAL);
        unitIcon = new ImageView(activity);
        unitIcon.setImageResource(R.drawable.ic_catfood);
        money_row.addView(unitIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        unit = text("猫粮", 15, 0x9E1E2D45, false);
        unit.setTypeface(weight(600));
        unit.setSingleLine(true);
        unit.setEllipsize(TextUtils.TruncateAt.END);
        unit.setPadding(dp(5), 0, 0, 0);
        money_row.addView(unit, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams moneyParams = new LinearLayout.LayoutParams(-2, -2);
        moneyParams.topMargin = dp(10);
        face.addView(money_row, moneyParams);
        kit.addView(face, at(200, 206, 0, 22));

        // Initial translation 170dp and scale .84 equal what render() produces before T_KITTEN
        // (spring returns 0), so the kitten does not jump on the first frame.
        kit.setPivotX(dp(100));
        kit.setPivotY(dp(125));
        kit.setTranslationY(dp(170));
        kit.setScaleX(.84f);
        kit.setScaleY(.84f);
        // 让读屏能聚焦到小猫并读出 contentDescription
        kit.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return kit;
    }

    private ImageView ear() {
        ImageView ear = new ImageView(activity);
        ear.setImageResource(R.drawable.ic_rp_kitten_ear);
        // Pivot at the bottom centre of the 46x36dp ear, so rotation swings it about its base.
        ear.setPivotX(dp(23));
        ear.setPivotY(dp(36));
        return ear;
    }

    /**
     * The pivot on the top edge makes the flap rotate about its hinge.
     */
    private void setupFlap(View flap) {
        flap.setPivotX(dp(130));
        flap.setPivotY(0f);
        // 拉远相机，翻盖时透视不过度变形
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The camera distance grows with density: at density 3 and 480 dpi it is 3 · 640 · 480 /
        // 72 = 12800.
        flap.setCameraDistance(metrics.density * 640f * metrics.densityDpi / 72f);
    }

    private void buildToast() {
        toast = text("", 14, INK, false);
        toast.setGravity(Gravity.CENTER);
        toast.setMaxLines(2);
        toast.setPadding(dp(18), dp(10), dp(18), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(20));
        toast.setBackground(bg);
        toast.setElevation(dp(6));
        toast.setAlpha(0f);
        toast.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        toastParams.setMargins(dp(32), 0, dp(32), dp(72));
        root.addView(toast, toastParams);
    }

    /**
     * Cancelling first lets a new message restart the sequence: fade in 150 ms, hold 1800 ms, fade
     * out 200 ms, then go INVISIBLE.
     */
    private void showToast(String message) {
        toast.setText(message);
        toast.animate().cancel();
        toast.setVisibility(View.VISIBLE);
        toast.animate().alpha(1f).setStartDelay(0).setDuration(150)
                .withEndAction(() -> toast.animate().alpha(0f).setStartDelay(1800).setDuration(200)
                        .withEndAction(() -> toast.setVisibility(View.INVISIBLE)).start())
                .start();
    }

    /**
     * Sets text, sizes and the kitten description for the result; "expired" and "returned" both
     * use the expired layout, which shows no count.
     */
    private void labels(String status, long amount) {
        expired = "expired".equals(status) || "returned".equals(status);
        this.amount = amount;
        // Resetting the sentinel makes the next render write the counter text even when the value
        // equals the previous one.
        shownAmount = -1;
        ViewGroup.LayoutParams iconParams = unitIcon.getLayoutParams();
        if (expired) {
            sum.setTypeface(weight(700));
            sum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            sum.setText("已过期");
            unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            unit.setText(CatfoodHeartbeat.format(amount) + " 猫粮已退回给 Ta");
            iconParams.width = iconParams.height = dp(16);
            footerText.setText("这个红包已经过期了");
        } else {
            sum.setTypeface(weight(800));
            sum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 52);
            // 大额时按 168dp 宽度等比缩小字号
            float allow = dp(168);
            float full = sum.getPaint().measureText("+" + CatfoodHeartbeat.format(amount));
            // Size 0 is COMPLEX_UNIT_PX; if "+amount" measures twice the 168dp allowance, the text
            // size is halved so the number fits on one line.
            if (full > allow) sum.setTextSize(0, sum.getTextSize() * allow / full);
            sum.setText("+0");
            unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            unit.setText("猫粮");
            iconParams.width = iconParams.height = dp(20);
            footerText.setText("已存入我的猫粮");
        }
        unitIcon.setLayoutParams(iconParams);
        // 读屏时小猫节点读出的领取结果
        kitten.setContentDescription(expired
                ? "红包已过期，" + amount + " 猫粮已退回"
                : "领到 " + amount + " 猫粮");
    }

    /**
     * Switches from the cover to the animated claim; fromCover is true exactly when the cover card
     * was built.
     */
    private void startClaim(String status, long amount) {
        endCoverAnimators();
        // The cover seal is held at its pressed .88 scale, matching the stage seal's starting
        // scale in render().
        if (seal != null) { seal.setScaleX(.88f); seal.setScaleY(.88f); }
        fromCover = card != null;
        rainOn = true; confirmed = false; claimShown = true;
        labels(status, amount);
        claim.setVisibility(View.VISIBLE);
        time = 0f;
        // With system animations off the final frame is drawn at once: no timeline, no rain, no
        // haptic.
        if (animationsOff()) {
            confirmed = true;
            rainOn = false;
            time = T_END;
            render(T_END);
            return;
        }
        render(0f);
        timeline = ValueAnimator.ofFloat(0f, T_TOTAL);
        timeline.setDuration((long) T_TOTAL);
        timeline.setInterpolator(new LinearInterpolator());
        timeline.addUpdateListener(a -> {
            time = (float) a.getAnimatedValue();
            render(time);
            // The confirm haptic fires once, when the counter completes at T_COUNT + D_COUNT =
            // 1550 ms; it is skipped for expired packets.
            if (!confirmed && !expired && time >= T_COUNT + D_COUNT) {
                confirmed = true;
                sum.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });
        running.add(timeline);
        timeline.start();
    }

    /**
     * Final state without the claim animation, used for packets that are not pending;
     * render(T_END) places every view at its end value.
     */
    private void showFinal(String status, long amount) {
        fromCover = false; rainOn = false; confirmed = true; claimShown = true;
        labels(status, amount);
        claim.setVisibility(View.VISIBLE);
        // 直接落在领取档位的遮罩色
        scrimColor = scrimClaim;
        scrim.setBackgroundColor(scrimColor);
        time = T_END;
        render(T_END);
        // With animations off the blur goes straight to full strength and no fade runs.
        if (animationsOff()) { setBlur(1f); return; }
        scrim.setAlpha(0f);
        // render() already set claim alpha to 1, so these animators start from alpha 0 and fade
        // scrim and canvas in.
        play(scrim, 0, 200, new LinearInterpolator(), ofFloat(View.ALPHA, 0f, 1f));
        play(claim, 0, 240, EMPHASIZED, ofFloat(View.ALPHA, 0f, 1f), ofFloat(View.SCALE_X, .96f, 1f), ofFloat(View.SCALE_Y, .96f, 1f));
        animateBlur(0f, 1f, 240);
    }

    /**
     * Skipping is ignored before the claim canvas appears and after the end; turning rain off
     * hides any drops still falling.
     */
    private void skipToEnd() {
        if (!claimShown || time >= T_END) return;
        confirmed = true; rainOn = false;
        // Cancelling the timeline does not jump it to its end, so render(T_END) sets the end
        // values directly.
        if (timeline != null) timeline.cancel();
        time = T_END;
        render(T_END);
    }

    // ---------- 一个 progress 同时驱动 ----------

    private void render(float t) {
        // Cover fade spans 0..220 ms: card and close fade out while the card shrinks from 1 to
        // 0.92.
        float fade = EASE_OUT.getInterpolation(span(t, 0, T_FADE));
        if (fromCover) {
            card.setAlpha(1f - fade);
            float scale = 1f - .08f * fade;
            card.setScaleX(scale); card.setScaleY(scale);
            close.setAlpha(1f - fade);
            int cardGone = fade < 1f ? View.VISIBLE : View.INVISIBLE;
            // At fade 1 the card and close button become INVISIBLE, so they stop receiving taps
            // and drawing.
            if (card.getVisibility() != cardGone) { card.setVisibility(cardGone); close.setVisibility(cardGone); }

            float dim = EASE_OUT.getInterpolation(span(t, 0, T_DIM));
            // dim 0 gives SCRIM_COVER and 1 gives scrimClaim; at 0.5 each ARGB channel lies
            // halfway between the two.
            int blended = blend(SCRIM_COVER, scrimClaim, dim);
            if (blended != scrimColor) { scrimColor = blended; scrim.setBackgroundColor(scrimColor); }
            setBlur(dim);
            if (coverGlow != null) coverGlow.setAlpha(1f - dim);
        }
        // When not coming from the cover the claim canvas stays opaque and the stage unscaled;
        // otherwise the stage shrinks from 1.06 to 1 as it fades in.
        claim.setAlpha(fromCover ? fade : 1f);
        float stageScale = fromCover ? 1.06f - .06f * fade : 1f;
        stage.setScaleX(stageScale); stage.setScaleY(stageScale);

        // 封印从按下的 0.88 放大并淡出
        float p = span(t, T_SEAL, D_SEAL);
        float sealScale = .88f;
        // Over 120..620 ms the seal grows from .88 to .88 + .62 = 1.5 while fading, and is hidden
        // once p reaches 1.
        if (p > 0f) sealScale = .88f + .62f * DECELERATE.getInterpolation(p);
        stageSeal.setScaleX(sealScale); stageSeal.setScaleY(sealScale);
        stageSeal.setAlpha(1f - EASE_IN.getInterpolation(p));
        setVisible(stageSeal, p < 1f);
        float flap = 180f * FLAP_CURVE.getInterpolation(span(t, T_FLAP, D_FLAP));
        // Past 90° the front flap faces away, so the inside flap is shown instead; both get the
        // same rotation to stay aligned.
        boolean inside = flap > 90f;
        flapFront.setRotationX(flap); flapInside.setRotationX(flap);
        setVisible(flapFront, !inside); setVisible(flapInside, inside);

        // The spring starts at T_KITTEN and briefly exceeds 1, so the kitten overshoots its rest
        // position before settling.
        float kittenIn = spring(t - T_KITTEN);
        kitten.setTranslationY(dp(170) * (1f - kittenIn));

        kitten.setScaleX(.84f + .16f * kittenIn); kitten.setScaleY(.84f + .16f * kittenIn);

        float glowIn = EASE_OUT.getInterpolation(span(t, T_GLOW, D_GLOW));
        glow.setAlpha(glowIn); glow.setScaleX(.5f + .5f * glowIn); glow.setScaleY(.5f + .5f * glowIn);

        // 过期时不跑数字动画
        if (!expired) {
            // cubic ease-out 计数
            float k = span(t, T_COUNT, D_COUNT);
            // Cubic ease-out count from 900 ms: at k = 0.5, 1 - 0.5³ = 0.875, so an amount of 100
            // shows +88 (87.5 rounded).
            long value = Math.round((1 - Math.pow(1 - k, 3)) * amount);
            if (value != shownAmount) { shownAmount = value; sum.setText("+" + CatfoodHeartbeat.format(value)); }
        }
        // The ears wiggle 70 ms apart; for example at t = 1515 the left ear is 165 ms in (p = 0.3)
        // and sits at -12°.
        earLeft.setRotation(wiggle(t - T_EAR_LEFT));
        earRight.setRotation(-wiggle(t - T_EAR_RIGHT));
        float footer_p = EASE_OUT.getInterpolation(span(t, T_FOOT, D_FOOT));
        footer.setAlpha(footer_p);
        footer.setTranslationY(dp(10) * (1f - footer_p));

        // 过期不下猫粮雨
        boolean raining = rainOn && !expired;
        // Before the first layout the rain layer has width 0, so every drop stays hidden.
        int width = rain.getWidth();
        int height = rain.getHeight();
        for (int i = 0; i < DROPS.length; i++) {
            float[] row = DROPS[i];
            float k = span(t, T_RAIN + row[2], row[3]);
            ImageView drop = drops[i];
            if (!raining || k <= 0f || k >= 1f || width == 0) {
                if (drop.getAlpha() != 0f) drop.setAlpha(0f);
                continue;
            }
            float size = dpf(row[1]);
            drop.setAlpha(1f);
            drop.setTranslationX(width * row[0] - size / 2f);
            // Smoothstep fall from 40dp above the top to 40dp below the bottom; at k = 0.5 the
            // drop sits at -40dp + (height + 80dp) / 2, the middle of the screen.
            drop.setTranslationY(-dpf(40) + (height + dpf(80)) * k * k * (3 - 2 * k));
            // row[4] sets direction and total spin; the sign alternates between rows.
            drop.setRotation(row[4] * k);
        }
    }

    // ---------- 关闭 ----------

    private void closeAnimated() {
        // Runs once: closing blocks repeat calls and also makes any pending open result return
        // early.
        if (closing || dialog == null || !dialog.isShowing()) return;
        closing = true;
        if (timeline != null) timeline.cancel();
        if (animationsOff()) { dialog.dismiss(); return; }
        ObjectAnimator fadeOut = play(root, 0, 200, new LinearInterpolator(), ofFloat(View.ALPHA, 1f, 0f));
        // The blur shrinks back over the same 200 ms as the root fade.
        if (blurProgress > 0f) animateBlur(blurProgress, 0f, 200);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            // The isShowing check matters because the dismiss listener cancels this animator,
            // which calls onAnimationEnd again after the dialog is gone.
            @Override public void onAnimationEnd(Animator a) { if (dialog != null && dialog.isShowing()) dialog.dismiss(); }
        });
    }

    // ---------- 模糊 ----------

    private void animateBlur(float from, float to, long duration) {
        // Drives setBlur from an eased animator registered in running, so dismissal stops it.
        ValueAnimator anim = ValueAnimator.ofFloat(from, to);
        anim.setDuration(duration);
        anim.setInterpolator(EASE_OUT);
        anim.addUpdateListener(a -> setBlur((float) a.getAnimatedValue()));
        running.add(anim);
        anim.start();
    }

    /**
     * Blur radius scales from 0 to 28dp with progress; at 0.5 the radius is 14dp and saturation
     * 1.1.
     */
    private void setBlur(float progress) {
        if (!blurAvailable || progress == blurProgress) return;
        blurProgress = progress;
        // 饱和度随模糊从 1.0 升到 1.2
        float saturation = 1f + .20f * progress;
        Blur.apply(activity.getWindow().getDecorView(), progress * dpf(BLUR_DP), saturation);
    }

    private void clearBlur() {
        if (!blurAvailable) return;
        blurProgress = 0f;
        // Radius 0 is below Blur.apply's 0.5 threshold, so this removes the render effect from the
        // decor view.
        Blur.apply(activity.getWindow().getDecorView(), 0f, 1f);
    }

    private boolean animationsOff() {
        // API 26+ reports whether animators are enabled; older versions read the animator duration
        // scale, where 0 means off.
        if (Build.VERSION.SDK_INT >= 26) return !ValueAnimator.areAnimatorsEnabled();
        return Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    /** API 31+ 用 RenderEffect 给整个 DecorView 加模糊和饱和度；半径过小时清除效果。 */
    private static final class Blur {
        static void apply(View target, float radius, float saturation) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            // Below half a pixel the effect is removed rather than building a near-zero blur.
            if (radius < .5f) { target.setRenderEffect(null); return; }
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(saturation);
            RenderEffect blur = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP);
            // The saturation filter is applied to the blurred output, so colour is boosted after
            // blurring.
            target.setRenderEffect(RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(cm), blur));
        }
    }

    // ---------- 工具 ----------

    private static int bottomInset(WindowInsets insets) {
        // API 30+ reads system-bar insets by type; older versions use the system window bottom
        // inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return insets.getInsets(WindowInsets.Type.systemBars()).bottom;
        return insets.getSystemWindowInsetBottom();
    }

    private void applyBottomInset(int inset) {
        // Base margins 48dp and 72dp match those set when footer and toast are built, so the inset
        // is added on top rather than accumulated.
        setBottomMargin(footer, dp(48) + inset);
        setBottomMargin(toast, dp(72) + inset);
    }

    private static void setBottomMargin(View v, int bottom) {
        if (v == null || !(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Unchanged margins are skipped, so repeated inset passes do not request a new layout.
        if (m.bottomMargin == bottom) return;
        m.bottomMargin = bottom;
        v.setLayoutParams(m);
    }

    /**
     * Clamped progress: span(400, 300, 550) = 100 / 550 ≈ 0.18; times before start give 0 and
     * after the end give 1.
     */
    private static float span(float t, float start, float duration) {
        return Math.max(0f, Math.min(1f, (t - start) / duration));
    }

    // 欠阻尼弹簧：固有频率 2 Hz，阻尼比 0.6
    private static float spring(float dt) {
        if (dt <= 0f) return 0f;
        double s = dt / 1000.0;
        double wd = Math.sqrt(.64) * (4 * Math.PI);
        double decay = 7.5398223686155035;
        return (float) (1 - Math.exp(-decay * s) * (Math.cos(wd * s) + (decay / wd) * Math.sin(wd * s)));
    }

    /**
     * Three eased segments over 550 ms: 0 → -12° by 30%, -12° → +8° by 65%, +8° → 0 by the end;
     * outside the window it returns 0.
     */
    private static float wiggle(float dt) {
        if (dt <= 0f || dt >= D_EAR) return 0f;
        float p = dt / D_EAR;
        if (p < .3f) return -12f * EASE_IN_OUT.getInterpolation(p / .3f);
        if (p < .65f) return -12f + 20f * EASE_IN_OUT.getInterpolation((p - .3f) / .35f);
        return 8f - 8f * EASE_IN_OUT.getInterpolation((p - .65f) / .35f);
    }

    /**
     * Linear ARGB interpolation per channel, each rounded; f = 0 returns a and f = 1 returns b.
     */
    private static int blend(int a, int b, float f) {
        return Color.argb(
                Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * f),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
    }

    /**
     * Sets visibility only when it changes, since render() calls this every frame.
     */
    private static void setVisible(View view, boolean visible) {
        int next = visible ? View.VISIBLE : View.INVISIBLE;
        if (view.getVisibility() != next) view.setVisibility(next);
    }

    /**
     * Before API 28 only bold or regular exist, so weights from 600 up map to bold.
     */
    private static Typeface weight(int weight) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Typeface.create(Typeface.DEFAULT, weight, false)
                : (weight >= 600 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * Fixed-size top-start child placed by margins, all given in dp.
     */
    private FrameLayout.LayoutParams at(float width, float height, float left, float top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(width), dp(height), Gravity.START | Gravity.TOP);
        params.leftMargin = dp(left);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Every property animation goes through here so running can cancel it on dismiss.
     */
    private ObjectAnimator play(View target, long delay, long duration, TimeInterpolator curve, PropertyValuesHolder... values) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(target, values);
        anim.setStartDelay(delay);
        anim.setDuration(duration);
        anim.setInterpolator(curve);
        running.add(anim);
        anim.start();
        return anim;
    }

    private TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * dp() returns an int size through UiKit; dpf() keeps the fractional value for per-frame
     * positions.
     */
    private int dp(float value) { return UiKit.dp(activity, value); }
    private float dpf(float value) { return value * activity.getResources().getDisplayMetrics().density; }

    /** 白色半透明的爪印水印。 */
    static Drawable watermark(Context context) {
        // mutate() gives each caller its own drawable state, so the tint and low alpha (23 of 255)
        // do not change other users of the resource.
        Drawable received = context.getDrawable(R.drawable.ic_paw);
        if (received == null) return null;
        Drawable paw = received.mutate();
        paw.setTint(0xFFFFFFFF);
        paw.setAlpha(23);
        return paw;
    }

    // ---------- 视图 ----------

    static final class EnvelopeView extends View {
        /**
         * Draws the closed envelope in 288-unit design coordinates scaled to the view's width; the
         * body starts at y 24 so the ears have room above it.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path body = new Path();
        private final Path flap = new Path();
        private final Path crease = new Path();
        private final Path ear = new Path();
        private final Path earInner = new Path();
        private final Drawable paw;
        private float leftEar, rightEar;

        EnvelopeView(Context context) {
            super(context);
            body.addRoundRect(0, 24, 288, 472, 32, 32, Path.Direction.CW);
            flap.moveTo(0, 56);
            flap.quadTo(0, 24, 32, 24);
            flap.lineTo(256, 24);
            flap.quadTo(288, 24, 288, 56);
            flap.lineTo(288, 296);
            flap.quadTo(144, 376, 0, 296);
            flap.close();
            crease.moveTo(0, 296);
            crease.quadTo(144, 376, 288, 296);
            ear.moveTo(30, 64);
            ear.lineTo(60, 8);
            ear.quadTo(66, -1, 73, 7);
            ear.lineTo(112, 53);
            ear.close();
            earInner.moveTo(52, 52);
            earInner.lineTo(65, 24);
            earInner.quadTo(68, 19, 72, 23);
            earInner.lineTo(93, 50);
            earInner.close();
            paw = watermark(context);
            // A hardware layer caches the drawn envelope for redraws during the card's scale and
            // alpha changes.
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        /**
         * Two keyframed animators (0, -12, 8, 0 degrees over 600 ms), one per ear, each with its
         * own delay; each frame stores the angle and redraws.
         */
        void wiggle(long leftDelay, long rightDelay, List<Animator> out) {
            for (int i = 0; i < 2; i++) {
                boolean left = i == 0;
                ValueAnimator anim = ValueAnimator.ofFloat(0f, -12f, 8f, 0f);
                anim.setDuration(600);
                anim.setStartDelay(left ? leftDelay : rightDelay);
                anim.addUpdateListener(a -> {
                    if (left) leftEar = (float) a.getAnimatedValue();
                    else rightEar = (float) a.getAnimatedValue();
                    invalidate();
                });
                out.add(anim);
                anim.start();
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The scale maps the 288-unit paths onto the actual width; the card is 288dp wide, so
            // this is the screen density.
            float scale = getWidth() / 288f;
            canvas.save();
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE5524A);
            canvas.drawPath(body, paint);
            if (paw != null) {
                canvas.save();
                // Clipping to the body keeps the paw watermarks inside the rounded outline.
                canvas.clipPath(body);
                int[][] paws = {{20, 368, 34}, {228, 352, 40}, {186, 420, 26}, {72, 428, 22}};
                for (int[] pos : paws) {
                    paw.setBounds(pos[0], pos[1], pos[0] + pos[2], pos[1] + pos[2]);
                    paw.draw(canvas);
                }
                canvas.restore();
            }
            paint.setColor(0xFFF2675E);
            canvas.drawPath(flap, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(0x47B83A33);
            canvas.drawPath(crease, paint);
            paint.setStyle(Paint.Style.FILL);
            drawEar(canvas, false, leftEar);
            drawEar(canvas, true, rightEar);
            canvas.restore();
        }

        private void drawEar(Canvas canvas, boolean mirrored, float angle) {
            canvas.save();
            // The right ear reuses the left ear's paths, mirrored about x = 144, the envelope's
            // centre.
            if (mirrored) canvas.scale(-1f, 1f, 144f, 0f);
            // Each ear rotates about (71, 52), near its base.
            canvas.rotate(angle, 71f, 52f);
            paint.setColor(0xFFF2675E);
            canvas.drawPath(ear, paint);
            paint.setColor(0xFFF9B4AC);
            canvas.drawPath(earInner, paint);
            canvas.restore();
        }
    }

    /**
     * One flap of the open envelope in 260-unit coordinates; the inside variant uses a different
     * fill and no crease line.
     */
    static final class FlapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();
        private final Path crease = new Path();
        private final boolean inside;

        FlapView(Context context, boolean inside) {
            super(context);
            this.inside = inside;
            shape.moveTo(0, 22);
            shape.quadTo(0, 0, 22, 0);
            shape.lineTo(238, 0);
            shape.quadTo(260, 0, 260, 22);
            shape.lineTo(260, 42);
            shape.quadTo(130, 166, 0, 42);
            shape.close();
            crease.moveTo(0, 42);
            crease.quadTo(130, 166, 260, 42);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float scale = getWidth() / 260f;
            canvas.save();
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(inside ? 0xFFD9483F : 0xFFF2675E);
            canvas.drawPath(shape, paint);
            if (!inside) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(0x47B83A33);
                canvas.drawPath(crease, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Front of the pocket: a curved top edge over a rounded box, clipped paw watermarks, drawn
     * over the kitten's lower part.
     */
    static final class PocketView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();
        private final Drawable paw;

        PocketView(Context context) {
            super(context);
            shape.moveTo(0, 18);
            shape.quadTo(130, 74, 260, 18);
            shape.lineTo(260, 98);
            shape.quadTo(260, 120, 238, 120);
            shape.lineTo(22, 120);
            shape.quadTo(0, 120, 0, 98);
            shape.close();
            paw = watermark(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float scale = getWidth() / 260f;
            canvas.save();
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE5524A);
            canvas.drawPath(shape, paint);
            if (paw != null) {
                canvas.save();
                canvas.clipPath(shape);
                int[][] paws = {{14, 60, 28}, {206, 50, 34}, {168, 92, 22}, {56, 96, 18}};
                for (int[] pos : paws) {
                    paw.setBounds(pos[0], pos[1], pos[0] + pos[2], pos[1] + pos[2]);
                    paw.draw(canvas);
                }
                canvas.restore();
            }
            canvas.restore();
        }
    }
}
