/*
 * Translates a piece of text into Chinese through a server request and shows the outcome in a
 * dialog whose body stacks three panels (loading, error and result) in one FrameLayout. show()
 * drops empty or already-Chinese text, then a Session builds the views and checks the shared LRU
 * cache. On a hit it fades straight to the result; on a miss it runs request() on the single
 * worker thread. The worker posts its outcome back to the main thread, where an attempt counter
 * throws away replies that arrive after a retry or after the dialog is dismissed. crossfade()
 * performs every animated panel switch, and the running list holds the looping loading animators
 * so they can be cancelled together.
 */
package com.daldenia.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 「译为中文」弹窗：加载/结果/错误三态切换。
 *
 * <p>请求发往服务器轻任务接口。成功结果按（角色, 原文长度, 哈希）存进进程内 LRU 缓存，
 * 同一句再译时直接显示结果、不再请求。
 */
final class ThinkingTranslate {
    /**
     * Relative endpoint handed to AuthApi.postForResult; the JSON body selects the translate
     * action.
     */
    private static final String ENDPOINT = "light_task.php";
    /**
     * 300 000 ms, so the loading panel can stay up for up to five minutes on a slow reply.
     */
    private static final int TIMEOUT_MS = 300_000;
    /**
     * Upper bound on cached translations; removeEldestEntry drops the least recently used entry as
     * soon as a 17th is added.
     */
    private static final int CACHE_SIZE = 16;
    /** 加载态最短停留，避免结果很快返回时加载态一闪即逝。 */
    private static final long MIN_LOADING_MS = 520L;
    /** 原文字符数超过此值时换用长文本的加载文案。 */
    private static final int LONG_CUE_HANZI = 3500;

    // 状态切换用的缓动曲线：cubic-bezier(0.2, 0, 0, 1)。
    private static final PathInterpolator EASE = new PathInterpolator(0.20f, 0.0f, 0.0f, 1.0f);

