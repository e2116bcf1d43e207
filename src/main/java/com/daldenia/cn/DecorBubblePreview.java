/*
 * Builds a static two-bubble sample, a received bubble on the left and a sent one on the right,
 * stacked in a column. With a pack each bubble is handed to DecorBubbleDrawable.wrap to draw its
 * layers; without one it gets a rounded background in the chat's sent or received colors. Every
 * size is multiplied by scale, so at 0.8 the 15 sp text becomes 12 sp and the 18 dp corner 14.4
 * dp.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * 气泡样片：收到（靠左）和发出（靠右）各一条；有包时用分层绘制，否则画默认的圆角气泡。
 */
final class DecorBubblePreview {
  private DecorBubblePreview() {}

  /**
   * 收一条、发一条的两行样片，装进一个竖排容器。默认气泡时用圆角矩形画。
   */
  static View create(Context activity, DecorBubblePack pack, float scale, boolean withTime) {
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    // 不裁子视图，让外扩的层能画出来。
    column.setClipChildren(false);
    column.setClipToPadding(false);
    // The sample bubbles are hidden from accessibility services, along with all their children.
    column.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // 60% of the reference width, passed only to the pack-drawn bubbles as their width limit.
    int maxWidth = Math.round(UiKit.refWidth(activity.getResources()) * 0.60f);

    View incoming = row(activity, pack, false, activity.getString(R.string.decor_preview_incoming), scale, maxWidth, withTime);
    column.addView(incoming);
    View outgoing = row(activity, pack, true, activity.getString(R.string.decor_preview_outgoing), scale, maxWidth, withTime);
    ((LinearLayout.LayoutParams) outgoing.getLayoutParams()).topMargin = UiKit.dp(activity, 8 * scale);
    column.addView(outgoing);
    return column;
  }

  private static View row(Context activity, DecorBubblePack pack, boolean right,
      String text, float scale, int maxWidth, boolean compactMeta) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(right ? Gravity.END : Gravity.START);
    row.setClipChildren(false);
    row.setClipToPadding(false);

    TextView bubble = new TextView(activity);
    bubble.setText(text);
    bubble.setTextSize(15 * scale);
    bubble.setIncludeFontPadding(true);
    if (pack != null) {
      row.addView(DecorBubbleDrawable.wrap(activity, bubble, pack, right, scale, maxWidth, compactMeta));
    } else {
      int hPad = UiKit.dp(activity, 14 * scale);
      int vPad = UiKit.dp(activity, 8 * scale);
      bubble.setPadding(hPad, vPad, hPad, vPad);
      bubble.setMinHeight(UiKit.dp(activity, 38 * scale));
      bubble.setGravity(Gravity.CENTER_VERTICAL);
      bubble.setTextColor(ContextCompat.getColor(activity,
          right ? R.color.chat_bubble_sent_text : R.color.chat_bubble_received_text));
      GradientDrawable ink = new GradientDrawable();
      ink.setCornerRadius(UiKit.dp(activity, 18 * scale));
      ink.setColor(ContextCompat.getColor(activity,
          right ? R.color.chat_bubble_sent : R.color.chat_bubble_received));
      bubble.setBackground(ink);
      row.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
    }
    // The row fills the width, so END gravity pushes the sent bubble to the right edge.
    row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    return row;
  }
}
