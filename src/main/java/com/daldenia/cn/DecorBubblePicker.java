/*
 * Shows a bottom-sheet dialog for picking a chat-bubble skin, applied either as the user-wide
 * default (characterId null) or for one conversation. open builds the sheet at once with a fixed
 * "use default" row and a loading row. load then fetches the owned bubbles on a background thread,
 * or lists locally downloaded packs when there is no token or the request fails, and posts the
 * rows back to the UI thread. A row tap goes to pick, which makes sure the pack is on disk before
 * equipping it, then closes the sheet and runs onChanged. The selected id, the busy flag and the
 * spinners map are shared by row building, refreshMarks and pick.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 气泡样式选择框：列表、缩略预览、下载与应用都在这里，只是选中后写到哪里不同（见 {@link DecorStore#equip}）。
 * <p>
 * 列表优先用服务端返回的“我拥有的气泡”+ 本地包；拿不到时用本地已缓存的包。每行的名字取装扮自身的 name。
 */
final class DecorBubblePicker {
  /**
   * Upper bound passed to the owned-items request, so the list never asks for more than 200
   * bubbles.
   */
  private static final int MAX_ITEMS = 200;

  private final Activity activity;
  /**
   * Decides the target of every read and write to the store: null reads and equips the user
   * default, otherwise only this conversation.
   */
  private final String characterId;/* null = 用户默认 */
  private final Runnable onChanged;

  /**
   * Id of the row shown as selected; 0 or less means the default row. Set in open from the store
   * and may be corrected once load finishes.
   */
  private long selected;
  private Dialog dialog;
  /** 列表容器。 */
  private LinearLayout list;
  /** 下载中某一行的进度环。 */
  private final Map<Long, View> spinners = new HashMap<>();
  private TextView note;
  /**
   * True while a download started by pick is running; further taps are ignored until onReady or
   * onFailed clears it.
   */
  private boolean busy;

  private DecorBubblePicker(Activity activity, String characterId, Runnable onChanged) {
    this.activity = activity;
    this.characterId = characterId;
    this.onChanged = onChanged;
  }

  /** @param characterId null 表示改“默认”，否则是该对话自己的皮肤。 @param ownerName 对方名字（仅标题用）。 */
  static void show(Activity activity, String characterId, String ownerName, Runnable onChanged) {
    // A dialog cannot be shown on an activity that is finishing or destroyed, so the call does
    // nothing then.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    new DecorBubblePicker(activity, characterId, onChanged).open(ownerName);
  }

  /** 入口位上“当前皮肤叫什么”；没装或没名字给兜底。 */
  static String summary(Activity activity, String characterId) {
    // An id of 0 or less means nothing is equipped and gives the default text; an equipped item
    // whose stored name is empty gives the custom fallback text.
    long itemId = characterId == null ? DecorStore.equippedForUser(activity) : DecorStore.equippedFor(activity, characterId);
    if (itemId <= 0) return activity.getString(R.string.decor_summary_default);
    String name = DecorStore.nameOf(activity, itemId);
    return name.isEmpty() ? activity.getString(R.string.decor_summary_custom) : name;
  }