    /**
     * Brings worker results back to the UI thread, using postDelayed to honour MIN_LOADING_MS.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread shared by every session, so translation requests run one after another rather
     * than in parallel; daemon so it does not keep the process from exiting.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "thinking-translate");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The third constructor argument true makes the map access-ordered: get() moves an entry to
     * the tail and the head is the least recently used. The main thread reads it and the worker
     * writes it, so each access is wrapped in synchronized (CACHE).
     */
    private static final Map<String, String> CACHE =
            new LinkedHashMap<String, String>(CACHE_SIZE, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > CACHE_SIZE;
                }
            };

    private ThinkingTranslate() {}

    /** 汉字在（汉字 + 其他字母）中占比不低于 85% 即视为已是中文。 */
    static boolean mostlyChinese(String text) {
        // Walks code points rather than chars, so a supplementary Han character counts once;
        // digits, spaces and punctuation are neither Han nor letters and are ignored.
        int chinese = 0;
        int letters = 0;
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            // Han characters also pass Character.isLetter, so this check must come first or they
            // would be counted as foreign letters.
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                chinese++;
            } else if (Character.isLetter(codePoint)) {
                letters++;
            }
        }
        int total = chinese + letters;
        // Integer form of chinese/total >= 0.85. "你好 hi" gives 2 and 2, 200 >= 340 is false, so it
        // gets translated; 17 Han and 3 Latin letters gives 1700 >= 1700, treated as Chinese. Text
        // with no letters at all returns false.
        return total > 0 && chinese * 100 >= total * 85;
    }

    /**
     * Returns silently for a finishing or destroyed activity and for blank text; Chinese-majority
     * text only gets a toast. A null characterId becomes "" so neither the cache key nor the JSON
     * body sees null.
     */
    static void show(Activity activity, String characterId, String text) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Trimming turns whitespace-only input into empty, and the cache key and request both use
        // this trimmed text.
        String source = text == null ? "" : text.trim();
        if (source.isEmpty()) {
            return;
        }
        if (mostlyChinese(source)) {
            UiKit.toast(activity, activity.getString(R.string.thinking_translate_already_chinese), true);
            return;
        }
        new Session(activity, characterId == null ? "" : characterId, source).open();
    }

    /**
     * The key holds the character, the text length and String.hashCode instead of the full text,
     * e.g. "c1|42|<hash>"; the same sentence is cached separately for each character.
     */
    private static String cacheKey(String characterId, String text) {
        return characterId + "|" + text.length() + "|" + text.hashCode();
    }

    /** 单次弹窗会话。 */
    private static final class Session {
        final Activity activity;
        final String characterId;
        final String text;
        final Dialog dialog;
        /**
         * View fields stay null until open() and the build methods create them; stopAll checks
         * body for that reason.
         */
        FrameLayout body;
        LinearLayout loading;
        LinearLayout error;
        MaxHeightScrollView result;
        TextView loadingLabel;
        TextView errorMessage;
        TextView resultText;
        TextView copy;

        /** 本会话在跑的属性动画，停止加载或关闭时统一取消。 */
        final List<Animator> running = new ArrayList<>();
        /**
         * Last translation shown; copyTranslation does nothing while it is empty.
         */
        String translation = "";
        /**
         * Bumped by each request() and by stopAll(). A worker reply is applied only if the id it
         * captured still equals this value.
         */
        int attempt;
        /** 请求开始的时刻（uptime），用于加载态最短停留。 */
        long loadingSince;

        Session(Activity activity, String characterId, String text) {
            this.activity = activity;
            this.characterId = characterId;
            this.text = text;
            // Created here but only configured and shown in open().
            dialog = new Dialog(activity);
        }

        private int dp(float value) {
            return UiKit.dp(activity, value);
        }

        private int color(int resId) {
            return ContextCompat.getColor(activity, resId);
        }

        void open() {
            // Must be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundResource(R.drawable.background_auth_dialog);
            root.setPadding(dp(20), dp(24), dp(20), dp(20));
            root.addView(header(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // body has to exist before the build methods add their panels to it. Only loading
            // starts visible; error and result start GONE.
            body = new FrameLayout(activity);
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyLp.topMargin = dp(16);
            root.addView(body, bodyLp);
            buildLoading();
            buildError();
            buildResult();

            TextView close = new TextView(activity);
            close.setText(R.string.thinking_translate_close);
            copy = new TextView(activity);
            copy.setText(R.string.thinking_translate_copy);
            LinearLayout actions = UiKit.actionRow(activity, copy, close);
            copy.setTextSize(15);
            close.setTextSize(15);
            LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            actionLp.topMargin = dp(22);
            root.addView(actions, actionLp);
            // Copy starts disabled and dimmed until a translation is on screen.
            setCopyEnabled(false);
            copy.setOnClickListener(view -> copyTranslation());
            close.setOnClickListener(view -> dialog.dismiss());

            dialog.setContentView(root);
            // Any dismissal stops the loops and bumps attempt, so a pending reply is ignored.
            dialog.setOnDismissListener(d -> stopAll());
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            UiKit.prepareDialog(dialog);
            dialog.show();
            if (window != null) {
                // Width is applied after show(): 88% of UiKit.refWidth, with height wrapping the
                // content.
                window.setLayout(Math.round(UiKit.refWidth(activity.getResources()) * 0.88f),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // 缓存命中：直接进结果态，不发请求。
            String cached;
            // Locked because the worker writes this map; get() also refreshes the entry's LRU
            // position.
            synchronized (CACHE) {
                cached = CACHE.get(cacheKey(characterId, text));
            }
            if (cached != null) {
                // A hit leaves attempt untouched and sends no request.
                showResultNow(cached);
            } else {
                request();
            }
        }

        /** 标题 + 副标题。 */
        private View header() {
            LinearLayout holder = new LinearLayout(activity);
            holder.setOrientation(LinearLayout.VERTICAL);
            holder.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView title = new TextView(activity);
            title.setText(R.string.thinking_translate_title);
            title.setTextSize(17);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(color(R.color.text_primary));
            holder.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView subtitle = new TextView(activity);
            subtitle.setText(R.string.thinking_translate_subtitle);
            subtitle.setTextSize(13);
            subtitle.setGravity(Gravity.CENTER);
            subtitle.setTextColor(color(R.color.text_secondary));
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            subLp.topMargin = dp(8);
            holder.addView(subtitle, subLp);
            return holder;
        }

        /** 加载态：三个弹跳点 + 文案，下方四条呼吸的占位块。 */
        private void buildLoading() {
            // Child order matters to startLoading: child 0 is the dot-and-label row, children 1–4
            // are the placeholder rows.
            loading = new LinearLayout(activity);
            loading.setOrientation(LinearLayout.VERTICAL);

            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            for (int index = 0; index < 3; index++) {
                View dot = new View(activity);
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(color(R.color.brand_green));
                dot.setBackground(shape);
                LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(7), dp(7));
                if (index > 0) {
                    dotLp.setMarginStart(dp(5));
                }
                line.addView(dot, dotLp);
                // Delays 0, 160 and 320 ms stagger the dots. The loops start at once and are
                // tracked in running.
                bounce(dot, index * 160L);
            }
            loadingLabel = new TextView(activity);
            // 原文较长时换用提示等待更久的文案。
            loadingLabel.setText(text.length() > LONG_CUE_HANZI
                    ? R.string.thinking_translate_loading_long
                    : R.string.thinking_translate_loading);
            loadingLabel.setTextSize(13);
            loadingLabel.setTextColor(color(R.color.brand_green_deep));
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.setMarginStart(dp(10));
            line.addView(loadingLabel, labelLp);
            loading.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));

            // Each row sets weightSum 1 and gives its block width 0 plus a weight, so the block
            // fills that fraction of the row.
            float[] weights = {1.0f, 0.92f, 0.97f, 0.6f}; // 各占位块占行宽的比例
            for (int index = 0; index < 4; index++) {
                LinearLayout linePad = new LinearLayout(activity);
                View block = new View(activity);
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(dp(6));
                shape.setColor(color(R.color.placeholder_default));
                block.setBackground(shape);
                linePad.setWeightSum(1f);
                linePad.addView(block, new LinearLayout.LayoutParams(
                        0, dp(12), weights[index]));
                LinearLayout.LayoutParams blockLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                blockLp.topMargin = dp(index == 0 ? 14 : 10);
                loading.addView(linePad, blockLp);
                // Delays 0, 120, 240 and 360 ms make the rows pulse in sequence.
                breathe(block, index * 120L);
            }
            // Gives screen readers one description for the whole animated panel.
            loading.setContentDescription(activity.getString(R.string.thinking_translate_loading));
            body.addView(loading, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /** 点的弹跳：上浮 5dp 并同时变亮，之后停顿到下一周期。 */
        private void bounce(View dot, long delay) {
            // Runs from 0 to 1 every 900 ms, forever; the start delay applies only before the
            // first run.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(900);
            animator.setStartDelay(delay);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(a -> {
                // Scaling by 1.6 and capping at 1 finishes the sine arc at 0.625 of the cycle
                // (about 562 ms); the rest stays at sin(π) = 0, which is the pause. At an animated
                // value of 0.3125 the input is 0.5, sin = 1, so the dot is 5dp up at full alpha.
                float value = (float) Math.sin(
                        Math.min(1f, (float) a.getAnimatedValue() * 1.6f) * Math.PI);
                dot.setTranslationY(-dp(5) * value);
                dot.setAlpha(0.45f + 0.55f * value);
            });
            start(animator);
        }

        private void breathe(View block, long delay) {
            // With REVERSE, alpha goes 0.45 to 1 and back, a full breath every 1600 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(0.45f, 1f);
            animator.setDuration(800);
            animator.setStartDelay(delay);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(a -> block.setAlpha((float) a.getAnimatedValue()));
            start(animator);
        }

        /** 错误态：原因文案 + 重试按钮。 */
        private void buildError() {
            // Starts GONE; fail() fills in the message before fading the panel in.
            error = new LinearLayout(activity);
            error.setOrientation(LinearLayout.VERTICAL);
            error.setGravity(Gravity.CENTER_HORIZONTAL);
            errorMessage = new TextView(activity);
            errorMessage.setTextSize(13);
            errorMessage.setGravity(Gravity.CENTER);
            errorMessage.setLineSpacing(0, 1.35f);
            errorMessage.setTextColor(color(R.color.text_secondary));
            error.addView(errorMessage, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView retry = new TextView(activity);
            retry.setText(R.string.thinking_translate_retry);
            retry.setTextSize(13);
            retry.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            retry.setTextColor(color(R.color.brand_green_deep));
            retry.setGravity(Gravity.CENTER);
            retry.setPadding(dp(14), dp(6), dp(14), dp(6));
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(12));
            shape.setColor(color(R.color.brand_green_soft));
            retry.setBackground(shape);
            UiKit.pressFeedback(retry);
            // retry() fades back to loading and sends the request only after that transition.
            retry.setOnClickListener(view -> retry());
            LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            retryLp.topMargin = dp(12);
            error.addView(retry, retryLp);
            error.setPadding(0, dp(10), 0, dp(6));
            error.setVisibility(View.GONE);
            body.addView(error, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void buildResult() {
            // Scrollable result panel holding one selectable TextView; it starts GONE.
            result = new MaxHeightScrollView(activity);
            result.setOverScrollMode(View.OVER_SCROLL_NEVER);
            resultText = new TextView(activity);
            resultText.setTextSize(14);
            resultText.setLineSpacing(0, 1.4f);
            resultText.setTextColor(color(R.color.text_primary));
            resultText.setTextIsSelectable(true);
            result.addView(resultText, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            result.setVisibility(View.GONE);
            body.addView(result, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void request() {
            // Start time for the minimum-stay check, taken before the worker is queued.
            loadingSince = SystemClock.uptimeMillis();
            // Captured per request so the posted callback can tell whether it is still the newest.
            final int attemptId = ++attempt;
            final Context app = activity.getApplicationContext();
            WORKER.execute(() -> {
                String translation = "";
                String failure = "";
                try {
                    AuthApi.Result api = AuthApi.postForResult(ENDPOINT, new JSONObject()
                            .put("session_token", AuthSession.getSessionToken(app))
                            .put("action", "translate")
                            .put("target", "zh")
                            .put("character_id", characterId)
                            .put("text", text), TIMEOUT_MS);
                    // Outcome mapping: success with blank text gives the empty message; a
                    // transport failure gives the network message; a missing-model code or HTTP
                    // 404 gives the unavailable message; anything else shows the server message
                    // through UiText.userFacing, with a generic fallback.
                    if (api.success) {
                        translation = api.data().optString("translation", "").trim();
                        if (translation.isEmpty()) {
                            failure = app.getString(R.string.thinking_translate_failed_empty);
                        }
                    } else if (api.transport) {
                        failure = app.getString(R.string.thinking_translate_failed_network);
                    } else if ("light_model_missing".equals(api.errorCode) || api.statusCode == 404) {
                        failure = app.getString(R.string.thinking_translate_failed_unavailable);
                    } else {
                        failure = UiText.userFacing(api.message,
                                app.getString(R.string.thinking_translate_failed));
                    }
                } catch (Exception ignored) {
                    // Any exception here, including from building the JSON or from the call, ends
                    // in the generic failure text.
                    failure = app.getString(R.string.thinking_translate_failed);
                }

                // 最短停留保护：加载态至少显示 MIN_LOADING_MS 后才切换。
                final long wait = Math.max(0L, MIN_LOADING_MS
                        - (SystemClock.uptimeMillis() - loadingSince));
                // Only successes are cached, even if the dialog was dismissed meanwhile, so
                // reopening the same text shows it instantly.
                if (failure.isEmpty()) {
                    synchronized (CACHE) {
                        CACHE.put(cacheKey(characterId, text), translation);
                    }
                }
                final String finalTranslation = translation;
                final String finalFailure = failure;
                MAIN.postDelayed(() -> {
                    // 弹窗已关闭或已有更新的请求：丢弃本次结果（成功结果已入缓存）。
                    if (!dialog.isShowing() || attemptId != attempt) {
                        return;
                    }
                    if (finalFailure.isEmpty()) {
                        reveal(finalTranslation);
                    } else {
                        fail(finalFailure);
                    }
                }, wait);
            });
        }

        private void retry() {
            // Stops any fade still running on the error panel before it fades out again.
            error.animate().cancel();
            // request() runs as onDone, about 360 ms later, so loadingSince is measured from when
            // loading is fully visible.
            crossfade(error, loading, this::request);
        }

        /** 缓存命中：跳过加载态，直接淡入结果。 */
        private void showResultNow(String value) {
            // Cancels the loops buildLoading started; loading is hidden without a fade, and there
            // is no height tween since body still wraps its content.
            stopLoading();
            loading.setVisibility(View.GONE);
            translation = value;
            resultText.setText(value);
            result.setAlpha(0f);
            result.setTranslationY(dp(8));
            result.setVisibility(View.VISIBLE);
            result.animate().alpha(1f).translationY(0f)
                    .setStartDelay(0).setDuration(250).setInterpolator(EASE).start();
            setCopyEnabled(true);
        }

        /** 加载态 → 结果态。 */
        private void reveal(String value) {
            translation = value;
            // The text is set before crossfade measures the panel, so the measured height is the
            // final one.
            resultText.setText(value);
            crossfade(loading, result, null);
            setCopyEnabled(true);
            result.announceForAccessibility(
                    activity.getString(R.string.thinking_translate_done));
        }

        private void fail(String message) {
            // Set before crossfade so the measured error height includes the message.
            errorMessage.setText(message);
            crossfade(loading, error, null);
        }

        /**
         * 状态切换分三段：
         * A 旧态 150ms 淡出，结束后置 GONE 并复位；
         * B body 高度从当前值补间到新态的测量高度（300ms），结束后恢复 WRAP_CONTENT；
         * C 新态延迟 110ms 后从下方 8dp 上浮并淡入（250ms），结束后执行 onDone。
         */
        private void crossfade(View from, View to, Runnable onDone) {
            // Before the first layout both are 0, and the height tween is skipped.
            int startHeight = body.getHeight();
            int width = body.getWidth();

            // 先以透明状态显示新态，测出其目标高度。
            to.setAlpha(0f);
            to.setTranslationY(dp(8));
            to.setVisibility(View.VISIBLE);
            // Measures the incoming panel at body's exact width with unbounded height to get its
            // natural height; Math.max keeps the exact width at least 1px.
            to.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int endHeight = to.getMeasuredHeight();

            if (to == loading) {
                // Going back to loading restarts the loops that stopLoading cancelled earlier.
                startLoading();
            }

            // A 旧态淡出，结束后置 GONE 并复位透明度与位移。
            from.animate().cancel();
            from.animate().alpha(0f).setStartDelay(0).setDuration(150)
                    .setInterpolator(EASE)
                    .withEndAction(() -> {
                        from.setVisibility(View.GONE);
                        from.setAlpha(1f);
                        from.setTranslationY(0f);
                        // The loops stop only once loading is invisible, so the dots keep moving
                        // while it fades.
                        if (from == loading) {
                            stopLoading();
                        }
                    })
                    .start();

            // B body 高度补间，结束后恢复 WRAP_CONTENT。
            if (startHeight > 0 && width > 0 && startHeight != endHeight) {
                ViewGroup.LayoutParams bodyLp = body.getLayoutParams();
                // Pins the current height first, so the panels changing visibility do not make
                // body jump.
                bodyLp.height = startHeight;
                body.setLayoutParams(bodyLp);
                ValueAnimator grow = ValueAnimator.ofInt(startHeight, endHeight);
                grow.setDuration(300);
                grow.setInterpolator(EASE);
                grow.addUpdateListener(a -> {
                    ViewGroup.LayoutParams lp = body.getLayoutParams();
                    lp.height = (int) a.getAnimatedValue();
                    body.setLayoutParams(lp);
                });
                grow.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        ViewGroup.LayoutParams lp = body.getLayoutParams();
                        // Back to WRAP_CONTENT so later text or size changes can resize body.
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        body.setLayoutParams(lp);
                    }
                });
                grow.start();
            }

            // C 新态延迟上浮淡入。
            to.animate().cancel();
            // Starts at 110 ms, overlapping the 150 ms fade-out by 40 ms; onDone fires at about
            // 360 ms.
            to.animate().alpha(1f).translationY(0f)
                    .setStartDelay(110).setDuration(250).setInterpolator(EASE)
                    .withEndAction(() -> { if (onDone != null) { onDone.run(); } })
                    .start();
        }

        /** 重新启动加载态的弹跳与呼吸动画。 */
        private void startLoading() {
            // Cancels first so loops are never doubled. Relies on buildLoading's order: dots get
            // index × 160 ms and the label is skipped; row k gets (k − 1) × 120, matching the
            // original 0–360 ms delays.
            stopLoading();
            for (int index = 0; index < loading.getChildCount(); index++) {
                View child = loading.getChildAt(index);
                if (index == 0 && child instanceof LinearLayout) {
                    // 第一行：弹跳点（跳过文案）。
                    LinearLayout line = (LinearLayout) child;
                    for (int i = 0; i < line.getChildCount(); i++) {
                        View dot = line.getChildAt(i);
                        if (dot instanceof TextView) {
                            continue;
                        }
                        bounce(dot, i * 160L);
                    }
                } else if (child instanceof LinearLayout) {
                    View block = ((LinearLayout) child).getChildAt(0);
                    if (block != null) {
                        breathe(block, (index - 1) * 120L);
                    }
                }
            }
        }

        private void stopLoading() {
            // Cancels every tracked loop and then empties the list; start() is the only place
            // loops are added back.
            for (Animator animator : new ArrayList<>(running)) {
                animator.cancel();
            }
            running.clear();
        }

        private void start(Animator animator) {
            // Each looping animator goes through here so stopLoading can find it.
            running.add(animator);
            animator.start();
        }

        private void stopAll() {
            stopLoading();
            attempt++; // 使在途请求的回调失效
            if (body != null) {
                for (int i = 0; i < body.getChildCount(); i++) {
                    // Also cancels pending panel fades, so their end actions do not run after the
                    // dialog closes.
                    body.getChildAt(i).animate().cancel();
                }
            }
        }

        private void setCopyEnabled(boolean enabled) {
            copy.setEnabled(enabled);
            // Disabled copy is dimmed to 0.45 alpha over 250 ms.
            copy.animate().alpha(enabled ? 1f : 0.45f).setDuration(250).start();
        }

        private void copyTranslation() {
            if (translation.isEmpty()) {
                return;
            }
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            // The clip label is the dialog title and the clip content is the translation.
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    activity.getString(R.string.thinking_translate_title), translation));
            UiKit.toast(activity, activity.getString(R.string.thinking_translate_copied), true);
        }
    }
}
