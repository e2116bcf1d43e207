/*
 * Builds the group-room screens' views in code. It provides layered avatars, a group badge, a
 * scrollable page under a nav bar, time-style chips, a single-field edit sheet and a downsampled
 * bitmap decoder for picked images. Sizes go through dp, and colors and drawables come from
 * resources. scrollPage sets the activity's content view itself, so callers fill the inner column
 * it returns instead of calling setContentView again.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.function.Consumer;

final class GroupRoomViews {
  private GroupRoomViews() { }

  static int dp(Context context, float value) {
    return UiKit.dp(context, value);
  }

  /**
   * The letter avatar is added first and stays underneath. When an address is given, an
   * oval-clipped image is stacked on top and loaded remotely, so the letter shows until the image
   * arrives, or for good if it never does.
   */
  static FrameLayout avatar(Activity activity, String fallback, String address, int size) {
    FrameLayout frame = new FrameLayout(activity);
    frame.addView(CatViews.letterAvatar(activity, fallback, size), new FrameLayout.LayoutParams(-1, -1));
    if (address != null && !address.isEmpty()) {
      ImageView image = new ImageView(activity);
      GradientDrawable clip = new GradientDrawable();
      clip.setShape(GradientDrawable.OVAL);
      clip.setColor(Color.TRANSPARENT);
      image.setBackground(clip);
      // Clipping to the oval background's outline is what makes the square, center-cropped image
      // round.
      image.setClipToOutline(true);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
      // Requests twice the pixel size of the dp size: 40 dp at density 3 is 120 px, so 240 px is
      // requested.
      RemoteImage.load(activity, image, address, dp(activity, size) * 2);
    }
    return frame;
  }

  static View groupBadge(Context context, int size) {
    ImageView view = new ImageView(context);
    view.setImageResource(R.drawable.ic_group_room_generated);
    view.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.brand_green_deep)));
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(ContextCompat.getColor(context, R.color.page_surface));
    // Math.max keeps the ring stroke at least one pixel wide even if the dp conversion gives zero.
    ring.setStroke(Math.max(1, dp(context, 1)), ContextCompat.getColor(context, R.color.divider_surface));
    view.setBackground(ring);
    int pad = dp(context, 2);
    view.setPadding(pad, pad, pad, pad);
    return view;
  }

  /**
   * The root is a vertical column: a 56 dp nav bar whose back action finishes the activity, then a
   * ScrollView that takes the rest of the height through weight 1 and height 0. fillViewport lets
   * short content stretch to the full viewport. The padded inner column is returned for the
   * caller's rows.
   */
  static LinearLayout scrollPage(Activity activity, CharSequence title, View action) {
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(ContextCompat.getColor(activity, R.color.page_background));
    root.addView(UiKit.navBar(activity, title, v -> activity.finish(), action),
        new LinearLayout.LayoutParams(-1, dp(activity, 56)));
    ScrollView scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setFillViewport(true);
    LinearLayout page = new LinearLayout(activity);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), dp(activity, 28));
    scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    // Page chrome is applied only after the root becomes the content view.
    activity.setContentView(root);
    UiKit.applyPageChrome(activity);
    return page;
  }

  static LinearLayout.LayoutParams cardParams(Context context, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(context, topDp);
    return params;
  }

  static TextView pill(Context context, CharSequence text) {
    TextView chip = new TextView(context);
    chip.setText(text);
    chip.setTextSize(12);
    chip.setTextColor(ContextCompat.getColor(context, R.color.chat_time_pill_text));
    chip.setBackgroundResource(R.drawable.background_chat_time);
    chip.setGravity(Gravity.CENTER);
    chip.setMinHeight(dp(context, 22));
    chip.setPadding(dp(context, 12), dp(context, 3), dp(context, 12), dp(context, 3));
    // Width is capped at 80% of the reference width, so long text wraps instead of spanning the
    // screen.
    chip.setMaxWidth(Math.round(UiKit.refWidth(context.getResources()) * 0.8f));
    return chip;
  }

  /**
   * Shows a modal sheet whose editor starts with value (null becomes empty) and is limited to
   * maximum characters. Multiline mode allows four to eight lines, aligned to the top. Only the
   * save button calls save; cancel just dismisses the sheet.
   */
  static void editText(Activity activity, CharSequence title, String value, String hint,
                       int maximum, boolean multiline, Consumer<String> save) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = UiKit.sheetContent(activity, title);
    EditText editor = new EditText(activity);
    editor.setText(value == null ? "" : value);
    editor.setHint(hint);
    editor.setTextSize(15);
    editor.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
    editor.setHintTextColor(ContextCompat.getColor(activity, R.color.text_hint));
    editor.setBackgroundResource(R.drawable.background_input_field);
    editor.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10));
    editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
    if (multiline) {
      editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      editor.setMinLines(4);
      editor.setMaxLines(8);
      editor.setGravity(Gravity.TOP | Gravity.START);
    } else {
      editor.setSingleLine(true);
    }
    // Puts the caret after the existing text so the user can keep typing.
    editor.setSelection(editor.getText().length());
    root.addView(editor, new LinearLayout.LayoutParams(-1, -2));
    TextView count = Rows.text(activity, activity.getString(R.string.group_chat_max_chars, maximum),
        12, R.color.text_secondary);
    count.setGravity(Gravity.START);
    LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-1, -2);
    countParams.topMargin = dp(activity, 6);
    countParams.bottomMargin = dp(activity, 14);
    root.addView(count, countParams);
    TextView cancel = new TextView(activity);
    cancel.setText(activity.getString(R.string.group_role_sheet_cancel));
    TextView confirm = new TextView(activity);
    confirm.setText(activity.getString(R.string.group_role_sheet_save));
    root.addView(UiKit.actionRow(activity, cancel, confirm), new LinearLayout.LayoutParams(-1, -2));
    cancel.setOnClickListener(v -> dialog.dismiss());
    confirm.setOnClickListener(v -> {
      dialog.dismiss();
      // The text is trimmed, so input made only of whitespace reaches save as an empty string; the
      // dialog is already dismissed when save runs.
      save.accept(editor.getText().toString().trim());
    });
    dialog.setContentView(root);
    UiKit.prepareSheet(dialog);
    dialog.show();
    // Sheet layout runs after show(), once the dialog window is on screen.
    UiKit.layoutSheet(dialog);
    editor.requestFocus();
  }

  /**
   * Reads the Uri twice. The first pass decodes only the bounds. BitmapSampling then picks an
   * inSampleSize so the longest edge fits side, and a fresh stream is decoded because the first
   * one is used up. Any exception gives null, and decodeStream can also return null for data it
   * cannot decode.
   */
  static Bitmap decode(Context context, Uri uri, int side) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream input = context.getContentResolver().openInputStream(uri)) {
        BitmapFactory.decodeStream(input, null, bounds);
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, side);
      try (InputStream input = context.getContentResolver().openInputStream(uri)) {
        return BitmapFactory.decodeStream(input, null, options);
      }
    } catch (Exception failure) {
      return null;
    }
  }

  /**
   * Same result as roleLabel: a label for owner or admin, otherwise empty.
   */
  static String roleTag(String role) {
    return GroupRoomText.roleLabel(role);
  }
}
