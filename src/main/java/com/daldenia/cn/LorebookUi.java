package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** 世界书各页面共用的代码建视图小件、底部弹层与存储写入。 */
final class LorebookUi {
    /** Day colours; {@link #color} swaps them for the night palette. */
    static final int INK = 0xFF293729;
    static final int MUTED = 0xFF7A857A;
    static final int GREEN = 0xFF516C51;
    static final int DANGER = 0xFFD9534F;
    private static final int WHITE = 0xFFFFFFFF;

    /** A store write that may fail; {@link #write} turns the failure into a toast. */
    interface IoWork {
        void run() throws IOException;
    }

    private LorebookUi() {}

    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Day colours pass through by day; at night the known ones map to the night palette. */
    static int color(Context context, int argb) {
        if (!ThemeSettings.isNight(context)) return argb;
        switch (argb) {
            case INK: return context.getColor(R.color.text_primary);
            case MUTED: return context.getColor(R.color.text_secondary);
            case GREEN: return context.getColor(R.color.text_action_green);
            case DANGER: return context.getColor(R.color.danger_red);
            case WHITE: return context.getColor(R.color.card_surface);
            default: return argb;
        }
    }

    static GradientDrawable shape(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static LinearLayout card(Context context) {
        LinearLayout card = column(context);
        card.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        card.setBackground(shape(context, color(context, WHITE), 16));
        return card;
    }

    /** Adds the child at full width with the given gap below it. */
    static void add(LinearLayout parent, View child, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(parent.getContext(), bottomDp);
        parent.addView(child, params);
    }

    /** Adds the child to a row so it takes the width the other children leave. */
    static void weight(LinearLayout row, View child) {
        row.addView(child, new LinearLayout.LayoutParams(0, -2, 1));
    }

    static TextView text(Context context, CharSequence value, float sp, int argb, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color(context, argb));
        view.setLineSpacing(0, 1.15f);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    static TextView link(Context context, String label, Runnable click) {
        TextView view = text(context, label, 14, GREEN, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 48));
        view.setMinWidth(dp(context, 48));
        view.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        view.setOnClickListener(v -> click.run());
        return view;
    }

    static TextView button(Context context, String label, boolean primary, Runnable click) {
        TextView view = text(context, label, 15, INK, primary);
        if (primary) view.setTextColor(context.getColor(R.color.text_on_primary));
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        view.setBackground(shape(context, context.getColor(
                primary ? R.color.brand_green : R.color.button_plain), 24));
        view.setOnClickListener(v -> click.run());
        return view;
    }

