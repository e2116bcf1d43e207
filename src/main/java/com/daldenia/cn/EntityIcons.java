/*
 * Builds small avatar image views for characters and models. Character avatars are handed to
 * GroupAvatars with an empty string for a missing character or URI. Model images get a rounded
 * placeholder background and show a cached bitmap from ModelImageStore when one exists. Otherwise
 * they show the default mascot while a shared two-thread pool fetches the image, and the result is
 * applied only if the view still carries the same URL tag.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class EntityIcons {
  /**
   * Shared by every model icon load, so at most two image fetches run at once.
   */
  private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

  private EntityIcons() {}

  static ImageView character(Activity activity, CharacterStore.CharacterSummary character) {
    ImageView v = GroupAvatars.circle(activity);
    GroupAvatars.bindLocal(activity, v, character == null || character.avatarUri == null ? "" : character.avatarUri);
    return v;
  }

  static ImageView model(Activity activity, ModelCatalog.Model model) {
    ImageView v = new ImageView(activity);
    v.setScaleType(ImageView.ScaleType.CENTER_CROP);
    GradientDrawable placeholder = new GradientDrawable();
    placeholder.setCornerRadius(UiKit.dp(activity, 8));
    placeholder.setColor(ContextCompat.getColor(activity, R.color.placeholder_default));
    v.setBackground(placeholder);
    v.setClipToOutline(true);
    v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    String url = model == null ? null : model.displayImage();
    if (url == null || url.isEmpty()) {
      // With no display image, the tag is set to the empty string and the mascot stays, so the
      // view never holds a real URL tag.
      v.setTag("");
      v.setImageResource(R.drawable.default_avatar_mascot);
      return v;
    }
    v.setTag(url);
    long modelId = model.id;
    Bitmap cached = ModelImageStore.readCached(activity, modelId, url);
    if (cached != null) {
      v.setImageBitmap(cached);
    } else {
      v.setImageResource(R.drawable.default_avatar_mascot);
      EXECUTOR.execute(() -> {
        Bitmap loaded = ModelImageStore.cache(activity, modelId, url);
        // A null result means the fetch gave no bitmap; the mascot stays in place.
        if (loaded == null) {
          return;
        }
        activity.runOnUiThread(() -> {
          // The view may have been re-bound to another URL, or the screen closed, while loading;
          // either case drops the result.
          if (!activity.isFinishing() && !activity.isDestroyed() && url.equals(v.getTag())) {
            Motion.revealImage(v, loaded);
          }
        });
      });
    }
    return v;
  }
}
