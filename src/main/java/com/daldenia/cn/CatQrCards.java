/*
 * Builds cat-shaped share cards in two forms. The first is live view trees, where a column of
 * header, QR tile and action row sits over a CatShape. The second is Canvas bitmaps, which paint
 * the same layout at fixed dp offsets through drawCatBody, drawCode and drawAction. Both use a
 * 272-dp-wide frame, so one cat "unit" equals one dp and the two forms line up. A laid-out view
 * goes through save and a rendered bitmap through saveBitmap. Both pad the image with the page
 * background, try MediaStore on Android 10 and later, and otherwise fall back to shareImage, which
 * writes a cache PNG and opens the system chooser through FileProvider.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** 分享卡:猫身轮廓的 View 版本与 Canvas 位图版本。 */
final class CatQrCards {
    /**
     * Holds static helpers only, so no instances are made.
     */
    private CatQrCards() {}

    /**
     * Group-buy card with a title and price on the left and one avatar slot per plan "size" on the
     * right. Members fill the slots in order, and any slot left over is drawn as an empty dashed
     * circle. The QR tile encodes "share_url", and everything is wrapped in the green cat palette.
     */
    static View groupCard(Activity activity, JSONObject plan) {
        LinearLayout body = column(activity, 34);
        LinearLayout avatar = CatViews.row(activity);
        // The 28dp side padding matches the 28dp inset that the bitmap renderers use for their
        // header text.
        avatar.setPadding(CatViews.dp(activity, 28), 0, CatViews.dp(activity, 28), 0);
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleRow = CatViews.row(activity);
        ImageView badge = new ImageView(activity);
        badge.setImageResource(R.drawable.ic_group_buy_generated);
        badge.setColorFilter(0xFF3E7A48);
        titleRow.addView(badge, new LinearLayout.LayoutParams(CatViews.dp(activity, 18), CatViews.dp(activity, 18)));
        TextView title = CatViews.text(activity, UiText.f(R.string.qr_card_group_buy, plan.optString("plan_name")), 15, R.color.text_primary, true);
        titleRow.addView(title, CatViews.params(activity, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
        info.addView(titleRow);
        LinearLayout priceRow = CatViews.row(activity);
        TextView prefix = CatViews.text(activity, UiText.f(R.string.qr_card_group_buy_price_prefix, plan.optInt("size")), 12, R.color.text_secondary, false);
        prefix.setTextColor(0xFF5E7A5E);
        priceRow.addView(prefix);
        TextView price = CatViews.text(activity, "\u00a5" + plan.optString("price"), 14, R.color.text_primary, true);
        price.setTextColor(0xFF3E7A48);
        priceRow.addView(price);
        info.addView(priceRow, CatViews.params(activity, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        // Zero width with weight 1 makes the title block take the leftover space, which pushes the
        // avatar slots to the right edge.
        avatar.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        JSONArray members = plan.optJSONArray("members");
        // The loop counts to "size", not to the member array length. For example, size 3 with one
        // member gives one letter avatar and then two dashed placeholders. A size of zero or less
        // adds no slots.
        for (int i = 0; i < plan.optInt("size"); i++) {
            // When "members" is missing or shorter than size, optJSONObject returns null for that
            // index and the slot becomes a placeholder.
            JSONObject member = members == null ? null : members.optJSONObject(i);
            View avatarView;
            if (member != null) {
                avatarView = CatViews.letterAvatar(activity, member.optString("name"), 22);
            } else {
                avatarView = new View(activity);
                GradientDrawable missing = new GradientDrawable();
                missing.setShape(GradientDrawable.OVAL);
                missing.setColor(Color.WHITE);
                // The stroke width is at least 1 pixel so it can't round to zero on low-density
                // screens. The 2.5dp dash and 1.8dp gap match the DashPathEffect in renderGroup.
                missing.setStroke(Math.max(1, CatViews.dp(activity, 1.2f)), 0xFF9AB09A, CatViews.dp(activity, 2.5f), CatViews.dp(activity, 1.8f));
                avatarView.setBackground(missing);
            }
            // From the second slot on, a -6dp start margin overlaps the 22dp circles, so each slot
            // adds 16dp. renderGroup uses the same (22 - 6) step.
            avatar.addView(avatarView, CatViews.params(activity, CatViews.dp(activity, 22), CatViews.dp(activity, 22), i == 0 ? 0 : -6, 0, 0, 0));
        }
        body.addView(avatar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The tile is kept in a variable because cat() passes it to CatShape, which uses it to
        // place the whiskers at the tile's vertical center.
        View qr = codeTile(activity, plan.optString("share_url"), 0xFF3E7A48, 0xFF1E2D45, R.drawable.ic_qr_cat_logo, 0xFF3E7A48);
        body.addView(qr, CatViews.params(activity, CatViews.dp(activity, 216), CatViews.dp(activity, 216), 0, 12, 0, 0));
        body.addView(action(activity, R.drawable.ic_scan_cat_generated, UiText.s(R.string.qr_card_scan_join), 0xFF3E7A48), CatViews.params(activity, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        return cat(activity, body, qr, 0xFFEAF0E4, 0xFFC9D8C1, 0xFF6B8F6B);
    }

    /**
     * Chat-room card with a letter avatar, the room name, the member count and a QR tile for the
     * room's "url" key (not "share_url"). It uses the same green palette and column layout as
     * groupCard.
     */
    static View groupRoomCard(Activity activity, JSONObject room) {
        LinearLayout body = column(activity, 34);
        LinearLayout header = CatViews.row(activity);
        header.setPadding(CatViews.dp(activity, 28), 0, CatViews.dp(activity, 28), 0);
        header.addView(CatViews.letterAvatar(activity, room.optString("name"), 36), new LinearLayout.LayoutParams(CatViews.dp(activity, 36), CatViews.dp(activity, 36)));
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView name = CatViews.text(activity, room.optString("name"), 15, R.color.text_primary, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        TextView count = CatViews.text(activity, UiText.f(R.string.qr_card_group_chat, room.optInt("member_count")), 12, R.color.text_secondary, false);
        count.setTextColor(0xFF5E7A5E);
        info.addView(count, CatViews.params(activity, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        // Zero width plus weight 1 bounds the text block, so a long room name ellipsizes instead
        // of widening the header.
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        infoLp.setMarginStart(CatViews.dp(activity, 10));
        header.addView(info, infoLp);
        body.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View qr = codeTile(activity, room.optString("url"), 0xFF3E7A48, 0xFF1E2D45, R.drawable.ic_qr_cat_logo, 0xFF3E7A48);
        body.addView(qr, CatViews.params(activity, CatViews.dp(activity, 216), CatViews.dp(activity, 216), 0, 12, 0, 0));
        body.addView(action(activity, R.drawable.ic_scan_cat_generated, UiText.s(R.string.qr_card_scan_join_group), 0xFF3E7A48), CatViews.params(activity, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        return cat(activity, body, qr, 0xFFEAF0E4, 0xFFC9D8C1, 0xFF6B8F6B);
    }

    /**
     * Persona card with a 42dp round avatar loaded from "avatar_url", the name and author, and a
     * QR tile of "share_url", all in the pink palette with the paw logo.
     */
    static View personaCard(Activity activity, JSONObject share) {
        LinearLayout body = column(activity, 34);
        LinearLayout header = CatViews.row(activity);
        header.setPadding(CatViews.dp(activity, 28), 0, CatViews.dp(activity, 28), 0);
        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable frame = new GradientDrawable();
        frame.setShape(GradientDrawable.OVAL);
        frame.setColor(0xFFF29BB3);
        frame.setStroke(CatViews.dp(activity, 2), Color.WHITE);
        avatar.setBackground(frame);
        // The oval background also serves as the outline, so clipping to it makes any image set on
        // this view round. The 2dp padding leaves the white stroke visible as a ring.
        avatar.setClipToOutline(true);
        int inset = CatViews.dp(activity, 2);
        avatar.setPadding(inset, inset, inset, inset);
        RemoteImage.load(activity, avatar, share.optString("avatar_url"), CatViews.dp(activity, 42));
        header.addView(avatar, new LinearLayout.LayoutParams(CatViews.dp(activity, 42), CatViews.dp(activity, 42)));
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView name = CatViews.text(activity, share.optString("name"), 16, R.color.text_primary, true);
        name.setTextColor(0xFF3A2C33);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        TextView author = CatViews.text(activity, UiText.f(R.string.qr_card_persona_author, share.optString("author")), 12, R.color.text_secondary, false);
        author.setTextColor(0xFF7E6C74);
        info.addView(author, CatViews.params(activity, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1, 0, 0));
        // CatViews.params takes no weight, so the weight is set on the attached params afterwards.
        // Zero width plus weight 1 lets the name ellipsize within the remaining width.
        header.addView(info, CatViews.params(activity, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0));
        ((LinearLayout.LayoutParams) info.getLayoutParams()).weight = 1;
        body.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View qr = codeTile(activity, share.optString("share_url"), 0xFF9E4A60, 0xFF3A2C33, R.drawable.ic_heat_paw_generated, 0xFFBC6379);
        body.addView(qr, CatViews.params(activity, CatViews.dp(activity, 216), CatViews.dp(activity, 216), 0, 12, 0, 0));
        body.addView(action(activity, R.drawable.ic_heat_paw_generated, UiText.s(R.string.qr_card_scan_add), 0xFF9E4A60), CatViews.params(activity, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        return cat(activity, body, qr, 0xFFFBE8EC, 0xFFF1BCC8, 0xFFBC6379);
    }

    /**
     * Vertical column centered horizontally. Every caller passes 34dp, which together with the
     * cat's 22-unit body offset puts the header top at 56dp, the same cardTop that renderPersona
     * uses. The bottom padding is 16dp.
     */
    private static LinearLayout column(Context context, float topDp) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(0, CatViews.dp(context, topDp), 0, CatViews.dp(context, 16));
        return body;
    }

    /**
     * A white tile with 24dp corners around a 196dp QR bitmap centered inside it. Callers size the
     * tile at 216dp, which leaves a 10dp margin on every side, and drawCode reproduces that
     * margin.
     */
    private static View codeTile(Activity activity, String content, int ring, int core, int logo, int logoColor) {
        FrameLayout tile = new FrameLayout(activity);
        tile.setBackground(CatViews.round(activity, Color.WHITE, 24, 0, 0));
        ImageView view = new ImageView(activity);
        view.setImageBitmap(CatQr.render(activity, content, CatViews.dp(activity, 196), ring, core, logo, logoColor));
        view.setContentDescription(activity.getString(R.string.qr_card_qr));
        tile.addView(view, new FrameLayout.LayoutParams(CatViews.dp(activity, 196), CatViews.dp(activity, 196), Gravity.CENTER));
        return tile;
    }

    /**
     * A 16dp icon and a bold 12sp label, both in the same color, separated by a 5dp gap.
     * drawAction paints this same geometry on a Canvas.
     */
    private static View action(Context context, int icon, String label, int color) {
        LinearLayout row = CatViews.row(context);
        ImageView image = new ImageView(context);
        image.setImageResource(icon);
        image.setColorFilter(color);
        row.addView(image, new LinearLayout.LayoutParams(CatViews.dp(context, 16), CatViews.dp(context, 16)));
        TextView text = CatViews.text(context, label, 12, R.color.text_primary, true);
        text.setTextColor(color);
        row.addView(text, CatViews.params(context, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
        return row;
    }

    /**
     * Stacks CatShape, matched to the parent so it takes the body's height, beneath the body
     * inside a 272dp-wide group. The group is then centered in an outer FrameLayout. That
     * single-child wrapper is what snapshot unwraps to capture only the card.
     */
    private static View cat(Activity activity, LinearLayout body, View eyes, int fill, int ear, int stroke) {
        FrameLayout group = new FrameLayout(activity);
        group.addView(new CatShape(activity, fill, ear, stroke, eyes), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        group.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout center = new FrameLayout(activity);
        center.addView(group, new FrameLayout.LayoutParams(CatViews.dp(activity, 272), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        return center;
    }

    /** 保存到相册(Android 10 起);不支持或写入失败时改走系统分享。截图四周加页面底色边距。 */
    static void save(Activity activity, View view, String name) {
        // A null result means the view has not been laid out yet, so nothing is saved and no
        // message is shown.
        Bitmap bitmap = snapshot(view);
        if (bitmap == null) return;
        // Only Android 10 and later try the MediaStore insert. Older versions go straight to the
        // share fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/\u5fc6\u4f34");
            android.net.Uri uri = activity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI, a null stream, a failed compress or any exception all end up at
            // shareImage below.
            if (uri != null) {
                try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                    if (out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        UiKit.toast(activity, activity.getString(R.string.qr_card_saved), true);
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        shareImage(activity, bitmap, name);
    }

    /**
     * Writes the bitmap as a PNG into cacheDir/share, replacing any file with the same name. It
     * then offers the file through FileProvider in an ACTION_SEND chooser. Any failure along the
     * way shows the save-failed toast instead.
     */
    static void shareImage(Activity activity, Bitmap bitmap, String name) {
        try {
            File dir = new File(activity.getCacheDir(), "share");
            // Throwing here sends a failed directory creation to the same catch and toast as every
            // other error.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException();
            File shared = new File(dir, name + ".png");
            try (java.io.OutputStream out = new java.io.FileOutputStream(shared)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            android.net.Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", shared);
            // The read-grant flag lets the receiving app open the content URI without any storage
            // permission of its own.
            activity.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    UiText.s(R.string.qr_card_share_qr)));
        } catch (Exception e) {
            UiKit.toast(activity, activity.getString(R.string.qr_card_save_failed), false);
        }
    }

    /**
     * Offers plain text through a chooser. If starting the activity throws, the user sees the
     * no-share-app toast instead of a crash.
     */
    static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(intent, UiText.s(R.string.qr_card_share_friends)));
        } catch (Exception e) {
            UiKit.toast(activity, activity.getString(R.string.qr_card_no_share_app), false);
        }
    }

    /**
     * When the view is a FrameLayout with exactly one child, such as the wrapper from cat(), that
     * child is drawn instead. The image then covers the 272dp card rather than the full-width
     * wrapper. For example, at density 3 the card is 816px wide, the padding is 72px and the
     * bitmap is 960px wide.
     */
    private static Bitmap snapshot(View view) {
        View content = view instanceof android.widget.FrameLayout && ((android.widget.FrameLayout) view).getChildCount() == 1
                ? ((android.widget.FrameLayout) view).getChildAt(0) : view;
        if (content.getWidth() == 0 || content.getHeight() == 0) return null;
        int padding = CatViews.dp(view.getContext(), 24);
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth() + padding * 2, content.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(CatViews.color(view.getContext(), R.color.page_background));
        // View.draw paints in the view's own coordinates no matter where it sits in its parent, so
        // this translate alone places the content inside the padding.
        canvas.translate(padding, padding);
        content.draw(canvas);
        return bitmap;
    }

    /** 人设分享图的 Canvas 版本:猫身内画头像、名称、作者与二维码。 */
    static Bitmap renderPersona(Context context, JSONObject share, Bitmap avatar) {
        float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        int width = Math.round(272 * density);
        int height = Math.round(368 * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An eyeY of 218dp is the QR tile's top at 110 plus half its 216dp size, so the whiskers
        // meet the tile center just as CatShape aligns them in the view version.
        drawCatBody(canvas, paint, density, width, height, 0xFFFBE8EC, 0xFFF1BCC8, 0xFFBC6379, 218 * density);
        // 头像:白色底圈,无图时画首字。
        float cardLeft = 28 * density, cardTop = 56 * density, cardRight = width - 28 * density;
        // The center at (49, 77) is the card corner (28, 56) plus the 21dp radius. This puts the
        // 42dp circle flush with the header's top-left, like the 42dp avatar view.
        float avatarCenterX = 49 * density, avatarCenterY = 77 * density, avatarRadius = 21 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(avatarCenterX, avatarCenterY, avatarRadius, paint);
        if (avatar != null) {
            // A radius 2dp smaller than the white circle leaves a 2dp white ring, matching the
            // view's stroke.
            float circle = avatarRadius - 2 * density;
            Bitmap scaled = Bitmap.createScaledBitmap(avatar, Math.round(circle * 2), Math.round(circle * 2), true);
            android.graphics.BitmapShader shader = new android.graphics.BitmapShader(scaled, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            // A BitmapShader samples from the bitmap's own origin. Translating by center minus
            // radius lines the scaled image's top-left up with the circle's bounding box.
            matrix.setTranslate(avatarCenterX - circle, avatarCenterY - circle);
            shader.setLocalMatrix(matrix);
            Paint avatarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            avatarPaint.setShader(shader);
            canvas.drawCircle(avatarCenterX, avatarCenterY, circle, avatarPaint);
        } else {
            String name = share.optString("name");
            // An empty name falls back to a localized string. Otherwise the first character
            // becomes the placeholder letter.
            String letter = name.isEmpty() ? UiText.s(R.string.qr_card_cat) : name.substring(0, 1);
            paint.setColor(0xFFF29BB3);
            canvas.drawCircle(avatarCenterX, avatarCenterY, avatarRadius - 2 * density, paint);
            TextPaint letterPaint = textPaint(Color.WHITE, 17 * scaledDensity, true);
            // x centers the letter by its measured width. The +6sp baseline offset roughly centers
            // 17sp text vertically in the circle.
            canvas.drawText(letter, avatarCenterX - letterPaint.measureText(letter) / 2f, avatarCenterY + 6 * scaledDensity, letterPaint);
        }
        TextPaint namePaint = textPaint(0xFF3A2C33, 16 * scaledDensity, true);
        // 80dp is the 28dp inset plus the 42dp avatar and a 10dp gap, the same gap the view gives
        // the text block.
        float textLeft = cardLeft + 52 * density;
        float textWidth = cardRight - textLeft;
        // The name and author baselines fall at 74dp and 93dp. Both strings are ellipsized to the
        // space between textLeft and the right inset.
        canvas.drawText(TextUtils.ellipsize(share.optString("name"), namePaint, textWidth, TextUtils.TruncateAt.END).toString(), textLeft, cardTop + 18 * density, namePaint);
        TextPaint authorPaint = textPaint(0xFF7E6C74, 12 * scaledDensity, false);
        canvas.drawText(TextUtils.ellipsize(UiText.f(R.string.qr_card_persona_author, share.optString("author")), authorPaint, textWidth, TextUtils.TruncateAt.END).toString(), textLeft, cardTop + 37 * density, authorPaint);
        drawCode(context, canvas, paint, density, share.optString("share_url"), 110 * density, 0xFF9E4A60, 0xFF3A2C33, R.drawable.ic_heat_paw_generated, 0xFFBC6379);
        drawAction(context, canvas, density, scaledDensity, width, 336 * density, R.drawable.ic_heat_paw_generated, UiText.s(R.string.qr_card_scan_add), 0xFF9E4A60);
        return bitmap;
    }

    /** 拼团分享图的 Canvas 版本:标题、价格、成员头像与二维码。 */
    static Bitmap renderGroup(Context context, JSONObject plan) {
        // Paints the group-buy card onto a 272x348dp bitmap, with the title and price on the left,
        // the member slots on the right, and the QR tile at 92dp.
        float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        int width = Math.round(272 * density);
        int height = Math.round(348 * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An eyeY of 200dp is the tile top at 92 plus half of 216.
        drawCatBody(canvas, paint, density, width, height, 0xFFEAF0E4, 0xFFC9D8C1, 0xFF6B8F6B, 200 * density);
        TextPaint titlePaint = textPaint(CatViews.color(context, R.color.text_primary), 15 * scaledDensity, true);
        String title = UiText.f(R.string.qr_card_group_buy, plan.optString("plan_name"));
        canvas.drawText(title, 28 * density, 66 * density, titlePaint);
        TextPaint pricePrefixPaint = textPaint(0xFF5E7A5E, 12 * scaledDensity, false);
        String priceLabel = UiText.f(R.string.qr_card_group_buy_price_prefix, plan.optInt("size"));
        canvas.drawText(priceLabel, 28 * density, 86 * density, pricePrefixPaint);
        TextPaint pricePaint = textPaint(0xFF3E7A48, 14 * scaledDensity, true);
        // The price is drawn right after the prefix label by starting at the prefix's measured
        // width, so the two read as one line in two styles.
        canvas.drawText("\u00a5" + plan.optString("price"), 28 * density + pricePrefixPaint.measureText(priceLabel), 86 * density, pricePaint);
        JSONArray members = plan.optJSONArray("members");
        // The count is clamped at zero so a negative "size" draws no slots.
        int count = Math.max(0, plan.optInt("size"));
        float radius = 11 * density;
        for (int i = 0; i < count; i++) {
            // Slots are right-aligned: the last one is centered 28 + 11 = 39dp from the right
            // edge, and each earlier one sits 16dp further left. For count 3, the centers are at
            // width minus 71, 55 and 39dp for i = 0, 1 and 2.
            float centerX = width - 28 * density - radius - (count - 1 - i) * (22 - 6) * density;
            float centerY = 72 * density;
            JSONObject member = members == null ? null : members.optJSONObject(i);
            paint.setStyle(Paint.Style.FILL);
            if (member != null) {
                String letter = member.optString("name").isEmpty() ? UiText.s(R.string.qr_card_cat) : member.optString("name").substring(0, 1);
                // The color index comes from the letter's hash modulo the palette size, so the
                // same letter always gets the same color.
                paint.setColor(CatViews.AVATAR_COLORS[Math.abs(letter.hashCode()) % CatViews.AVATAR_COLORS.length]);
                canvas.drawCircle(centerX, centerY, radius, paint);
                // A 2dp ring in the card's fill color separates the overlapping circles, standing
                // in for the gaps between the views' edges.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                paint.setColor(0xFFEAF0E4);
                canvas.drawCircle(centerX, centerY, radius, paint);
                TextPaint letterPaint = textPaint(Color.WHITE, 10 * scaledDensity, true);
                canvas.drawText(letter, centerX - letterPaint.measureText(letter) / 2f, centerY + 3.6f * scaledDensity, letterPaint);
            } else {
                paint.setColor(0xFFFFFFFF);
                // Using a radius 1dp smaller keeps the 1.3dp dashed stroke inside the 22dp slot.
                canvas.drawCircle(centerX, centerY, radius - density, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.3f * density);
                paint.setColor(0xFF9AB09A);
                paint.setPathEffect(new android.graphics.DashPathEffect(new float[]{2.5f * density, 1.8f * density}, 0));
                canvas.drawCircle(centerX, centerY, radius - density, paint);
                // The effect is cleared because this Paint is shared and drawCode fills with it
                // next.
                paint.setPathEffect(null);
            }
        }
        drawCode(context, canvas, paint, density, plan.optString("share_url"), 92 * density, 0xFF3E7A48, 0xFF1E2D45, R.drawable.ic_qr_cat_logo, 0xFF3E7A48);
        drawAction(context, canvas, density, scaledDensity, width, 318 * density, R.drawable.ic_scan_cat_generated, UiText.s(R.string.qr_card_scan_join), 0xFF3E7A48);
        return bitmap;
    }

    /**
     * Builds an anti-aliased paint for drawText. Bold uses the default bold typeface, and the size
     * is already in pixels.
     */
    private static TextPaint textPaint(int color, float size, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        if (bold) paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint;
    }

    /**
     * Background view that draws the cat silhouette (ears, rounded body and whiskers) in units of
     * its width / 272. At the 272dp width that cat() sets, one unit is one dp.
     */
    static final class CatShape extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * The whiskers line up with the vertical center of this view. Its parent must be a sibling
         * of this shape inside the same frame, as cat() arranges.
         */
        private final View eyes;

        CatShape(Context context, int fillColor, int earColor, int lineColor, View eyesView) {
            super(context);
            eyes = eyesView;
            fill.setColor(fillColor);
            ear.setColor(earColor);
            line.setColor(lineColor);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeWidth(CatViews.dp(context, 2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float unit = getWidth() / 272f;
            float top = unit * 22;
            path.reset();
            // Outer ears run from tips at y 0 down to a base 14 units into the body. They are
            // drawn before the body rectangle, which then covers their bases.
            addEar(path, unit * 52, unit * 98, top + unit * 14, 0, unit, 3);
            addEar(path, unit * 174, unit * 220, top + unit * 14, 0, unit, 3);
            canvas.drawPath(path, fill);
            path.reset();
            // Inner ears are narrower, with the tip at 10 units and the base at 10 units below the
            // body top, and they use a smaller tip rounding.
            addEar(path, unit * 64, unit * 86, top + unit * 10, unit * 10, unit, 1.5f);
            addEar(path, unit * 186, unit * 208, top + unit * 10, unit * 10, unit, 1.5f);
            canvas.drawPath(path, ear);
            canvas.drawRoundRect(0, top, getWidth(), getHeight(), unit * 32, unit * 32, fill);
            // 胡须对齐二维码块的垂直中心;尚未布局时按高度比例估算。
            float y = eyes.getHeight() > 0
                    ? ((View) eyes.getParent()).getTop() + eyes.getTop() + eyes.getHeight() / 2f
                    : getHeight() * .62f;
            // The tile y adds the body's top to the tile's top because both CatShape and the body
            // are children of the same frame, which puts the sum in this view's coordinates.
            float centerX = getWidth() / 2f;
            // Each row holds {offset, curl}. The top whisker {-10, 0} starts at y-10, curves
            // through y-8 and ends at y-5 units. The bottom whisker {10, 2} starts at y+6 and ends
            // at y+5. Each whisker spans from 132 to 114 units out from the center.
            float[][] whiskers = {{-10, 0}, {0, 1}, {10, 2}};
            // Side -1 draws the left whiskers and +1 mirrors them on the right.
            for (int side = -1; side <= 1; side += 2)
                for (float[] whisker : whiskers) {
                    float start = centerX + side * 132 * unit;
                    float end = centerX + side * 114 * unit;
                    path.reset();
                    path.moveTo(start, y + (whisker[0] - whisker[1] * 2) * unit);
                    path.quadTo((start + end) / 2, y + (whisker[0] * .8f - whisker[1]) * unit, end, y + (whisker[0] * .5f) * unit);
                    canvas.drawPath(path, line);
                }
        }

        /**
         * Builds a closed triangle with a rounded tip. It draws a straight line to a point dip
         * units below and beside the tip, a quadratic curve with its control at the tip, the
         * mirror point, and back to the base. For the outer ear (52 to 98, dip 3), the curve runs
         * from x 72 to x 78 at y 3.
         */
        static void addEar(Path path, float left, float right, float bottom, float tipY, float unit, float dip) {
            float middle = (left + right) / 2;
            path.moveTo(left, bottom);
            path.lineTo(middle - dip * unit, tipY + dip * unit);
            path.quadTo(middle, tipY, middle + dip * unit, tipY + dip * unit);
            path.lineTo(right, bottom);
            path.close();
        }
    }

    /**
     * Same flow as save, but for an already rendered bitmap. The content is copied onto a bitmap
     * 24dp larger on every side and filled with the page background. A successful save uses the
     * album-specific toast.
     */
    static void saveBitmap(Activity activity, Bitmap content, String name) {
        int padding = CatViews.dp(activity, 24);
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth() + padding * 2, content.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(CatViews.color(activity, R.color.page_background));
        // A null Paint draws the bitmap unfiltered at its exact pixel size.
        canvas.drawBitmap(content, padding, padding, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/\u5fc6\u4f34");
            android.net.Uri uri = activity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (java.io.OutputStream stream = activity.getContentResolver().openOutputStream(uri)) {
                    if (stream != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        UiKit.toast(activity, activity.getString(R.string.qr_card_saved_album), true);
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        shareImage(activity, bitmap, name);
    }

    /**
     * Repeats the CatShape silhouette with the unit fixed to density and the body top fixed at
     * 22dp, so 36 = 22 + 14 and 32 = 22 + 10. eyeY is passed in because there is no laid-out tile
     * to measure.
     */
    private static void drawCatBody(Canvas canvas, Paint paint, float density, int width, int height,
                                    int fillColor, int earColor, int strokeColor, float eyeY) {
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        CatShape.addEar(path, 52 * density, 98 * density, 36 * density, 0, density, 3);
        CatShape.addEar(path, 174 * density, 220 * density, 36 * density, 0, density, 3);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        path.reset();
        CatShape.addEar(path, 64 * density, 86 * density, 32 * density, 10 * density, density, 1.5f);
        CatShape.addEar(path, 186 * density, 208 * density, 32 * density, 10 * density, density, 1.5f);
        paint.setColor(earColor);
        canvas.drawPath(path, paint);
        paint.setColor(fillColor);
        canvas.drawRoundRect(0, 22 * density, width, height, 32 * density, 32 * density, paint);
        // A separate Paint keeps the stroke settings out of the shared paint that the later fill
        // drawing uses.
        Paint whiskerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiskerPaint.setColor(strokeColor);
        whiskerPaint.setStyle(Paint.Style.STROKE);
        whiskerPaint.setStrokeCap(Paint.Cap.ROUND);
        whiskerPaint.setStrokeWidth(2 * density);
        float centerX = width / 2f;
        float[][] whiskers = {{-10, 0}, {0, 1}, {10, 2}};
        for (int side = -1; side <= 1; side += 2)
            for (float[] whisker : whiskers) {
                float start = centerX + side * 132 * density;
                float end = centerX + side * 114 * density;
                Path whiskerPath = new Path();
                whiskerPath.moveTo(start, eyeY + (whisker[0] - whisker[1] * 2) * density);
                whiskerPath.quadTo((start + end) / 2, eyeY + (whisker[0] * .8f - whisker[1]) * density, end, eyeY + whisker[0] * .5f * density);
                canvas.drawPath(whiskerPath, whiskerPaint);
            }
    }

    /**
     * Centers the tile in a 272dp frame (left edge at 28dp), whatever the bitmap width. The QR
     * sits 10dp inside the tile. When CatQr.render returns null, only the white tile is drawn.
     */
    private static void drawCode(Context context, Canvas canvas, Paint paint, float density, String content, float top,
                                 int ring, int core, int logo, int logoColor) {
        float tile = 216 * density;
        float left = (272 * density - tile) / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(left, top, left + tile, top + tile, 24 * density, 24 * density, paint);
        Bitmap code = CatQr.render(context, content, Math.round(196 * density), ring, core, logo, logoColor);
        if (code != null) canvas.drawBitmap(code, left + 10 * density, top + 10 * density, null);
    }

    private static void drawAction(Context context, Canvas canvas, float density, float scaledDensity, int width,
                                   float top, int icon, String label, int color) {
        TextPaint textPaint = textPaint(color, 12 * scaledDensity, true);
        float textWidth = textPaint.measureText(label);
        // The icon, gap and label are centered as one block. For a 60dp label the block is 81dp
        // wide, so on a 272dp card it starts at 95.5dp.
        float total = 16 * density + 5 * density + textWidth;
        float left = (width - total) / 2;
        Drawable drawable = ContextCompat.getDrawable(context, icon);
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not change other
            // drawables loaded from the same resource.
            drawable = drawable.mutate();
            drawable.setTint(color);
            drawable.setBounds(Math.round(left), Math.round(top), Math.round(left + 16 * density), Math.round(top + 16 * density));
            drawable.draw(canvas);
        }
        // A baseline at top + 12.5dp sets the 12sp label roughly level with the middle of the 16dp
        // icon.
        canvas.drawText(label, left + 16 * density + 5 * density, top + 12.5f * density, textPaint);
    }
}
