/*
 * Shows one character's emotion library and lets the user edit it by hand. Each resume loads the
 * library on a single background thread, then rebuilds the scroll content on the main thread: a
 * current-emotion card, one card per emotion with the current one first, the newest changes, and a
 * clear button. The editor dialog saves through saveManual and shows any error inline.
 * Set-current, delete and clear go through runManual, which shows a toast and, on success, pushes
 * through SyncGate before reloading. Loads and writes share one thread, so a reload queued after a
 * write sees that write.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 情绪库：当前角色的所有情绪条目 + 当前情绪 + 变迁历史，支持手动增/改/删/设当前。
 * 本页所有操作都按当前打开的 characterId 作用。
 */
public final class EmotionLibraryActivity extends AppCompatActivity {
  /**
   * Intent extra key for the character id; a missing or empty value makes onCreate close the page
   * before building any views.
   */
  public static final String EXTRA_CHARACTER_ID = "character_id";

  /** 变迁历史最多展示最近 30 条（新→旧）。 */
  private static final int SHOWN_CHANGES = 30;

  /**
   * Set once in onCreate and read by every load and every manual write, so all actions on this
   * page apply to that one character.
   */
  private String characterId;
  /**
   * Stays null when onCreate finishes early on a bad id; reload checks for null so it does nothing
   * in that case.
   */
  private LinearLayout content;
  /** 单线程后台队列：加载与手动写入串行执行。 */
  private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
  /**
   * Becomes true inside the SyncGate callback just before it calls finish again, so that second
   * call skips the gate and really finishes.
   */
  private boolean syncedBeforeFinish;

  /**
   * When SyncGate.beforeFinish returns true it has taken over and returns here without finishing;
   * its callback later re-enters with the flag set. When it returns false, or the flag is already
   * set, the activity finishes at once, so the gate is passed at most once.
   */
  @Override
  public void finish() {
    if (!syncedBeforeFinish && SyncGate.beforeFinish(this, () -> {
      syncedBeforeFinish = true;
      finish();
    })) {
      return;
    }
    super.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    characterId = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
    // SyncGate.enter runs before the id check, so it is called even for a page that is about to
    // close.
    SyncGate.enter(this, characterId, false, false, null);
    if (characterId == null || characterId.isEmpty()) {
      finish();
      return;
    }

    // The root is a column with a fixed 56dp nav bar above a scroll area that takes all remaining
    // height through weight 1 and height 0.
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(getColor(R.color.page_background));

    TextView add = text(getString(R.string.emotion_library_new), 15, R.color.brand_green_deep, false);
    add.setGravity(Gravity.CENTER);
    add.setPadding(dp(10), 0, dp(4), 0);
    // Passing null to showEditor means create a new entry rather than edit one.
    add.setOnClickListener(v -> showEditor(null));
    root.addView(
        UiKit.navBar(this, getString(R.string.emotion_library_title), v -> finish(), add),
        new LinearLayout.LayoutParams(-1, dp(56)));

    ScrollView scroll = new ScrollView(this);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setClipToPadding(false);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(4), dp(16), dp(36));
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    setContentView(root);
    UiKit.applyPageChrome(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloading on every resume, not only in onCreate, refreshes the page after returning from
    // another screen; the first load also happens here.
    reload();
  }

  @Override
  protected void onDestroy() {
    // shutdown lets queued loads and writes run to the end but accepts no new tasks; reload checks
    // isShutdown so later calls do nothing.
    ioExecutor.shutdown();
    super.onDestroy();
  }

  // ---- 数据加载（后台读取，回主线程渲染）----

  private void reload() {
    // Reads the library on the I/O thread and hands the snapshot to render on the main thread,
    // queued behind any pending write.
    if (content == null || ioExecutor.isShutdown()) {
      return;
    }
    final String cid = characterId;
    ioExecutor.execute(
        () -> {
          EmotionLibrary.Library library = EmotionLibrary.load(this, cid);
          runOnUiThread(
              () -> {
                // The page may have closed while the library was loading; rendering is skipped so
                // a dead view tree is not touched.
                if (isFinishing() || isDestroyed()) {
                  return;
                }
                render(library);
              });
        });
  }