  private void open(String ownerName) {
    // Read before any row is built, because row() compares each id with selected to draw its mark.
    selected = characterId == null
        ? DecorStore.equippedForUser(activity)
        : DecorStore.equippedFor(activity, characterId);

    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    String title = characterId == null
        ? activity.getString(R.string.decor_bubble_picker_title_user)
        : (ownerName == null || ownerName.isEmpty() ? activity.getString(R.string.decor_bubble_picker_title)
            : activity.getString(R.string.decor_bubble_picker_title_character, ownerName));
    LinearLayout content = UiKit.sheetContent(activity, title);

    note = UiKit.stateText(activity, "");
    note.setVisibility(View.GONE);
    list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
    // Scroll area gets a fixed height of 55% of the screen, e.g. 2000 px tall gives 1100 px, so a
    // long list scrolls while the footer and cancel button stay in view.
    int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f);
    content.addView(scroll, new LinearLayout.LayoutParams(-1, maxHeight));
    content.addView(note, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout footer = new LinearLayout(activity);
    footer.setOrientation(LinearLayout.HORIZONTAL);
    footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.setPadding(dp(4), dp(10), dp(4), dp(4));
    TextView more = new TextView(activity);
    more.setText(R.string.decor_picker_more);
    more.setTextSize(13f);
    more.setTextColor(color(R.color.text_secondary));
    // Width 0 with weight 1 lets the hint take the spare width and pushes the shop link to the
    // right end.
    footer.addView(more, new LinearLayout.LayoutParams(0, -2, 1));
    TextView shop = new TextView(activity);
    shop.setText(activity.getString(R.string.decor_go_shop) + " ›");
    shop.setTextSize(15f);
    shop.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    shop.setTextColor(color(R.color.brand_green_deep));
    shop.setPadding(dp(8), dp(6), 0, dp(6));
    // The sheet is dismissed before the shop opens, so it is not left open behind the shop screen.
    shop.setOnClickListener(v -> {
      dialog.dismiss();
      activity.startActivity(DecorShopActivity.intent(activity, "bubble"));
    });
    footer.addView(shop, new LinearLayout.LayoutParams(-2, -2));
    // The footer views are always built but only added when the shop feature flag is on.
    if (FeatureFlags.decorShop(activity)) content.addView(footer, new LinearLayout.LayoutParams(-1, -2));

    TextView cancel = new TextView(activity);
    cancel.setText(R.string.auth_cancel);
    UiKit.styleButton(cancel, false);
    cancel.setOnClickListener(v -> dialog.dismiss());
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-1, dp(46));
    cancelParams.topMargin = dp(10);
    content.addView(cancel, cancelParams);

    dialog.setContentView(content);
    UiKit.prepareSheet(dialog);
    dialog.show();
    UiKit.layoutSheet(dialog);

