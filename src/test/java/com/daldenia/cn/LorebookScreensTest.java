/*
 * Drives the world-book screens under Robolectric: creating a book from the shelf, adding and
 * editing an entry, refusing an entry with no key, binding a book to a character, the test screen,
 * global settings, switching a book off, and an entry switch whose save fails. Books are mostly
 * made straight through LorebookStore and opened by lorebook_id. An Intent captured from one
 * activity starts the next. The view helpers search the decor tree depth first and skip views that
 * are not visible. click() idles the main looper, so posted work has run before the asserts.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** World-book jobs through the shelf, detail, entry editor, binding sheet, settings and test screens. */
@RunWith(RobolectricTestRunner.class)
public class LorebookScreensTest {
    /**
     * Leading text of the editor's hints. editByHint matches by prefix, so these find the key and
     * content fields.
     */
    private static final String KEY_HINT = "聊到这些词时触发，如：青云宗, 北境";
    private static final String CONTENT_HINT = "写给角色看的设定，简洁具体";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStore() {
        // Each test calls invalidate on the store before it starts.
        LorebookStore.invalidate();
    }

    @Test
    public void createBookThenAddAndEditEntry() throws Exception {
        LorebookActivity shelf = Robolectric.buildActivity(LorebookActivity.class).setup().get();
        // Confirming the new-book sheet stores a book named 雾港 and opens its detail page with the
        // new id as lorebook_id.
        click(text(root(shelf), "＋ 新建世界书"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        editByHint(root(sheet), "世界书名称").setText("雾港");
        click(text(root(sheet), "确定"));

        Intent opened = shadowOf(shelf).getNextStartedActivity();
        assertEquals(LorebookDetailActivity.class.getName(), opened.getComponent().getClassName());
        String bookId = opened.getStringExtra("lorebook_id");
        assertEquals("雾港", LorebookStore.book(context, bookId).name);

        LorebookDetailActivity detail =
                Robolectric.buildActivity(LorebookDetailActivity.class, opened).setup().get();
        click(text(root(detail), "＋ 新建条目"));
        Intent create = shadowOf(detail).getNextStartedActivity();
        LorebookEntryActivity editor =
                Robolectric.buildActivity(LorebookEntryActivity.class, create).setup().get();
        // The key text mixes a full-width comma, an ASCII comma and a trailing comma. It must
        // store exactly ["灯塔", "雾"], so both commas split and the empty last piece is dropped.
        editByHint(root(editor), KEY_HINT).setText("灯塔，雾,");
        editByHint(root(editor), CONTENT_HINT).setText("港口北端的灯塔，雾夜会亮。");
        click(text(root(editor), "保存"));
        assertTrue(editor.isFinishing());

        Lorebook.Entry entry = LorebookStore.book(context, bookId).entries.get(0);
        assertEquals(Arrays.asList("灯塔", "雾"), entry.keys);

        // Reopening with entry_id edits the stored entry instead of adding one.
        LorebookEntryActivity again = Robolectric.buildActivity(LorebookEntryActivity.class,
                new Intent(context, LorebookEntryActivity.class)
                        .putExtra("lorebook_id", bookId).putExtra("entry_id", entry.id))
                .setup().get();
        // After this save the keys read 灯塔, 雾, 北港 and the content is replaced. The entry count
        // stays at 1.
        editByHint(root(again), KEY_HINT).setText("北港");
        editByHint(root(again), CONTENT_HINT).setText("北港的灯塔已经废弃。");
        click(text(root(again), "保存"));
        assertTrue(again.isFinishing());

        Lorebook.Book book = LorebookStore.book(context, bookId);
        assertEquals(1, book.entries.size());
        assertEquals(Arrays.asList("灯塔", "雾", "北港"), book.entries.get(0).keys);
        assertEquals("北港的灯塔已经废弃。", book.entries.get(0).content);
    }

    @Test
    public void entryWithoutKeyIsRefused() throws Exception {
        Lorebook.Book book = LorebookStore.createBook(context, "雾港");
        LorebookEntryActivity editor = Robolectric.buildActivity(LorebookEntryActivity.class,
                new Intent(context, LorebookEntryActivity.class).putExtra("lorebook_id", book.id))
                .setup().get();
        editByHint(root(editor), CONTENT_HINT).setText("没有关键词的设定");
        click(text(root(editor), "保存"));

        assertFalse(editor.isFinishing());
        assertEquals("请添加至少一个关键词",
                String.valueOf(editByHint(root(editor), KEY_HINT).getError()));
        assertTrue(LorebookStore.book(context, book.id).entries.isEmpty());
    }

    @Test
    public void bindBookToCharacterFromBookPage() throws Exception {
        // The character list of the binding sheet labels each row "绑定 <name>" as its content
        // description. Clicking it stores a binding, makes the book active for c1, and relabels
        // the row.
        CharacterStore.restore(context, "c1", "阿青", "剑客", null, 0L, Collections.emptyList());
        Lorebook.Book book = bookWith(entry("灯塔", "港口北端的灯塔"));
        LorebookDetailActivity detail = Robolectric.buildActivity(LorebookDetailActivity.class,
                new Intent(context, LorebookDetailActivity.class).putExtra("lorebook_id", book.id))
                .setup().get();
        click(text(root(detail), "管理绑定"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(byDescription(root(sheet), "绑定 阿青"));

        assertNotNull(LorebookStore.binding(context, "c1", book.id));
        assertEquals(1, LorebookStore.activeBooks(context, "c1").size());
        assertNotNull(text(root(sheet), "已启用 · 点此停用"));
    }

    @Test
    public void testScreenShowsHits() throws Exception {
        // The input names only 灯塔, so one entry is injected and no hit for 钟楼 is listed.
        Lorebook.Book book = bookWith(entry("灯塔", "港口北端的灯塔"), entry("钟楼", "钟楼每晚敲十二下"));
        LorebookTestActivity screen = testScreen(book.id, "我们去灯塔看看");

        assertNotNull(startsWith(root(screen), "预计注入 1 条"));
        assertNotNull(startsWith(root(screen), "命中「灯塔」"));
        assertNull(startsWith(root(screen), "命中「钟楼」"));
    }

    @Test
    public void globalSettingsChangeTheTestRun() throws Exception {
        // The 灯塔 entry's content mentions 钟楼. With recursion on, that pulls in the 钟楼 entry as a
        // recursive hit. Switching 递归触发 off and saving sets recursive to false, and the same input
        // then injects 1 entry.
        Lorebook.Book book = bookWith(entry("灯塔", "灯塔旁边是钟楼"), entry("钟楼", "钟楼每晚敲十二下"));
        assertNotNull(startsWith(root(testScreen(book.id, "灯塔")), "递归命中「钟楼」"));

        LorebookActivity shelf = Robolectric.buildActivity(LorebookActivity.class).setup().get();
        click(text(root(shelf), "设置"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(byDescription(root(sheet), "递归触发"));
        click(text(root(sheet), "保存"));

        assertFalse(LorebookStore.settings(context).recursive);
        View after = root(testScreen(book.id, "灯塔"));
        assertNull(startsWith(after, "递归命中「钟楼」"));
        assertNotNull(startsWith(after, "预计注入 1 条"));
    }

    @Test
    public void bookSwitchStopsInjectionIntoARound() throws Exception {
        // The character is bound to the book, so a round whose current text names 灯塔 injects that
        // entry's content. Switching 启用本书 off in the book settings clears enabled, and the same
        // round then yields an empty outcome.
        CharacterStore.restore(context, "c1", "阿青", "剑客", null, 0L, Collections.emptyList());
        Lorebook.Book book = bookWith(entry("灯塔", "港口北端的灯塔"));
        LorebookStore.setBound(context, "c1", book.id, true);
        // The user's text arrives as currentText, as a chat round passes it.
        LorebookRunner.Outcome on = LorebookRunner.forRound(context, "c1", null,
                Collections.emptyList(), null, null, "我们去灯塔看看");
        // The message argument prints keywordText if the check fails.
        assertTrue(on.keywordText, on.keywordText.contains("港口北端的灯塔"));

        LorebookDetailActivity detail = Robolectric.buildActivity(LorebookDetailActivity.class,
                new Intent(context, LorebookDetailActivity.class).putExtra("lorebook_id", book.id))
                .setup().get();
        // The book settings sheet is opened directly, with the page's refresh as its callback.
        LorebookUi.bookSettings(detail, book.id, detail::refresh);
        click(byDescription(root(ShadowDialog.getLatestDialog()), "启用本书"));

        assertFalse(LorebookStore.book(context, book.id).enabled);
        LorebookRunner.Outcome off = LorebookRunner.forRound(context, "c1", null,
                Collections.emptyList(), null, null, "我们去灯塔看看");
        assertTrue(off.isEmpty());
    }

    /**
     * Opens the test screen for a book, types the input and presses 开始测试. Results are on screen
     * when it returns, since click() idles the looper.
     */
    private LorebookTestActivity testScreen(String bookId, String input) {
        LorebookTestActivity screen = Robolectric.buildActivity(LorebookTestActivity.class,
                new Intent(context, LorebookTestActivity.class).putExtra("lorebook_id", bookId))
                .setup().get();
        editByHint(root(screen), "输入一段模拟对话文本").setText(input);
        click(text(root(screen), "开始测试"));
        return screen;
    }

    /**
     * Saves the entries into a new book, then returns the copy read back from the store, not the
     * one passed in.
     */
    private Lorebook.Book bookWith(Lorebook.Entry... entries) throws Exception {
        Lorebook.Book book = LorebookStore.createBook(context, "雾港");
        book.entries.addAll(Arrays.asList(entries));
        LorebookStore.saveBook(context, book);
        return LorebookStore.book(context, book.id);
    }

    private static Lorebook.Entry entry(String key, String content) {
        // An entry with a single key and its content; other fields keep their defaults.
        Lorebook.Entry entry = new Lorebook.Entry();
        entry.keys.add(key);
        entry.content = content;
        return entry;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    private static void click(View view) {
        assertNotNull(view);
        view.performClick();
        // Runs work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView text(View root, String value) {
        // Exact text match. EditText is excluded so typed text cannot match.
        return (TextView) find(root, v -> v instanceof TextView && !(v instanceof EditText)
                && value.equals(((TextView) v).getText().toString()));
    }

    private static TextView startsWith(View root, String prefix) {
        return (TextView) find(root, v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().startsWith(prefix));
    }

    private static EditText editByHint(View root, String hintStart) {
        return (EditText) find(root, v -> v instanceof EditText && ((EditText) v).getHint() != null
                && ((EditText) v).getHint().toString().startsWith(hintStart));
    }

    private static View byDescription(View root, String description) {
        // A null content description counts as an empty string, so contentEquals never sees null.
        return find(root, v -> description.contentEquals(
                v.getContentDescription() == null ? "" : v.getContentDescription()));
    }

    /**
     * Searches depth first in pre-order, and the first match wins. A view that is INVISIBLE or
     * GONE is skipped together with its whole subtree.
     */
    private static View find(View view, java.util.function.Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void entrySwitchShowsTheStoredStateWhenTheSaveFails() throws Exception {
        Lorebook.Book book = bookWith(entry("灯塔", "港口北端的灯塔"));
        LorebookDetailActivity detail = Robolectric.buildActivity(LorebookDetailActivity.class,
                new Intent(context, LorebookDetailActivity.class).putExtra("lorebook_id", book.id))
                .setup().get();
        // The entry is removed elsewhere while the page is open, so switching it cannot be saved.
        Lorebook.Book stored = LorebookStore.book(context, book.id);
        stored.entries.clear();
        LorebookStore.saveBook(context, stored);

        click(byDescription(root(detail), "港口北端的灯塔"));

        assertTrue(((android.widget.CompoundButton) byDescription(root(detail), "港口北端的灯塔")).isChecked());
    }
}
