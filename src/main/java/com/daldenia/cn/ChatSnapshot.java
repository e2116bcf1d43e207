package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 聊天片段截图：把几条消息按聊天页的样子画成气泡，存成 PNG（角色发动态时的配图）。
 * 画布按 360dp 宽、每 dp 3 像素出图，与机型无关；过长时按消息切成几页。
 */
final class ChatSnapshot {
    private static final float UNIT = 3f;
    private static final int WIDTH_DP = 360;
    private static final int HEADER_DP = 56;
    private static final int SIDE_DP = 12;
    private static final int AVATAR_DP = 40;
    private static final int GAP_DP = 14;
    private static final int BUBBLE_PAD_H_DP = 12;
    private static final int BUBBLE_PAD_V_DP = 9;
    private static final int IMAGE_BOX_DP = 150;
    private static final int TEXT_SP = 16;
    /** 单页最高像素，超出就换页。 */
    private static final int MAX_PAGE_PX = 4200;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "chat-snapshot");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ChatSnapshot() {
    }

    static final class Request {
        final String characterId;
        final List<ChatStore.Message> messages;
        /** 从角色那一侧看：角色的消息在右边（发出样式），用户的在左边。 */
        boolean mirror;
        String filePrefix = "snapshot";
        String headerTitle = "";
        String headerAvatarUri = "";
        String characterName = "";
        String characterAvatarUri = "";
        String userAvatarUri = "";
        /** 顶栏头像外的主题色圆环。 */
        boolean showRing = true;

        Request(String characterId, List<ChatStore.Message> messages) {
            this.characterId = characterId;
            this.messages = messages == null ? new ArrayList<>() : messages;
        }
    }

    interface Callback {
        /** 主线程回调；失败时 files 为空、error 为原因。文件由调用方删除。 */
        void onRendered(List<File> files, String error);
    }

    /** 带应用主题（配色方案与区域配色）的 Context，日夜间跟随传入的配置。 */
    static Context themed(Context context) {
        ContextThemeWrapper themed = new ContextThemeWrapper(context, R.style.Theme_Daldenia);
        themed.getTheme().applyStyle(ThemeSettings.getPalette(context) == ThemeSettings.PALETTE_PINK
                ? R.style.ThemeOverlay_Daldenia_Pink : R.style.ThemeOverlay_Daldenia_Default, true);
        boolean chained = ThemeCustomColors.attach(themed, themed.getResources());
        ThemeSettings.applyRegions(themed, themed.getTheme(), chained);
        return themed;
    }

    /** 在后台画图写文件，结果回到主线程；一定回调一次。 */
    static void render(Context context, Request request, Callback callback) {
        WORKER.execute(() -> {
            List<File> files = new ArrayList<>();
            String error = null;
            try {
                if (request == null || request.messages.isEmpty()) throw new IllegalArgumentException("没有可截取的消息");
                files = draw(context, request);
            } catch (Throwable failure) {
                for (File file : files) file.delete();
                files = new ArrayList<>();
                error = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            }
            List<File> done = files;
            String reason = error;
            MAIN.post(() -> callback.onRendered(done, reason));
        });
    }

    // ---- 排版 ----

    private static final class Item {
        boolean right;
        StaticLayout text;
        Bitmap image;
        int imageWidth;
        int imageHeight;
        int bubbleWidth;
        int bubbleHeight;
    }

    private static final class Palette {
        int background;
        int headerSurface;
        int headerText;
        int divider;
        int sent;
        int sentText;
        int received;
        int receivedText;
        int pill;
        int pillText;
        int ring;
        int placeholder;
    }

    private static List<File> draw(Context context, Request request) throws Exception {
        Palette palette = palette(context);
        int width = px(WIDTH_DP);
        int maxBubble = width - 2 * (px(SIDE_DP) + px(AVATAR_DP) + px(8)) - px(16);
        TextPaint sentPaint = textPaint(palette.sentText, TEXT_SP, false);
        TextPaint receivedPaint = textPaint(palette.receivedText, TEXT_SP, false);

        List<Item> items = new ArrayList<>();
        for (ChatStore.Message message : request.messages) {
            Item item = new Item();
            boolean incoming = ChatStore.DIRECTION_INCOMING.equals(message.direction);
            item.right = request.mirror ? incoming : !incoming;
            Bitmap image = ChatStore.TYPE_IMAGE.equals(message.type) ? decode(context, message.content, px(IMAGE_BOX_DP) * 2) : null;
            if (image != null) {
                float scale = px(IMAGE_BOX_DP) / (float) Math.max(image.getWidth(), image.getHeight());
                item.image = image;
                item.imageWidth = Math.max(px(48), Math.round(image.getWidth() * scale));
                item.imageHeight = Math.max(px(48), Math.round(image.getHeight() * scale));
                item.bubbleWidth = item.imageWidth;
                item.bubbleHeight = item.imageHeight;
            } else {
                String text = label(message);
                TextPaint paint = item.right ? sentPaint : receivedPaint;
                int textWidth = (int) Math.ceil(Math.min(maxBubble - 2 * px(BUBBLE_PAD_H_DP),
                        widestLine(text, paint)));
                item.text = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, textWidth))
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(px(2), 1f)
                        .setIncludePad(false)
                        .build();
                item.bubbleWidth = textWidth + 2 * px(BUBBLE_PAD_H_DP);
                item.bubbleHeight = Math.max(px(AVATAR_DP), item.text.getHeight() + 2 * px(BUBBLE_PAD_V_DP));
            }
            items.add(item);
        }

        Bitmap headerAvatar = decode(context, request.headerAvatarUri, px(AVATAR_DP) * 2);
        Bitmap leftAvatar = decode(context, request.mirror ? request.userAvatarUri : request.characterAvatarUri, px(AVATAR_DP) * 2);
        Bitmap rightAvatar = decode(context, request.mirror ? request.characterAvatarUri : request.userAvatarUri, px(AVATAR_DP) * 2);
        String title = !TextUtils.isEmpty(request.headerTitle) ? request.headerTitle : request.characterName;
        String leftName = request.mirror ? request.headerTitle : request.characterName;
        String rightName = request.mirror ? request.characterName : "";
        String time = timeLabel(request.messages.get(0).timestamp);

        // Split at message boundaries; a page always holds at least one message.
        int top = px(HEADER_DP) + px(16) + px(26) + px(GAP_DP);
        int bottom = px(20);
        List<List<Item>> pages = new ArrayList<>();
        List<Item> current = new ArrayList<>();
        int height = top + bottom;
        for (Item item : items) {
            int add = item.bubbleHeight + (current.isEmpty() ? 0 : px(GAP_DP));
            if (!current.isEmpty() && height + add > MAX_PAGE_PX) {
                pages.add(current);
                current = new ArrayList<>();
                height = top + bottom;
                add = item.bubbleHeight;
            }
            current.add(item);
            height += add;
        }
        pages.add(current);

        File dir = new File(context.getCacheDir(), "snapshots");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("无法创建截图目录");
        String prefix = TextUtils.isEmpty(request.filePrefix) ? "snapshot" : request.filePrefix;
        long stamp = System.currentTimeMillis();
        List<File> files = new ArrayList<>();
        try {
            for (int p = 0; p < pages.size(); p++) {
                List<Item> page = pages.get(p);
                int pageHeight = top + bottom;
                for (int i = 0; i < page.size(); i++) pageHeight += page.get(i).bubbleHeight + (i > 0 ? px(GAP_DP) : 0);
                Bitmap bitmap = Bitmap.createBitmap(width, pageHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(palette.background);
                drawHeader(canvas, palette, width, title, headerAvatar, request.showRing);
                drawPill(canvas, palette, width, px(HEADER_DP) + px(16), time);
                int y = top;
                for (Item item : page) {
                    drawItem(canvas, palette, width, y, item, item.right ? rightAvatar : leftAvatar,
                            item.right ? rightName : leftName);
                    y += item.bubbleHeight + px(GAP_DP);
                }
                File file = new File(dir, prefix + "-" + stamp + "-" + (p + 1) + ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    files.add(file);
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        throw new IllegalStateException("截图编码失败");
                    }
                } finally {
                    bitmap.recycle();
                }
            }
        } catch (Exception failure) {
            for (File file : files) file.delete();
            throw failure;
        }
        return files;
    }

    private static void drawHeader(Canvas canvas, Palette palette, int width, String title,
                                   Bitmap avatar, boolean ring) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(palette.headerSurface);
        canvas.drawRect(0, 0, width, px(HEADER_DP), paint);
        paint.setColor(palette.divider);
        canvas.drawRect(0, px(HEADER_DP) - Math.max(1, px(0.5f)), width, px(HEADER_DP), paint);

        float radius = px(16);
        float cx = px(SIDE_DP) + radius + px(2);
        float cy = px(HEADER_DP) / 2f;
        drawAvatar(canvas, palette, avatar, cx, cy, radius, title);
        if (ring) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(px(2));
            stroke.setColor(palette.ring);
            canvas.drawCircle(cx, cy, radius + px(2), stroke);
        }

        TextPaint titlePaint = textPaint(palette.headerText, 17, true);
        float room = width - 2 * (cx + radius + px(12));
        CharSequence fitted = TextUtils.ellipsize(title == null ? "" : title, titlePaint, room, TextUtils.TruncateAt.END);
        float textWidth = titlePaint.measureText(fitted, 0, fitted.length());
        Paint.FontMetrics metrics = titlePaint.getFontMetrics();
        canvas.drawText(fitted, 0, fitted.length(), (width - textWidth) / 2f,
                cy - (metrics.ascent + metrics.descent) / 2f, titlePaint);
    }

    private static void drawPill(Canvas canvas, Palette palette, int width, int top, String time) {
        if (time.isEmpty()) return;
        TextPaint paint = textPaint(palette.pillText, 12, false);
        float textWidth = paint.measureText(time);
        float pillWidth = textWidth + px(20);
        float left = (width - pillWidth) / 2f;
        RectF pill = new RectF(left, top, left + pillWidth, top + px(26));
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(palette.pill);
        canvas.drawRoundRect(pill, px(13), px(13), fill);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(time, left + px(10), pill.centerY() - (metrics.ascent + metrics.descent) / 2f, paint);
    }

    private static void drawItem(Canvas canvas, Palette palette, int width, int top, Item item, Bitmap avatar,
                                 String name) {
        float radius = px(AVATAR_DP) / 2f;
        float avatarX = item.right ? width - px(SIDE_DP) - radius : px(SIDE_DP) + radius;
        drawAvatar(canvas, palette, avatar, avatarX, top + radius, radius, name);
        float bubbleLeft = item.right
                ? width - px(SIDE_DP) - px(AVATAR_DP) - px(8) - item.bubbleWidth
                : px(SIDE_DP) + px(AVATAR_DP) + px(8);
        RectF bubble = new RectF(bubbleLeft, top, bubbleLeft + item.bubbleWidth, top + item.bubbleHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (item.image != null) {
            BitmapShader shader = new BitmapShader(item.image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setScale(item.imageWidth / (float) item.image.getWidth(),
                    item.imageHeight / (float) item.image.getHeight());
            matrix.postTranslate(bubble.left, bubble.top);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawRoundRect(bubble, px(8), px(8), paint);
            return;
        }
        paint.setColor(item.right ? palette.sent : palette.received);
        canvas.drawRoundRect(bubble, px(10), px(10), paint);
        canvas.save();
        float textTop = bubble.top + (item.bubbleHeight - item.text.getHeight()) / 2f;
        canvas.translate(bubble.left + px(BUBBLE_PAD_H_DP), textTop);
        item.text.draw(canvas);
        canvas.restore();
    }

    /** 圆形头像；没有图时画主题色圆底加首字。 */
    private static void drawAvatar(Canvas canvas, Palette palette, Bitmap avatar, float cx, float cy,
                                   float radius, String name) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (avatar != null) {
            float side = radius * 2;
            float scale = side / Math.min(avatar.getWidth(), avatar.getHeight());
            BitmapShader shader = new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Center-crop: the longer side overflows the circle equally on both ends.
            matrix.postTranslate(cx - avatar.getWidth() * scale / 2f, cy - avatar.getHeight() * scale / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, paint);
            return;
        }
        paint.setColor(palette.placeholder);
        canvas.drawCircle(cx, cy, radius, paint);
        if (name == null || name.isEmpty()) return;
        String letter = name.substring(0, name.offsetByCodePoints(0, 1));
        TextPaint letterPaint = textPaint(palette.headerText, 15, true);
        Paint.FontMetrics metrics = letterPaint.getFontMetrics();
        canvas.drawText(letter, cx - letterPaint.measureText(letter) / 2f,
                cy - (metrics.ascent + metrics.descent) / 2f, letterPaint);
    }

    // ---- 内容 ----

    /** 气泡里的文字：文本原样，其它类型用方括号标出。 */
    private static String label(ChatStore.Message message) {
        String type = message.type == null ? "" : message.type;
        String content = message.content == null ? "" : message.content;
        switch (type) {
            case ChatStore.TYPE_TEXT:
                return content.trim().isEmpty() ? " " : content.trim();
            case ChatStore.TYPE_VOICE:
                String seconds = Math.max(1, Math.round(message.durationMs / 1000f)) + "″";
                return message.transcript == null || message.transcript.trim().isEmpty()
                        ? "[语音] " + seconds : "[语音] " + seconds + "\n" + message.transcript.trim();
            case ChatStore.TYPE_IMAGE:
                return "[图片]";
            case ChatStore.TYPE_STICKER:
                return "[表情]";
            case ChatStore.TYPE_VIDEO:
                return "[视频]" + (TextUtils.isEmpty(message.caption) ? "" : " " + message.caption);
            case ChatStore.TYPE_FILE:
                return "[文件]" + (TextUtils.isEmpty(message.caption) ? "" : " " + message.caption);
            case ChatStore.TYPE_CALL:
                return "[语音通话]";
            default:
                return content.trim().isEmpty() ? "[" + type + "]" : content.trim();
        }
    }

    private static float widestLine(String text, TextPaint paint) {
        float widest = 1f;
        for (String line : text.split("\n", -1)) widest = Math.max(widest, paint.measureText(line));
        return widest + 1f;
    }

    private static String timeLabel(long timestamp) {
        if (timestamp <= 0) return "";
        return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(timestamp));
    }

    private static Bitmap decode(Context context, String uri, int edge) {
        if (uri == null || uri.trim().isEmpty()) return null;
        String value = uri.trim();
        Uri parsed = value.startsWith("/") ? Uri.fromFile(new File(value)) : Uri.parse(value);
        return GroupRoomViews.decode(context, parsed, edge);
    }

    // ---- 样式 ----

    private static Palette palette(Context context) {
        Palette palette = new Palette();
        palette.background = color(context, R.attr.mpChatBackground, R.color.chat_background);
        palette.headerSurface = color(context, R.attr.mpChatInputBar, R.color.chat_input_bar);
        palette.headerText = color(context, R.attr.mpTextPrimary, R.color.text_primary);
        palette.divider = color(context, R.attr.mpDividerSurface, R.color.divider_surface);
        palette.sent = color(context, R.attr.mpChatBubbleSent, R.color.chat_bubble_sent);
        palette.sentText = color(context, R.attr.mpChatBubbleSentText, R.color.chat_bubble_sent_text);
        palette.received = color(context, R.attr.mpChatBubbleReceived, R.color.chat_bubble_received);
        palette.receivedText = color(context, R.attr.mpChatBubbleReceivedText, R.color.chat_bubble_received_text);
        palette.pill = color(context, R.attr.mpChatTimePill, R.color.chat_time_pill);
        palette.pillText = color(context, R.attr.mpChatTimePillText, R.color.chat_time_pill_text);
        palette.ring = color(context, R.attr.mpBrandGreen, R.color.brand_green);
        palette.placeholder = color(context, R.attr.mpPlaceholderDefault, R.color.placeholder_default);
        return palette;
    }

    /** 主题属性优先（配色方案会改它），取不到时用颜色资源。 */
    private static int color(Context context, int attr, int fallback) {
        int value = UiKit.themeColor(context, attr);
        return value != 0 ? value : context.getColor(fallback);
    }

    private static TextPaint textPaint(int color, float sp, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(sp * UNIT);
        if (bold) paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint;
    }

    private static int px(float dp) {
        return Math.round(dp * UNIT);
    }
}
