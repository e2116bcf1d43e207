// Stand-in for androidx.core.widget.TextViewCompat (library not served here): the members this app calls.
package androidx.core.widget;

import android.widget.TextView;

public final class TextViewCompat {
    private TextViewCompat() {
    }

    public static void setLineHeight(TextView textView, int lineHeight) {
        if (lineHeight < 0) throw new IllegalArgumentException("lineHeight must be >= 0");
        textView.setLineHeight(lineHeight);
    }
}
