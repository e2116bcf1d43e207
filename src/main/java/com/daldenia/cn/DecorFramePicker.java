/*
 * Shows a bottom-sheet dialog for choosing an avatar frame for the user or for one character, and
 * equips the choice. open builds the sheet with a fixed none row and a loading row. load then
 * decodes the avatar and fetches owned frames off the UI thread, falling back to locally stored
 * packs when there is no token or the fetch fails, and adds one row per entry back on the UI
 * thread. Selection state is shared through selected, the Long tags on rows and the spinners map.
 * pick obtains the pack through DecorStore.ensurePackAsync, equips it and closes through finish,
 * while busy blocks further taps.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 头像框选择框：与气泡选择框同一套流程（见 {@link DecorBubblePicker}），预览是套上框的头像，
 * 选中后写到 {@link DecorStore#equipFrame}。
 */
final class DecorFramePicker {
  /**
   * Upper bound on how many owned frames one server fetch may return.
   */
  private static final int MAX_ITEMS = 200;
  /** 行内头像预览的边长。 */
  private static final int PREVIEW_DP = 52;

  private final Activity activity;
  private final String characterId;/* null = 用户自己 */
  private final String ownerName;
  private final String avatarUri;
  private final Runnable onChanged;

  /** 带实心点的行；0 或以下是“不佩戴”。 */
  private long selected;
  private Dialog dialog;
  private LinearLayout list;
  /**
   * One spinner per row keyed by item id; the none row sits under 0, and a repeated id replaces
   * the earlier entry.
   */
  private final Map<Long, View> spinners = new HashMap<>();
  /**
   * Status line under the list, hidden until it shows the offline or empty message.
   */
  private TextView note;
  /** 一次只下载一个包；下载中忽略所有点选。 */
  private boolean busy;
  /** 行内预览共用的头像；解码前为 null，显示吉祥物占位。 */
  private Bitmap avatar;

  private DecorFramePicker(Activity activity, String characterId, String ownerName, String avatarUri,
                           Runnable onChanged) {
    this.activity = activity;
    this.characterId = characterId;
    this.ownerName = ownerName;
    this.avatarUri = avatarUri;
    this.onChanged = onChanged;
  }

  /**
   * @param characterId null 表示给自己选，否则是该角色的头像框
   * @param ownerName 角色名（标题和提示用）
   * @param avatarUri 预览用的头像
   */
  static void show(Activity activity, String characterId, String ownerName, String avatarUri,
                   Runnable onChanged) {
    // Nothing opens for a missing, finishing or destroyed activity.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    new DecorFramePicker(activity, characterId, ownerName, avatarUri, onChanged).open();
  }

  /** 入口卡上“当前戴的框叫什么”；没戴或没名字给兜底。 */
  static String summary(Context context, String characterId) {
    // A null characterId reads the user's own frame; an id of 0 or below means none and gives the
    // default text.
    long itemId = characterId == null ? DecorStore.frameForUser(context) : DecorStore.frameFor(context, characterId);
    if (itemId <= 0) return context.getString(R.string.decor_summary_default);
    String name = DecorStore.nameOf(context, itemId);
    // An equipped frame whose stored name is empty falls back to the custom label.
    return name.isEmpty() ? context.getString(R.string.decor_summary_custom) : name;
  }

