/*
 * Walks the decor shop opened from the home's decor button, covering its hot and new orderings,
 * the 我的 tab, search, item detail sheets, buying with fish, free claims, and removal with restore.
 * It then checks the effects in the backend, in local stores, and on other screens: chat bubbles,
 * the avatar frame, theme colours, and an exported theme file. decorShop signs in, grants fish,
 * opens the home, and taps the decor button. Item cards are found by content descriptions that
 * begin with the item's name and carry a click listener. A detail sheet counts as open once its
 * author line shows.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.daldenia.stub.Accounts;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The decor shop from the home: browsing, details, buying, bubbles, frames, themes, removal. */
public class DecorShopTest extends ScreenTest {
    /**
     * Kept so later steps can check ownership and balance for this account and navigate from the
     * home again.
     */
    private Accounts.Account user;
    private MainActivity home;

    /** The decor shop as the home's decor button opens it; the home's check-in adds 10 fish. */
    private DecorShopActivity decorShop(long fish) {
        user = signIn("小明");
        backend.shop.grant(user, fish);
        home = home();
        rewardHad();
        click(home.findViewById(R.id.homeDecorButton));
        return next(home, DecorShopActivity.class);
    }

    /** Item cards on screen, in order (a card's description is the item's name). */
    private List<String> cards(View root, String... names) {
        List<String> shown = new ArrayList<>();
        // The predicate always returns false, so find visits every view and serves only as a
        // traversal. Each name that prefixes a clickable view's description is added in tree
        // order.
        find(root, v -> {
            CharSequence description = v.getContentDescription();
            for (String name : names) {
                if (description != null && description.toString().startsWith(name) && v.hasOnClickListeners()) shown.add(name);
            }
            return false;
        });
        return shown;
    }

    private View card(View root, String name) {
        // Waits for the card to appear, then returns the first matching clickable view.
        waitFor(() -> !cards(root, name).isEmpty(), 30_000);
        return find(root, v -> v.getContentDescription() != null
                && v.getContentDescription().toString().startsWith(name) && v.hasOnClickListeners());
    }

    /** Opens an item's detail sheet from its card. */
    private View detail(DecorShopActivity shop, String name) {
        click(card(root(shop), name));
        View sheet = sheet();
        shows(sheet, "作者：");
        return sheet;
    }

