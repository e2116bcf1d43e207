/*
 * Draws the full-screen overlay shown while a voice message is being recorded. It paints a dimmed
 * backdrop, a bottom dome labelled send, two tilted pills for cancel (left) and convert-to-text
 * (right), and a speech bubble holding a bar waveform driven by the input level. The caller feeds
 * finger positions through updateTouch, the audio level through setLevel and a countdown through
 * setRemainingSeconds. Each onDraw eases every animated value toward its target using the real
 * frame time and schedules the next frame, until dismiss fades everything out and posts the
 * listener once. The paint, text paint, path and rect are shared scratch objects, so each drawing
 * step sets its own colour, alpha and shader before use.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Random;

final class VoiceRecordOverlay extends View {

  /**
   * The mode is decided only in updateTouch: send below the dome's apex, otherwise cancel or
   * to-text by which half of the width the finger is over.
   */
  static final int MODE_SEND = 0;
  static final int MODE_CANCEL = 1;
  static final int MODE_TO_TEXT = 2;

  /**
   * Upper bound on the number of bars; drawBars derives the count actually shown from the bubble
   * width.
   */
  private static final int BAR_COUNT = 27;
  private static final int COLOR_BUBBLE_CANCEL = 0xFFF25C54;
  private static final int COLOR_INK = 0xFF1C1E21;
  private static final int COLOR_PILL = 0xFF4A4B4F;
  private static final int COLOR_PILL_ACTIVE = 0xFFF4F4F5;
  private static final int COLOR_PILL_TEXT = 0xFFD9DADD;

  interface DismissListener {
    void onDismissed();
  }

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  private final RectF rect = new RectF();
  /**
   * Smoothed bar heights that carry over between frames, indexed by seed index rather than by
   * on-screen position.
   */
  private final float[] barHeights = new float[BAR_COUNT];
  /**
   * Per-bar phase offsets in the range 0 to 6.28, used to desynchronise the sine waves.
   */
  private final float[] barSeeds = new float[BAR_COUNT];
  private final float density;
  private final int colorBubble;
  private final String labelCancel;
  private final String labelCancelActive;
  private final String labelToText;
  private final String labelToTextActive;
  private final String labelToTextHint;
  private final String labelSend;

  private int mode = MODE_SEND;
  private int bottomInset;
  /**
   * -1 means no countdown; only values from 0 to 10 are drawn.
   */
  private int remainingSeconds = -1;
  /**
   * Ensures the dismiss listener is posted at most once, even though onDraw can still run after
   * the fade ends.
   */
  private boolean dismissed;
  /**
   * Show/hide progress from 0 to 1; the target starts at 1 and dismiss sets it to 0.
   */
  private float appear;
  private float appearTarget = 1f;
  /**
   * Blend factors from 0 to 1 toward the active look of the cancel and to-text pills, eased toward
   * the current mode each frame.
   */
  private float cancelT;
  private float textT;
  private float level;
  private float levelTarget;
  /**
   * Zero means no frame has been drawn yet, so the first frame assumes a 16 ms step.
   */
  private long lastFrame;
  private DismissListener dismissListener;

  VoiceRecordOverlay(Context context) {
    super(context);
    density = context.getResources().getDisplayMetrics().density;
    colorBubble = ContextCompat.getColor(context, R.color.voice_record_bubble);
    labelCancel = context.getString(R.string.chat_voice_ui_cancel);
    labelCancelActive = context.getString(R.string.chat_voice_ui_cancel_active);
    labelToText = context.getString(R.string.chat_voice_ui_to_text);
    labelToTextActive = context.getString(R.string.chat_voice_ui_to_text_active);
    labelToTextHint = context.getString(R.string.chat_voice_ui_to_text_hint);
    labelSend = context.getString(R.string.chat_voice_ui_send);

    // A fixed seed gives every overlay the same waveform pattern.
    Random random = new Random(7);
    for (int i = 0; i < BAR_COUNT; i++) {
      barSeeds[i] = random.nextFloat() * 6.28f;
    }
    textPaint.setTextAlign(Paint.Align.CENTER);
    // A clickable view's default touch handling consumes touches, so they do not reach the views
    // underneath.
    setClickable(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    setContentDescription(labelSend);
  }

  /**
   * Negative insets are clamped to 0. Every vertical position derives from arcApexY, so the inset
   * lifts the whole layout.
   */
  void setBottomInset(int inset) {
    bottomInset = Math.max(0, inset);
    invalidate();
  }

  /**
   * Sets only the clamped target. No invalidate is needed because the onDraw loop keeps redrawing
   * until dismissal and eases level toward this value.
   */
  void setLevel(float value) {
    levelTarget = Math.max(0f, Math.min(1f, value));
  }

  void setRemainingSeconds(int seconds) {
    remainingSeconds = seconds;
  }

  int getMode() {
    return mode;
  }

  /**
   * Raw screen coordinates are made view-local with getLocationOnScreen. An unmeasured view (width
   * 0) always stays in send. On a 1080 px wide view, a touch above the apex at x 300 picks cancel
   * and one at x 700 picks to-text. The accessibility text, haptic tick and redraw happen only
   * when the mode actually changes.
   */
  void updateTouch(float rawX, float rawY) {
    int[] location = new int[2];
    getLocationOnScreen(location);
    float x = rawX - location[0];
    float y = rawY - location[1];
    int nextMode;
    if (getWidth() == 0 || y >= arcApexY()) {
      nextMode = MODE_SEND;
    } else {
      nextMode = x < getWidth() / 2f ? MODE_CANCEL : MODE_TO_TEXT;
    }
    if (nextMode == mode) return;
    mode = nextMode;
    setContentDescription(nextMode == MODE_CANCEL ? labelCancelActive
        : nextMode == MODE_TO_TEXT ? labelToTextActive : labelSend);
    performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
    invalidate();
  }

  /**
   * Starts the fade-out. A second call before the fade finishes replaces the listener.
   */
  void dismiss(DismissListener listener) {
    dismissListener = listener;
    appearTarget = 0f;
    invalidate();
  }

  private float dp(float value) {
    return value * density;
  }

  /**
   * Anchors the vertical layout: the dome edges sit 40 dp below the apex, the pills 72 dp above
   * it, and the bubble bottom 80 dp above the pills. At density 2, height 2000 and inset 100, the
   * apex is 1624, the edges 1704 and the pill centre 1480.
   */
  private float arcApexY() {
    return getHeight() - bottomInset - dp(138f);
  }

  private float arcEdgeY() {
    return arcApexY() + dp(40f);
  }

  private float pillCenterY() {
    return arcApexY() - dp(72f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    long now = SystemClock.uptimeMillis();
    // dt is in seconds and capped at 0.05, so after a 200 ms stall the animations advance as if
    // only 50 ms had passed instead of jumping.
    float dt = lastFrame == 0L ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
    lastFrame = now;
    // Appearing uses speed 11 and hiding uses 16. The level rises at speed 22 but decays at 8, so
    // the waveform reacts quickly to sound and relaxes slowly.
    appear = approach(appear, appearTarget, dt, appearTarget > appear ? 11f : 16f);
    cancelT = approach(cancelT, mode == MODE_CANCEL ? 1f : 0f, dt, 16f);
    textT = approach(textT, mode == MODE_TO_TEXT ? 1f : 0f, dt, 14f);
    level = approach(level, levelTarget, dt, levelTarget > level ? 22f : 8f);

    float eased = easeOut(appear);
    int width = getWidth();
    int height = getHeight();
    canvas.drawColor(Color.argb(Math.round(185f * eased), 0, 0, 0));

    // While hidden, the dome slides down by up to 220 dp, and the pills by 1.2 times that.
    float arcOffset = (1f - eased) * dp(220f);
    drawArc(canvas, width, height, arcOffset);
    drawPills(canvas, width, arcOffset * 1.2f, eased);
    drawBubble(canvas, width, now, eased);

    // approach snaps to the target within 0.002, so appear reaches exactly 0 and this test ends
    // the loop. The listener is posted rather than called so it runs outside the draw pass. The
    // return skips the next frame request.
    if (appearTarget == 0f && appear < 0.02f) {
      if (!dismissed) {
        dismissed = true;
        if (dismissListener != null) post(dismissListener::onDismissed);
      }
      return;
    }
    postInvalidateOnAnimation();
  }

  /**
   * Paints a faint white dome 12 dp above the main one as a halo, then the gradient dome. Both
   * darken as either pill becomes active. The send label sits 52% of the way from the apex to the
   * inset. The dot above it grows from 3 to 5 dp radius with the level and fades out as a pill
   * activates.
   */
  private void drawArc(Canvas canvas, float width, float height, float offset) {
    float apex = arcApexY() + offset;
    float edge = arcEdgeY() + offset;
    buildDome(width, height, apex - dp(12f), edge - dp(12f));
    paint.setShader(null);
    paint.setColor(Color.argb(Math.round(easeOut(appear) * 38f), 255, 255, 255));
    canvas.drawPath(path, paint);

    float colorT = Math.max(cancelT, textT);
    int topColor = blend(0xFFEDEDEF, 0xFF6D6E72, colorT);
    int bottomColor = blend(0xFFD4D5D8, 0xFF5A5B5F, colorT);
    buildDome(width, height, apex, edge);
    // Restores full alpha, because the halo's translucent colour would otherwise also dim the
    // gradient.
    paint.setAlpha(255);
    paint.setShader(new LinearGradient(0f, apex, 0f, height, topColor, bottomColor, Shader.TileMode.CLAMP));
    canvas.drawPath(path, paint);
    paint.setShader(null);

    textPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    textPaint.setTextSize(dp(18f));
    textPaint.setColor(blend(COLOR_INK, 0xFFB9BABD, colorT));
    textPaint.setAlpha(Math.round((1f - colorT * 0.75f) * 255f));
    float sendY = apex + (height - bottomInset - apex) * 0.52f;
    canvas.drawText(labelSend, width / 2f, sendY, textPaint);

    float dotY = sendY - dp(34f);
    paint.setColor(blend(0xFF9C9EA3, 0xFF45464A, colorT));
    paint.setAlpha(Math.round((1f - colorT) * 255f));
    canvas.drawCircle(width / 2f, dotY, dp(3f) + dp(2f) * level, paint);
    paint.setAlpha(255);
  }

  /**
   * The path overshoots the left, right and bottom edges by 2 dp. Using 2*apex - edge as the
   * quadratic control point puts the curve's midpoint exactly at apex: (edge + 2(2apex - edge) +
   * edge) / 4 = apex.
   */
  private void buildDome(float width, float height, float apex, float edge) {
    path.reset();
    path.moveTo(-dp(2f), height + dp(2f));
    path.lineTo(-dp(2f), edge);
    path.quadTo(width / 2f, apex * 2f - edge, width + dp(2f), edge);
    path.lineTo(width + dp(2f), height + dp(2f));
    path.close();
  }

  private void drawPills(Canvas canvas, float width, float offset, float eased) {
    // Each pill is 41% of the width, capped at 176 dp. The pills are centred at the quarter and
    // three-quarter marks and tilted ∓9 degrees. Their label switches to the active wording once
    // the blend passes 0.5.
    float pillWidth = Math.min(width * 0.41f, dp(176f));
    float pillHeight = dp(74f);
    float y = pillCenterY() + offset;
    drawPill(canvas, width * 0.25f, y, pillWidth, pillHeight, -9f, cancelT,
        cancelT > .5f ? labelCancelActive : labelCancel, eased);
    drawPill(canvas, width * 0.75f, y, pillWidth, pillHeight, 9f, textT,
        textT > .5f ? labelToTextActive : labelToText, eased);
  }

  /**
   * The transforms are applied in the order translate, rotate, scale, so the tilt and the growth
   * of up to 1.1x happen around the pill's centre. An active pill also rises 6 dp. The baseline at
   * -(ascent + descent) / 2 centres the text vertically on the origin.
   */
  private void drawPill(Canvas canvas, float cx, float cy, float width, float height,
      float rotation, float active, String label, float eased) {
    canvas.save();
    float scale = 1f + active * .1f;
    canvas.translate(cx, cy - dp(6f) * active);
    canvas.rotate(rotation);
    canvas.scale(scale, scale);
    rect.set(-width / 2f, -height / 2f, width / 2f, height / 2f);
    paint.setColor(blend(COLOR_PILL, COLOR_PILL_ACTIVE, active));
    paint.setAlpha(Math.round(255f * eased));
    canvas.drawRoundRect(rect, height / 2f, height / 2f, paint);
    paint.setAlpha(255);

    textPaint.setTypeface(active > .5f ? android.graphics.Typeface.DEFAULT_BOLD
        : android.graphics.Typeface.DEFAULT);
    textPaint.setTextSize(dp(16f));
    textPaint.setColor(blend(COLOR_PILL_TEXT, COLOR_INK, active));
    textPaint.setAlpha(Math.round(255f * eased));
    Paint.FontMetrics metrics = textPaint.getFontMetrics();
    canvas.drawText(label, 0f, -(metrics.ascent + metrics.descent) / 2f, textPaint);
    canvas.restore();
  }

  /**
   * The bubble width eases from 196 to 118 dp toward cancel, then toward the full width minus 48
   * dp toward to-text. With cancelT 1 and textT 0 it is 118 dp, shifted to 28% of the width. On
   * appearing it grows from 0.82x about its bottom centre and slides up 24 dp.
   */
  private void drawBubble(Canvas canvas, float width, long now, float eased) {
    float normalWidth = dp(196f);
    float redWidth = dp(118f);
    float doubleWidth = width - dp(48f);
    float bubbleWidth = lerp(lerp(normalWidth, redWidth, cancelT), doubleWidth, textT);
    float normalHeight = dp(84f);
    float doubleHeight = dp(116f);
    float bubbleHeight = lerp(normalHeight, doubleHeight, textT);
    float centerX = lerp(width / 2f, width * .28f, cancelT);
    float bottom = pillCenterY() - dp(80f);
    float top = bottom - bubbleHeight;
    float scale = .82f + .18f * eased;
    canvas.save();
    canvas.translate(0f, (1f - eased) * dp(24f));
    canvas.scale(scale, scale, centerX, bottom);

    paint.setColor(blend(colorBubble, COLOR_BUBBLE_CANCEL, cancelT));
    paint.setAlpha(Math.round(255f * eased));
    rect.set(centerX - bubbleWidth / 2f, top, centerX + bubbleWidth / 2f, bottom);
    canvas.drawRoundRect(rect, dp(22f), dp(22f), paint);
    // The small triangle under the bubble forms its tail and reuses the bubble's paint.
    path.reset();
    path.moveTo(centerX - dp(9f), bottom - dp(1f));
    path.lineTo(centerX, bottom + dp(9f));
    path.lineTo(centerX + dp(9f), bottom - dp(1f));
    path.close();
    canvas.drawPath(path, paint);
    paint.setAlpha(255);

    if (textT > .01f) {
      textPaint.setTypeface(android.graphics.Typeface.DEFAULT);
      textPaint.setTextSize(dp(13f));
      textPaint.setColor(COLOR_INK);
      textPaint.setAlpha(Math.round(170f * textT * eased));
      canvas.drawText(labelToTextHint, centerX, top + dp(28f), textPaint);
    }

    // In to-text mode the waveform moves from the bubble's middle to 38 dp above its bottom,
    // leaving room for the hint above it.
    float waveTop = lerp((top + bottom) / 2f, bottom - dp(38f), textT);
    drawBars(canvas, centerX, waveTop, bubbleWidth - dp(36f), now, eased);
    canvas.restore();

    // The countdown is drawn after restore, so it is neither scaled nor slid. It is centred on the
    // view even when the bubble has moved left.
    if (remainingSeconds >= 0 && remainingSeconds <= 10) {
      textPaint.setTypeface(android.graphics.Typeface.DEFAULT);
      textPaint.setTextSize(dp(14f));
      textPaint.setColor(0xFFFFFFFF);
      textPaint.setAlpha(Math.round(230f * eased));
      canvas.drawText(getContext().getString(R.string.chat_voice_ui_remaining, remainingSeconds),
          width / 2f, top - dp(16f), textPaint);
    }
  }

  /**
   * Bars sit on a 6 dp pitch. The count is clamped to 7 to 27 and forced odd so there is a centre
   * bar. A 160 dp span gives 27 bars; the 82 dp cancel span gives 14, reduced to 13. The seed
   * offset (27 - 13) / 2 = 7 maps the visible bars onto the middle seeds.
   */
  private void drawBars(Canvas canvas, float centerX, float y, float maxWidth, long now, float eased) {
    float barWidth = dp(3f);
    float gap = dp(3f);
    int visibleBars = Math.max(7, Math.min(BAR_COUNT,
        (int) ((maxWidth + gap) / (barWidth + gap))));
    if (visibleBars % 2 == 0) visibleBars--;
    float totalWidth = visibleBars * barWidth + (visibleBars - 1) * gap;
    float startX = centerX - totalWidth / 2f;
    double timeSeconds = now / 1000.0;
    int center = visibleBars / 2;
    paint.setColor(blend(COLOR_INK, 0xFFFFFFFF, cancelT));
    paint.setAlpha(Math.round(220f * eased));

    for (int i = 0; i < visibleBars; i++) {
      int seedIndex = ((BAR_COUNT - visibleBars) / 2 + i) % BAR_COUNT;
      float distance = Math.abs(i - center) / (float) Math.max(1, center);
      // A Gaussian envelope makes the centre bars tallest. The waveform stays between 0.1 and 1.0,
      // and at zero level every bar rests at 3 dp.
      float envelope = (float) Math.exp(-distance * distance * 2.2f);
      float waveform = (float) Math.sin(timeSeconds * 9f + barSeeds[seedIndex] * 3f) * .45f + .55f;
      float target = dp(3f) + dp(26f) * level * envelope * waveform;
      barHeights[seedIndex] += (target - barHeights[seedIndex]) * .35f;
      float height = Math.max(dp(3f), barHeights[seedIndex]);
      float x = startX + i * (barWidth + gap);
      rect.set(x, y - height / 2f, x + barWidth, y + height / 2f);
      canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint);
    }
    paint.setAlpha(255);
  }

  /**
   * Exponential smoothing: from 0 toward 1 with dt 0.016 and speed 11, the step is 0.176. The
   * factor is capped at 1 so a value never overshoots its target.
   */
  private static float approach(float current, float target, float dt, float speed) {
    float next = current + (target - current) * Math.min(1f, dt * speed);
    return Math.abs(next - target) < .002f ? target : next;
  }

  /**
   * Interpolates each ARGB channel linearly; an amount of 0 gives the first colour and 1 the
   * second. Callers usually override the alpha afterwards.
   */
  private static int blend(int first, int second, float amount) {
    float inverse = 1f - amount;
    return Color.argb(
        Math.round(Color.alpha(first) * inverse + Color.alpha(second) * amount),
        Math.round(Color.red(first) * inverse + Color.red(second) * amount),
        Math.round(Color.green(first) * inverse + Color.green(second) * amount),
        Math.round(Color.blue(first) * inverse + Color.blue(second) * amount));
  }

  /**
   * Cubic ease-out, for example 0.5 becomes 0.875.
   */
  private static float easeOut(float value) {
    float inverse = 1f - value;
    return 1f - inverse * inverse * inverse;
  }

  private static float lerp(float from, float to, float amount) {
    return from + (to - from) * amount;
  }
}