  /**
   * Throws away all content views and rebuilds them from the snapshot. The tool-off warning
   * appears only when the tool_emotion plugin setting is off, and the empty card appears only when
   * the library is empty.
   */
  private void render(EmotionLibrary.Library library) {
    content.removeAllViews();

    // 情绪工具关闭时的提示
    if (!PluginSettings.isEnabled(this, "tool_emotion")) {
      TextView off = UiKit.stateText(this, getString(R.string.emotion_library_tool_off));
      off.setTextColor(getColor(R.color.danger_red));
      content.addView(off, margins(0, 4, 0, 10));
    }

    // 当前情绪卡
    content.addView(currentCard(library), new LinearLayout.LayoutParams(-1, -2));

    // 情绪条目区
    content.addView(
        UiKit.sectionLabel(
            this, getString(R.string.emotion_library_all, library.emotions.size()), null),
        margins(0, 22, 0, 8));
    if (library.isEmpty()) {
      LinearLayout card = UiKit.groupCard(this);
      TextView empty = text(getString(R.string.emotion_library_none), 14, R.color.text_secondary, false);
      empty.setPadding(dp(16), dp(14), dp(16), dp(14));
      card.addView(empty);
      content.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }
    // Display order puts the current entry first, then the others in library order; it skips the
    // current entry by reference so it is not listed twice. Example: emotions [A, B, C] with B
    // current gives [B, A, C].
    List<EmotionLibrary.Emotion> ordered = new ArrayList<>();
    EmotionLibrary.Emotion currentEntry = library.currentEmotion();
    if (currentEntry != null) {
      ordered.add(currentEntry);
    }
    for (EmotionLibrary.Emotion emotion : library.emotions) {
      if (emotion != currentEntry) {
        ordered.add(emotion);
      }
    }
    for (int i = 0; i < ordered.size(); i++) {
      EmotionLibrary.Emotion emotion = ordered.get(i);
      // The first card gets no top margin and later cards get 12dp; the current entry is marked so
      // its card shows the badge and has no set-current button.
      content.addView(
          emotionCard(emotion, emotion == currentEntry),
          margins(0, i == 0 ? 0 : 12, 0, 0));
    }

    // 变迁历史
    content.addView(
        UiKit.sectionLabel(this, getString(R.string.emotion_library_changes)), margins(0, 22, 0, 8));
    content.addView(changesCard(library.changes), new LinearLayout.LayoutParams(-1, -2));

    // 清空情绪库
    if (!library.isEmpty()) {
      LinearLayout clearCard = UiKit.groupCard(this);
      TextView clear = text(getString(R.string.emotion_library_clear), 16, R.color.danger_red, false);
      clear.setGravity(Gravity.CENTER);
      clear.setBackgroundResource(R.drawable.background_list_row);
      clear.setOnClickListener(
          v -> UiKit.confirmAction(
              this,
              getString(R.string.emotion_library_clear_title),
              getString(R.string.emotion_library_clear_message),
              getString(R.string.emotion_library_clear_confirm),
              true,
              () -> runManual(() -> EmotionLibrary.clearManual(this, characterId), R.string.emotion_library_cleared)));
      clearCard.addView(clear, new LinearLayout.LayoutParams(-1, dp(52)));
      content.addView(clearCard, margins(0, 20, 0, 0));
    }
  }

  /**
   * With no current emotion, the card shows a "none" title and a hint that differs for an empty
   * library and for one with entries but none selected. Otherwise it shows the name, how long it
   * has been held, and the recovery field.
   */
  private View currentCard(EmotionLibrary.Library library) {
    LinearLayout card = UiKit.groupCard(this);
    card.setPadding(dp(16), dp(14), dp(16), dp(16));
    card.addView(text(getString(R.string.emotion_library_current_label), 13, R.color.text_secondary, false));
    EmotionLibrary.Emotion current = library.currentEmotion();
    if (current == null) {
      card.addView(
          text(getString(R.string.emotion_library_current_none), 20, R.color.text_primary, true),
          margins(0, 4, 0, 0));
      TextView hint =
          text(
              getString(
                  library.isEmpty()
                      ? R.string.emotion_library_current_empty_hint
                      : R.string.emotion_library_current_unselected_hint),
              13,
              R.color.text_secondary,
              false);
      hint.setLineSpacing(0, 1.3f);
      card.addView(hint, margins(0, 6, 0, 0));
      return card;
    }
    card.addView(text(current.name, 22, R.color.brand_green_deep, true), margins(0, 4, 0, 0));
    // Any held value of zero or less uses the separate zero text instead of the counted one.
    String held =
        library.held > 0
            ? getString(R.string.emotion_library_held, library.held)
            : getString(R.string.emotion_library_held_zero);
    // When since is positive the formatted start time is combined with the held text; otherwise
    // only the held text is shown.
    String meta =
        library.since > 0
            ? getString(R.string.emotion_library_since, EmotionLibrary.formatTime(library.since), held)
            : held;
    card.addView(text(meta, 13, R.color.text_secondary, false), margins(0, 4, 0, 0));
    card.addView(field(R.string.emotion_library_recovery, current.recovery), margins(0, 12, 0, 0));
    return card;
  }

