/*
 * Remembers the chat pass notice dialog last passed to track, and the activity it was shown on,
 * held only by weak references so that other startup popups can ask whether to wait. Each track
 * call replaces the previous record; trimPrice separately formats prices for display.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * 畅聊卡提示：features.php 下发的 chat_pass.popup。提示在某个页面上显示时，
 * 其他启动弹窗（如充值折扣）让路。
 */
final class ChatPassNotice {
    private static WeakReference<Dialog> showing = new WeakReference<>(null);
    private static WeakReference<Activity> owner = new WeakReference<>(null);

    private ChatPassNotice() {
    }

    /** 畅聊卡提示正显示在这个页面上。 */
    static boolean blocksOtherPopups(Activity activity) {
        Dialog dialog = showing.get();
        // Blocking ends once the dialog is dismissed or garbage-collected, and it applies only to
        // that exact activity instance.
        return activity != null && dialog != null && dialog.isShowing() && owner.get() == activity;
    }

    /** 记下正在显示的提示弹窗，供 {@link #blocksOtherPopups} 判断。 */
    static void track(Activity activity, Dialog dialog) {
        owner = new WeakReference<>(activity);
        showing = new WeakReference<>(dialog);
    }

    /** 价格去掉末尾的 0：“19.90”→“19.9”，“30.00”→“30”；不是数字时原样（去空白）返回。 */
    static String trimPrice(String price) {
        String value = price == null ? "" : price.trim();
        if (value.isEmpty()) return "";
        try {
            BigDecimal number = new BigDecimal(value);
            // Zero returns "0" directly; toPlainString keeps "100" from becoming "1E+2" after the
            // zeros are stripped.
            return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException ignored) {
            return value;
        }
    }
}
