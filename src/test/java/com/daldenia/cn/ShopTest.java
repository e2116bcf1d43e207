/*
 * Robolectric tests that drive the shop, chat red packets and gifts, group buy, the daily reward
 * and the billing ledger against the test backend. They seed state through backend.shop and then
 * read the results back from the same object: balances, started groups, and recorded requests with
 * their bodies and replies. Three fields carry state across helpers. user is signed in lazily,
 * controller holds the last shop built, and character is set by chat(). Every payment flow ends at
 * a pay link whose fetched page must still read 待支付, so no order in these tests is ever paid.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldenia.stub.Accounts;
import com.daldenia.stub.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Shop, wallet, plans, chat pass, usage boost, red packets, gifts, group buy, daily reward, ledger. */
public class ShopTest extends ScreenTest {
    /**
     * The account for the current test; shop() signs in only while this is null, so a test that
     * already signed in keeps its account.
     */
    private Accounts.Account user;
    /**
     * Controller of the latest ShopActivity built by shop(); tests pause and resume it, then wait
     * for the status request that follows.
     */
    private ActivityController<ShopActivity> controller;

    private ShopActivity shop(String section) {
        if (user == null) user = signIn("小明");
        // The section key goes in through the activity's own intent factory, and setup() runs the
        // screen to the resumed state.
        controller = Robolectric.buildActivity(ShopActivity.class, ShopActivity.intent(app, section)).setup();
        return controller.get();
    }

    /** The pay link a panel opened: the stand-in's page for the order, which stays unpaid. */
    private static String payPage(Intent pay) throws Exception {
        // A pay link must be a VIEW intent; its data URL is then really fetched, and the page must
        // contain 待支付.
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        String page = new String(new URL(pay.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("待支付"));
        // The order number comes from the link's order_no query parameter; callers check its
        // prefix: RC for recharge, PL for a plan, YC for the chat pass, RS for the reset card.
        return pay.getData().getQueryParameter("order_no");
    }

    @Test
    public void shopOpensOnEachSection() {
        // Each pair is a section key and a text expected on that section's panel.
        String[][] sections = {{"fish", "选择充值金额"}, {"plan", "Pro 3x"}, {"percall", "90 天"},
                {"voice", "剩余通话时长"}};
        for (String[] section : sections) shows(root(shop(section[0])), section[1]);
    }

    @Test
    public void rechargeOrderOpensPayLinkAndStaysUnpaid() throws Exception {
        ShopActivity shop = shop("fish");
        tap(root(shop), "¥30 立即充值");
        tap(sheet(), "确认支付 ¥30");
        assertTrue(payPage(opened(shop)).startsWith("RC"));

        // After the pause and resume, the test awaits a recharge_status.php request, whose reply
        // must still say pending while the balance stays zero.
        controller.pause().resume();
        Backend.Request status = backend.awaitRequest("recharge_status.php", 30_000);
        assertEquals("pending", status.response.optJSONObject("data").optString("status"));
        assertEquals(BigDecimal.ZERO, backend.shop.balance(user));
        tap(root(shop), "充值记录");
        assertNotNull(shows(root(shop), "360 猫粮"));
        assertNotNull(text(root(shop), "待支付"));
    }

    @Test
    public void planAndChatPassPanelsShowOffersAndUnpaidOrders() throws Exception {
        ShopActivity plans = shop("plan");
        tap(root(plans), "Pro 3x");
        tap(root(plans), "确认支付 ¥49.9");
        assertTrue(payPage(opened(plans)).startsWith("PL"));
        tap(root(plans), "购买记录");
        shows(root(plans), "待支付");
        assertNotNull(text(root(plans), "Pro 3x"));

        // Building a second shop replaces controller, so the pause and resume below act on the
        // chat pass screen.
        ShopActivity pass = shop("percall");
        tap(root(pass), "30 天");
        tap(root(pass), "¥29.9 开通 30 天");
        assertTrue(payPage(opened(pass)).startsWith("YC"));
        controller.pause().resume();
        // chat_pass.php serves several actions, so the wait is for a request whose body action is
        // order_status, not for any request.
        waitFor(() -> "order_status".equals(backend.lastRequest("chat_pass.php").body.optString("action")), 30_000);
        assertEquals("pending", backend.lastRequest("chat_pass.php").response.optJSONObject("data").optString("status"));
    }

    @Test
    public void usageBoostOpensResetSheetWhenQuotaIsSpent() throws Exception {
        user = signIn("小明");
        // Usage is recorded before the home opens; the wait for ¥6 covers the boost entry loading
        // its reset offer.
        backend.shop.addUsage(user, 200_000);
        MainActivity home = home();
        View boost = home.findViewById(R.id.usageBoost);
        waitFor(() -> text(boost, "¥6") != null, 30_000);
        click(boost);
        View sheet = sheet();
        assertNotNull(text(sheet, "重置卡"));
        tap(sheet, "¥6.00 立即重置");
        assertTrue(payPage(opened(home)).startsWith("RS"));
    }

    @Test
    public void rechargeDiscountPopupLeadsToTheDiscountedShop() {
        user = signIn("小明");
        // An 80 discount on recharge turns the ¥30 tier into ¥24 (30 × 80 / 100), and the shop
        // opened from the popup must show it.
        backend.shop.setDiscount(80, "recharge");
        MainActivity home = home();
        tap(dialogShows("充值限时"), "去充值");
        ShopActivity shop = next(home, ShopActivity.class);
        shows(root(shop), "¥24 立即充值");
    }

    // —— red packets and gifts in a chat ——

    private CharacterStore.CharacterSummary character;

    /** A chat with a new character; the home's daily check-in adds 10 fish to {@code fish}. */
    private ConversationActivity chat(long fish) throws Exception {
        user = signIn("小明");
        // Fish are granted before home() so the daily check-in adds its 10 on top: chat(90) gives
        // a balance of 100, chat(0) gives 10.
        backend.shop.grant(user, fish);
        home();
        // Kept in the field so tests can address its id in the backend and in ChatStore.
        character = CharacterStore.create(app, "阿澄", "你是阿澄，一个爱看海的画家。", null, 1, null);
        return Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.intentFor(app, character)).setup().get();
    }