  /**
   * Each card shows name, a current badge when flagged, recovery, state and rules, and the update
   * time only when updatedAt is positive. Below a divider, the equal-weight action buttons follow:
   * the current entry has only edit and delete, the others also get set-current. Delete asks for
   * confirmation, with its own message when the entry is the current one.
   */
  private View emotionCard(EmotionLibrary.Emotion emotion, boolean current) {
    LinearLayout group = UiKit.groupCard(this);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(14), dp(16), dp(8));
    group.addView(body, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout head = new LinearLayout(this);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(text(emotion.name, 17, R.color.text_primary, true));
    if (current) {
      TextView chip = text(getString(R.string.emotion_library_badge_current), 11, R.color.brand_green_deep, true);
      GradientDrawable pill = new GradientDrawable();
      // A 999dp corner radius is larger than half the chip's height, so both ends are drawn fully
      // rounded.
      pill.setCornerRadius(dp(999));
      pill.setColor(getColor(R.color.brand_green_soft));
      chip.setBackground(pill);
      chip.setPadding(dp(8), dp(2), dp(8), dp(2));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
      lp.setMarginStart(dp(8));
      head.addView(chip, lp);
    }
    body.addView(head);
    body.addView(field(R.string.emotion_library_recovery, emotion.recovery), margins(0, 10, 0, 0));
    body.addView(field(R.string.emotion_library_state, emotion.state), margins(0, 10, 0, 0));
    body.addView(field(R.string.emotion_library_rules, emotion.rules), margins(0, 10, 0, 0));
    if (emotion.updatedAt > 0) {
      body.addView(
          text(
              getString(R.string.emotion_library_updated, EmotionLibrary.formatTime(emotion.updatedAt)),
              12,
              R.color.text_secondary,
              false),
          margins(0, 10, 0, 0));
    }

    group.addView(UiKit.rowDivider(this, 0));
    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    if (!current) {
      actions.addView(
          action(R.string.emotion_library_set_current, R.color.brand_green_deep, v ->
              runManual(() -> EmotionLibrary.setCurrentManual(this, characterId, emotion.name),
                  R.string.emotion_library_current_set)),
          new LinearLayout.LayoutParams(0, dp(46), 1));
    }
    actions.addView(
        action(R.string.emotion_library_edit, R.color.text_primary, v -> showEditor(emotion)),
        new LinearLayout.LayoutParams(0, dp(46), 1));
    actions.addView(
        action(R.string.emotion_library_delete, R.color.danger_red, v ->
            UiKit.confirmAction(
                this,
                getString(R.string.emotion_library_delete_title, emotion.name),
                getString(current
                    ? R.string.emotion_library_delete_current_message
                    : R.string.emotion_library_delete_message),
                getString(R.string.emotion_library_delete),
                true,
                () -> runManual(() -> EmotionLibrary.deleteManual(this, characterId, emotion.name),
                    R.string.emotion_library_deleted))),
        new LinearLayout.LayoutParams(0, dp(46), 1));
    group.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    return group;
  }

