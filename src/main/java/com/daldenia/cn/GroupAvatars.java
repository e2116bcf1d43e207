/*
 * Puts circular avatars into ImageViews for users, group members, characters and groups. Each
 * binder tags the view with a cache key, then shows a cached bitmap at once, or shows a
 * placeholder while a two-thread pool fetches or decodes the image. Decoded bitmaps go into
 * AvatarBitmapCache under that key. The UI-thread callback swaps the image in only if the activity
 * is still alive and the view's tag still equals the key. Character and member binders also attach
 * a decorative frame through DecorFrameView before choosing an image source.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupAvatars {
    /**
     * Built on each call, so it follows whatever ApiEnvironment.baseUrl() returns at that moment;
     * callers append "user/<id>" or "char/<id>".
     */
    static String avatarBase() { return ApiEnvironment.baseUrl() + "v1/group/avatar/"; }
    /**
     * Target edge in pixels passed to both decoders for every avatar load in this class.
     */
    private static final int DECODE_EDGE = 256;
    /**
     * Frame level count handed to every DecorFrameView binding here.
     */
    private static final int FRAME_LEVELS = 2;
    /**
     * Two shared worker threads run all fetch and decode jobs; they are daemon threads, so they do
     * not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "group-avatar");
        thread.setDaemon(true);
        return thread;
    });

    private GroupAvatars() {
    }

    /**
     * Builds an unbound avatar view. The oval background shows the placeholder color and, with
     * clip-to-outline, crops any image to a circle. The view is hidden from accessibility.
     */
    static ImageView circle(Context context) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(ContextCompat.getColor(context, R.color.placeholder_default));
        image.setBackground(oval);
        image.setClipToOutline(true);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    static void bindRemote(Activity activity, ImageView image, String url, String fallbackName) {
        bindRemote(activity, image, url, fallbackName, false);
    }

    private static void bindRemote(Activity activity, ImageView image, String url, String fallbackName,
                                   boolean preferBundledDefault) {
        // The "remote:" prefix keeps remote keys apart from the raw URI keys used by bindLocal in
        // the shared cache.
        final String key = url == null || url.isEmpty() ? "" : "remote:" + url;
        // The tag is set before any early return, so even an empty URL makes a load still in
        // flight for this view fail its tag check.
        image.setTag(R.id.remote_image_url, key);
        if (key.isEmpty()) {
            if (preferBundledDefault) {
                image.setImageResource(R.drawable.default_avatar_mascot);
            } else {
                image.setImageDrawable(new LetterDrawable(activity, fallbackName));
            }
            return;
        }
        Bitmap cached = AvatarBitmapCache.get(key);
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        // preferBundledDefault picks the mascot drawable over a LetterDrawable as the placeholder.
        if (preferBundledDefault) {
            image.setImageResource(R.drawable.default_avatar_mascot);
        } else {
            image.setImageDrawable(new LetterDrawable(activity, fallbackName));
        }
        EXECUTOR.execute(() -> {
            File file = RemoteImage.fetch(activity, url);
            Bitmap bitmap = file == null ? null : PlazaImageLoader.decode(file, DECODE_EDGE);
            // A failed fetch or decode leaves the placeholder shown and caches nothing, so a later
            // bind tries again.
            if (bitmap == null) {
                return;
            }
            AvatarBitmapCache.put(key, bitmap);
            activity.runOnUiThread(() -> {
                // The tag check drops stale results: if the view was rebound to another avatar
                // meanwhile, its tag holds a different key and the bitmap is not shown.
                if (!activity.isFinishing() && !activity.isDestroyed() && key.equals(image.getTag(R.id.remote_image_url))) {
                    fadeIn(image, bitmap);
                }
            });
        });
    }

    /**
     * Same flow as bindRemote, but the key is the raw URI text and the placeholder is always the
     * mascot.
     */
    static void bindLocal(Activity activity, ImageView image, String uriText) {
        final String key = uriText == null || uriText.isEmpty() ? "" : uriText;
        image.setTag(R.id.remote_image_url, key);
        if (key.isEmpty()) {
            image.setImageResource(R.drawable.default_avatar_mascot);
            return;
        }
        Bitmap cached = AvatarBitmapCache.get(key);
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        image.setImageResource(R.drawable.default_avatar_mascot);
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            // Runtime exceptions from parsing or decoding are swallowed and treated like a missing
            // image.
            try {
                Uri uri = Uri.parse(key);
                bitmap = GroupRoomViews.decode(activity, uri, DECODE_EDGE);
            } catch (RuntimeException ignored) {
            }
            if (bitmap == null) {
                return;
            }
            AvatarBitmapCache.put(key, bitmap);
            // A final copy is needed for the lambda because bitmap is reassigned inside the try.
            final Bitmap decoded = bitmap;
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed() && key.equals(image.getTag(R.id.remote_image_url))) {
                    fadeIn(image, decoded);
                }
            });
        });
    }

    /**
     * The image comes from the URI saved in ProfileStore, and the frame from the signed-in user's
     * own decoration.
     */
    static void bindMe(Activity activity, ImageView image) {
        bindLocal(activity, image, ProfileStore.getAvatarUri(activity));
        DecorFrameView.bindUser(activity, image, FRAME_LEVELS);
    }

    /**
     * Frame source order: with no character JSON, bindAsync with id 0; for a character stored on
     * this device, its local frame; otherwise frame_item_id and owner_uid from the JSON, each
     * defaulting to 0.
     */
    private static void bindCharacterFrame(Activity activity, ImageView image, JSONObject character) {
        if (character == null) {
            DecorFrameView.bindAsync(activity, image, 0L, FRAME_LEVELS);
            return;
        }
        String characterId = character.optString("character_id", "");
        if (!characterId.isEmpty() && isLocalCharacter(activity, characterId)) {
            DecorFrameView.bindCharacter(activity, image, characterId, FRAME_LEVELS);
            return;
        }
        long ownerUid = character.optLong("owner_uid", 0L);
        DecorFrameView.bindShown(activity, image, character.optLong("frame_item_id", 0L), ownerUid, FRAME_LEVELS);
    }

    /**
     * Linear scan of every stored character; returns true on the first id match.
     */
    private static boolean isLocalCharacter(Context context, String characterId) {
        for (CharacterStore.CharacterSummary local : CharacterStore.getAll(context)) {
            if (characterId.equals(local.id)) {
                return true;
            }
        }
        return false;
    }

    static void bindGroup(Activity activity, ImageView image, String avatarUrl) {
        // Groups get their own placeholder drawable and never a letter fallback; an empty URL
        // clears the tag and shows that drawable.
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            image.setTag(R.id.remote_image_url, "");
            image.setImageResource(R.drawable.ic_group_avatar_cats);
            return;
        }
        final String key = "remote:" + avatarUrl;
        image.setTag(R.id.remote_image_url, key);
        Bitmap cached = AvatarBitmapCache.get(key);
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        image.setImageResource(R.drawable.ic_group_avatar_cats);
        EXECUTOR.execute(() -> {
            File file = RemoteImage.fetch(activity, avatarUrl);
            Bitmap bitmap = file == null ? null : PlazaImageLoader.decode(file, DECODE_EDGE);
            if (bitmap == null) {
                return;
            }
            AvatarBitmapCache.put(key, bitmap);
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed() && key.equals(image.getTag(R.id.remote_image_url))) {
                    fadeIn(image, bitmap);
                }
            });
        });
    }

    static void bindCharacter(Activity activity, ImageView image, JSONObject character, String fallbackName) {
        bindCharacter(activity, image, character, 0L, fallbackName);
    }

    /**
     * The frame is bound first and apart from the image. With no JSON, a positive characterId
     * builds the URL, for example 42 gives ".../v1/group/avatar/char/42"; zero or less shows the
     * mascot. A character stored locally with an avatar URI takes that URI over avatar_url.
     */
    static void bindCharacter(Activity activity, ImageView image, JSONObject character,
                              long characterId, String fallbackName) {
        bindCharacterFrame(activity, image, character);
        if (character == null) {
            bindRemote(activity, image, characterId > 0
                    ? avatarBase() + "char/" + characterId : "", fallbackName, true);
            return;
        }
        String local = localCharacterAvatar(activity, character.optString("character_id"));
        if (!local.isEmpty()) {
            bindLocal(activity, image, local);
            return;
        }
        bindRemote(activity, image, character.optString("avatar_url"),
                character.optString("name", fallbackName), true);
    }

    /**
     * A positive id equal to AuthSession's user gets the user's own frame; others get
     * frame_item_id from the member JSON, or 0 when member is null. The image comes from
     * avatar_url when member exists, else from the user endpoint for a positive id, else a letter
     * from fallbackName.
     */
    static void bindMember(Activity activity, ImageView image, JSONObject member,
                           long userId, String fallbackName) {
        if (userId > 0 && userId == AuthSession.getUserId(activity)) {
            DecorFrameView.bindUser(activity, image, FRAME_LEVELS);
        } else {
            long frameItem = member == null ? 0L : member.optLong("frame_item_id", 0L);
            DecorFrameView.bindShown(
                    activity, image, frameItem, userId, FRAME_LEVELS);
        }
        if (member != null) {
            bindRemote(activity, image, member.optString("avatar_url"), fallbackName);
            return;
        }
        String remote = userId > 0 ? avatarBase() + "user/" + userId : "";
        bindRemote(activity, image, remote, fallbackName);
    }

    /**
     * Returns the first entry in room.members whose user_id equals userId, or null. A missing
     * user_id reads as 0, so userId 0 matches an entry lacking it.
     */
    static JSONObject member(JSONObject room, long userId) {
        JSONArray members = room == null ? null : room.optJSONArray("members");
        for (int index = 0; members != null && index < members.length(); index++) {
            JSONObject item = members.optJSONObject(index);
            if (item != null && item.optLong("user_id") == userId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns an empty string when the id is blank, when no stored character matches, or when the
     * match has a null avatarUri.
     */
    private static String localCharacterAvatar(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty()) {
            return "";
        }
        CharacterStore.CharacterSummary local = null;
        for (CharacterStore.CharacterSummary item : CharacterStore.getAll(context)) {
            if (characterId.equals(item.id)) {
                local = item;
                break;
            }
        }
        return local == null ? "" : local.avatarUri == null ? "" : local.avatarUri;
    }

    /**
     * Alpha is reset first, so a view left partly faded still ends fully visible. Detached views
     * get the bitmap directly, without the Motion animation.
     */
    private static void fadeIn(ImageView image, Bitmap bitmap) {
        image.setAlpha(1f);
        if (!image.isAttachedToWindow()) {
            image.setImageBitmap(bitmap);
            return;
        }
        Motion.revealImage(image, bitmap);
    }

    /**
     * Placeholder that draws a colored circle with the first code point of a name centered in
     * white.
     */
    static final class LetterDrawable extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String label;

        LetterDrawable(Context context, String name) {
            String clean = name == null ? "" : name.trim();
            // offsetByCodePoints keeps a surrogate pair whole, so a supplementary character is not
            // cut in half. A null or blank name uses a fixed one-character label.
            label = clean.isEmpty() ? "猫" : clean.substring(0, clean.offsetByCodePoints(0, 1));
            // The color index comes from the label's hash, so the same label always maps to the
            // same palette entry.
            fill.setColor(CatViews.AVATAR_COLORS[Math.abs(label.hashCode()) % CatViews.AVATAR_COLORS.length]);
            text.setColor(Color.WHITE);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, fill);
            // Text size scales with the circle: bounds 48 px wide give radius 24 and a text size
            // of about 22.
            text.setTextSize(radius * 0.92f);
            Paint.FontMetrics metrics = text.getFontMetrics();
            // Subtracting the midpoint of ascent and descent puts the glyph's vertical center on
            // the circle's center; ascent is negative, so the baseline moves down.
            canvas.drawText(label, bounds.exactCenterX(),
                    bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f, text);
        }

        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            text.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
            text.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the area outside the circle is never painted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
