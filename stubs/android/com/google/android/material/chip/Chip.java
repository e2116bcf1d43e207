// Stand-in for com.google.android.material.chip.Chip (library not served here): the members this app calls.
package com.google.android.material.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

/**
 * A compact pill with text and an optional close icon at the end. Tapping the close icon runs the
 * close-icon listener instead of the chip's own click; accessibility services reach it as the
 * dismiss action labelled with the close icon's description. Not checkable unless made so. With
 * the minimum touch target on (the default) the chip is at least 48dp tall while the pill keeps
 * the chip's own minimum height.
 */
public class Chip extends CompoundButton {
    private static final float DEFAULT_MIN_HEIGHT_DP = 32f;
    private static final float TOUCH_TARGET_DP = 48f;
    /**
     * The pill's default fill is this fixed grey, and the chip-specific XML attributes passed to
     * the constructors are never read. The library's Chip instead takes its background, heights
     * and close-icon settings from those attributes and from the theme's chip style.
     */
    private static final int DEFAULT_BACKGROUND = 0xFFE0E0E0;

    private final float density;
    private final GradientDrawable pill = new GradientDrawable();
    private boolean checkable;
    private boolean ensureMinTouchTargetSize = true;
    private float chipMinHeight;
    private Drawable closeIcon;
    private ColorStateList closeIconTint;
    private boolean closeIconVisible;
    private CharSequence closeIconContentDescription;
    private View.OnClickListener onCloseIconClickListener;
    private boolean closeIconPressed;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        chipMinHeight = DEFAULT_MIN_HEIGHT_DP * density;
        pill.setShape(GradientDrawable.RECTANGLE);
        pill.setCornerRadius(10_000f);
        pill.setColor(ColorStateList.valueOf(DEFAULT_BACKGROUND));
        setButtonDrawable(null);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setClickable(true);
        setFocusable(true);
        updateShape();
        updatePadding();
    }

    public void setChipBackgroundColor(ColorStateList color) {
        pill.setColor(color);
    }

    public void setChipMinHeight(float minHeight) {
        chipMinHeight = minHeight;
        updateShape();
    }

    public void setEnsureMinTouchTargetSize(boolean flag) {
        ensureMinTouchTargetSize = flag;
        updateShape();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        if (!checkable && isChecked()) super.setChecked(false);
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkable || !checked) super.setChecked(checked);
    }

    @Override
    public void toggle() {
        if (checkable) super.toggle();
    }

    public void setCloseIconResource(int id) {
        closeIcon = id == 0 ? null : getContext().getDrawable(id).mutate();
        applyCloseIcon();
    }

    public void setCloseIconTint(ColorStateList tint) {
        closeIconTint = tint;
        applyCloseIcon();
    }

    public void setCloseIconVisible(boolean visible) {
        closeIconVisible = visible;
        applyCloseIcon();
    }

    public void setCloseIconContentDescription(CharSequence description) {
        closeIconContentDescription = description;
    }

    public void setOnCloseIconClickListener(View.OnClickListener listener) {
        onCloseIconClickListener = listener;
    }

    private boolean performCloseIconClick() {
        playSoundEffect(SoundEffectConstants.CLICK);
        if (onCloseIconClickListener != null) {
            onCloseIconClickListener.onClick(this);
            sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED);
            return true;
        }
        return false;
    }

    private boolean hasCloseIcon() {
        return closeIconVisible && closeIcon != null;
    }

    private int dp(float value) {
        return Math.round(value * density);
    }

    private void updateShape() {
        int touchTarget = dp(TOUCH_TARGET_DP);
        int pillHeight = Math.round(chipMinHeight);
        int inset = ensureMinTouchTargetSize ? Math.max(0, (touchTarget - pillHeight) / 2) : 0;
        setMinHeight(pillHeight + 2 * inset);
        setMinimumHeight(pillHeight + 2 * inset);
        setBackground(inset == 0 ? pill : new InsetDrawable(pill, 0, inset, 0, inset));
    }

    private void applyCloseIcon() {
        Drawable icon = null;
        if (hasCloseIcon()) {
            icon = closeIcon;
            int size = dp(18);
            icon.setBounds(0, 0, size, size);
            icon.setTintList(closeIconTint);
        }
        setCompoundDrawablesRelative(null, null, icon, null);
        updatePadding();
    }

    private void updatePadding() {
        // Start: chip 4dp + text 8dp. End: text 6dp + chip 6dp, or with the close icon
        // text 6dp + icon 2dp before it, 2dp after it + chip 6dp.
        setCompoundDrawablePadding(dp(8));
        setPaddingRelative(dp(12), 0, hasCloseIcon() ? dp(8) : dp(12), 0);
    }

    /** The close icon's touch area: from midway between text and icon to the chip's end. */
    private boolean inCloseIcon(float x) {
        if (!hasCloseIcon()) return false;
        int reach = getPaddingEnd() + closeIcon.getBounds().width() + getCompoundDrawablePadding() / 2;
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) return x <= reach;
        return x >= getWidth() - reach;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (inCloseIcon(event.getX())) {
                    closeIconPressed = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (closeIconPressed) {
                    if (!inCloseIcon(event.getX())) closeIconPressed = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (closeIconPressed) {
                    closeIconPressed = false;
                    performCloseIconClick();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (closeIconPressed) {
                    closeIconPressed = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return checkable ? "android.widget.CompoundButton" : "android.widget.Button";
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setCheckable(checkable);
        // Here the close icon is offered as a dismiss action on the chip itself, labelled with its
        // description or else the chip's text. The library's Chip instead exposes the close icon
        // as a separate virtual accessibility node through an explore-by-touch helper.
        if (hasCloseIcon() && onCloseIconClickListener != null) {
            CharSequence label = closeIconContentDescription != null ? closeIconContentDescription : getText();
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId(), label));
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId() && hasCloseIcon()) {
            return performCloseIconClick();
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