  /**
   * Walks the list from its end backward, showing the newest entries first if the list is stored
   * oldest-first, and stops after SHOWN_CHANGES rows. Example: 45 changes shows indices 44 down to
   * 15. Every row but the first gets a divider above it.
   */
  private View changesCard(List<EmotionLibrary.Change> changes) {
    LinearLayout card = UiKit.groupCard(this);
    if (changes.isEmpty()) {
      TextView empty = text(getString(R.string.emotion_library_changes_empty), 14, R.color.text_secondary, false);
      empty.setPadding(dp(16), dp(14), dp(16), dp(14));
      card.addView(empty);
      return card;
    }
    int shown = 0;
    for (int i = changes.size() - 1; i >= 0 && shown < SHOWN_CHANGES; i--, shown++) {
      EmotionLibrary.Change change = changes.get(i);
      if (shown > 0) {
        card.addView(UiKit.rowDivider(this, 16));
      }
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setPadding(dp(16), dp(10), dp(16), dp(10));
      // The source label is "manual" only for the exact string manual; any other value, including
      // null, gets the model label. Changes with applied false add the rejected marker and turn
      // the line red.
      String meta =
          EmotionLibrary.formatTime(change.at)
              + " · "
              + getString(
                  "manual".equals(change.source)
                      ? R.string.emotion_library_source_manual
                      : R.string.emotion_library_source_model)
              + (change.applied ? "" : " · " + getString(R.string.emotion_library_rejected));
      row.addView(text(meta, 12, change.applied ? R.color.text_secondary : R.color.danger_red, false));
      TextView summary = text(change.summary, 14, R.color.text_primary, false);
      summary.setLineSpacing(0, 1.25f);
      summary.setTextIsSelectable(true);
      row.addView(summary, margins(0, 3, 0, 0));
      // The reason line appears only when non-empty; reason must be non-null here, because isEmpty
      // is called on it.
      if (!change.reason.isEmpty()) {
        TextView reason = text(getString(R.string.emotion_library_reason, change.reason), 13, R.color.text_secondary, false);
        reason.setLineSpacing(0, 1.25f);
        row.addView(reason, margins(0, 2, 0, 0));
      }
      card.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }
    return card;
  }

