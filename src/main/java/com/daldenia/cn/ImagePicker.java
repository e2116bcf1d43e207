/*
 * Builds intents for choosing images, or images and videos, and reads the URIs that come back. The
 * system photo picker is used when the platform offers it, which is on API 33 and up, or on API 30
 * and up with extension level 2. Otherwise the intent uses ACTION_PICK on external media. results
 * caps the list at the caller's limit, while selectedCount reports the uncapped number chosen.
 */
package com.daldenia.cn;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

final class ImagePicker {
  private ImagePicker() {
  }

  static Intent intent(int limit) {
    if (photoPickerAvailable()) {
      Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
      intent.setType("image/*");
      // The picker maximum must be above one, so a limit of 1 adds no extra and selection stays
      // single. For example, a limit of 5 with a system maximum of 100 gives 5, and a limit of 500
      // gives 100.
      if (limit > 1) {
        intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
            Math.max(2, Math.min(limit, pickLimit())));
      }
      return intent;
    }
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    if (limit > 1) {
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }
    return intent;
  }

  static Intent media(int limit) {
    // No type is set, so the photo picker offers both images and videos.
    if (photoPickerAvailable()) {
      Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
      if (limit > 1) {
        intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
            Math.max(2, Math.min(limit, pickLimit())));
      }
      return intent;
    }
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
    if (limit > 1) {
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }
    return intent;
  }

  static List<Uri> results(Intent data, int limit) {
    List<Uri> uris = new ArrayList<>();
    if (data == null) {
      return uris;
    }
    ClipData clip = data.getClipData();
    if (clip != null) {
      // Items are taken until the limit is reached; entries without a URI are skipped.
      for (int index = 0; index < clip.getItemCount() && uris.size() < limit; index++) {
        Uri uri = clip.getItemAt(index).getUri();
        if (uri != null) {
          uris.add(uri);
        }
      }
    }
    // A single selection arrives in getData rather than in ClipData.
    if (uris.isEmpty() && data.getData() != null) {
      uris.add(data.getData());
    }
    return uris;
  }

  static int selectedCount(Intent data) {
    if (data == null) {
      return 0;
    }
    ClipData clip = data.getClipData();
    if (clip != null) {
      return clip.getItemCount();
    }
    return data.getData() == null ? 0 : 1;
  }

  private static boolean photoPickerAvailable() {
    if (Build.VERSION.SDK_INT >= 33) {
      return true;
    }
    if (Build.VERSION.SDK_INT >= 30) {
      try {
        // Any error here counts as the picker being unavailable.
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
      } catch (Throwable ignored) {
      }
    }
    return false;
  }

  private static int pickLimit() {
    try {
      return MediaStore.getPickImagesMaxLimit();
    } catch (Throwable ignored) {
      // If the system limit cannot be read, 100 is used instead.
      return 100;
    }
  }
}