    @Test
    public void browseHotNewMineAndSearch() {
        DecorShopActivity shop = decorShop(0);
        card(root(shop), "奶油云朵");
        // 热门 lists the four items in this order, and 最新 lists them reversed.
        assertEquals(List.of("奶油云朵", "樱花信笺", "星夜", "薄荷方块"),
                cards(root(shop), "奶油云朵", "樱花信笺", "星夜", "薄荷方块"));
        tap(root(shop), "最新");
        card(root(shop), "薄荷方块");
        assertEquals(List.of("薄荷方块", "星夜", "樱花信笺", "奶油云朵"),
                cards(root(shop), "奶油云朵", "樱花信笺", "星夜", "薄荷方块"));
        tap(root(shop), "我的");
        shows(root(shop), "你还没有装扮，去看看吧");
        tap(root(shop), "热门");
        // Searching with the editor's search action must narrow the list to 星夜 and send "星" as q
        // to decor_shop.php.
        EditText search = hint(root(shop), "搜索装扮");
        search.setText("星");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> List.of("星夜").equals(cards(root(shop), "奶油云朵", "樱花信笺", "星夜", "薄荷方块")), 30_000);
        assertEquals("星", backend.lastRequest("decor_shop.php").body.optString("q"));
    }

    @Test
    public void itemDetailShowsItsAuthorPriceAndOwners() {
        DecorShopActivity shop = decorShop(0);
        View sheet = detail(shop, "樱花信笺");
        assertNotNull(text(sheet, "作者：小柿子工作室"));
        assertNotNull(text(sheet, "粉色信笺"));
        assertNotNull(text(sheet, "30 猫粮购买"));
        // The version line also ends with the owner count.
        assertTrue(shows(sheet, "版本 1.0.0").getText().toString().endsWith("210 人拥有"));
    }

    @Test
    public void buyingPaysInFishAndAShortBalanceIsRefused() {
        // A grant of 20 plus the home's 10 makes 30, exactly the price of 樱花信笺, so the purchase
        // leaves a zero balance.
        DecorShopActivity shop = decorShop(20);
        View sheet = detail(shop, "樱花信笺");
        tap(sheet, "30 猫粮购买");
        confirm();
        waitFor(() -> "已购买「樱花信笺」".equals(toast()), 30_000);
        assertEquals(BigDecimal.ZERO, backend.shop.balance(user));
        // Ownership is checked against the second bubble id in the backend's list.
        assertTrue(backend.decor.owns(user, backend.decor.ids("bubble").get(1)));
        shows(sheet, "自己使用");

        // With a balance of 0, the 60-fish 星夜 purchase is refused with a dialog naming the price,
        // and neither ownership nor balance changes.
        tap(detail(shop, "星夜"), "60 猫粮购买");
        confirm();
        dialogShows("购买「星夜」需要 60 猫粮");
        assertFalse(backend.decor.owns(user, backend.decor.ids("bubble").get(2)));
        assertEquals(BigDecimal.ZERO, backend.shop.balance(user));
    }

    /** The chat bubbles drawn with a decor pack, by their text. */
    private static List<String> dressed(View root) {
        List<String> texts = new ArrayList<>();
        find(root, v -> {
            // A bubble counts as dressed when its background is a DecorBubbleDrawable; its first
            // child is taken as the TextView holding the message.
            if (v.getBackground() instanceof DecorBubbleDrawable) {
                android.widget.TextView text = (android.widget.TextView) ((android.view.ViewGroup) v).getChildAt(0);
                texts.add(text.getText().toString());
            }
            return false;
        });
        return texts;
    }

    @Test
    public void bubbleForUserAndCharacterShowsInTheChat() throws Exception {
        DecorShopActivity shop = decorShop(0);
        CharacterStore.CharacterSummary friend = CharacterStore.create(app, "阿澄", "画家", null, 1, null);
        View sheet = detail(shop, "奶油云朵");
        tap(sheet, "免费领取");
        tap(sheet, "自己使用");
        waitFor(() -> "已使用「奶油云朵」".equals(toast()), 30_000);
        // 给角色使用 opens a character picker dialog, and choosing 阿澄 applies the pack to that
        // character.
        tap(sheet, "给角色使用");
        tap(dialogShows("选择角色"), "阿澄");
        waitFor(() -> "已为 阿澄 使用「奶油云朵」".equals(toast()), 30_000);

        // One incoming and one outgoing message, so both the user's bubble and the character's
        // bubble must be drawn with the pack.
        ChatStore.appendMessage(app, friend.id, ChatStore.createIncomingText("今天去看海吗", true));
        ChatStore.appendMessage(app, friend.id, ChatStore.createOutgoingText("好呀"));
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.intentFor(app, friend)).setup().get();
        waitFor(() -> dressed(root(chat)).size() == 2, 30_000);
        assertEquals(List.of("今天去看海吗", "好呀"), dressed(root(chat)));
    }

    @Test
    public void frameWornShowsOnTheAvatar() {
        DecorShopActivity shop = decorShop(0);
        tap(root(shop), "头像框");
        View sheet = detail(shop, "柿子团");
        tap(sheet, "免费领取");
        tap(sheet, "自己佩戴");
        waitFor(() -> "已佩戴「柿子团」".equals(toast()), 30_000);
        // Wearing the frame stores the backend's first frame id as the user's frame.
        assertEquals((long) backend.decor.ids("frame").get(0), DecorStore.frameForUser(app));

        click(home.findViewById(R.id.homeProfileEntry));
        ProfileActivity profile = next(home, ProfileActivity.class);
        waitFor(() -> find(root(profile), v -> v instanceof DecorFrameView) != null, 30_000);
        // On the profile page, the avatar view sits inside a DecorFrameView.
        assertTrue(profile.findViewById(R.id.profileAvatar).getParent() instanceof DecorFrameView);
    }

    private static int sentBubbleColour(Activity activity) {
        TypedValue value = new TypedValue();
        // Resolves the sent-bubble colour from the activity's theme; the final true follows
        // references down to the data value.
        activity.getTheme().resolveAttribute(R.attr.mpChatBubbleSent, value, true);
        return value.data;
    }

    @Test
    public void themeAppliedChangesColoursAndSavesToAFile() throws Exception {
        // A grant of 10 plus the home's 10 makes 20, enough for the 20-fish 樱粉 theme.
        DecorShopActivity shop = decorShop(10);
        // A fresh ShopActivity is built before and after applying the theme, so each reads the
        // theme in force when it was created.
        int before = sentBubbleColour(Robolectric.buildActivity(ShopActivity.class).setup().get());
        tap(root(shop), "主题");
        View sheet = detail(shop, "樱粉");
        tap(sheet, "20 猫粮购买");
        confirm();
        tap(sheet, "应用主题");
        confirm();
        waitFor(() -> ThemeSettings.getPalette(app) == ThemeSettings.PALETTE_PINK, 30_000);
        int after = sentBubbleColour(Robolectric.buildActivity(ShopActivity.class).setup().get());
        assertNotEquals(before, after);

        // Applying restarts the page, as the system recreates it; the theme is exported from there.
        assertTrue(shop.isDestroyed());
        // The restart is queued as a for-result start, so it is taken from that queue and built by
        // hand.
        Intent restart = shadowOf(shop).getNextStartedActivityForResult().intent;
        DecorShopActivity restarted = Robolectric.buildActivity(DecorShopActivity.class, restart).setup().get();
        click(described(root(restarted), "导出当前主题"));
        ShadowActivity.IntentForResult save = awaitResultRequest(restarted);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        File file = new File(app.getFilesDir(), "saved-theme.zip");
        // The save picker is answered with a file in the app's files directory, which the test
        // then reads as a zip.
        shadowOf(restarted).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> "主题已保存".equals(toast()), 30_000);
        String theme = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Only the theme.json entry is read; the assertion message is the JSON, so a
                // failure shows what was written.
                if (entry.getName().equals("theme.json")) theme = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertNotNull(theme);
        assertTrue(theme, theme.contains("\"palette\": \"pink\""));
    }

    /** The file picker the activity asked a result of, passing over other requests (a restart, permissions). */
    private static ShadowActivity.IntentForResult awaitResultRequest(Activity activity) {
        waitFor(() -> {
            // Peeks at the head of the for-result queue; any request that is not a create-document
            // is removed so the next one surfaces, and the wait ends when the picker is at the
            // head.
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            boolean picker = next != null && Intent.ACTION_CREATE_DOCUMENT.equals(next.intent.getAction());
            if (next != null && !picker) shadowOf(activity).getNextStartedActivityForResult();
            return picker;
        }, 30_000);
        // Takes the picker request, which the wait left at the head.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void itemRemovedFromMineCanBeRestored() {
        DecorShopActivity shop = decorShop(0);
        View sheet = detail(shop, "奶油云朵");
        tap(sheet, "免费领取");
        waitFor(() -> "已领取「奶油云朵」".equals(toast()), 30_000);
        // Removing asks for confirmation; afterwards the sheet offers 恢复到我的装扮, and the 我的 tab is
        // empty.
        tap(sheet, "移除");
        confirm();
        waitFor(() -> "已移除".equals(toast()), 30_000);
        shows(sheet, "这件装扮已从「我的」中移除");
        tap(root(shop), "我的");
        shows(root(shop), "你还没有装扮");

        tap(sheet, "恢复到我的装扮");
        waitFor(() -> "已恢复".equals(toast()), 30_000);
        shows(sheet, "自己使用");
        // Tapping 热门 and then 我的 reloads the tab, so the restored card shows up again.
        tap(root(shop), "热门");
        tap(root(shop), "我的");
        card(root(shop), "奶油云朵");
    }
}