  /**
   * A labelled, selectable value column; an empty value shows the "unset" placeholder, and value
   * must be non-null.
   */
  private View field(int labelRes, String value) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(text(getString(labelRes), 12, R.color.text_secondary, false));
    TextView v = text(value.isEmpty() ? getString(R.string.emotion_library_unset) : value, 14, R.color.text_primary, false);
    v.setLineSpacing(0, 1.3f);
    v.setTextIsSelectable(true);
    col.addView(v, margins(0, 2, 0, 0));
    return col;
  }

  /**
   * A centred clickable label used for each equal-width button in an emotion card's action row.
   */
  private TextView action(int labelRes, int colorRes, View.OnClickListener click) {
    TextView btn = text(getString(labelRes), 14, colorRes, false);
    btn.setGravity(Gravity.CENTER);
    btn.setBackgroundResource(R.drawable.background_list_row);
    btn.setOnClickListener(click);
    return btn;
  }

  // ---- 编辑器 ----

  private void showEditor(EmotionLibrary.Emotion original) {
    Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    LinearLayout sheet =
        UiKit.sheetContent(
            this, getString(original == null ? R.string.emotion_library_new_title : R.string.emotion_library_edit_title));
    ScrollView scroll = new ScrollView(this);
    scroll.setVerticalScrollBarEnabled(false);
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(form, new FrameLayout.LayoutParams(-1, -2));

    EditText name = input(form, R.string.emotion_library_field_name, R.string.emotion_library_field_name_hint, original == null ? "" : original.name, false);
    EditText recovery = input(form, R.string.emotion_library_recovery, R.string.emotion_library_field_recovery_hint, original == null ? "" : original.recovery, true);
    EditText state = input(form, R.string.emotion_library_state, R.string.emotion_library_field_state_hint, original == null ? "" : original.state, true);
    EditText rules = input(form, R.string.emotion_library_rules, R.string.emotion_library_field_rules_hint, original == null ? "" : original.rules, true);

    // The form area is half the screen height in pixels, for example 1200px on a 2400px screen,
    // and scrolls within that.
    int height = Math.round(getResources().getDisplayMetrics().heightPixels * 0.5f);
    sheet.addView(scroll, new LinearLayout.LayoutParams(-1, height));

    TextView error = text("", 13, R.color.danger_red, false);
    error.setVisibility(View.GONE);
    sheet.addView(error, margins(0, 10, 0, 0));

    TextView cancel = new TextView(this);
    cancel.setText(R.string.auth_cancel);
    TextView save = new TextView(this);
    save.setText(R.string.profile_save);
    cancel.setOnClickListener(v -> dialog.dismiss());
    save.setOnClickListener(
        v -> {
          // All field texts are read here on the main thread, before the work moves to the I/O
          // thread, because views must not be touched from a background thread.
          String originalName = original == null ? "" : original.name;
          String newName = name.getText().toString();
          String newRecovery = recovery.getText().toString();
          String newState = state.getText().toString();
          String newRules = rules.getText().toString();
          save.setEnabled(false);
          ioExecutor.execute(
              () -> {
                String errorText;
                try {
                  // 返回 null 表示保存成功，否则为要展示的错误文案
                  errorText = EmotionLibrary.saveManual(this, characterId, originalName, newName, newState, newRecovery, newRules);
                } catch (IOException e) {
                  // An IOException becomes the shared failure message; String.valueOf turns a null
                  // exception message into the text "null".
                  errorText = getString(R.string.emotion_library_failed, String.valueOf(e.getMessage()));
                }
                final String finalError = errorText;
                runOnUiThread(
                    () -> {
                      if (isFinishing() || isDestroyed()) {
                        return;
                      }
                      save.setEnabled(true);
                      if (finalError != null) {
                        error.setText(finalError);
                        error.setVisibility(View.VISIBLE);
                      } else {
                        dialog.dismiss();
                        UiKit.toast(this, getString(R.string.emotion_library_saved), true);
                        reload();
                      }
                    });
              });
        });
    sheet.addView(UiKit.actionRow(this, cancel, save), margins(0, 14, 0, 0));
    dialog.setContentView(sheet);
    UiKit.prepareSheet(dialog);
    dialog.show();
    UiKit.layoutSheet(dialog);
  }

  /**
   * Adds a label and then an input to parent. The label's top margin is 0 only when parent has no
   * children yet, which is true only for the first field. Multiline inputs grow from 2 to 8 lines
   * with text at the top left; the name field is single-line.
   */
  private EditText input(LinearLayout parent, int labelRes, int hintRes, String initial, boolean multiline) {
    parent.addView(
        text(getString(labelRes), 13, R.color.text_secondary, false),
        margins(0, parent.getChildCount() == 0 ? 0 : 12, 0, 0));
    EditText input = new EditText(this);
    input.setBackgroundResource(R.drawable.background_input_field);
    input.setTextSize(15);
    input.setTextColor(getColorStateList(R.color.text_field));
    input.setHintTextColor(getColor(R.color.text_hint));
    input.setHint(hintRes);
    input.setPadding(dp(12), dp(10), dp(12), dp(10));
    if (multiline) {
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      input.setSingleLine(false);
      input.setMinLines(2);
      input.setMaxLines(8);
      input.setGravity(Gravity.START | Gravity.TOP);
    } else {
      input.setSingleLine(true);
    }
    input.setText(initial);
    parent.addView(input, margins(0, 6, 0, 0));
    return input;
  }

  private TextView text(String value, float sp, int color, boolean bold) {
    TextView tv = new TextView(this);
    tv.setText(value);
    // The text size comes from UiTokens.ladderRes given both the requested sp and the color
    // resource, not from sp alone.
    tv.setTextSize(UiTokens.ladderRes(sp, color));
    tv.setTextColor(getColor(color));
    tv.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
    return tv;
  }

  /**
   * Full width and wrapped height, with each margin given in dp and converted through dp.
   */
  private LinearLayout.LayoutParams margins(int l, int t, int r, int b) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
    p.setMargins(dp(l), dp(t), dp(r), dp(b));
    return p;
  }

  /**
   * Converts dp to whole pixels by rounding, for example 16dp at density 2.75 gives 44px.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /** 后台写库的工作项（可抛受检异常）。 */
  private interface ManualEdit {
    void run() throws IOException;
  }

  /**
   * 在后台队列跑一个手动写入并展示统一反馈（成功/失败 toast + 成功后推送同步 + 刷新）。
   * 复用于设当前、删除、清空。
   */
  private void runManual(ManualEdit edit, int successRes) {
    // Runs the edit on the shared I/O thread. An IOException's message, or "null" when it has
    // none, is wrapped in the failure text. Nothing is shown if the page has closed by the time
    // the result arrives.
    ioExecutor.execute(
        () -> {
          String errorText = null;
          try {
            edit.run();
          } catch (IOException e) {
            errorText = String.valueOf(e.getMessage());
          }
          final String finalError = errorText;
          runOnUiThread(
              () -> {
                if (isFinishing() || isDestroyed()) {
                  return;
                }
                String message =
                    finalError == null
                        ? getString(successRes)
                        : getString(R.string.emotion_library_failed, finalError);
                final boolean ok = finalError == null;
                Runnable reloadAfterToast =
                    () -> {
                      UiKit.toast(this, message, ok);
                      reload();
                    };
                if (ok) {
                  // On success, the toast and reload are passed to SyncGate.push as its callback
                  // instead of running here; a failure shows them at once without pushing.
                  SyncGate.push(this, reloadAfterToast);
                } else {
                  reloadAfterToast.run();
                }
              });
        });
  }
}