  /**
   * 阻塞：把头像解码成长边不超过 {@code maxEdge} 的位图；空地址、读不到或解不出都返回 null。
   * 须在后台线程调用。
   */
  static Bitmap decodeAvatar(Context context, String uri, int maxEdge) {
    if (context == null || uri == null || uri.isEmpty()) return null;
    try {
      Uri parsed = Uri.parse(uri);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      // The first pass reads only the image size, so the sample size is chosen before any pixels
      // are decoded.
      bounds.inJustDecodeBounds = true;
      try (InputStream input = AppStorage.openMediaInput(context, parsed)) {
        BitmapFactory.decodeStream(input, null, bounds);
      }
      // A stream that is not a decodable image leaves the size unset or negative, which ends here
      // with null.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // maxEdge is clamped to at least 1 before BitmapSampling.forMaxEdge picks the subsampling
      // factor from the real size.
      options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, Math.max(1, maxEdge));
      // The stream is opened again because the first pass has already read it.
      try (InputStream input = AppStorage.openMediaInput(context, parsed)) {
        return BitmapFactory.decodeStream(input, null, options);
      }
    } catch (Exception | OutOfMemoryError e) {
      // Any exception or out-of-memory error yields null, which in load leaves the mascot
      // placeholder in place.
      return null;
    }
  }

  private void open() {
    // The equipped frame is read first so marks are right before the network answers; load may
    // update it later.
    selected = characterId == null
        ? DecorStore.frameForUser(activity)
        : DecorStore.frameFor(activity, characterId);

    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The user's sheet has its own title; a character's sheet names the character when a name is
    // given.
    String title = characterId == null
        ? activity.getString(R.string.decor_frame_card_user)
        : (ownerName == null || ownerName.isEmpty() ? activity.getString(R.string.decor_frame_picker_title)
            : activity.getString(R.string.decor_frame_picker_title_character, ownerName));
    LinearLayout content = UiKit.sheetContent(activity, title);

    note = UiKit.stateText(activity, "");
    note.setVisibility(View.GONE);
    list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
    // The scroll area is fixed at 55 percent of the screen height; e.g. 2000 px gives 1100 px,
    // even when the list is shorter.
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
    footer.addView(more, new LinearLayout.LayoutParams(0, -2, 1));
    TextView shop = new TextView(activity);
    shop.setText(activity.getString(R.string.decor_go_shop) + " ›");
    shop.setTextSize(15f);
    shop.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    shop.setTextColor(color(R.color.brand_green_deep));
    shop.setPadding(dp(8), dp(6), 0, dp(6));
    // Going to the shop closes the sheet first, then opens the shop with the frame category.
    shop.setOnClickListener(v -> {
      dialog.dismiss();
      activity.startActivity(DecorShopActivity.intent(activity, "frame"));
    });
    footer.addView(shop, new LinearLayout.LayoutParams(-2, -2));
    // The footer, shop link included, is added only when the shop feature flag is on.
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

    // “不佩戴”永远在；列表异步填。
    list.addView(row(0, activity.getString(R.string.decor_frame_none), null, ""));
    View loadingView = UiKit.loadingRow(activity, activity.getString(R.string.decor_loading));
    list.addView(loadingView, new LinearLayout.LayoutParams(-1, -2));
    // The loading row is passed on so load can remove exactly that view once results arrive.
    load(loadingView);
  }

  private void load(View loadingView) {
    Context app = activity.getApplicationContext();
    String token = AuthSession.getSessionToken(app);
    // Avatars decode at twice the preview size; e.g. if dp(52) is 156 px, the long edge is capped
    // at 312 px.
    int avatarEdge = dp(PREVIEW_DP) * 2;
    // This block runs off the UI thread; results go back through runOnUiThread.
    DecorStore.runInBackground(() -> {
      Bitmap face = decodeAvatar(app, avatarUri, avatarEdge);
      List<DecorItem> owned = null;
      // Without a session token the server is not asked, and the offline list is used.
      if (!token.isEmpty()) {
        // Any exception leaves owned null, which also switches to the offline list.
        try { owned = DecorApi.mineAllBlocking(token, "frame", MAX_ITEMS); }
        catch (Exception ignored) { owned = null; }
      }
      List<Entry> entries = new ArrayList<>();
      boolean ownedLoaded = owned != null;
      if (ownedLoaded) {
        Set<Long> live = new HashSet<>();
        for (DecorItem item : owned) live.add(item.id);
        // Only a list that actually came back may take frames off anyone.
        DecorStore.forgetMissingFrames(app, live);
        DecorStore.refreshOutdated(app, owned);
        // Rows follow the server's order; pack is whatever DecorFramePack.load finds locally, and
        // a null pack marks the frame as not downloaded.
        for (DecorItem item : owned) {
          entries.add(new Entry(item.id, item.name, item.coverUrl, DecorFramePack.load(app, item.id)));
        }
      } else {
        // 离线兜底：只列已下载过的框。
        for (DecorStore.LocalPack local : DecorStore.localPacks(app, "frame")) {
          entries.add(new Entry(local.itemId, local.name, "", DecorFramePack.load(app, local.itemId)));
        }
      }
      // Packs are warmed up here, still on the background thread, before any row uses them.
      for (Entry entry : entries) if (entry.pack != null) entry.pack.warmUp();
      boolean loaded = ownedLoaded;
      activity.runOnUiThread(() -> {
        // If the sheet was dismissed or the activity ended during loading, the results are
        // dropped.
        if (!alive()) return;
        avatar = face;
        // Rows built before decoding, such as the none row, now get the decoded avatar.
        refreshFaces();
        list.removeView(loadingView);
        if (loaded) {
          // The equipped id is read again after the background store updates, and marks are
          // redrawn only if it changed.
          long equipped = characterId == null
              ? DecorStore.frameForUser(app) : DecorStore.frameFor(app, characterId);
          if (equipped != selected) {
            selected = equipped;
            refreshMarks();
          }
        } else {
          note.setText(R.string.decor_picker_offline);
          note.setVisibility(View.VISIBLE);
        }
        // New rows go after the none row; row reads selected, so each gets its mark from the
        // refreshed value.
        for (Entry entry : entries) {
          list.addView(row(entry.id, entry.name, entry.pack, entry.cover));
        }
        // The empty note shows only for a fetched list with no frames; offline mode already shows
        // its own note.
        if (entries.isEmpty() && loaded) {
          note.setText(R.string.decor_picker_empty);
          note.setVisibility(View.VISIBLE);
        }
      });
    });
  }

  /** 一行 = 选中点 + 套框头像 + 名字。 */
  private View row(long itemId, String name, DecorFramePack pack, String cover) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(10), dp(12), dp(10), dp(12));
    row.setBackgroundResource(R.drawable.background_sheet_option);
    row.setClipChildren(false);
    row.setClipToPadding(false);
    // refreshMarks recognises option rows by this boxed Long tag.
    row.setTag(itemId);

    TextView mark = new TextView(activity);
    mark.setTag("mark");
    mark.setTextSize(17f);
    mark.setGravity(Gravity.CENTER);
    row.addView(mark, new LinearLayout.LayoutParams(dp(24), dp(24)));

    FrameLayout slot = new FrameLayout(activity);
    slot.setClipChildren(false);
    slot.setClipToPadding(false);
    LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(dp(PREVIEW_DP + 16), dp(PREVIEW_DP + 16));
    slotParams.setMarginStart(dp(8));
    row.addView(slot, slotParams);
    // A real frame with no local pack shows the server cover in a rounded square instead of a
    // framed avatar.
    if (itemId > 0 && pack == null) {
      // 还没下载：显示服务端给的封面。
      ImageView thumb = new ImageView(activity);
      thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(color(R.color.line_soft));
      bg.setCornerRadius(dp(10));
      thumb.setBackground(bg);
      thumb.setClipToOutline(true);
      // An empty cover leaves only the tinted placeholder.
      if (!cover.isEmpty()) RemoteImage.load(activity, thumb, cover, 240);
      slot.addView(thumb, new FrameLayout.LayoutParams(dp(PREVIEW_DP), dp(PREVIEW_DP), Gravity.CENTER));
    } else {
      ImageView face = new ImageView(activity);
      face.setTag("face");
      face.setScaleType(ImageView.ScaleType.CENTER_CROP);
      GradientDrawable circle = new GradientDrawable();
      circle.setShape(GradientDrawable.OVAL);
      circle.setColor(color(R.color.placeholder_default));
      face.setBackground(circle);
      face.setClipToOutline(true);
      applyFace(face);
      // The frame wrapper needs a parent in place before it can take over the face's slot.
      int size = pack == null ? dp(PREVIEW_DP) : Math.round(dp(PREVIEW_DP) * pack.avatarSize / pack.canvas);
      slot.addView(face, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
      // The none row and rows without a pack keep a plain round face.
      if (pack != null) DecorFrameView.attach(face, pack, 2);
    }

    TextView label = new TextView(activity);
    label.setText(name.isEmpty() ? activity.getString(R.string.decor_summary_custom) : name);
    label.setTextSize(15f);
    label.setTextColor(color(R.color.text_primary));
    label.setSingleLine(true);
    label.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
    labelParams.setMarginStart(dp(12));
    row.addView(label, labelParams);
    // The not-downloaded hint uses the same condition as the cover thumbnail.
    if (itemId > 0 && pack == null) {
      TextView hint = new TextView(activity);
      hint.setText(R.string.decor_picker_not_downloaded);
      hint.setTextSize(12f);
      hint.setTextColor(color(R.color.text_secondary));
      row.addView(hint, new LinearLayout.LayoutParams(-2, -2));
    }
    View spinner = UiKit.spinner(activity);
    spinner.setVisibility(View.GONE);
    LinearLayout.LayoutParams spinParams = new LinearLayout.LayoutParams(dp(20), dp(20));
    spinParams.setMarginStart(dp(8));
    row.addView(spinner, spinParams);
    // Kept so pick can show the tapped row's spinner.
    spinners.put(itemId, spinner);

    row.setContentDescription(name);
    // Taps go through pick, which ignores them while busy.
    row.setOnClickListener(v -> pick(itemId, name));
    // The mark starts from the current value of selected.
    mark(row, itemId == selected);
    return row;
  }

  private void applyFace(ImageView face) {
    // Before decoding finishes, or if it fails, the mascot image stands in.
    if (avatar != null) face.setImageBitmap(avatar);
    else face.setImageResource(R.drawable.default_avatar_mascot);
  }

  private void refreshFaces() {
    for (int i = 0; i < list.getChildCount(); i++) {
      // Only rows with a view tagged face pass the type check; the loading row and cover-only rows
      // are skipped.
      View face = list.getChildAt(i).findViewWithTag("face");
      if (face instanceof ImageView) applyFace((ImageView) face);
    }
  }

  private void mark(View row, boolean on) {
    TextView mark = row.findViewWithTag("mark");
    // Rows without a mark view are left alone.
    if (mark == null) return;
    mark.setText(on ? "●" : "○");
    mark.setTextColor(color(on ? R.color.brand_green : R.color.text_hint));
  }

  private void refreshMarks() {
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      // Only children tagged with a Long are treated as option rows; other list children are
      // skipped.
      if (child.getTag() instanceof Long) mark(child, (long) child.getTag() == selected);
    }
  }

  private void pick(long itemId, String name) {
    // While a download runs, every tap is ignored, the none row included.
    if (busy) return;
    if (itemId <= 0) {
      // Choosing none equips id 0 with no name at once, without a download.
      DecorStore.equipFrame(activity, characterId, 0L, null);
      finish(activity.getString(R.string.decor_frame_reset));
      return;
    }
    // busy is cleared in both callbacks, so a failed download frees the picker again.
    busy = true;
    View spinner = spinners.get(itemId);
    if (spinner != null) spinner.setVisibility(View.VISIBLE);
    DecorStore.ensurePackAsync(activity, itemId, new DecorStore.PackCallback() {
      @Override public void onReady(File dir) {
        busy = false;
        if (spinner != null) spinner.setVisibility(View.GONE);
        // The frame is equipped even if the sheet closed during the download; only the dismiss and
        // toast depend on alive, and onChanged still runs either way.
        DecorStore.equipFrame(activity, characterId, itemId, name);
        if (alive()) finish(characterId == null || ownerName == null || ownerName.isEmpty()
            ? activity.getString(R.string.decor_frame_equipped_user, name)
            : activity.getString(R.string.decor_frame_equipped_character, ownerName, name));
        else if (onChanged != null) onChanged.run();
      }

      @Override public void onFailed(String message) {
        busy = false;
        if (spinner != null) spinner.setVisibility(View.GONE);
        // A failure keeps the sheet open and shows the given message, or a generic one when it is
        // null or empty.
        UiKit.toast(activity, message == null || message.isEmpty()
            ? activity.getString(R.string.decor_picker_failed) : message, false);
      }
    });
  }

  private void finish(String message) {
    // The dismiss is guarded so finish also works after the sheet has already closed.
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    UiKit.toast(activity, message, true);
    // onChanged runs after each successful equip or reset that passes through here.
    if (onChanged != null) onChanged.run();
  }

  private boolean alive() {
    // Alive means the sheet is still showing and the activity is neither finishing nor destroyed.
    return dialog != null && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed();
  }

  private int color(int res) { return ContextCompat.getColor(activity, res); }

  private int dp(float value) { return UiKit.dp(activity, value); }

  /**
   * Data for one list row, built on the background thread and read on the UI thread.
   */
  private static final class Entry {
    final long id;
    final String name;
    final String cover;
    final DecorFramePack pack;
    Entry(long id, String name, String cover, DecorFramePack pack) {
      // Null name and cover become empty strings, so row can call isEmpty on them.
      this.id = id; this.name = name == null ? "" : name;
      this.cover = cover == null ? "" : cover; this.pack = pack;
    }
  }
}
