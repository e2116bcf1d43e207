/*
 * One static helper passes its text, sp size, color resource and bold flag unchanged to
 * CatViews.text; never instantiated.
 */
package com.daldenia.cn;

import android.content.Context;
import android.widget.TextView;

/** 语音通话时长卡的文字样式。 */
final class VoiceCardSheet {

    private VoiceCardSheet() {
    }

    static TextView text(Context context, String value, float sp, int colorRes, boolean bold) {
        return CatViews.text(context, value, sp, colorRes, bold);
    }
}
