/*
 * Base class for the shop's panels: each wraps one ShopActivity, builds its view lazily and offers
 * thin wrappers over activity resources and lifecycle checks. create runs onCreate once, and root
 * stays null until a subclass calls setContentView there. The hook methods do nothing unless a
 * subclass overrides them.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

abstract class ShopPanel {
  final ShopActivity activity;
  private View root;
  private boolean created;

  ShopPanel(ShopActivity activity) { this.activity = activity; }

  /**
   * Runs onCreate at most once however often it is called, so callers can invoke it on every show.
   */
  final void create() {
    if (created) return;
    created = true;
    onCreate();
  }

  /**
   * Must call setContentView; until then root returns null.
   */
  protected abstract void onCreate();

  final boolean isCreated() { return created; }

  final View root() { return root; }

  final void setContentView(View view) { root = view; }

  final String getString(int id) { return activity.getString(id); }

  final String getString(int id, Object... values) { return activity.getString(id, values); }

  final int getColor(int id) { return activity.getColor(id); }

  final android.content.res.Resources getResources() { return activity.getResources(); }

  final boolean isFinishing() { return activity.isFinishing(); }

  final boolean isDestroyed() { return activity.isDestroyed(); }

  final void startActivity(Intent intent) { activity.startActivity(intent); }

  final SharedPreferences getSharedPreferences(String name) {
    return activity.getSharedPreferences(name, android.content.Context.MODE_PRIVATE);
  }

  void onShown() {}

  void onHidden() {}

  void onResume() {}

  void onFish(String teamId) {}

  void handlePayment(String orderNo) {}

  boolean onBack() { return false; }

  void onDestroy() {}

  /**
   * Builds a section header: a bold 15sp label taking all spare width, plus a right-aligned 13sp
   * link formatted with shop_link_suffix. The link is added only when both linkText and action are
   * non-null; ShopChatPassPanel passes null for both and gets the label alone.
   */
  final LinearLayout labelRow(String text, String linkText, Runnable action) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);

    TextView label = new TextView(activity);
    label.setText(text);
    label.setTextSize(15);
    label.setIncludeFontPadding(false);
    label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    label.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
    // Zero width with weight 1 lets the label fill the row and pushes the link to the end.
    row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    if (linkText != null && action != null) {
      TextView link = new TextView(activity);
      link.setText(activity.getString(R.string.shop_link_suffix, linkText));
      link.setTextSize(13);
      link.setIncludeFontPadding(false);
      link.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
      link.setGravity(Gravity.CENTER | Gravity.END);
      int pad = UiKit.dp(activity, 8);
      // No end padding keeps the link flush with the row edge while the other sides enlarge its
      // touch area.
      link.setPadding(pad, pad, 0, pad);
      link.setOnClickListener(ignored -> action.run());
      UiKit.pressFeedback(link);
      row.addView(link, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    return row;
  }
}