    /** One chat round; the app syncs red packets and gifts after it. */
    private void chatRound(ConversationActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.conversationInput)).setText(text);
        chat.findViewById(R.id.conversationSendButton).performClick();
        // A gift.php request is the sign that the post-round sync has begun; callers then wait for
        // its effects.
        waitFor(() -> backend.lastRequest("gift.php") != null, 30_000);
    }

    @Test
    public void redPacketSentFromChatLowersBalance() throws Exception {
        ConversationActivity chat = chat(90);
        click(described(root(chat), "Ta 的资产"));
        tap(sheet(), "发红包");
        RedPacketSendActivity form = next(chat, RedPacketSendActivity.class);
        // 90 granted plus the 10-fish check-in gives the 100 shown; sending 30 leaves 70 on the
        // backend.
        shows(root(form), "余额 100");
        hint(root(form), "0").setText("30");
        hint(root(form), "喵～收下吧").setText("请你吃鱼");
        tap(root(form), "塞进红包");
        // The form finishes itself after the send, so its finishing marks the end of the request.
        waitFor(form::isFinishing, 30_000);

        assertEquals(new BigDecimal(70), backend.shop.balance(user));
        shows(root(chat), "请你吃鱼");
    }

    @Test
    public void redPacketPastBalanceIsRefused() throws Exception {
        chat(90);
        // Opened directly with only the character id extra, skipping the assets sheet.
        RedPacketSendActivity form = Robolectric.buildActivity(RedPacketSendActivity.class,
                new Intent(app, RedPacketSendActivity.class)
                        .putExtra(RedPacketSendActivity.EXTRA_CHARACTER_ID, character.id)).setup().get();
        shows(root(form), "余额 100");
        hint(root(form), "0").setText("500");
        // 500 exceeds the balance of 100, so the form shows the shortfall note and disables the
        // send button.
        assertNotNull(text(root(form), "余额 100，不够"));
        assertFalse(text(root(form), "塞进红包").isEnabled());
        // No red_packet.php request may carry the send action; requests with other actions are
        // allowed.
        for (Backend.Request request : backend.requests("red_packet.php")) {
            assertNotEquals("send", request.body.optString("action"));
        }
    }

    @Test
    public void charactersRedPacketOpensWithItsAnimation() throws Exception {
        ConversationActivity chat = chat(0);
        // The packet is queued on the backend and reaches the chat only through the sync after a
        // chat round.
        backend.shop.characterSends(user, character.id, 66, "请你喝奶茶");
        chatRound(chat, "今天好热");
        click(waitDescribed(root(chat), "猫粮红包 请你喝奶茶"));
        View dialog = sheet();
        click(described(dialog, "开"));
        waitFor(() -> text(dialog, "已存入我的猫粮") != null, 30_000);
        // Advances the main looper clock five seconds so the opening animation can end before the
        // amount is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(text(dialog, "+66"));
        // 10 from the check-in plus the 66 in the packet gives 76.
        assertEquals(new BigDecimal(76), backend.shop.balance(user));
    }

    @Test
    public void assetsSheetShowsGiftsReceived() throws Exception {
        ConversationActivity chat = chat(0);
        backend.shop.characterGives(user, character.id, "小鱼干", 2, "路上看到的");
        chatRound(chat, "今天好热");
        // Waits until the gift is stored as a Gifts.TYPE message, so the sheet is not opened
        // before the synced gift exists.
        waitFor(() -> ChatStore.getMessages(app, character.id).stream().anyMatch(m -> Gifts.TYPE.equals(m.type)), 30_000);
        click(described(root(chat), "Ta 的资产"));
        View sheet = sheet();
        shows(sheet, "小鱼干 ×2");
        assertNotNull(text(sheet, "路上看到的"));
    }

    // —— group buy, daily reward, ledger ——

    @Test
    public void groupBuyListsPlansAndShowsAGroupWithCountdownAndQr() throws Exception {
        user = signIn("小明");
        // The started group's code; the detail screen reached by tapping the starter's name must
        // carry this same code.
        String code = backend.shop.startedGroup(user, "pro3x", 3);
        MainActivity home = home();
        click(home.findViewById(R.id.groupBuyEntry));
        GroupBuyActivity groupBuy = next(home, GroupBuyActivity.class);
        shows(root(groupBuy), "Pro 5x");
        assertNotNull(text(root(groupBuy), "Plus"));
        tap(root(groupBuy), "我的拼团");
        tap(root(groupBuy), "小明");
        GroupBuyDetailActivity detail = next(groupBuy, GroupBuyDetailActivity.class);
        shows(root(detail), "05:59");
        assertNotNull(described(root(detail), "拼团二维码"));
        assertEquals(code, detail.getIntent().getStringExtra("code"));
    }

    @Test
    public void dailyRewardIsClaimedOncePerDay() {
        user = signIn("小明");
        MainActivity home = home();
        // The home sends the check-in when it opens; rewardHad() then deals with however the
        // reward is shown.
        waitFor(() -> backend.lastRequest("daily_checkin.php") != null, 30_000);
        // The reward waits for the screen to be free, then shows as a popup, or as a toast once
        // another launch popup (the decor tip, a discount) has had the slot.
        rewardHad();
        assertEquals(new BigDecimal(10), backend.shop.balance(user));

        // A second home launch on the same day sends a second check-in; its reply must say
        // checked_in_now is false, and the balance stays 10.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> backend.requests("daily_checkin.php").size() == 2, 30_000);
        assertFalse(backend.lastRequest("daily_checkin.php").response.optJSONObject("data").optBoolean("checked_in_now"));
        assertEquals(new BigDecimal(10), backend.shop.balance(user));
    }

    @Test
    public void billingLedgerListsAGroupsCharges() throws Exception {
        user = signIn("小明");
        MainActivity home = home();
        click(described(root(home), "添加"));
        ChatAddActivity add = next(home, ChatAddActivity.class);
        tap(root(add), "创建群聊");
        GroupCreateActivity create = next(add, GroupCreateActivity.class);
        // The group name field is the one with an empty hint.
        hint(root(create), "").setText("周末爬山群");
        tap(root(create), "创建群聊");
        waitFor(create::isFinishing, 30_000);
        // The room just created is the only room the backend holds.
        long gid = backend.group.roomIds().get(0);
        charge("grp:" + gid + ":c1", 1.5);
        // Appending 0 to the id names another group (id 7 becomes 70), so a check on the start of
        // the ref alone would wrongly include this charge.
        charge("grp:" + gid + "0:c1", 2);
        // A ref without the grp: prefix is a charge outside any group.
        charge("c1", 3);
        // All three charges must be stored as rounds before the ledger opens.
        waitFor(() -> UsageLogStore.loadPage(app, new UsageLogStore.Filter(), Long.MAX_VALUE).rounds.size() == 3, 30_000);

        GroupRoomSettingsActivity settings = Robolectric.buildActivity(GroupRoomSettingsActivity.class,
                GroupRoomSettingsActivity.intentFor(app, gid, false)).setup().get();
        tap(root(settings), "今日已花");
        BillingLedgerActivity ledger = next(settings, BillingLedgerActivity.class);
        // Only this group's 1.5 may appear; the other group's 2 and the ungrouped 3 must be
        // absent.
        shows(root(ledger), "-1.5 猫粮");
        assertNotNull(text(root(ledger), "群聊账单"));
        assertNull(text(root(ledger), "-2 猫粮"));
        assertNull(text(root(ledger), "-3 猫粮"));
    }

    /** A finished chat round as the chat call's recorder keeps it, billed in fish. */
    private void charge(String ref, double fish) throws Exception {
        // Calls the recording callback's onSuccess directly, as if the chat call had returned,
        // with data.billing holding fish_charged and prompt_tokens; the wrapped callback does
        // nothing.
        UsageLogStore.recordingCallback(app, ref, 1L, () -> false, new AuthApi.Callback() {
            @Override public void onSuccess(org.json.JSONObject response) {}
            @Override public void onFailure(String message) {}
        }).onSuccess(new org.json.JSONObject().put("data", new org.json.JSONObject()
                .put("billing", new org.json.JSONObject().put("fish_charged", fish).put("prompt_tokens", 100))));
    }

    @Test
    public void groupBuyPlazaListsEachGroupOnceAfterTwoQuickFilterTaps() throws Exception {
        user = signIn("小明");
        backend.shop.startedGroup(user, "pro3x", 3);
        MainActivity home = home();
        click(home.findViewById(R.id.groupBuyEntry));
        GroupBuyActivity groupBuy = next(home, GroupBuyActivity.class);
        tap(root(groupBuy), "拼团广场");
        shows(root(groupBuy), "小明");
        // Requests already sent are counted so the wait below can see both new ones.
        int sent = backend.requests("group_buy.php").size();
        // Two taps before either reply is back: only the second request's list may stay.
        View all = exact(root(groupBuy), "全部");
        // Two clicks with no idling between them, so both requests are in flight before either
        // reply is handled.
        all.performClick();
        all.performClick();
        waitFor(() -> backend.requests("group_buy.php").size() >= sent + 2, 30_000);
        shows(root(groupBuy), "小明");
        // The sleep and idle let a late reply from the first tap land, so a duplicated list would
        // show before counting.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the lambda increment the count.
        int[] rows = {0};
        // The predicate always returns false, so it never matches and serves only to visit views
        // and count those whose text is 小明.
        find(root(groupBuy), v -> {
            if (v instanceof TextView && "小明".contentEquals(((TextView) v).getText())) rows[0]++;
            return false;
        });
        assertEquals(1, rows[0]);
    }
}