    // “使用默认样式”是永远在的一行；列表异步填。
    list.addView(row(0, activity.getString(R.string.decor_bubble_default), null, ""));
    View loadingView = UiKit.loadingRow(activity, activity.getString(R.string.decor_loading));
    list.addView(loadingView, new LinearLayout.LayoutParams(-1, -2));
    // The loading row is passed along so load can remove exactly that view when results arrive.
    load(loadingView);
  }

  private void load(View loadingView) {
    // The token is read on the calling thread; an empty token skips the network and goes straight
    // to the offline branch.
    Context app = activity.getApplicationContext();
    String token = AuthSession.getSessionToken(app);
    DecorStore.runInBackground(() -> {
      List<DecorItem> owned = null;
      if (!token.isEmpty()) {
        // Any exception leaves owned null, which takes the same offline path as a missing token.
        try { owned = DecorApi.mineAllBlocking(token, "bubble", MAX_ITEMS); }
        catch (Exception ignored) { owned = null; }
      }
      List<Entry> entries = new ArrayList<>();
      boolean ownedLoaded = owned != null;
      if (ownedLoaded) {
        // The store is only told which ids the server still reports, and given the owned list,
        // when that list was obtained; offline runs leave local packs untouched.
        Set<Long> live = new HashSet<>();
        for (DecorItem item : owned) live.add(item.id);
        DecorStore.forgetMissing(app, live);
        DecorStore.refreshOutdated(app, owned);
        for (DecorItem item : owned) {
          // The pack is null for an owned bubble not yet on disk; row() then shows the
          // not-downloaded hint and the server cover.
          entries.add(new Entry(item.id, item.name, item.coverUrl, DecorBubblePack.load(app, item.id)));
        }
      } else {
        // 离线兜底：只能列出已下载过的，但至少“用默认”和已有皮肤都在。
        for (DecorStore.LocalPack local : DecorStore.localPacks(app, "bubble")) {
          // Offline entries have no cover, so a local pack that fails to load shows an empty
          // thumbnail.
          entries.add(new Entry(local.itemId, local.name, "", DecorBubblePack.load(app, local.itemId)));
        }
      }
      // Layer bitmaps are decoded here on the background thread, before the rows that draw them
      // are built.
      for (Entry entry : entries) if (entry.pack != null) entry.pack.warmUp();
      boolean loaded = ownedLoaded;
      activity.runOnUiThread(() -> {
        // If the sheet was closed or the activity died during loading, the results are dropped.
        if (!alive()) return;
        list.removeView(loadingView);
        if (loaded) {
          // The equipped id is read again, because the store calls above ran after open read it;
          // marks are only redrawn when it differs.
          long equipped = characterId == null
              ? DecorStore.equippedForUser(app) : DecorStore.equippedFor(app, characterId);
          if (equipped != selected) {
            selected = equipped;
            refreshMarks();
          }
        } else {
          // 离线：只列出已下载的，拿不到“我拥有什么”，提示列表不完整。
          note.setText(R.string.decor_picker_offline);
          note.setVisibility(View.VISIBLE);
        }
        for (Entry entry : entries) {
          list.addView(row(entry.id, entry.name, entry.pack, entry.cover));
        }
        // The empty note is shown only for an online result; offline the offline note is shown
        // instead.
        if (entries.isEmpty() && loaded) {
          note.setText(R.string.decor_picker_empty);
          note.setVisibility(View.VISIBLE);
        }
      });
    });
  }

  /** 一行 = 名字在上，预览在下；行首是选中小圆点。 */
  private View row(long itemId, String name, DecorBubblePack pack, String cover) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(dp(10), dp(10), dp(10), dp(12));
    row.setBackgroundResource(R.drawable.background_sheet_option);
    // The Long tag is how refreshMarks tells skin rows apart from the loading row.
    row.setTag(itemId);

    LinearLayout head = new LinearLayout(activity);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView mark = new TextView(activity);
    mark.setTag("mark");
    mark.setTextSize(17f);
    mark.setGravity(Gravity.CENTER);
    head.addView(mark, new LinearLayout.LayoutParams(dp(24), dp(24)));
    TextView label = new TextView(activity);
    // 没有名字时显示“自定义”兜底文案。
    label.setText(name.isEmpty() ? activity.getString(R.string.decor_summary_custom) : name);
    label.setTextSize(15f);
    label.setTextColor(color(R.color.text_primary));
    label.setSingleLine(true);
    label.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
    labelParams.setMarginStart(dp(8));
    head.addView(label, labelParams);
    // Owned but not downloaded; the default row (id 0) never gets this hint.
    if (itemId > 0 && pack == null) {
      // 这套还没下载到本地，标出来。
      TextView hint = new TextView(activity);
      hint.setText(R.string.decor_picker_not_downloaded);
      hint.setTextSize(12f);
      hint.setTextColor(color(R.color.text_secondary));
      head.addView(hint, new LinearLayout.LayoutParams(-2, -2));
    }
    View spinner = UiKit.spinner(activity);
    spinner.setVisibility(View.GONE);
    LinearLayout.LayoutParams spinParams = new LinearLayout.LayoutParams(dp(20), dp(20));
    spinParams.setMarginStart(dp(8));
    head.addView(spinner, spinParams);
    // Keyed by item id, so pick can show the spinner of the tapped row; a repeated id would keep
    // only the last row's spinner.
    spinners.put(itemId, spinner);
    row.addView(head, new LinearLayout.LayoutParams(-1, -2));

    // 预览：有包时渲染样片；没下载时显示服务端给的封面。
    View preview;
    // Same condition as the hint: a 64 dp rounded tile with the server cover, loaded only when a
    // cover URL is present.
    if (itemId > 0 && pack == null) {
      android.widget.FrameLayout thumb = new android.widget.FrameLayout(activity);
      android.graphics.drawable.GradientDrawable tBg = new android.graphics.drawable.GradientDrawable();
      tBg.setColor(color(R.color.line_soft));
      tBg.setCornerRadius(dp(10));
      thumb.setBackground(tBg);
      thumb.setClipToOutline(true);
      ImageView timg = new ImageView(activity);
      timg.setScaleType(ImageView.ScaleType.FIT_CENTER);
      thumb.addView(timg, new android.widget.FrameLayout.LayoutParams(-1, -1));
      if (!cover.isEmpty()) RemoteImage.load(activity, timg, cover, 240);
      LinearLayout tholder = new LinearLayout(activity);
      tholder.addView(thumb, new LinearLayout.LayoutParams(dp(64), dp(64)));
      preview = tholder;
    } else {
      // Reached with a null pack only for the default row, which then gets the plain bubbles at
      // 0.8 scale and no time.
      preview = DecorBubblePreview.create(activity, pack, 0.8f, false);
    }
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
    previewParams.setMargins(dp(32), dp(8), dp(4), 0);
    row.addView(preview, previewParams);
    row.setContentDescription(name);
    row.setOnClickListener(v -> pick(itemId, name));
    // Marks the row as it is built; later selection changes go through refreshMarks.
    mark(row, itemId == selected);
    return row;
  }

  private void mark(View row, boolean on) {
    TextView mark = row.findViewWithTag("mark");
    if (mark == null) return;
    // Filled dot in brand green for the selected row, hollow dot in hint color for the rest.
    mark.setText(on ? "●" : "○");
    mark.setTextColor(color(on ? R.color.brand_green : R.color.text_hint));
  }

  private void refreshMarks() {
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      // Only rows tagged with a Long id are compared, so the loading row is skipped.
      if (child.getTag() instanceof Long) mark(child, (long) child.getTag() == selected);
    }
  }

  private void pick(long itemId, String name) {
    if (busy) return;
    // Ids of 0 or less reset to the default right away: no download, no busy flag, no spinner.
    if (itemId <= 0) {
      DecorStore.equip(activity, characterId, 0L, null);
      finish(activity.getString(R.string.decor_bubble_reset));
      return;
    }
    busy = true;
    View spinner = spinners.get(itemId);
    if (spinner != null) spinner.setVisibility(View.VISIBLE);
    // The tapped row's spinner runs until the pack is ready or the download fails; busy blocks
    // other taps meanwhile.
    DecorStore.ensurePackAsync(activity, itemId, new DecorStore.PackCallback() {
      @Override public void onReady(File dir) {
        busy = false;
        if (spinner != null) spinner.setVisibility(View.GONE);
        // The skin is equipped even if the sheet has since closed.
        DecorStore.equip(activity, characterId, itemId, name);
        // With the sheet still open, finish closes it, shows the toast and runs onChanged;
        // otherwise only onChanged runs.
        if (alive()) finish(activity.getString(R.string.decor_bubble_applied, name));
        else if (onChanged != null) onChanged.run();
      }

      @Override public void onFailed(String message) {
        busy = false;
        if (spinner != null) spinner.setVisibility(View.GONE);
        // 没下载成功就不改选中。
        UiKit.toast(activity, message == null || message.isEmpty()
            ? activity.getString(R.string.decor_picker_failed) : message, false);
      }
    });
  }

  /**
   * Common end of a successful pick: close the sheet if it is showing, toast, then notify the
   * caller.
   */
  private void finish(String message) {
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    UiKit.toast(activity, message, true);
    if (onChanged != null) onChanged.run();
  }

  private boolean alive() {
    // Results are only applied to the views while the sheet is showing and the activity is alive.
    return dialog != null && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed();
  }

  private int color(int res) { return ContextCompat.getColor(activity, res); }

  private int dp(float value) { return UiKit.dp(activity, value); }

  /**
   * One list entry, built off the UI thread; null name and cover become "", so row() can call
   * isEmpty on both.
   */
  private static final class Entry {
    final long id;
    final String name;
    final String cover;
    final DecorBubblePack pack;
    Entry(long id, String name, String cover, DecorBubblePack pack) {
      this.id = id; this.name = name == null ? "" : name;
      this.cover = cover == null ? "" : cover; this.pack = pack;
    }
  }
}
