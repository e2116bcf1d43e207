/*
 * Runs the fish top-up page as a panel inside ShopActivity: a balance card, a grid of price tiers
 * and a bottom buy button. The button opens a sheet where the user picks the "wxpay" or "alipay"
 * method. Paying creates a recharge order through WalletApi and opens the returned pay URL outside
 * the app. The order number is kept in pendingOrderNo and later polled on the main-thread handler
 * until the order reports "paid" or 90 seconds pass. One body container is swapped between the
 * tier page and a records sub-page, and the showingRecords flag tells late network answers which
 * page is showing.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 充值买鱼的面板。
 *
 * 流程：选档位 → 唤起支付宝/微信支付页面 → 用户去那边付款 → 回 App 后轮询
 * 订单状态，直到 paid 把鱼加进余额、弹出成功提示。
 */
final class ShopFishPanel extends ShopPanel {

    // 轮询节奏：每 2 秒查一次，最多等 90 秒。
    private static final long POLL_INTERVAL_MS = 2000;
    /**
     * Elapsed time counts from the last startPolling call, not from order creation, so every
     * restart grants a fresh 90 seconds.
     */
    private static final long POLL_TIMEOUT_MS = 90_000;

    // 充值档位（原价），各数组按下标一一对应。
    private final String[] packageIds = {"tier_6", "tier_12", "tier_30", "tier_68", "tier_128"};
    /**
     * Element i of prices, fishCounts and giftCounts all describe packageIds[i], so the five
     * arrays must keep the same length and order. For example, index 3 is "tier_68": 68 list
     * price, 780 fish and a +100 badge.
     */
    private final int[] prices = {6, 12, 30, 68, 128};
    private final int[] fishCounts = {60, 130, 330, 780, 1580};
    private final int[] giftCounts = {0, 10, 30, 100, 300};  // 附赠数量，0 表示不显示角标

    private RechargeDiscount discount = RechargeDiscount.current("recharge"); // 页面加载后从 overview 拉取最新折扣

    /**
     * Reassigned on each showTiers rebuild, so onFish writes into whichever balance card is
     * current; it stays null until the first build.
     */
    private TextView balance;
    private LinearLayout body;
    /**
     * Rebuilt by showTiers and emptied and refilled by buildTiers. It stays non-null after the
     * first build, so loadDiscount uses showingRecords, not a null check, to know whether the grid
     * is on screen.
     */
    private LinearLayout tierGrid;
    /**
     * Holds the payment rows of the most recently opened pay sheet; each showPayDrawer replaces
     * it.
     */
    private LinearLayout methods;
    private TextView confirm;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Index into the parallel tier arrays; 2 picks "tier_30", 330 fish with a +30 badge.
     */
    private int selectedTier = 2; // 默认选 ¥30 那档
    /**
     * Stays the same across sheet openings, so the method picked last time is preselected next
     * time.
     */
    private String selectedMethod = "wxpay";
    /**
     * An empty string means no order is waiting. poll, startPolling and onResume all stop at once
     * on empty, and a paid answer clears it back to empty.
     */
    private String pendingOrderNo = ""; // 已下单、等待付款确认的那笔订单号
    /**
     * Set by startPolling and compared with the current time in continuePolling to enforce
     * POLL_TIMEOUT_MS.
     */
    private long pollingStartedAt;
    /** Incremented whenever polling restarts; answers from an older chain are dropped. */
    private int pollGeneration;
    /**
     * Non-null only while the spinner dialog is up. continuePolling uses this to decide whether a
     * timeout should tell the user anything.
     */
    private Dialog loadingDialog;
    /**
     * True while the records sub-page fills body; it blocks late discount and record answers from
     * redrawing the wrong page.
     */
    private boolean showingRecords;

    // 配色
    private int green;
    private int ink;
    private int muted;
    private int border;
    private int cardFill;  // 卡片填充底色
    private int greenTint; // 选中支付方式 / 支付顶框

