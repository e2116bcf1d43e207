/*
 * Builds a row of equal-width clickable labels over a sliding indicator: either a raised thumb one
 * cell wide on a padded track, or a short line under the selected label. The indicator layer is
 * added before the label row, so labels draw on top of it. Taps and select both go through move,
 * which restyles the labels and repositions the indicator; only taps notify the listener.
 * Positioning waits for layout: place gives up while label widths are 0, and onLayout places
 * without animation on the first pass and when bounds change.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * 分段切换，两种样式：整块托盘上的浮白块（segment），或无托盘的下划线（underline）。
 *
 * <p>切换时游标水平滑到选中项。选中项靠字重与配色双重指示。
 */
final class PlazaTabs extends FrameLayout {

    interface Listener {
        void onSelect(int index);
    }

    private final boolean underline;
    private final Listener listener;
    private final TextView[] items;
    private final View thumb;

    private int selected;
    /**
     * True once the indicator has been positioned after layout; until then moves are never
     * animated.
     */
    private boolean placed;

    private PlazaTabs(Context context, String[] labels, int initial, boolean underline,
                      Listener listener) {
        super(context);
        this.underline = underline;
        this.listener = listener;
        // Clamps initial into the label range, so -1 selects the first tab and a value that is too
        // large selects the last.
        this.selected = Math.max(0, Math.min(labels.length - 1, initial));
        this.items = new TextView[labels.length];

        final int height = dp(context, underline ? 44f : 34f);

        if (underline) {
            thumb = new View(context);
            final GradientDrawable line = new GradientDrawable();
            line.setCornerRadius(dp(context, 2f));
            line.setColor(ContextCompat.getColor(context, R.color.brand_green));
            thumb.setBackground(line);
            final LayoutParams lineParams = new LayoutParams(dp(context, 20f), dp(context, 3f));
            lineParams.gravity = Gravity.BOTTOM | Gravity.START;
            addView(thumb, lineParams);
        } else {
            setBackgroundResource(R.drawable.background_segment_track);
            final int pad = dp(context, 3f);
            setPadding(pad, pad, pad, pad);
            // 游标与标签分成两层：游标按权重占一格宽度，再平移到选中格。
            final LinearLayout track = new LinearLayout(context);
            track.setOrientation(LinearLayout.HORIZONTAL);
            // With weightSum equal to the label count and the thumb's weight of 1, the thumb is
            // exactly one cell wide, matching each label in the row added later.
            track.setWeightSum(labels.length);
            thumb = new View(context);
            thumb.setBackgroundResource(R.drawable.background_segment_thumb);
            // 跟随皮肤底色。
            PageTheming.surface(this);
            PageTheming.surface(thumb);
            track.addView(thumb, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            addView(track, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }

        final LinearLayout labelRow = new LinearLayout(context);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int index = 0; index < labels.length; index++) {
            final TextView item = new TextView(context);
            item.setText(labels[index]);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(underline ? 16f : 14f);
            item.setSingleLine(true);
            final int position = index;
            item.setOnClickListener(view -> {
                // Tapping the already selected tab does nothing and fires no callback.
                if (position == selected) {
                    return;
                }
                // Moving first means selected and the styling are already updated when the
                // listener runs.
                move(position, true);
                if (PlazaTabs.this.listener != null) {
                    PlazaTabs.this.listener.onSelect(position);
                }
            });
            items[index] = item;
            labelRow.addView(item, new LinearLayout.LayoutParams(0, height, 1f));
        }
        addView(labelRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        style();
    }

    static PlazaTabs segment(Context context, String[] labels, int initial, Listener listener) {
        return new PlazaTabs(context, labels, initial, false, listener);
    }

    static PlazaTabs underline(Context context, String[] labels, int initial, Listener listener) {
        return new PlazaTabs(context, labels, initial, true, listener);
    }

    int selected() {
        return selected;
    }

    /** 程序化定位：不回调。 */
    void select(int index) {
        if (index < 0 || index >= items.length || index == selected) {
            return;
        }
        move(index, true);
    }

    private void move(int index, boolean animate) {
        selected = index;
        style();
        // Animates only when the indicator already has a laid-out position and the system animator
        // scale is non-zero; otherwise it jumps.
        place(animate && placed && animationsOn());
    }

    private void style() {
        for (int index = 0; index < items.length; index++) {
            final boolean on = index == selected;
            // setSelected lets any state-based drawables or colours on the label react, alongside
            // the explicit colour and weight below.
            items[index].setSelected(on);
            items[index].setTextColor(ContextCompat.getColor(getContext(),
                on ? R.color.text_primary : R.color.text_secondary));
            items[index].setTypeface(Typeface.DEFAULT, on ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Repositions without animation on the first layout or when bounds change, since cell
        // widths and so the target offset change.
        if (changed || !placed) {
            place(false);
        }
    }

    private void place(boolean animate) {
        final TextView target = items[selected];
        // Before layout the label has no width; returning leaves placed false so onLayout retries.
        if (target.getWidth() == 0) {
            return;
        }
        // Underline example: a 100px label at left 120 with a 20px line gives 120 + (100 - 20) / 2
        // = 160; segment example: a 100px thumb with tab 2 selected moves to 200.
        final float x;
        if (underline) {
            // 游标在选中标签下居中。
            x = target.getLeft() + (target.getWidth() - thumb.getWidth()) / 2f;
        } else {
            // 背景格子等宽：平移量 = 单格宽度 × 序号，就是格子的左边。
            x = selected * thumb.getWidth();
        }
        // Cancels any running slide first so it cannot finish later and override the new position.
        thumb.animate().cancel();
        if (animate) {
            thumb.animate().translationX(x).setDuration(250L)
                .setInterpolator(new DecelerateInterpolator()).start();
        } else {
            thumb.setTranslationX(x);
        }
        placed = true;
    }

    private boolean animationsOn() {
        return Settings.Global.getFloat(getContext().getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    private static int dp(Context context, float value) {
        return UiKit.dp(context, value);
    }
}
