/*
 * Shows a chat-pass shop page. It fetches an overview from ChatPassApi and rebuilds the whole
 * scroll content from that JSON after every change. It lets the user pick an option and a payment
 * method, then opens the returned pay URL. The fields optionId and method keep those picks across
 * redraws, busy guards buy and onShown while a request is out, and pendingOrder keeps the last
 * order number so it can be checked again. Confirmation is polled through ChatPassApi.orderStatus
 * on a main-thread handler, started by handlePayment or onResume, and a paid order triggers a
 * fresh load.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShopChatPassPanel extends ShopPanel {
  /**
   * At most eight status requests per poll chain; each retry is posted two seconds after the
   * previous answer, so the last request goes out at least 14 seconds (seven gaps) after the
   * first.
   */
  private static final int POLL_TIMES = 8;
  private static final long POLL_INTERVAL_MS = 2000;

  /**
   * Runs the delayed poll retries on the main thread; onDestroy and every new poll chain clear all
   * messages queued on it.
   */
  private final android.os.Handler main = new android.os.Handler(
      android.os.Looper.getMainLooper());
  /**
   * Container that showMessage and render empty and refill; it is created in onCreate, so neither
   * may run before that.
   */
  private LinearLayout content;
  /**
   * Payload under "data" from the last successful overview; null until then, which onShown uses to
   * decide whether to fetch again.
   */
  private JSONObject data;
  /**
   * Id of the chosen option; empty until render picks a default, and kept across redraws only
   * while the overview still lists it.
   */
  private String optionId = "";
  /**
   * Payment method key sent to createOrder, either "wxpay" or "alipay" as set by methodRow.
   */
  private String method = "wxpay";
  /**
   * Order number awaiting confirmation; set by handlePayment or after createOrder answers, and
   * cleared only when polling sees paid or closed.
   */
  private String pendingOrder = "";
  /**
   * Incremented whenever a new poll chain starts; answers from older chains are dropped.
   */
  private int pollChain;
  /**
   * True while load or buy waits for an answer; buy returns early while it is set and onShown then
   * skips its reload, but load itself does not check it.
   */
  private boolean busy;

  ShopChatPassPanel(ShopActivity activity) { super(activity); }

  @Override
  protected void onCreate() {
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(12), dp(16), dp(28));
    scroll.addView(content,
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(scroll);
    // First fetch; with no session token load returns at once and the content stays empty.
    load();
  }

  @Override
  void onShown() {
    // Fetches only when no overview has arrived and no request is pending, so returning to this
    // panel after a skipped or failed load tries again.
    if (data == null && !busy) load();
  }

  @Override
  void onResume() {
    // Re-check an order that was handed to an external payment app.
    if (!pendingOrder.isEmpty()) poll(pendingOrder, 0);
  }

  @Override
  void onDestroy() { main.removeCallbacksAndMessages(null); }

  @Override
  void handlePayment(String orderNo) {
    // Only order numbers starting with "YC" are handled here; null and any other number are
    // ignored.
    if (orderNo == null || !orderNo.startsWith("YC")) return;
    pendingOrder = orderNo;
    UiKit.toast(activity, getString(R.string.chat_pass_checking), true);
    // Attempt 0 starts a new poll chain and cancels any earlier one.
    poll(orderNo, 0);
  }

  private void load() {
    String token = AuthSession.getSessionToken(activity);
    // Without a token nothing is fetched and busy stays false, so a later onShown tries again.
    if (token == null || token.isEmpty()) return;
    busy = true;
    // Placeholder without a retry link while the request runs.
    showMessage(getString(R.string.chat_pass_loading), false);
    ChatPassApi.overview(token, new AuthApi.Callback() {
      @Override public void onSuccess(JSONObject body) {
        busy = false;
        // The activity may be gone by the time the request returns.
        if (isFinishing() || isDestroyed()) return;
        JSONObject next = body.optJSONObject("data");
        // A response with no "data" object counts as a failure with the reason "empty" and offers
        // the retry link.
        if (next == null) { showMessage(getString(R.string.chat_pass_load_failed, "empty"), true); return; }
        data = next;
        render();
      }

      @Override public void onFailure(String message) {
        busy = false;
        if (isFinishing() || isDestroyed()) return;
        showMessage(getString(R.string.chat_pass_load_failed, message), true);
      }
    });
  }

  /**
   * Replaces all content with one centred message; with retry set, a tappable line below it calls
   * load again.
   */
  private void showMessage(String message, boolean retry) {
    content.removeAllViews();
    TextView text = text(message, 14, R.color.text_secondary, false);
    text.setGravity(android.view.Gravity.CENTER);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(48);
    content.addView(text, params);
    if (retry) {
      TextView again = text(getString(R.string.chat_pass_retry), 14,
          R.color.brand_green_deep, true);
      again.setGravity(android.view.Gravity.CENTER);
      again.setPadding(0, dp(12), 0, dp(12));
      again.setOnClickListener(ignored -> load());
      content.addView(again, new LinearLayout.LayoutParams(-1, -2));
    }
  }

  /**
   * Rebuilds every view from data, optionId and method in a fixed order: hero card, status block,
   * option grid, model list, rules link, payment method with buy button, and rules. It runs after
   * each load and after every option or method tap, so the whole page is redrawn each time.
   */
  private void render() {
    content.removeAllViews();
    JSONArray options = data.optJSONArray("options");
    // The shop counts as open only when the flag is true and at least one option exists; a missing
    // flag reads as false.
    boolean available = data.optBoolean("available", false)
        && options != null && options.length() > 0;
    JSONObject current = data.optJSONObject("current");
    // A closed shop with no active pass shows only a message; with an active pass the status block
    // and model list still render without options.
    if (!available && current == null) {
      showMessage(getString(R.string.chat_pass_closed), false);
      return;
    }
    // Keeps the user's pick if the new data still lists it, otherwise falls back to the middle
    // option.
    if (available && option(optionId) == null) optionId = defaultOption(options);
    JSONObject selected = option(optionId);
    // 0 when nothing is selected, which hides the days line and the shift preview.
    int selectedDays = selected == null ? 0 : selected.optInt("days");

    LinearLayout hero = EventUi.heroCard(activity,
        ContextCompat.getColor(activity, R.color.mascot_card_surface),
        data.optString("title", getString(R.string.shop_tab_chat_pass)));
    int primary = getColor(R.color.text_primary);
    int secondary = getColor(R.color.text_secondary);
    hero.addView(EventUi.text(activity, data.optString("headline"), 16, primary, true),
        EventUi.heroHeadlineParams(activity));
    if (selectedDays > 0) {
      android.widget.TextView days = EventUi.text(activity, "", 16, primary, false);
      days.setText(EventUi.headline(activity, "", String.valueOf(selectedDays),
          getString(R.string.chat_pass_days_unit)));
      hero.addView(days, EventUi.heroHeadlineParams(activity));
    }
    android.widget.TextView description = EventUi.text(activity,
        data.optString("description"), 13, secondary, false);
    description.setLineSpacing(0, 1.3f);
    hero.addView(description, EventUi.heroCaptionParams(activity));
    content.addView(hero, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout status = new LinearLayout(activity);
    status.setOrientation(LinearLayout.VERTICAL);
    status.setPadding(dp(16), dp(12), dp(16), dp(12));
    status.setBackground(EventUi.card(activity));
    status.addView(text(current == null ? getString(R.string.chat_pass_current_none)
            : getString(R.string.chat_pass_current, current.optString("expires_at"),
                current.optInt("remaining_days")),
        14, R.color.text_primary, current != null));
    JSONObject plan = data.optJSONObject("plan");
    if (plan != null) {
      TextView planText = text(getString(R.string.chat_pass_plan,
          plan.optString("name"), plan.optString("expires_at")),
          13, R.color.text_secondary, false);
      LinearLayout.LayoutParams planParams = new LinearLayout.LayoutParams(-1, -2);
      planParams.topMargin = dp(4);
      status.addView(planText, planParams);
      // A missing shift_plan counts as true. An active pass gets the generic shift note, otherwise
      // a preview naming the selected days, and with no selection no line is added.
      if (data.optBoolean("shift_plan", true)) {
        String shift = current != null ? getString(R.string.chat_pass_plan_shift)
            : selectedDays > 0
                ? getString(R.string.chat_pass_plan_shift_preview, selectedDays)
                : "";
        if (!shift.isEmpty()) {
          status.addView(text(shift, 12, R.color.brand_green_deep, false), planParams);
        }
      }
    }
    content.addView(status, blockParams(12));

    if (available) {
      content.addView(labelRow(getString(R.string.chat_pass_choose), null, null),
          blockParams(20));
      content.addView(optionGrid(options), blockParams(10));
    }

    JSONArray models = data.optJSONArray("models");
    StringBuilder modelText = new StringBuilder();
    // Joins display names with "、", skipping entries that are not objects; entries A, null, B give
    // "A、B". An empty result shows the fallback string.
    for (int i = 0; models != null && i < models.length(); i++) {
      JSONObject model = models.optJSONObject(i);
      if (model == null) continue;
      if (modelText.length() > 0) modelText.append("、");
      modelText.append(model.optString("display_name"));
    }
    content.addView(labelRow(getString(R.string.chat_pass_models), null, null),
        blockParams(20));
    TextView modelList = text(modelText.length() == 0 ? getString(R.string.chat_pass_models_empty)
            : modelText.toString(), 14, R.color.text_primary, false);
    modelList.setPadding(dp(14), dp(12), dp(14), dp(12));
    modelList.setLineSpacing(0, 1.3f);
    modelList.setBackground(EventUi.card(activity));
    content.addView(modelList, blockParams(10));

    LinearLayout.LayoutParams noteParams = blockParams(8);
    // Wrap width with end gravity places the rules link at the right edge instead of spanning the
    // row.
    noteParams.width = -2;
    noteParams.gravity = android.view.Gravity.END;
    content.addView(UiKit.rulesLink(activity, getString(R.string.rules_title_chat_pass),
        getString(R.string.chat_pass_note)), noteParams);

    // selected can still be null when the middle entry chosen by defaultOption is not a JSON
    // object, and then no purchase section appears.
    if (available && selected != null) {
      content.addView(labelRow(getString(R.string.chat_pass_pay_method), null, null),
          blockParams(20));
      content.addView(methodRow(), blockParams(10));
      String price = ChatPassNotice.trimPrice(selected.optString("price"));
      TextView buy = UiKit.primaryButton(activity,
          getString(current == null ? R.string.chat_pass_buy : R.string.chat_pass_buy_more,
              price, selectedDays));
      buy.setGravity(android.view.Gravity.CENTER);
      // The button is passed along so buy can dim it while the order request runs.
      buy.setOnClickListener(ignored -> buy(buy));
      LinearLayout.LayoutParams buyParams = blockParams(18);
      buyParams.height = dp(48);
      content.addView(buy, buyParams);
    }

    JSONArray rules = data.optJSONArray("rules");
    if (rules != null && rules.length() > 0) {
      content.addView(labelRow(getString(R.string.chat_pass_rules), null, null),
          blockParams(24));
      // At most six rules are shown; further entries are dropped.
      int count = Math.min(6, rules.length());
      String[] items = new String[count];
      for (int i = 0; i < count; i++) items[i] = rules.optString(i);
      EventUi.Rules list = new EventUi.Rules(activity, items);
      content.addView(list.view, blockParams(10));
    }
  }

  /**
   * Lays out options three per row, skipping entries that are not objects. Each card shows name,
   * price and, when it differs from the price, a struck-through original price, and tapping a card
   * stores its id and redraws the page.
   */
  private View optionGrid(JSONArray options) {
    LinearLayout grid = new LinearLayout(activity);
    grid.setOrientation(LinearLayout.VERTICAL);
    LinearLayout row = null;
    for (int i = 0; i < options.length(); i++) {
      JSONObject option = options.optJSONObject(i);
      if (option == null) continue;
      // A new row starts with the first card and after every third; only rows after the first get
      // an 8dp top gap.
      if (row == null || row.getChildCount() == 3) {
        row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        grid.addView(row, blockParams(grid.getChildCount() == 0 ? 0 : 8));
      }
      String id = option.optString("id");
      boolean active = id.equals(optionId);
      LinearLayout card = new LinearLayout(activity);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setGravity(android.view.Gravity.CENTER);
      card.setPadding(dp(6), dp(10), dp(6), dp(10));
      android.graphics.drawable.GradientDrawable background =
          new android.graphics.drawable.GradientDrawable();
      background.setCornerRadius(dp(16));
      background.setColor(getColor(active ? R.color.brand_green_soft : R.color.card_surface));
      // dp takes a float, so the active card's stroke is 1.5dp wide.
      background.setStroke(dp(active ? 1.5f : 1f),
          getColor(active ? R.color.brand_green : R.color.card_stroke));
      card.setBackground(background);
      TextView days = text(option.optString("name"), 13, R.color.text_secondary, false);
      days.setGravity(android.view.Gravity.CENTER);
      card.addView(days);
      TextView price = text("¥" + ChatPassNotice.trimPrice(option.optString("price")),
          18, R.color.text_primary, true);
      price.setGravity(android.view.Gravity.CENTER);
      card.addView(price);
      String original = option.optString("original_price", "");
      // The original price is compared with price as raw strings, before trimming.
      if (!original.isEmpty() && !original.equals(option.optString("price"))) {
        TextView mark = text("¥" + ChatPassNotice.trimPrice(original),
            11, R.color.text_secondary, false);
        mark.setPaintFlags(mark.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        mark.setGravity(android.view.Gravity.CENTER);
        card.addView(mark);
      }
      card.setContentDescription(option.optString("name") + " " + option.optString("price")
          + " 元");
      card.setOnClickListener(ignored -> {
        optionId = id;
        render();
      });
      UiKit.pressFeedback(card);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
      // Every card after the first in a row gets an 8dp start gap.
      if (row.getChildCount() > 0) params.setMarginStart(dp(8));
      row.addView(card, params);
    }
    // Pads the last row with blank weighted views so its cards keep one-third width; four options
    // leave one card in row two, followed by two fillers.
    while (row != null && row.getChildCount() < 3) {
      LinearLayout.LayoutParams filler = new LinearLayout.LayoutParams(0, 1, 1);
      filler.setMarginStart(dp(8));
      row.addView(new View(activity), filler);
    }
    return grid;
  }

  /**
   * Builds two pill buttons for WeChat Pay and Alipay; the one whose key matches method is drawn
   * active, and tapping either stores its key and redraws the page.
   */
  private View methodRow() {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    String[][] items = {{"wxpay", getString(R.string.chat_pass_method_wechat)},
        {"alipay", getString(R.string.chat_pass_method_alipay)}};
    for (String[] item : items) {
      boolean active = item[0].equals(method);
      TextView button = text(item[1], 14,
          active ? R.color.brand_green_deep : R.color.text_primary, active);
      button.setGravity(android.view.Gravity.CENTER);
      android.graphics.drawable.GradientDrawable background =
          new android.graphics.drawable.GradientDrawable();
      // A 999dp radius is far over half the 42dp height, so both ends come out fully round.
      background.setCornerRadius(dp(999));
      background.setColor(getColor(active ? R.color.brand_green_soft : R.color.card_surface));
      background.setStroke(dp(1),
          getColor(active ? R.color.brand_green : R.color.card_stroke));
      button.setBackground(background);
      button.setOnClickListener(ignored -> {
        method = item[0];
        render();
      });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(42), 1);
      if (row.getChildCount() > 0) params.setMarginStart(dp(10));
      row.addView(button, params);
    }
    return row;
  }

  /**
   * Creates an order for optionId with method and opens its pay_url with ACTION_VIEW; confirmation
   * comes later through handlePayment or onResume.
   */
  private void buy(TextView button) {
    // Ignores taps while a load or another order is pending.
    if (busy) return;
    String token = AuthSession.getSessionToken(activity);
    if (token == null || token.isEmpty() || optionId.isEmpty()) return;
    busy = true;
    // Dimmed until the request answers; both callbacks restore full opacity.
    button.setAlpha(0.6f);
    UiKit.toast(activity, getString(R.string.chat_pass_paying), true);
    ChatPassApi.createOrder(token, optionId, method, new AuthApi.Callback() {
      @Override public void onSuccess(JSONObject body) {
        busy = false;
        button.setAlpha(1f);
        JSONObject order = body.optJSONObject("data");
        String url = order == null ? "" : order.optString("pay_url");
        if (url.isEmpty()) {
          UiKit.toast(activity, getString(R.string.chat_pass_open_failed, "empty"), false);
          return;
        }
        // Stored before the link opens so onResume polls this order once the user comes back.
        pendingOrder = order.optString("order_no");
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
          UiKit.toast(activity,
              getString(R.string.chat_pass_open_failed, String.valueOf(e.getMessage())),
              false);
        }
      }

      @Override public void onFailure(String message) {
        busy = false;
        button.setAlpha(1f);
        UiKit.toast(activity, message, false);
        // After a failed order the overview is fetched again.
        load();
      }
    });
  }

  /**
   * Asks for the order's status. Paid or closed ends polling and clears pendingOrder; any other
   * status, including an empty one from a missing data object, schedules attempt + 1 two seconds
   * later until POLL_TIMES requests have been made.
   */
  private void poll(String orderNo, int attempt) {
    // A new chain removes retries still queued from an older one; answers to requests already sent
    // are dropped by the chain check.
    if (attempt == 0) {
      pollChain++;
      main.removeCallbacksAndMessages(null);
    }
    final int chain = pollChain;
    String token = AuthSession.getSessionToken(activity);
    // Without a token the chain just stops; no retry is queued.
    if (token == null || token.isEmpty()) return;
    ChatPassApi.orderStatus(token, orderNo, new AuthApi.Callback() {
      @Override public void onSuccess(JSONObject body) {
        if (isFinishing() || isDestroyed() || chain != pollChain) return;
        JSONObject order = body.optJSONObject("data");
        String status = order == null ? "" : order.optString("status");
        if ("paid".equals(status)) {
          pendingOrder = "";
          JSONObject current = order.optJSONObject("current");
          String expires = current == null ? "" : current.optString("expires_at");
          // A shift above zero selects the message that also reports the shifted days.
          int shiftDays = order.optInt("plan_shift_days", 0);
          UiKit.toast(activity, shiftDays > 0
              ? getString(R.string.chat_pass_paid_shift, expires, shiftDays)
              : getString(R.string.chat_pass_paid, expires), true);
          // Reloads so the page shows the new expiry.
          load();
          return;
        }
        if ("closed".equals(status)) {
          pendingOrder = "";
          UiKit.toast(activity, getString(R.string.chat_pass_order_closed), false);
          return;
        }
        // attempt counts from 0, so attempts 0 to 7 make eight requests; after attempt 7 the
        // pending toast appears.
        if (attempt + 1 < POLL_TIMES) {
          main.postDelayed(() -> poll(orderNo, attempt + 1), POLL_INTERVAL_MS);
        } else {
          // Give up for now; the order stays pending and onResume checks it again.
          UiKit.toast(activity, getString(R.string.chat_pass_pending), false);
        }
      }

      @Override public void onFailure(String message) {
        if (isFinishing() || isDestroyed() || chain != pollChain) return;
        // Failures retry silently; after the last one nothing is shown and the order stays
        // pending.
        if (attempt + 1 < POLL_TIMES) {
          main.postDelayed(() -> poll(orderNo, attempt + 1), POLL_INTERVAL_MS);
        }
      }
    });
  }

  /**
   * Linear search of the current options by id; returns null when data is not loaded, options are
   * missing or no id matches.
   */
  private JSONObject option(String id) {
    JSONArray options = data == null ? null : data.optJSONArray("options");
    for (int i = 0; options != null && i < options.length(); i++) {
      JSONObject option = options.optJSONObject(i);
      if (option != null && option.optString("id").equals(id)) return option;
    }
    return null;
  }

  private static String defaultOption(JSONArray options) {
    // Picks the middle entry, rounding up for even counts: 5 options give index 2, 4 give index 2,
    // 1 gives index 0. render calls this only with a non-empty array.
    JSONObject middle = options.optJSONObject(Math.min(options.length() - 1, options.length() / 2));
    return middle == null ? "" : middle.optString("id");
  }

  private TextView text(String value, float sizeSp, int color, boolean bold) {
    // Resolves the color resource before handing off to EventUi.text.
    return EventUi.text(activity, value, sizeSp, getColor(color), bold);
  }

  /**
   * Full width, wrap height, with the given top margin in dp.
   */
  private LinearLayout.LayoutParams blockParams(int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(topDp);
    return params;
  }

  private int dp(float value) { return UiKit.dp(activity, value); }
}