    ShopFishPanel(ShopActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate() {
        // Colours are resolved once here, before any builder runs, because text, pill and stroke
        // read these fields directly.
        green = getColor(R.color.brand_green);
        ink = getColor(R.color.text_primary);
        muted = getColor(R.color.text_secondary);
        border = getColor(R.color.chip_stroke);
        cardFill = getColor(R.color.card_surface);
        greenTint = getColor(R.color.brand_green_soft);

        FrameLayout root = new FrameLayout(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // The 90dp bottom padding leaves room for the 48dp confirm button plus its 18dp bottom
        // margin, so the last content can scroll out from under it.
        body.setPadding(0, dp(12), 0, dp(90));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        confirm = text("", 15, Color.WHITE, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackground(pill(green, 24));
        confirm.setOnClickListener(view -> showPayDrawer());
        UiKit.pressFeedback(confirm);
        FrameLayout.LayoutParams confirmLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), Gravity.BOTTOM);
        confirmLp.setMargins(dp(16), 0, dp(16), dp(18));
        // Added after the scroll view, so in the FrameLayout it draws on top of the scrolling
        // content, pinned to the bottom.
        root.addView(confirm, confirmLp);
        setContentView(root);

        // The tiers are drawn first with the starting discount so the page is not empty while the
        // overview request runs.
        showTiers();
        loadDiscount();
    }

    private void loadDiscount() {
        String token = AuthSession.getSessionToken(activity);
        WalletApi.overview(token, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                if (isFinishing() || isDestroyed()) return;
                // If the answer has no "data" object, the result of RechargeDiscount.from(null) is
                // used. A failed request leaves the earlier discount in place.
                discount = RechargeDiscount.from(data.optJSONObject("data")).forProduct("recharge");
                // The grid is only redrawn when it is showing. If the records page is open, the
                // new discount shows up when showTiers rebuilds on return.
                if (!showingRecords && tierGrid != null) {
                    buildTiers();
                    updateConfirm();
                }
            }
            @Override public void onFailure(String message) {}
        });
    }

    @Override
    void onResume() {
        // 从支付宝/微信切回 App 时，自动接着查一次有没有到账。
        if (!pendingOrderNo.isEmpty()) startPolling();
    }

    @Override
    void onFish(String text) {
        if (balance != null) balance.setText(text);
    }

    @Override
    boolean onBack() {
        // 在记录二级页里按返回，回到档位选择页；否则交给外层退出面板。
        if (showingRecords) { showTiers(); return true; }
        return false;
    }

    @Override
    void handlePayment(String orderNo) {
        // 收到支付回调后，去轮询订单的真实状态。
        if (orderNo == null || orderNo.isEmpty()) return;
        // Stored before polling starts because poll reads the order number from this field rather
        // than from the argument.
        pendingOrderNo = orderNo;
        showLoading(getString(R.string.shop_fish_confirming_title), getString(R.string.shop_fish_confirming_message));
        startPolling();
    }

    @Override
    void onDestroy() {
        // Removing every pending callback stops any delayed poll. Requests already in flight are
        // then dropped by their isDestroyed checks.
        handler.removeCallbacksAndMessages(null);
        dismissLoading();
    }

    // ── 主页 ─────────────────────────────────────────────────────

    private void showTiers() {
        // exitSubPage is only called when coming back from the records page; the first call from
        // onCreate skips it.
        if (showingRecords) activity.exitSubPage();
        showingRecords = false;
        confirm.setVisibility(View.VISIBLE);
        // The whole page is rebuilt from scratch each time, which also creates a new balance view
        // and a new tierGrid.
        body.removeAllViews();

        body.addView(buildBalanceCard(), balanceCardParams());

        LinearLayout header = labelRow(getString(R.string.shop_fish_choose), getString(R.string.shop_fish_records), this::showRecords);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
        headerLp.setMargins(dp(16), 0, dp(16), dp(6));
        body.addView(header, headerLp);

        tierGrid = new LinearLayout(activity);
        tierGrid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(-1, -2);
        gridLp.setMargins(dp(16), 0, dp(16), 0);
        body.addView(tierGrid, gridLp);
        buildTiers();

        TextView note = UiKit.rulesLink(activity, getString(R.string.rules_title_fish), getString(R.string.shop_fish_note));
        LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(-2, -2);
        noteLp.gravity = Gravity.END;
        noteLp.setMargins(dp(16), dp(16), dp(16), 0);
        body.addView(note, noteLp);
        updateConfirm();
    }

    /** 余额卡：标题 + 余额数字和单位。 */
    private View buildBalanceCard() {
        FrameLayout card = new FrameLayout(activity);
        // The numeric arguments are passed through unchanged to MascotCardDrawable and set how
        // that drawable draws the card.
        MascotCardDrawable drawable = new MascotCardDrawable(activity, getColor(R.color.mascot_card_surface), 16, 112, 16, 34, -10, 255);
        drawable.setStroke(getColor(R.color.card_stroke), dp(1));
        card.setBackground(drawable);

        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(text(getString(R.string.shop_fish_balance_label), 12, muted, false));
        LinearLayout fishRow = new LinearLayout(activity);
        fishRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams fishRowLp = new LinearLayout.LayoutParams(-2, -2);
        fishRowLp.topMargin = dp(14);
        left.addView(fishRow, fishRowLp);
        // Filled with the activity's current fish text; later updates arrive through onFish.
        balance = text(activity.currentFish(), 26, ink, true);
        fishRow.addView(balance, new LinearLayout.LayoutParams(-2, -2));
        TextView unit = fishUnit();
        LinearLayout.LayoutParams unitLp = new LinearLayout.LayoutParams(-2, -2);
        unitLp.leftMargin = dp(8);
        unitLp.gravity = Gravity.BOTTOM;
        unitLp.bottomMargin = dp(2);
        fishRow.addView(unit, unitLp);

        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.START);
        leftLp.setMargins(dp(20), dp(22), dp(20), 0);
        card.addView(left, leftLp);
        return card;
    }

    private LinearLayout.LayoutParams balanceCardParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(128));
        lp.setMargins(dp(16), dp(4), dp(16), dp(22));
        return lp;
    }

    private void buildTiers() {
        // Two fixed rows of three cells give six slots for five tiers. The slot index is row * 3 +
        // column. For row 1, column 2 that gives 5, which is not below packageIds.length (5), so a
        // weighted Space fills the slot and keeps the other cells the same width.
        tierGrid.removeAllViews();
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(activity);
            for (int column = 0; column < 3; column++) {
                int tier = row * 3 + column;
                if (tier >= packageIds.length) {
                    line.addView(new Space(activity), new LinearLayout.LayoutParams(0, dp(68), 1));
                } else {
                    line.addView(buildTier(tier), tierCellParams(column));
                }
            }
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, dp(68));
            // Only the second row gets a top margin, giving a 10dp gap between the rows.
            if (row == 1) rowLp.topMargin = dp(10);
            tierGrid.addView(line, rowLp);
        }
    }

    private LinearLayout.LayoutParams tierCellParams(int index) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(68), 1);
        // Outer cells lose their outside margin and keep 5dp inside, so neighbours are 10dp apart
        // and the grid lines up with the 16dp page margins. Column 0 gets (0, 5dp), column 1 gets
        // (5dp, 5dp), column 2 gets (5dp, 0).
        lp.setMargins(index == 0 ? 0 : dp(5), 0, index == 2 ? 0 : dp(5), 0);
        return lp;
    }

    /**
     * 单档位卡片：鱼数 + 价格（居中），有附赠时右上角显示角标。
     * 没附赠的档位（6/12）不显示角标。选中 = 绿描边。
     */
    private View buildTier(int index) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setClipChildren(false);
        // Clipping is turned off on the frame so the gift badge can sit at the top edge without
        // being cut.
        frame.setClipToPadding(false);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(6), dp(9), dp(6), dp(8));
        MascotCardDrawable cardBg = new MascotCardDrawable(activity, cardFill, 12, 36, 4, 12, 12, index == selectedTier ? 190 : 90);
        // The highlight comes from the border colour and the last MascotCardDrawable argument (190
        // selected, 90 otherwise). Math.max keeps the border at least 1px: at density 0.3,
        // dp(1.5f) rounds to 0 and is raised to 1.
        cardBg.setStroke(index == selectedTier ? green : border, Math.max(1, dp(1.5f)));
        card.setBackground(cardBg);
        // The click rebuilds the whole grid, so the tapped card is found again in the new views.
        // Index 4 gives row 4 / 3 = 1 and column 4 % 3 = 1. getChildAt(0) is the card because it
        // is added to the frame before the badge.
        card.setOnClickListener(view -> { selectedTier = index; buildTiers(); animateChoice(((ViewGroup) ((ViewGroup) tierGrid.getChildAt(index / 3)).getChildAt(index % 3)).getChildAt(0)); updateConfirm(); });

        LinearLayout fishNum = new LinearLayout(activity);
        fishNum.setGravity(Gravity.CENTER_VERTICAL);
        fishNum.addView(text(String.valueOf(fishCounts[index]), 13, ink, true));
        TextView tinyFish = fishUnit();
        LinearLayout.LayoutParams tinyLp = new LinearLayout.LayoutParams(-2, -2);
        tinyLp.leftMargin = dp(5);
        tinyLp.gravity = Gravity.BOTTOM;
        tinyLp.bottomMargin = dp(1);
        fishNum.addView(tinyFish, tinyLp);
        card.addView(fishNum, new LinearLayout.LayoutParams(-2, -2));

        LinearLayout priceLine = new LinearLayout(activity);
        priceLine.setGravity(Gravity.CENTER_VERTICAL);
        // When a discount is on, the discounted price is shown in the deep green and the list
        // price follows, struck through. Otherwise only the discount.price value is shown, in ink.
        priceLine.addView(text("¥" + discount.price(prices[index]), 13, discount.enabled ? getColor(R.color.brand_green_deep) : ink, true));
        if (discount.enabled) {
            TextView originalPrice = text("¥" + prices[index], 11, muted, false);
            originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            LinearLayout.LayoutParams originalLp = new LinearLayout.LayoutParams(-2, -2);
            originalLp.leftMargin = dp(4);
            priceLine.addView(originalPrice, originalLp);
        }
        LinearLayout.LayoutParams priceLp = new LinearLayout.LayoutParams(-2, -2);
        priceLp.topMargin = dp(3);
        card.addView(priceLine, priceLp);

        // The card is 62dp tall at the bottom of a 68dp cell, leaving 6dp at the top where the
        // badge overlaps the card's edge.
        frame.addView(card, new FrameLayout.LayoutParams(-1, dp(62), Gravity.BOTTOM));

        if (giftCounts[index] > 0) {
            TextView gift = text("+" + giftCounts[index], 11, Color.WHITE, true);
            gift.setGravity(Gravity.CENTER);
            gift.setPadding(dp(6), 0, dp(6), 0);
            gift.setBackground(pill(0xFFB75F08, 8));
            FrameLayout.LayoutParams giftLp = new FrameLayout.LayoutParams(-2, dp(18), Gravity.END | Gravity.TOP);
            frame.addView(gift, giftLp);
        }
        return frame;
    }

    private void updateConfirm() {
        // The confirm button can be missing before onCreate builds it, so loadDiscount or a tier
        // tap must not update it before then.
        if (confirm != null) confirm.setText(getString(R.string.shop_fish_buy_price, discount.price(prices[selectedTier])));
    }

    // ── 买鱼确认底抽屉：总额 + 到账鱼 + 支付方式 → 唤起支付 ──

    private void showPayDrawer() {
        if (isFinishing() || isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = UiKit.sheetContent(activity, getString(R.string.shop_pay_method_title));

        LinearLayout amountBox = new LinearLayout(activity);
        amountBox.setGravity(Gravity.CENTER_VERTICAL);
        amountBox.setPadding(dp(16), dp(12), dp(16), dp(12));
        amountBox.setBackground(stroke(greenTint, border, 16, 1));
        LinearLayout amountText = new LinearLayout(activity);
        amountText.setOrientation(LinearLayout.VERTICAL);
        // The top label switches to the discount label text when a discount is on, and otherwise
        // shows the plain amount label in muted colour.
        amountText.addView(text(discount.enabled ? getString(R.string.discount_applied, discount.label) : getString(R.string.shop_fish_amount_label),
                13, discount.enabled ? getColor(R.color.brand_green_deep) : muted, false));
        TextView hint = text(getString(R.string.shop_fish_arrive, fishCounts[selectedTier]), 12, muted, false);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-2, -2);
        hintLp.topMargin = dp(4);
        amountText.addView(hint, hintLp);
        amountBox.addView(amountText, new LinearLayout.LayoutParams(0, -2, 1));
        amountBox.addView(text("¥" + discount.price(prices[selectedTier]), 24, getColor(R.color.brand_green_deep), true));
        panel.addView(amountBox, new LinearLayout.LayoutParams(-1, -2));

        methods = new LinearLayout(activity);
        methods.setOrientation(LinearLayout.VERTICAL);
        buildMethods();
        LinearLayout.LayoutParams methodsLp = new LinearLayout.LayoutParams(-1, -2);
        methodsLp.topMargin = dp(14);
        panel.addView(methods, methodsLp);

        TextView payBtn = UiKit.primaryButton(activity, getString(R.string.shop_pay_confirm, discount.price(prices[selectedTier])));
        // The sheet is closed before the order request so the loading dialog from createRecharge
        // is not stacked under it.
        payBtn.setOnClickListener(view -> { dialog.dismiss(); createRecharge(); });
        LinearLayout.LayoutParams payLp = new LinearLayout.LayoutParams(-1, dp(48));
        payLp.topMargin = dp(18);
        panel.addView(payBtn, payLp);

        dialog.setContentView(panel);
        UiKit.prepareSheet(dialog);
        dialog.show();
        // layoutSheet runs after show, once the dialog window exists.
        UiKit.layoutSheet(dialog);
    }

    private void buildMethods() {
        // Calls are ignored until a pay sheet has built the container.
        if (methods == null) return;
        methods.removeAllViews();
        methods.addView(paymentOption(getString(R.string.plan_method_wechat), R.drawable.ic_payment_wechat, "wxpay"),
                new LinearLayout.LayoutParams(-1, dp(54)));
        LinearLayout.LayoutParams aliLp = new LinearLayout.LayoutParams(-1, dp(54));
        aliLp.topMargin = dp(10);
        methods.addView(paymentOption(getString(R.string.plan_method_alipay), R.drawable.ic_payment_alipay, "alipay"), aliLp);
    }

    private View paymentOption(String label, int iconRes, String method) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), 0, dp(14), 0);
        boolean selected = method.equals(selectedMethod);
        // A selected row gets the green tint fill and a green border; other rows get the card fill
        // and the grey border.
        row.setBackground(stroke(selected ? greenTint : cardFill, selected ? green : border, 12, 1.5f));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView labelView = text(label, 15, ink, false);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, -2, 1);
        labelLp.leftMargin = dp(12);
        row.addView(labelView, labelLp);
        // 单选环：选中 = 绿色粗环，未选 = 灰色细环
        View radio = new View(activity);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(cardFill);
        // A selected ring is drawn as a 5dp green stroke around the card-coloured centre; an
        // unselected one is a thin hint-coloured stroke of at least 1px.
        dot.setStroke(selected ? dp(5) : Math.max(1, dp(1.5f)), selected ? green : getColor(R.color.text_hint));
        radio.setBackground(dot);
        row.addView(radio, new LinearLayout.LayoutParams(dp(18), dp(18)));
        // The child index matches the order in buildMethods: "wxpay" is added first (index 0) and
        // "alipay" second (index 1).
        row.setOnClickListener(view -> { selectedMethod = method; buildMethods(); animateChoice(methods.getChildAt("wxpay".equals(method) ? 0 : 1)); });
        return row;
    }

    // ── 支付：创建订单 → 唤起支付页面 → 轮询到账 ─────────────────────

    private void createRecharge() {
        String token = AuthSession.getSessionToken(activity);
        // With no session token nothing is requested and no dialog is shown.
        if (token.isEmpty()) return;
        String packageId = packageIds[selectedTier];
        showLoading(getString(R.string.shop_fish_opening_title), getString(R.string.shop_fish_opening_message));
        // The order is made from the tier id and method picked at tap time; the price shown on
        // screen is not sent.
        WalletApi.createRecharge(token, packageId, "", selectedMethod, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                dismissLoading();
                if (isFinishing() || isDestroyed()) return;
                JSONObject order = data.optJSONObject("data");
                // Stored before the pay page opens, so when the user comes back onResume can start
                // polling this order.
                pendingOrderNo = order == null ? "" : order.optString("order_no");
                String payUrl = order == null ? "" : order.optString("pay_url");
                if (payUrl.isEmpty()) {
                    showResult(getString(R.string.shop_fish_failed), getString(R.string.plan_result_bad_link), false);
                    return;
                }
                try {
                    // The pay URL is handed to whatever activity handles ACTION_VIEW. If none can,
                    // the exception message or a fallback text is shown.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
                } catch (Exception error) {
                    showResult(getString(R.string.plan_result_cannot_open), error.getMessage() == null ? getString(R.string.plan_result_no_app) : error.getMessage(), false);
                }
            }
            @Override public void onFailure(String message) {
                dismissLoading();
                if (!isFinishing() && !isDestroyed()) showResult(getString(R.string.shop_fish_failed), message, false);
            }
        });
    }

    private void startPolling() {
        if (pendingOrderNo.isEmpty()) return;
        pollingStartedAt = System.currentTimeMillis();
        // Raising the generation before clearing the handler means answers from requests already
        // in flight fail the generation check in poll and cannot start a second chain.
        pollGeneration++;
        handler.removeCallbacksAndMessages(null);
        poll();
    }

    private void poll() {
        if (pendingOrderNo.isEmpty()) return;
        // The order number and generation are copied into locals so the callback can tell whether
        // this request still belongs to the current chain.
        String orderNo = pendingOrderNo;
        int generation = pollGeneration;
        WalletApi.rechargeStatus(AuthSession.getSessionToken(activity), orderNo, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                if (isFinishing() || isDestroyed() || !orderNo.equals(pendingOrderNo)
                        || generation != pollGeneration) return;
                JSONObject order = data.optJSONObject("data");
                // Anything other than status "paid", including a missing "data" object, counts as
                // not yet paid and schedules another check.
                if (order != null && "paid".equals(order.optString("status"))) {
                    // Clearing the order number first stops onResume and any queued poll from
                    // checking this order again.
                    pendingOrderNo = "";
                    dismissLoading();
                    // The balance from the order answer is shown at once; refreshFish then loads
                    // it again from the shop.
                    activity.showFish(order.opt("balance"));
                    showResult(getString(R.string.shop_fish_success), getString(R.string.shop_fish_success_message, order.optInt("fish_count")), true);
                    activity.refreshFish();
                } else {
                    continuePolling();
                }
            }
            @Override public void onFailure(String message) {
                // 偶发网络抖动不放弃，继续轮询到超时为止。
                if (!isFinishing() && !isDestroyed() && orderNo.equals(pendingOrderNo)
                        && generation == pollGeneration) continuePolling();
            }
        });
    }

    private void continuePolling() {
        // With zero request time, checks run at 0, 2000, … up to 90000 ms, so one chain makes at
        // most 46 requests. Slower replies mean fewer checks.
        if (System.currentTimeMillis() - pollingStartedAt < POLL_TIMEOUT_MS) {
            handler.postDelayed(this::poll, POLL_INTERVAL_MS);
        } else if (loadingDialog != null) {
            dismissLoading();
            showResult(getString(R.string.shop_fish_waiting), getString(R.string.shop_fish_waiting_message), true);
        }
    }

    // ── 充值记录（二级页） ───────────────────────────────────────

    private void showRecords() {
        showingRecords = true;
        activity.enterSubPage(getString(R.string.shop_fish_records));
        confirm.setVisibility(View.GONE);
        body.removeAllViews();
        // A loading row fills the page until the overview answer replaces it.
        body.addView(UiKit.loadingRow(activity, getString(R.string.voice_loading)), new LinearLayout.LayoutParams(-1, -2));
        WalletApi.overview(AuthSession.getSessionToken(activity), new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                // Answers that arrive after the user went back to the tiers are dropped, so they
                // cannot overwrite the tier page.
                if (isFinishing() || isDestroyed() || !showingRecords) return;
                body.removeAllViews();
                JSONObject inner = data.optJSONObject("data");
                // The same overview answer is also used to refresh the balance shown by the
                // activity.
                if (inner != null) activity.showFish(inner.opt("balance"));
                JSONArray rows = inner == null ? null : inner.optJSONArray("records");
                // A missing or empty "records" array shows the empty-state image and tip instead
                // of rows.
                if (rows == null || rows.length() == 0) {
                    LinearLayout empty = new LinearLayout(activity);
                    empty.setOrientation(LinearLayout.VERTICAL);
                    empty.setGravity(Gravity.CENTER_HORIZONTAL);
                    empty.setPadding(0, dp(80), 0, 0);
                    ImageView cat = new ImageView(activity);
                    cat.setImageResource(UiKit.emptyCat(0));
                    empty.addView(cat, new LinearLayout.LayoutParams(dp(56), dp(56)));
                    TextView tip = text(getString(R.string.shop_fish_records_empty), 14, muted, false);
                    tip.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(-2, -2);
                    tipLp.topMargin = dp(14);
                    empty.addView(tip, tipLp);
                    body.addView(empty, new LinearLayout.LayoutParams(-1, -2));
                } else {
                    for (int i = 0; i < rows.length(); i++) addRecord(rows.optJSONObject(i));
                }
            }
            @Override public void onFailure(String message) {
                if (isFinishing() || isDestroyed() || !showingRecords) return;
                body.removeAllViews();
                TextView error = text(message, 14, muted, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.setMargins(dp(16), dp(16), dp(16), 0);
                body.addView(error, lp);
            }
        });
    }

    private void addRecord(JSONObject item) {
        // Entries that are not JSON objects come back from optJSONObject as null and are skipped
        // without leaving a gap.
        if (item == null) return;
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(16), 0, dp(16));
        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(getString(R.string.shop_fish_record_line, item.optString("fish_count")), 14, ink, true);
        title.setSingleLine(true);
        left.addView(title);
        TextView time = text(item.optString("created_at"), 12, getColor(R.color.text_secondary), false);
        LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(-2, -2);
        timeLp.topMargin = dp(6);
        left.addView(time, timeLp);
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, -2, 1);
        leftLp.setMarginEnd(dp(12));
        row.addView(left, leftLp);

        LinearLayout right = new LinearLayout(activity);
        right.setGravity(Gravity.END);
        right.setOrientation(LinearLayout.VERTICAL);
        TextView amount = text("¥" + item.optString("amount"), 15, ink, true);
        amount.setGravity(Gravity.END);
        right.addView(amount);
        // Only the exact status "paid" shows as paid in green; any other value, including a
        // missing one, shows as pending in gold.
        boolean paid = "paid".equals(item.optString("status"));
        TextView status = text(getString(paid ? R.string.shop_fish_record_paid : R.string.shop_fish_record_pending),
                11, paid ? green : ShopPlanPanel.pendingGold(activity), true);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(-2, -2);
        statusLp.gravity = Gravity.END;
        statusLp.topMargin = dp(6);
        right.addView(status, statusLp);
        row.addView(right);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.setMargins(dp(16), 0, dp(16), 0);
        body.addView(row, rowLp);
        View div = new View(activity);
        div.setBackgroundColor(getColor(R.color.divider_surface));
        // The divider height is a raw 1 pixel, not converted through dp.
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(-1, 1);
        divLp.setMargins(dp(16), 0, dp(16), 0);
        body.addView(div, divLp);
    }

    // ── 弹窗（付款中 loading / 结果） ────────────────────────────

    private void showLoading(String title, String message) {
        // Any earlier spinner is closed first, so loadingDialog always refers to the only one on
        // screen.
        dismissLoading();
        loadingDialog = new Dialog(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(24), dp(24), dp(22));
        box.setBackground(pill(cardFill, 16));
        ProgressBar spinner = new ProgressBar(activity);
        spinner.getIndeterminateDrawable().setTint(green);
        box.addView(spinner, new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView head = text(title, 16, ink, true);
        head.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(-1, -2);
        headLp.topMargin = dp(16);
        box.addView(head, headLp);
        TextView sub = dialogMessage(message);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = dp(8);
        box.addView(sub, subLp);
        // Not cancelable, so back and outside taps cannot close it; only dismissLoading does.
        showDialog(loadingDialog, box, false);
    }

    private void dismissLoading() {
        if (loadingDialog != null) { loadingDialog.dismiss(); loadingDialog = null; }
    }

    private void showResult(String title, String message, boolean success) {
        // Skipped once the host is finishing, since a dialog cannot be shown on a closing
        // activity.
        if (isFinishing() || isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22), dp(24), dp(22), dp(20));
        box.setBackground(pill(cardFill, 16));
        TextView head = text(title, 16, ink, true);
        head.setGravity(Gravity.CENTER);
        box.addView(head, new LinearLayout.LayoutParams(-1, -2));
        TextView sub = dialogMessage(message);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = dp(8);
        box.addView(sub, subLp);
        TextView close = text(getString(R.string.plan_done), 15, Color.WHITE, true);
        close.setGravity(Gravity.CENTER);
        close.setBackground(pill(green, 12));
        close.setOnClickListener(view -> dialog.dismiss());
        UiKit.pressFeedback(close);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Failure dialogs get a report button that sends the title and message joined by a colon
        // under the "wallet" key.
        if (!success) {
            TextView report = text(getString(R.string.problem_report_button), 15, ink, false);
            report.setGravity(Gravity.CENTER);
            report.setBackgroundResource(R.drawable.background_button_plain);
            report.setOnClickListener(view -> {
                dialog.dismiss();
                ProblemReporter.confirmAndReport(activity, "wallet", title + "：" + message, "");
            });
            LinearLayout.LayoutParams reportLp = new LinearLayout.LayoutParams(0, dp(46), 1);
            reportLp.setMarginEnd(dp(10));
            buttons.addView(report, reportLp);
        }
        buttons.addView(close, new LinearLayout.LayoutParams(0, dp(46), 1));
        LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(-1, dp(46));
        buttonsLp.topMargin = dp(22);
        box.addView(buttons, buttonsLp);
        showDialog(dialog, box, true);
    }

    private TextView dialogMessage(String message) {
        TextView view = text(message, 13, muted, false);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(false);
        view.setLineSpacing(dp(3), 1);
        view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        return view;
    }

    private void showDialog(Dialog dialog, View content, boolean cancelable) {
        // The title feature must be requested before setContentView; Android rejects feature
        // requests after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        UiKit.prepareDialog(dialog);
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.4f);
        // The dialog width is 80% of UiKit.refWidth, rounded: a reference width of 400 gives 320.
        // The height wraps the content.
        window.setLayout(Math.round(UiKit.refWidth(getResources()) * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // ── 低层构件 ────────────────────────────────────────────────

    private TextView fishUnit() {
        TextView view = text(getString(R.string.shop_fish_unit), 11, muted, false);
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        // The size goes through UiTokens.ladder, which is also told whether the colour is the
        // secondary text colour or white. The final size can therefore differ from the one passed
        // in.
        view.setTextSize(UiTokens.ladder(size, color == ContextCompat.getColor(activity, R.color.text_secondary), color == Color.WHITE));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable pill(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private GradientDrawable stroke(int fill, int strokeColor, float radiusDp, float strokeDp) {
        GradientDrawable d = pill(fill, radiusDp);
        // Math.max keeps a stroke of at least 1px even when the dp conversion rounds to 0 on
        // low-density screens.
        d.setStroke(Math.max(1, dp(strokeDp)), strokeColor);
        return d;
    }

    private void animateChoice(View target) {
        // Skipped from API 26 on when the system has animations turned off. Older versions always
        // animate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return;
        // Cancelling first lets a quick second tap restart the pop from 0.98 scale instead of
        // racing the running animation.
        target.animate().cancel();
        target.setScaleX(0.98f);
        target.setScaleY(0.98f);
        target.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    }

    private int dp(float value) {
        // Converts dp to whole pixels using the display density and rounds to the nearest pixel:
        // 12dp at density 2.75 is 33px, and 1.5dp at density 2 is 3px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
