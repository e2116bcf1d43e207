/*
 * Lists one character's chat media (images, videos, files) as a grid of square-ish tiles that open
 * in another app on tap and show details on long press. onCreate checks the character id and
 * builds a nav bar plus a scrolling `content` column. Each onResume calls load, which reads the
 * enabled flag and entry list on a background thread and posts them back to render. A `generation`
 * counter makes sure only the newest load is drawn. render rebuilds `content` from scratch: intro
 * text, a count label, then rows of cells built by cell.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 角色的媒体库：聊天里发过的图片、视频和文件，三列缩略图；点开用外部应用查看，长按看介绍。 */
public final class MediaLibraryActivity extends AppCompatActivity {
    /**
     * Shared by open and onCreate, so both must use the same extra key.
     */
    static final String EXTRA_CHARACTER_ID = "character_id";
    private static final int COLUMNS = 3;

    /**
     * A single thread, so loads run one at a time in the order they are queued; after onDestroy
     * shuts it down, load stops queueing work.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String characterId = "";
    private LinearLayout content;
    /**
     * Increased by each load; a background result carrying an older number is dropped.
     */
    private int generation;

    /**
     * A null activity or an empty id returns without starting anything, which matches onCreate
     * finishing when the id is missing.
     */
    static void open(Activity activity, String characterId) {
        if (activity == null || characterId == null || characterId.isEmpty()) return;
        activity.startActivity(new Intent(activity, MediaLibraryActivity.class)
                .putExtra(EXTRA_CHARACTER_ID, characterId));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String id = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
        // Finishing here leaves `content` null, and load checks for that before doing anything.
        if (id == null || id.isEmpty()) {
            finish();
            return;
        }
        characterId = id;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ContextCompat.getColor(this, R.color.page_background));
        page.addView(UiKit.navBar(this, getString(R.string.media_library_title), v -> finish(), null),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(6), dp(16), dp(32));
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll view take all the space left under the 56dp nav
        // bar.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        UiKit.applyPageChrome(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Files can be deleted while the page is away, so every return reloads.
        load();
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    private void load() {
        if (content == null || io.isShutdown()) return;
        int current = ++generation;
        // The loading row appears only when the column is empty, on the first load; later reloads
        // keep the old grid on screen until render replaces it.
        if (content.getChildCount() == 0) {
            content.addView(UiKit.loadingRow(this, "加载中…"), new LinearLayout.LayoutParams(-1, -2));
        }
        io.execute(() -> {
            // Both reads happen on the executor thread, off the UI thread.
            boolean enabled = MediaLibrary.enabled(this);
            List<MediaLibrary.Entry> entries = MediaLibrary.list(this, characterId);
            runOnUiThread(() -> {
                // Example: two quick resumes give generations 1 and 2; the first callback sees 1
                // != 2 and returns, so only the second result is drawn. Results that arrive after
                // the page closes are also skipped.
                if (current != generation || isFinishing() || isDestroyed()) return;
                render(enabled, entries);
            });
        });
    }

    private void render(boolean enabled, List<MediaLibrary.Entry> entries) {
        content.removeAllViews();
        // `live` counts entries that are not missing, and `unread` counts live entries that are
        // not read. Example: 5 entries with one missing and two read give live 4 and unread 2.
        int live = 0;
        int unread = 0;
        for (MediaLibrary.Entry entry : entries) {
            if (entry.missing()) continue;
            live++;
            if (!entry.read()) unread++;
        }
        String intro = enabled
                ? "聊天里发给 TA 的图片、视频和文件都收在这里。TA 查阅后会给每一项写一句介绍，写了就算已读。"
                : "媒体库查阅已关闭，TA 暂时看不到这里的内容。";
        TextView note = UiKit.stateText(this, intro);
        content.addView(note, new LinearLayout.LayoutParams(-1, -2));
        // The intro is still shown on an empty list, but no label or grid is added.
        if (entries.isEmpty()) {
            content.addView(UiKit.emptyState(this, 0, "还没有发过图片、视频或文件", null, null),
                    new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        // The count uses `live`, so deleted entries still get a tile but are left out of the
        // total; the unread part is added only when unread > 0.
        TextView label = UiKit.sectionLabel(this, getString(R.string.media_row_summary, live)
                + (unread > 0 ? " · " + unread + " 个未读" : ""));
        label.setPadding(dp(4), dp(12), dp(4), dp(8));
        content.addView(label, new LinearLayout.LayoutParams(-1, -2));

        // Tile height: the reference width minus 32dp of side padding and two 8dp gaps, split
        // three ways. Example in dp: (360 - 32 - 16) / 3 = 104. The same value is the decode size
        // for thumbnails.
        int side = (UiKit.refWidth(getResources()) - dp(32) - dp(8) * (COLUMNS - 1)) / COLUMNS;
        LinearLayout row = null;
        for (int i = 0; i < entries.size(); i++) {
            // Starts a new row at i = 0, 3, 6 and so on, so `row` is set before the first cell is
            // added.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.bottomMargin = dp(10);
                content.addView(row, rowParams);
            }
            // Width 0 with weight 1 splits a row evenly; every cell after the first in a row gets
            // an 8dp start gap.
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1);
            if (i % COLUMNS > 0) cellParams.setMarginStart(dp(8));
            row.addView(cell(entries.get(i), side), cellParams);
        }
        // Pads the last row so its cells keep the same width as the full rows.
        int rest = entries.size() % COLUMNS;
        // Example: 7 entries leave rest 1, so fillers are added for i = 1 and 2. When rest is 0
        // the loop does not run, and `row` is non-null here because the list is not empty.
        for (int i = rest; rest > 0 && i < COLUMNS; i++) {
            LinearLayout.LayoutParams filler = new LinearLayout.LayoutParams(0, 1, 1);
            filler.setMarginStart(dp(8));
            row.addView(new View(this), filler);
        }
    }