    static TextView miniButton(Context context, String label, Runnable click) {
        TextView view = text(context, label, 13, GREEN, false);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 36));
        view.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        view.setBackground(shape(context, context.getColor(R.color.button_plain), 18));
        view.setOnClickListener(v -> click.run());
        return view;
    }

    static LinearLayout pair(Context context, View left, View right) {
        return split(context, left, right, 10);
    }

    static LinearLayout miniPair(Context context, View left, View right) {
        return split(context, left, right, 8);
    }

    private static LinearLayout split(Context context, View left, View right, int gapDp) {
        LinearLayout row = row(context);
        weight(row, left);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMarginStart(dp(context, gapDp));
        row.addView(right, params);
        return row;
    }

    static EditText input(Context context, String hint, int maxChars, boolean multiline) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setTextSize(15);
        input.setTextColor(color(context, INK));
        input.setHintTextColor(context.getColor(R.color.text_hint));
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
        input.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        input.setBackground(shape(context, context.getColor(R.color.surface_muted), 12));
        if (multiline) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setMinLines(4);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(true);
        }
        return input;
    }

    static void watch(EditText input, Consumer<String> changed) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                changed.accept(s.toString());
            }
        });
    }

    /** The listener is attached after the initial state, so only later changes reach it. */
    static SwitchMaterial toggle(Context context, String description, boolean checked,
                                 Consumer<Boolean> changed) {
        SwitchMaterial toggle = new SwitchMaterial(context);
        toggle.setChecked(checked);
        toggle.setContentDescription(description);
        toggle.setOnCheckedChangeListener((button, value) -> changed.accept(value));
        return toggle;
    }

    static LinearLayout switchRow(Context context, String title, boolean checked,
                                  Consumer<Boolean> changed) {
        LinearLayout row = row(context);
        row.setMinimumHeight(dp(context, 48));
        weight(row, text(context, title, 14, INK, false));
        SwitchMaterial toggle = toggle(context, title, checked, changed);
        row.addView(toggle);
        row.setOnClickListener(v -> toggle.toggle());
        return row;
    }

    /** Minus and plus keep the value inside [min, max] and report every change. */
    static LinearLayout stepper(Context context, String label, int value, int min, int max,
                                int step, IntConsumer changed) {
        LinearLayout row = row(context);
        row.setMinimumHeight(dp(context, 48));
        weight(row, text(context, label, 13, INK, false));
        int[] current = { Math.max(min, Math.min(max, value)) };
        TextView shown = text(context, String.valueOf(current[0]), 14, INK, true);
        shown.setGravity(Gravity.CENTER);
        shown.setMinWidth(dp(context, 48));
        TextView minus = stepButton(context, "－", "减少" + label);
        TextView plus = stepButton(context, "＋", "增加" + label);
        Runnable sync = () -> {
            shown.setText(String.valueOf(current[0]));
            minus.setEnabled(current[0] > min);
            plus.setEnabled(current[0] < max);
            minus.setAlpha(current[0] > min ? 1f : 0.4f);
            plus.setAlpha(current[0] < max ? 1f : 0.4f);
        };
        minus.setOnClickListener(v -> {
            current[0] = Math.max(min, current[0] - step);
            sync.run();
            changed.accept(current[0]);
        });
        plus.setOnClickListener(v -> {
            current[0] = Math.min(max, current[0] + step);
            sync.run();
            changed.accept(current[0]);
        });
        sync.run();
        int size = dp(context, 36);
        row.addView(minus, new LinearLayout.LayoutParams(size, size));
        row.addView(shown, new LinearLayout.LayoutParams(-2, -2));
        row.addView(plus, new LinearLayout.LayoutParams(size, size));
        return row;
    }

    private static TextView stepButton(Context context, String sign, String description) {
        TextView view = text(context, sign, 16, GREEN, true);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setBackground(shape(context, context.getColor(R.color.button_plain), 18));
        return view;
    }

    /** Builds, fills and shows a bottom sheet; the body scrolls once it grows tall. */
    static Dialog sheet(Activity activity, String title, Consumer<LinearLayout> fill) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity, title);
        MaxHeightScrollView scroll = new MaxHeightScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout box = column(activity);
        scroll.addView(box);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        fill.accept(box);
        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
        return dialog;
    }

    /** Asks for a book name; a blank name is refused on the field. */
    static void nameSheet(Activity activity, String title, String initial, Consumer<String> done) {
        Dialog[] ref = { null };
        EditText[] field = { null };
        ref[0] = sheet(activity, title, box -> {
            field[0] = input(activity, "世界书名称", Lorebook.NAME_MAX_CHARS, false);
            field[0].setText(initial == null ? "" : initial);
            field[0].setSelection(field[0].length());
            add(box, field[0], 16);
            add(box, pair(activity,
                    button(activity, "取消", false, () -> ref[0].dismiss()),
                    button(activity, "确定", true, () -> {
                        String name = field[0].getText().toString().trim();
                        if (name.isEmpty()) {
                            field[0].setError("请填写名称");
                            return;
                        }
                        ref[0].dismiss();
                        done.accept(name);
                    })), 0);
        });
    }

    /** Per-book switches; each change is written at once and then reported through changed. */
    static void bookSettings(Activity activity, String bookId, Runnable changed) {
        Lorebook.Book book = LorebookStore.book(activity, bookId);
        if (book == null || book.broken) {
            UiKit.toast(activity, "世界书已不存在或数据异常", false);
            return;
        }
        sheet(activity, "本书设置", box -> {
            LinearLayout[] rowRef = { null };
            boolean[] reverting = { false };
            rowRef[0] = switchRow(activity, "启用本书", book.enabled, value -> {
                if (reverting[0]) return;
                if (updateBook(activity, bookId, current -> current.enabled = value)) {
                    changed.run();
                } else {
                    reverting[0] = true;
                    ((SwitchMaterial) rowRef[0].getChildAt(1)).setChecked(!value);
                    reverting[0] = false;
                }
            });
            add(box, rowRef[0], 4);
            add(box, text(activity, "停用后，本书不会为任何已绑定的角色注入设定。",
                    12, MUTED, false), 8);
        });
    }

    /** Settings shared by every book; saved together with the save button. */
    static void globalSettings(Activity activity) {
        Lorebook.Settings settings = LorebookStore.settings(activity);
        Dialog[] ref = { null };
        ref[0] = sheet(activity, "世界书设置", box -> {
            add(box, stepper(activity, "扫描深度（轮）", settings.scanDepth,
                    Lorebook.SCAN_DEPTH_MIN, Lorebook.SCAN_DEPTH_MAX, 1,
                    value -> settings.scanDepth = value), 0);
            add(box, text(activity, "关键词在最近几轮对话里查找；条目可单独设置。",
                    12, MUTED, false), 8);
            add(box, switchRow(activity, "递归触发", settings.recursive,
                    value -> settings.recursive = value), 0);
            add(box, text(activity, "已触发条目的内容也可以触发其他条目。",
                    12, MUTED, false), 8);
            add(box, switchRow(activity, "扫描我的人设", settings.scanPersona,
                    value -> settings.scanPersona = value), 0);
            add(box, switchRow(activity, "主动消息也触发", settings.wakeTrigger,
                    value -> settings.wakeTrigger = value), 0);
            add(box, switchRow(activity, "保存触发记录", settings.log,
                    value -> settings.log = value), 12);
            add(box, button(activity, "保存", true, () -> {
                if (write(activity, () -> LorebookStore.saveSettings(activity, settings))) {
                    ref[0].dismiss();
                    UiKit.toast(activity, "已保存", true);
                }
            }), 0);
        });
    }

    /** Runs a store write; a failure shows a toast and returns false. */
    static boolean write(Context context, IoWork work) {
        try {
            work.run();
            return true;
        } catch (Exception e) {
            UiKit.toast(context, e instanceof IllegalStateException && e.getMessage() != null
                    ? e.getMessage() : "保存失败，请检查存储空间后重试", false);
            return false;
        }
    }

    /** Re-reads the stored book, applies the change and saves it. */
    static boolean updateBook(Context context, String bookId, Consumer<Lorebook.Book> change) {
        return write(context, () -> {
            Lorebook.Book book = LorebookStore.book(context, bookId);
            if (book == null || book.broken) throw new IllegalStateException("世界书已不存在或数据异常");
            change.accept(book);
            LorebookStore.saveBook(context, book);
        });
    }

    static void openBook(Context context, String bookId) {
        context.startActivity(new Intent(context, LorebookDetailActivity.class)
                .putExtra("lorebook_id", bookId));
    }
}