    private View cell(MediaLibrary.Entry entry, int side) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);

        FrameLayout frame = new FrameLayout(this);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(12));
        // File tiles get the soft green fill; image and video tiles show the placeholder colour
        // until their thumbnail loads.
        background.setColor(ContextCompat.getColor(this,
                entry.isFile() ? R.color.brand_green_soft : R.color.placeholder_default));
        frame.setBackground(background);
        // Clips the thumbnail and overlays to the rounded background outline.
        frame.setClipToOutline(true);
        ImageView thumb = new ImageView(this);
        // The thumbnail is hidden from accessibility; the cell's content description, set below,
        // is what gets spoken.
        thumb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A missing entry shows only a centred label, and the thumbnail view is never added.
        if (entry.missing()) {
            TextView gone = text("已删除", 12, R.color.text_secondary);
            gone.setGravity(Gravity.CENTER);
            frame.addView(gone, new FrameLayout.LayoutParams(-1, -1));
        } else if (entry.isFile()) {
            thumb.setImageResource(R.drawable.ic_attach_file_generated);
            thumb.setImageTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.brand_green_deep)));
            frame.addView(thumb, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
            // An empty name falls back to a generic label; middle ellipsis keeps both the start of
            // the name and its extension visible.
            TextView name = text(entry.name.isEmpty() ? "文件" : entry.name, 11, R.color.text_primary);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            name.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(-1, -2,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            nameParams.setMargins(dp(6), 0, dp(6), dp(8));
            frame.addView(name, nameParams);
        } else {
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
            if (entry.isVideo()) {
                // The first frame is loaded at the tile size, with the play icon and an optional
                // duration badge drawn over it.
                MediaViews.loadVideoFrame(thumb, entry.uri, side, null);
                ImageView play = new ImageView(this);
                play.setImageResource(R.drawable.ic_media_play_cat);
                play.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                frame.addView(play, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
                String duration = MediaLibrary.formatDuration(entry.durationMs);
                // An empty formatted duration means no badge is shown.
                if (!duration.isEmpty()) {
                    TextView time = text(duration, 11, R.color.onBrand);
                    // The shadow keeps light text readable over bright frames.
                    time.setShadowLayer(dp(2), 0, 0, 0x99000000);
                    FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(-2, -2,
                            Gravity.BOTTOM | Gravity.END);
                    timeParams.setMargins(0, 0, dp(6), dp(4));
                    frame.addView(time, timeParams);
                }
            } else {
                MediaViews.loadImage(thumb, entry.uri, side);
            }
        }
        cell.addView(frame, new LinearLayout.LayoutParams(-1, side));

        // Caption colour: unread live entries use brand green; read or missing entries use
        // secondary grey.
        TextView caption = text("#" + entry.ref + " · " + (entry.missing() ? "已删除"
                : readLabel(entry)), 12,
                entry.read() || entry.missing() ? R.color.text_secondary : R.color.brand_green_deep);
        caption.setSingleLine(true);
        caption.setPadding(dp(2), dp(4), dp(2), 0);
        cell.addView(caption, new LinearLayout.LayoutParams(-1, -2));

        cell.setContentDescription(kindLabel(entry) + " #" + entry.ref + "，"
                + (entry.missing() ? "已删除" : readLabel(entry)));
        // Missing entries get no tap action or press feedback, but long press still shows their
        // details.
        if (!entry.missing()) {
            cell.setOnClickListener(v -> MediaViews.openDocument(this, entry.uri,
                    entry.name.isEmpty() ? kindLabel(entry) + "_" + entry.ref : entry.name, entry.mime));
            UiKit.pressFeedback(cell);
        }
        cell.setOnLongClickListener(v -> {
            UiKit.showRulesSheet(this, kindLabel(entry) + " #" + entry.ref, details(entry));
            return true;
        });
        return cell;
    }

    /**
     * Builds the long-press text: time (with `createdAt` taken as epoch millis), an optional name,
     * the duration for videos, the source device, the state, then the description.
     */
    private String details(MediaLibrary.Entry entry) {
        StringBuilder out = new StringBuilder();
        out.append("时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new Date(entry.createdAt)));
        if (!entry.name.isEmpty()) out.append("\n名称：").append(entry.name);
        String duration = MediaLibrary.formatDuration(entry.durationMs);
        if (entry.isVideo() && !duration.isEmpty()) out.append("\n时长：").append(duration);
        out.append("\n来自：").append(MediaLibrary.deviceLabel(entry));
        out.append("\n状态：").append(entry.missing() ? "文件已删除" : readLabel(entry));
        // There are three outcomes: read shows the description, viewed but not read says it was
        // seen without a description, and otherwise it says not yet viewed.
        out.append("\n\n").append(entry.read() ? "介绍：" + entry.description
                : entry.viewedAt > 0 ? "TA 看过了，还没写介绍。" : "TA 还没有查阅。");
        return out.toString();
    }

    private static String readLabel(MediaLibrary.Entry entry) {
        return entry.read() ? "已读" : "未读";
    }

    /**
     * Video is checked before file; among files, only a PDF MIME type gets its own label.
     */
    private static String kindLabel(MediaLibrary.Entry entry) {
        if (entry.isVideo()) return "视频";
        if (entry.isFile()) return MediaLibrary.isPdf(entry.mime) ? "PDF" : "文件";
        return "图片";
    }

    /**
     * Size is in sp; the colour is resolved from a resource id.
     */
    private TextView text(CharSequence value, float sp, int colorRes) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(this, colorRes));
        return view;
    }

    private int dp(float value) {
        return UiKit.dp(this, value);
    }
}
