// Stands in for the backend's wallet, shop and catfood endpoints: balance, recharge, plans, chat pass, voice time, reset card, usage, red packets, gifts, group buy, daily check-in; every order stays unpaid.
package com.daldenia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One fish balance per account (猫粮): the daily check-in adds to it, red packets are paid from
 * it, and {@link #grant} lets a test top it up. Recharge, plan, chat-pass, voice-time, reset-card
 * and group-buy orders are created with a pay_url (a local page that takes no money) and their
 * status always answers "pending": no order ever becomes paid.
 */
public final class ShopEndpoints {
    static final String STATE = "shop";
    static final long DAILY_REWARD = 10;
    /** Free tier: tokens per day before the quota is spent. */
    static final long FREE_QUOTA = 200_000;
    static final String RESET_PRICE = "6.00";
    static final String HOUR_PRICE = "6.00";
    static final int GROUP_EXPIRE_HOURS = 6;
    static final long RED_PACKET_MAX = 99_999;
    static final int GREETING_MAX = 20;
    static final long PACKET_EXPIRE_MS = 24L * 60 * 60 * 1000;

    private static final String[][] TIERS = {
            {"tier_6", "6", "60", "0"}, {"tier_12", "12", "130", "10"}, {"tier_30", "30", "330", "30"},
            {"tier_68", "68", "780", "100"}, {"tier_128", "128", "1580", "300"}};
    /** plan_id, name, price, duration days, quota tokens per day, description. */
    private static final String[][] PLANS = {
            {"plus", "Plus", "19.90", "30", "1000000", "每天 100 万额度"},
            {"pro3x", "Pro 3x", "49.90", "30", "3000000", "每天 300 万额度"},
            {"pro5x", "Pro 5x", "79.90", "30", "5000000", "每天 500 万额度"}};
    /** option id, name, days, price, original price. */
    private static final String[][] CHAT_PASS = {
            {"d7", "7 天", "7", "9.90", "12.00"}, {"d30", "30 天", "30", "29.90", "39.90"},
            {"d90", "90 天", "90", "79.90", "119.70"}};
    private static final String[] COVERS = {"persimmon", "peach", "night"};

    private final Backend backend;
    private final AtomicLong sequence = new AtomicLong(1);
    /** The recharge_discount value features.php and the overviews carry. */
    private volatile JSONObject discount = Json.obj("enabled", false, "percent", 100);
    private volatile LocalDate pinnedDay;
    /** Group-buy groups by code, across accounts. */
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();

    /** Everything one account owns here. */
    static final class State {
        BigDecimal balance = BigDecimal.ZERO;
        LocalDate checkedIn;
        long usedTokens;
        long usageDay;
        /** The last usage-day roll as usage_overview.php reports it: {ts (epoch seconds), kind}. */
        JSONObject lastReset;
        long voiceRemainingMs;
        final List<JSONObject> recharges = new ArrayList<>();
        final List<JSONObject> planOrders = new ArrayList<>();
        final Map<String, JSONObject> orders = new LinkedHashMap<>();
        final List<JSONObject> voiceLedger = new ArrayList<>();
        final Map<String, JSONObject> packets = new LinkedHashMap<>();
        final Map<String, String> packetRequests = new LinkedHashMap<>();
        final Map<String, Long> characterBalances = new LinkedHashMap<>();
        final List<JSONObject> gifts = new ArrayList<>();
        JSONObject plan;
        JSONObject chatPass;
    }

    ShopEndpoints(Backend backend) {
        this.backend = backend;
        backend.app.setFeature("recharge_discount", Json.copy(discount));
        backend.register("wallet_overview.php", this::walletOverview);
        backend.register("create_recharge.php", this::createRecharge);
        backend.register("recharge_status.php", call -> orderStatus(call, "RC"));
        backend.register("daily_checkin.php", this::dailyCheckin);
        backend.register("plan_overview.php", this::planOverview);
        backend.register("plan_create_order.php", this::planCreateOrder);
        backend.register("plan_upgrade_quote.php", this::planUpgradeQuote);
        backend.register("plan_order_status.php", call -> orderStatus(call, "PL"));
        backend.register("chat_pass.php", this::chatPass);
        backend.register("voice_call.php", this::voiceCall);
        backend.register("voice_call_create_order.php", call -> quantityOrder(call, "VC", "voice_call"));
        backend.register("voice_call_order_status.php", call -> orderStatus(call, "VC"));
        backend.register("voice_card_create_order.php", call -> quantityOrder(call, "VK", "voice_card"));
        backend.register("voice_card_order_status.php", call -> orderStatus(call, "VK"));
        backend.register("reset_create_order.php", this::resetCreateOrder);
        backend.register("reset_order_status.php", call -> orderStatus(call, "RS"));
        backend.register("usage_overview.php", this::usageOverview);
        backend.register("red_packet.php", this::redPacket);
        backend.register("gift.php", this::gift);
        backend.register("catfood.php", this::catfood);
        backend.register("group_buy.php", this::groupBuy);
        backend.registerRaw("pay.php", this::payPage);
    }

    // —— test hooks ——

    /** Adds fish to an account's balance. */
    public void grant(Accounts.Account account, long fish) {
        State state = state(account);
        synchronized (state) {
            state.balance = state.balance.add(BigDecimal.valueOf(fish));
        }
    }

    public BigDecimal balance(Accounts.Account account) {
        State state = state(account);
        synchronized (state) {
            return state.balance;
        }
    }

    /** Counts tokens against today's quota (what chat replies would spend). */
    public void addUsage(Accounts.Account account, long tokens) {
        State state = state(account);
        synchronized (state) {
            rollUsageDay(state);
            state.usedTokens += Math.max(0, tokens);
        }
    }

    /** Ends the account's usage day, as midnight does: its next usage call rolls to a new one. */
    public void endUsageDay(Accounts.Account account) {
        State state = state(account);
        synchronized (state) {
            state.usageDay = 0;
        }
    }

    /** Sets the recharge discount: percent 10–99 and the products it covers; null turns it off. */
    public void setDiscount(Integer percent, String... products) {
        JSONObject value = percent == null ? Json.obj("enabled", false, "percent", 100)
                : Json.obj("enabled", true, "percent", percent, "products", Json.arr((Object[]) products));
        discount = value;
        backend.app.setFeature("recharge_discount", Json.copy(value));
    }

    /** A character sends the user a red packet from its own catfood. */
    public JSONObject characterSends(Accounts.Account account, String characterId, long amount, String greeting)
            throws Exception {
        State state = state(account);
        synchronized (state) {
            long now = System.currentTimeMillis();
            JSONObject packet = Json.obj("id", "p" + sequence.getAndIncrement(), "character_id", characterId,
                    "direction", "to_user", "amount", amount, "greeting", greeting == null ? "" : greeting,
                    "cover", "persimmon", "status", "pending", "created_at", now, "updated_at", now);
            state.packets.put(packet.getString("id"), packet);
            return Json.copy(packet);
        }
    }

    /** A character gives the user a gift; gift.php sync hands it out. */
    public JSONObject characterGives(Accounts.Account account, String characterId, String name, int count,
                                     String note) {
        State state = state(account);
        synchronized (state) {
            long now = System.currentTimeMillis();
            JSONObject gift = Json.obj("id", "g" + sequence.getAndIncrement(), "character_id", characterId,
                    "name", name, "count", Math.max(1, count), "note", note == null ? "" : note,
                    "created_at", now, "updated_at", now);
            state.gifts.add(gift);
            return Json.copy(gift);
        }
    }

    /**
     * A group whose initiator's seat was paid outside this stand-in: open and counting down from
     * now, the initiator its first member. Returns the group code.
     */
    public String startedGroup(Accounts.Account initiator, String planId, int size) throws Exception {
        JSONObject plan = groupPlan(planId);
        if (plan == null) throw new IllegalArgumentException("no plan " + planId);
        JSONObject price = null;
        JSONArray sizes = plan.getJSONArray("sizes");
        for (int i = 0; i < sizes.length(); i++) if (sizes.getJSONObject(i).optInt("size") == size) price = sizes.getJSONObject(i);
        if (price == null) throw new IllegalArgumentException("no size " + size);
        String code = "G" + sequence.getAndIncrement();
        synchronized (groups) {
            groups.put(code, Json.obj("code", code, "plan_id", planId, "plan_name", plan.getString("name"),
                    "duration_days", plan.getInt("duration_days"), "size", size, "price", price.getString("price"),
                    "is_public", true, "initiator", initiator.id, "initiator_name", initiator.username(),
                    "status", "open", "created_at", System.currentTimeMillis(),
                    "members", Json.arr(Json.obj("user_id", initiator.id, "name", initiator.username()))));
        }
        return code;
    }

    // —— wallet ——

    private JSONObject walletOverview(Call call) {
        State state = state(call.requireAccount());
        synchronized (state) {
            JSONArray records = new JSONArray();
            for (int i = state.recharges.size() - 1; i >= 0; i--) records.put(Json.copy(state.recharges.get(i)));
            return Json.ok(Json.obj("balance", state.balance.doubleValue(), "records", records,
                    "checked_in_today", today().equals(state.checkedIn), "discount", Json.copy(discount)));
        }
    }

    private JSONObject createRecharge(Call call) throws Exception {
        State state = state(call.requireAccount());
        String method = method(call);
        String packageId = call.text("package_id");
        BigDecimal yuan;
        long fish;
        long gift = 0;
        String[] tier = null;
        for (String[] item : TIERS) if (item[0].equals(packageId)) tier = item;
        if (tier != null) {
            yuan = new BigDecimal(tier[1]);
            fish = Long.parseLong(tier[2]);
            gift = Long.parseLong(tier[3]);
        } else if (packageId.isEmpty() && !call.text("custom_amount").isEmpty()) {
            try {
                yuan = new BigDecimal(call.text("custom_amount"));
            } catch (NumberFormatException error) {
                throw ApiError.invalid("充值金额不正确");
            }
            if (yuan.scale() > 0 || yuan.signum() <= 0 || yuan.compareTo(BigDecimal.valueOf(5000)) > 0) {
                throw ApiError.invalid("自定义金额需为 1 到 5000 的整数");
            }
            fish = yuan.longValue() * 10;
        } else {
            throw ApiError.invalid("请选择充值档位");
        }
        String amount = discounted(yuan, "recharge");
        synchronized (state) {
            JSONObject order = newOrder(state, "RC", method, amount);
            order.put("fish_count", fish + gift).put("package_id", packageId);
            state.recharges.add(Json.obj("order_no", order.getString("order_no"), "fish_count", fish + gift,
                    "amount", amount, "status", "pending", "created_at", order.getString("created_at")));
            return Json.ok(payReply(order));
        }
    }

    private JSONObject dailyCheckin(Call call) {
        State state = state(call.requireAccount());
        String action = call.text("action");
        synchronized (state) {
            boolean done = today().equals(state.checkedIn);
            if ("status".equals(action)) {
                return Json.ok(Json.obj("checked_in_today", done, "reward", DAILY_REWARD,
                        "balance", state.balance.doubleValue()));
            }
            if (!action.isEmpty() && !"checkin".equals(action)) throw ApiError.invalid("未知操作");
            boolean now = !done;
            if (now) {
                state.checkedIn = today();
                state.balance = state.balance.add(BigDecimal.valueOf(DAILY_REWARD));
            }
            return Json.ok(now ? "签到成功" : "今天已经签到过了", Json.obj("checked_in_now", now,
                    "checked_in_today", true, "reward", DAILY_REWARD, "balance", state.balance.doubleValue()));
        }
    }

    // —— plans ——

    private JSONObject planOverview(Call call) {
        State state = state(call.requireAccount());
        synchronized (state) {
            JSONArray plans = new JSONArray();
            for (String[] plan : PLANS) plans.put(planJson(plan));
            JSONArray orders = new JSONArray();
            for (int i = state.planOrders.size() - 1; i >= 0; i--) orders.put(Json.copy(state.planOrders.get(i)));
            return Json.ok(Json.obj("sales_enabled", true, "plan_sales_enabled", true, "plans", plans,
                    "current", activePlan(state), "orders", orders, "discount", Json.copy(discount),
                    "intro", "开通套餐，每天都有更多聊天额度"));
        }
    }

    private JSONObject planCreateOrder(Call call) throws Exception {
        State state = state(call.requireAccount());
        String method = method(call);
        String mode = call.text("mode").isEmpty() ? "buy" : call.text("mode");
        String[] plan = plan(call.text("plan_id"));
        if (plan == null) throw ApiError.invalid("套餐不存在");
        synchronized (state) {
            String price = plan[2];
            if ("upgrade".equals(mode)) {
                JSONObject quote = upgradeQuote(state);
                if (quote == null || !plan[0].equals(quote.optString("plan_id"))) {
                    throw new ApiError(409, "upgrade_unavailable", "当前套餐不能升级到该套餐");
                }
                price = quote.getString("price");
            } else if (!"buy".equals(mode)) {
                throw ApiError.invalid("未知的下单方式");
            }
            String amount = discounted(new BigDecimal(price), "plan");
            JSONObject order = newOrder(state, "PL", method, amount);
            order.put("plan_id", plan[0]).put("mode", mode);
            state.planOrders.add(Json.obj("order_no", order.getString("order_no"), "plan_id", plan[0],
                    "plan_name", plan[1], "mode", mode, "amount", amount, "status", "pending",
                    "created_at", order.getString("created_at")));
            return Json.ok(payReply(order));
        }
    }

    private JSONObject planUpgradeQuote(Call call) {
        State state = state(call.requireAccount());
        synchronized (state) {
            JSONObject quote = upgradeQuote(state);
            if (quote == null) throw new ApiError(409, "upgrade_unavailable", "当前没有可升级的套餐");
            return Json.ok(quote);
        }
    }

    /** The next plan up, priced by the days left: (new − old) × remaining / duration. */
    private JSONObject upgradeQuote(State state) {
        JSONObject current = activePlan(state);
        if (current == null) return null;
        int index = -1;
        for (int i = 0; i < PLANS.length; i++) if (PLANS[i][0].equals(current.optString("plan_id"))) index = i;
        if (index < 0 || index + 1 >= PLANS.length) return null;
        String[] from = PLANS[index];
        String[] to = PLANS[index + 1];
        long remainingDays = Math.max(1, (current.optLong("expires_ts") * 1000 - System.currentTimeMillis())
                / (24L * 60 * 60 * 1000));
        BigDecimal difference = new BigDecimal(to[2]).subtract(new BigDecimal(from[2]))
                .multiply(BigDecimal.valueOf(remainingDays))
                .divide(new BigDecimal(to[3]), 2, RoundingMode.HALF_UP)
                .max(new BigDecimal("0.01"));
        return Json.obj("plan_id", to[0], "name", to[1], "from_plan_id", from[0], "from_name", from[1],
                "price", difference.toPlainString(), "remaining_days", remainingDays);
    }

    private JSONObject activePlan(State state) {
        JSONObject plan = state.plan;
        if (plan == null || plan.optLong("expires_ts") * 1000 <= System.currentTimeMillis()) return null;
        JSONObject copy = Json.copy(plan);
        try {
            copy.put("can_upgrade", !"pro5x".equals(plan.optString("plan_id")));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return copy;
    }

    private static JSONObject planJson(String[] plan) {
        return Json.obj("plan_id", plan[0], "name", plan[1], "price", plan[2],
                "duration_days", Integer.parseInt(plan[3]), "quota_tokens", Long.parseLong(plan[4]),
                "description", plan[5]);
    }

    private static String[] plan(String id) {
        for (String[] plan : PLANS) if (plan[0].equals(id)) return plan;
        return null;
    }

    // —— chat pass ——

    private JSONObject chatPass(Call call) throws Exception {
        State state = state(call.requireAccount());
        String action = call.text("action");
        switch (action) {
            case "overview": {
                synchronized (state) {
                    JSONArray options = new JSONArray();
                    for (String[] option : CHAT_PASS) {
                        options.put(Json.obj("id", option[0], "name", option[1], "days", Integer.parseInt(option[2]),
                                "price", discounted(new BigDecimal(option[3]), "chat_pass"),
                                "original_price", option[4]));
                    }
                    JSONObject plan = activePlan(state);
                    return Json.ok(Json.obj("available", true, "title", "畅聊卡",
                            "headline", "按次计费的模型，畅聊卡期间不再扣猫粮",
                            "description", "开通后，按次计费的模型在有效期内不限次数使用。",
                            "options", options, "current", state.chatPass, "shift_plan", true,
                            "plan", plan == null ? null : Json.obj("name", plan.optString("name"),
                                    "expires_at", plan.optString("expires_at")),
                            "models", new JSONArray(),
                            "rules", Json.arr("畅聊卡自支付成功起生效", "有效期内按次计费的模型不扣猫粮",
                                    "续费时有效期顺延")));
                }
            }
            case "create_order": {
                String method = method(call);
                String[] option = null;
                for (String[] item : CHAT_PASS) if (item[0].equals(call.text("option_id"))) option = item;
                if (option == null) throw ApiError.invalid("请选择畅聊卡时长");
                synchronized (state) {
                    JSONObject order = newOrder(state, "YC", method,
                            discounted(new BigDecimal(option[3]), "chat_pass"));
                    order.put("option_id", option[0]);
                    return Json.ok(payReply(order));
                }
            }
            case "order_status":
                return orderStatus(call, "YC");
            default:
                throw ApiError.invalid("未知操作");
        }
    }

    // —— voice time ——

    private JSONObject voiceCall(Call call) {
        State state = state(call.requireAccount());
        String action = call.text("action");
        synchronized (state) {
            if ("overview".equals(action)) {
                return Json.ok(Json.obj("enabled", true, "hour_price", HOUR_PRICE,
                        "remaining_ms", state.voiceRemainingMs));
            }
            if ("ledger".equals(action)) {
                long before;
                try {
                    before = call.text("before_id").isEmpty() ? 0 : Long.parseLong(call.text("before_id"));
                } catch (NumberFormatException error) {
                    throw ApiError.invalid("before_id 不正确");
                }
                JSONArray items = new JSONArray();
                boolean more = false;
                for (int i = state.voiceLedger.size() - 1; i >= 0; i--) {
                    JSONObject item = state.voiceLedger.get(i);
                    if (before > 0 && item.optLong("id") >= before) continue;
                    if (items.length() == 20) {
                        more = true;
                        break;
                    }
                    items.put(Json.copy(item));
                }
                return Json.ok(Json.obj("items", items, "has_more", more));
            }
            return backend.voice.voiceCall(call, state);
        }
    }

    /** Voice-call minutes or voice cards: quantity × unit price. */
    private JSONObject quantityOrder(Call call, String prefix, String product) throws Exception {
        State state = state(call.requireAccount());
        String method = method(call);
        long quantity;
        try {
            quantity = Long.parseLong(call.text("quantity"));
        } catch (NumberFormatException error) {
            throw ApiError.invalid("购买数量不正确");
        }
        BigDecimal total;
        if ("voice_call".equals(product)) {
            if (quantity < 60 || quantity > 24 * 60 || quantity % 60 != 0) {
                throw ApiError.invalid("语音通话时长按小时购买，1 到 24 小时");
            }
            total = new BigDecimal(HOUR_PRICE).multiply(BigDecimal.valueOf(quantity / 60));
        } else {
            if (quantity < 1 || quantity > 99) throw ApiError.invalid("购买数量不正确");
            total = new BigDecimal(HOUR_PRICE).multiply(BigDecimal.valueOf(quantity));
        }
        synchronized (state) {
            JSONObject order = newOrder(state, prefix, method, discounted(total, product));
            order.put("quantity", quantity);
            return Json.ok(payReply(order));
        }
    }

    // —— reset card and usage ——

    private JSONObject resetCreateOrder(Call call) throws Exception {
        State state = state(call.requireAccount());
        String method = method(call);
        synchronized (state) {
            return Json.ok(payReply(newOrder(state, "RS", method, discounted(new BigDecimal(RESET_PRICE), "reset"))));
        }
    }

    private JSONObject usageOverview(Call call) {
        State state = state(call.requireAccount());
        synchronized (state) {
            rollUsageDay(state);
            JSONObject plan = activePlan(state);
            String[] held = plan == null ? null : plan(plan.optString("plan_id"));
            long quota = held == null ? FREE_QUOTA : Long.parseLong(held[4]);
            long nextReset = today().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            return Json.ok(Json.obj("quota_tokens", quota, "used_tokens", state.usedTokens,
                    "next_reset_ts", nextReset, "fish_balance", plain(state.balance),
                    "plan", plan, "plan_sales_enabled", true, "usage_enabled", true,
                    "percall_sales_enabled", true, "last_reset", state.lastReset,
                    "reset_card", Json.obj("price", RESET_PRICE, "tier", held == null ? "free" : held[0],
                            "tier_name", (held == null ? "免费版" : held[1]) + "重置卡")));
        }
    }

    private void rollUsageDay(State state) {
        long day = today().toEpochDay();
        if (state.usageDay != day) {
            state.usageDay = day;
            state.usedTokens = 0;
            // Each roll gets its own second, so two rolls never report the same time.
            long ts = Math.max(System.currentTimeMillis() / 1000,
                    state.lastReset == null ? 0 : state.lastReset.optLong("ts") + 1);
            state.lastReset = Json.obj("ts", ts, "kind", "natural");
        }
    }

    // —— red packets, gifts, catfood ——

    private JSONObject redPacket(Call call) throws Exception {
        State state = state(call.requireAccount());
        String action = call.text("action");
        synchronized (state) {
            settlePackets(state, null);
            switch (action) {
                case "send": return Json.ok(sendPacket(call, state));
                case "open": return Json.ok(openPacket(call, state));
                case "sync": {
                    String characterId = call.required("character_id", "缺少角色");
                    settlePackets(state, characterId);
                    long since = call.body.optLong("since", 0);
                    JSONArray packets = new JSONArray();
                    for (JSONObject packet : state.packets.values()) {
                        if (characterId.equals(packet.optString("character_id"))
                                && packet.optLong("updated_at") > since) {
                            packets.put(Json.copy(packet));
                        }
                    }
                    return Json.ok(Json.obj("packets", packets, "balance", state.balance.longValue()));
                }
                default:
                    throw ApiError.invalid("未知操作");
            }
        }
    }

    private JSONObject sendPacket(Call call, State state) throws Exception {
        String characterId = call.required("character_id", "缺少角色");
        String requestId = call.text("request_id");
        if (!requestId.isEmpty() && state.packetRequests.containsKey(requestId)) {
            JSONObject packet = state.packets.get(state.packetRequests.get(requestId));
            return Json.obj("packet", Json.copy(packet), "balance", state.balance.longValue());
        }
        long amount = call.body.optLong("amount", 0);
        if (amount < 1 || amount > RED_PACKET_MAX) throw ApiError.invalid("红包金额为 1 到 99999 猫粮");
        String greeting = call.text("greeting");
        if (greeting.codePointCount(0, greeting.length()) > GREETING_MAX) throw ApiError.invalid("祝福语最多 20 个字");
        String cover = call.text("cover");
        boolean known = false;
        for (String item : COVERS) known |= item.equals(cover);
        if (!known) cover = COVERS[0];
        if (state.balance.compareTo(BigDecimal.valueOf(amount)) < 0) {
            throw new ApiError(402, "insufficient_fish", "猫粮不够，先去充值或签到吧");
        }
        state.balance = state.balance.subtract(BigDecimal.valueOf(amount));
        long now = System.currentTimeMillis();
        JSONObject packet = Json.obj("id", "p" + sequence.getAndIncrement(), "character_id", characterId,
                "direction", "to_character", "amount", amount, "greeting", greeting, "cover", cover,
                "status", "pending", "created_at", now, "updated_at", now);
        state.packets.put(packet.getString("id"), packet);
        if (!requestId.isEmpty()) state.packetRequests.put(requestId, packet.getString("id"));
        return Json.obj("packet", Json.copy(packet), "balance", state.balance.longValue());
    }

    private JSONObject openPacket(Call call, State state) throws Exception {
        JSONObject packet = state.packets.get(call.required("id", "缺少红包"));
        if (packet == null || !"to_user".equals(packet.optString("direction"))) {
            throw new ApiError(404, "packet_not_found", "红包不存在");
        }
        if ("pending".equals(packet.optString("status"))) {
            long now = System.currentTimeMillis();
            packet.put("status", "taken").put("done_at", now).put("updated_at", now);
            state.balance = state.balance.add(BigDecimal.valueOf(packet.optLong("amount")));
        }
        return Json.obj("packet", Json.copy(packet), "balance", state.balance.longValue());
    }

    /**
     * A character takes the user's pending packets when its chat syncs (characterId given);
     * packets nobody took expire after 24 hours and go back to their sender.
     */
    private void settlePackets(State state, String characterId) throws Exception {
        long now = System.currentTimeMillis();
        for (JSONObject packet : state.packets.values()) {
            if (!"pending".equals(packet.optString("status"))) continue;
            String owner = packet.optString("character_id");
            boolean toUser = "to_user".equals(packet.optString("direction"));
            long amount = packet.optLong("amount");
            if (now - packet.optLong("created_at") >= PACKET_EXPIRE_MS) {
                packet.put("status", toUser ? "expired" : "returned").put("done_at", now).put("updated_at", now);
                if (toUser) state.characterBalances.merge(owner, amount, Long::sum);
                else state.balance = state.balance.add(BigDecimal.valueOf(amount));
            } else if (!toUser && owner.equals(characterId)) {
                packet.put("status", "taken").put("done_at", now).put("updated_at", now);
                state.characterBalances.merge(owner, amount, Long::sum);
            }
        }
    }

    private JSONObject gift(Call call) {
        State state = state(call.requireAccount());
        if (!"sync".equals(call.text("action"))) throw ApiError.invalid("未知操作");
        String characterId = call.required("character_id", "缺少角色");
        long since = call.body.optLong("since", 0);
        synchronized (state) {
            JSONArray gifts = new JSONArray();
            for (JSONObject gift : state.gifts) {
                if (characterId.equals(gift.optString("character_id")) && gift.optLong("updated_at") > since) {
                    gifts.put(Json.copy(gift));
                }
            }
            return Json.ok(Json.obj("gifts", gifts));
        }
    }

    private JSONObject catfood(Call call) throws Exception {
        State state = state(call.requireAccount());
        String action = call.text("action");
        if (!"balance".equals(action) && !"heartbeat".equals(action)) throw ApiError.invalid("未知操作");
        synchronized (state) {
            settlePackets(state, null);
            JSONObject data = Json.obj("balance", state.balance.longValue());
            String characterId = call.text("character_id");
            if (!characterId.isEmpty()) {
                data.put("character", Json.obj("id", characterId,
                        "balance", state.characterBalances.getOrDefault(characterId, 0L)));
            }
            return Json.ok(data);
        }
    }

    // —— group buy ——

    private JSONObject groupBuy(Call call) throws Exception {
        Accounts.Account account = call.requireAccount();
        String action = call.text("action");
        synchronized (groups) {
            expireGroups();
            switch (action) {
                case "config": return Json.ok(groupConfig());
                case "plaza": {
                    String planId = call.text("plan_id");
                    JSONArray list = new JSONArray();
                    for (JSONObject group : groups.values()) {
                        if (!group.optBoolean("is_public") || !"open".equals(group.optString("status"))) continue;
                        if (!planId.isEmpty() && !planId.equals(group.optString("plan_id"))) continue;
                        list.put(groupView(group, account, false));
                    }
                    return Json.ok(Json.obj("groups", list));
                }
                case "mine": {
                    JSONArray list = new JSONArray();
                    for (JSONObject group : groups.values()) {
                        if (isMember(group, account) || group.optInt("initiator") == account.id) {
                            list.put(groupView(group, account, false));
                        }
                    }
                    return Json.ok(Json.obj("groups", list));
                }
                case "detail": {
                    JSONObject group = groups.get(call.required("code", "缺少团号"));
                    if (group == null || "unpaid".equals(group.optString("status"))
                            && group.optInt("initiator") != account.id) {
                        throw new ApiError(404, "group_not_found", "拼团不存在或已失效");
                    }
                    return Json.ok(Json.obj("group", groupView(group, account, true)));
                }
                case "create": {
                    String method = method(call);
                    JSONObject plan = groupPlan(call.text("plan_id"));
                    if (plan == null) throw ApiError.invalid("请选择套餐");
                    int size = call.body.optInt("size", 0);
                    JSONObject price = null;
                    JSONArray sizes = plan.getJSONArray("sizes");
                    for (int i = 0; i < sizes.length(); i++) {
                        if (sizes.getJSONObject(i).optInt("size") == size) price = sizes.getJSONObject(i);
                    }
                    if (price == null) throw ApiError.invalid("请选择拼团人数");
                    String code = "G" + Long.toString(System.nanoTime() % 100_000_000L, 36).toUpperCase(Locale.ROOT)
                            + sequence.getAndIncrement();
                    JSONObject group = Json.obj("code", code, "plan_id", plan.getString("plan_id"),
                            "plan_name", plan.getString("name"), "duration_days", plan.getInt("duration_days"),
                            "size", size, "price", price.getString("price"),
                            "is_public", call.body.optBoolean("is_public", true), "initiator", account.id,
                            "initiator_name", account.username(), "status", "unpaid",
                            "members", new JSONArray(), "created_at", System.currentTimeMillis());
                    groups.put(code, group);
                    State state = state(account);
                    synchronized (state) {
                        JSONObject order = newOrder(state, "GB", method,
                                discounted(new BigDecimal(price.getString("price")), "group_buy"));
                        order.put("code", code);
                        return Json.ok(payReply(order).put("code", code));
                    }
                }
                case "join": {
                    String method = method(call);
                    JSONObject group = groups.get(call.required("code", "缺少团号"));
                    if (group == null || "unpaid".equals(group.optString("status"))) {
                        throw new ApiError(404, "group_not_found", "拼团不存在或已失效");
                    }
                    if (!"open".equals(group.optString("status"))) throw new ApiError(409, "group_closed", "这个团已经结束了");
                    if (isMember(group, account) || group.optInt("initiator") == account.id) {
                        throw new ApiError(409, "already_joined", "你已经在这个团里了");
                    }
                    State state = state(account);
                    synchronized (state) {
                        JSONObject order = newOrder(state, "GB", method,
                                discounted(new BigDecimal(group.getString("price")), "group_buy"));
                        order.put("code", group.getString("code"));
                        return Json.ok(payReply(order).put("code", group.getString("code")));
                    }
                }
                case "order_status": {
                    State state = state(account);
                    synchronized (state) {
                        JSONObject order = state.orders.get(call.required("order_no", "缺少订单号"));
                        if (order == null || !order.optString("order_no").startsWith("GB")) {
                            throw new ApiError(404, "order_not_found", "订单不存在");
                        }
                        return Json.ok(Json.obj("status", order.optString("status"), "order_no",
                                order.optString("order_no"), "code", order.optString("code")));
                    }
                }
                default:
                    throw ApiError.invalid("未知操作");
            }
        }
    }

    private JSONObject groupConfig() {
        JSONArray plans = new JSONArray();
        for (String[] plan : PLANS) plans.put(groupPlan(plan[0]));
        return Json.obj("enabled", true, "expire_hours", GROUP_EXPIRE_HOURS, "plans", plans);
    }

    /** Group price per seat: 2 seats 85 %, 3 seats 75 % of the plan price. */
    private static JSONObject groupPlan(String planId) {
        String[] plan = plan(planId);
        if (plan == null) return null;
        BigDecimal price = new BigDecimal(plan[2]);
        JSONArray sizes = Json.arr(
                Json.obj("size", 2, "price", price.multiply(new BigDecimal("0.85")).setScale(2, RoundingMode.HALF_UP).toPlainString()),
                Json.obj("size", 3, "price", price.multiply(new BigDecimal("0.75")).setScale(2, RoundingMode.HALF_UP).toPlainString()));
        return Json.obj("plan_id", plan[0], "name", plan[1], "original_price", plan[2],
                "duration_days", Integer.parseInt(plan[3]), "sizes", sizes);
    }

    private JSONObject groupView(JSONObject group, Accounts.Account viewer, boolean full) throws Exception {
        JSONArray members = group.getJSONArray("members");
        boolean started = !"unpaid".equals(group.optString("status"));
        int joined = members.length();
        long deadline = group.optLong("created_at") + GROUP_EXPIRE_HOURS * 3_600_000L;
        JSONObject view = Json.obj("code", group.getString("code"), "plan_id", group.getString("plan_id"),
                "plan_name", group.getString("plan_name"), "duration_days", group.getInt("duration_days"),
                "size", group.getInt("size"), "joined", joined, "status", group.getString("status"),
                "price", group.getString("price"), "initiator_name", group.getString("initiator_name"),
                "remaining_seconds", started ? Math.max(0, (deadline - System.currentTimeMillis()) / 1000) : 0,
                "joined_by_me", isMember(group, viewer), "mine", group.optInt("initiator") == viewer.id,
                "success_reason", group.optString("success_reason", null));
        if (full) {
            JSONArray names = new JSONArray();
            for (int i = 0; i < members.length(); i++) {
                names.put(Json.obj("name", members.getJSONObject(i).optString("name")));
            }
            view.put("members", names).put("share_url", backend.url() + "group_join.php?c=" + group.getString("code"));
        }
        return view;
    }

    private static boolean isMember(JSONObject group, Accounts.Account account) {
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (members.optJSONObject(i).optInt("user_id") == account.id) return true;
        }
        return false;
    }

    /** Open groups past their deadline close (members are refunded outside this stand-in). */
    private void expireGroups() throws Exception {
        long now = System.currentTimeMillis();
        for (JSONObject group : groups.values()) {
            if ("open".equals(group.optString("status"))
                    && now - group.optLong("created_at") >= GROUP_EXPIRE_HOURS * 3_600_000L) {
                group.put("status", "failed");
            }
        }
    }

    // —— orders ——

    private JSONObject newOrder(State state, String prefix, String method, String amount) throws Exception {
        String orderNo = prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%04d", sequence.getAndIncrement() % 10_000);
        JSONObject order = Json.obj("order_no", orderNo, "status", "pending", "payment_method", method,
                "amount", amount, "created_at", now());
        state.orders.put(orderNo, order);
        return order;
    }

    private JSONObject payReply(JSONObject order) throws Exception {
        String orderNo = order.getString("order_no");
        return Json.obj("order_no", orderNo, "amount", order.getString("amount"),
                "pay_url", backend.url() + "pay.php?order_no=" + orderNo);
    }

    /** Every order answers its stored status, which stays "pending": nothing is ever paid here. */
    private JSONObject orderStatus(Call call, String prefix) {
        State state = state(call.requireAccount());
        String orderNo = call.required("order_no", "缺少订单号");
        synchronized (state) {
            JSONObject order = state.orders.get(orderNo);
            if (order == null || !orderNo.startsWith(prefix)) throw new ApiError(404, "order_not_found", "订单不存在");
            JSONObject reply = Json.obj("order_no", orderNo, "status", order.optString("status"),
                    "amount", order.optString("amount"));
            try {
                if (order.has("fish_count")) reply.put("fish_count", order.optLong("fish_count"))
                        .put("balance", state.balance.doubleValue());
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
            return Json.ok(reply);
        }
    }

    /** The page a pay_url opens: says the order waits for payment, which never comes here. */
    private void payPage(HttpExchange exchange, Backend backend) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        String orderNo = query == null ? "" : query.replaceFirst("^.*order_no=([A-Za-z0-9]*).*$", "$1");
        byte[] page = ("<!doctype html><meta charset=\"utf-8\"><title>支付</title><p>订单 " + orderNo
                + " 待支付。本地替身不收款，订单会一直保持未支付。</p>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(page);
        }
    }

    // —— helpers ——

    private State state(Accounts.Account account) {
        return (State) account.state.computeIfAbsent(STATE, key -> new State());
    }

    private static String method(Call call) {
        String method = call.text("payment_method");
        if (!"wxpay".equals(method) && !"alipay".equals(method)) throw ApiError.invalid("请选择支付方式");
        return method;
    }

    /** The amount after the recharge discount when it covers {@code product}, in yuan with two decimals. */
    private String discounted(BigDecimal yuan, String product) {
        JSONObject value = discount;
        int percent = value.optInt("percent", 100);
        boolean on = value.optBoolean("enabled") && percent >= 10 && percent <= 99;
        JSONArray products = value.optJSONArray("products");
        boolean covers = "recharge".equals(product);
        for (int i = 0; products != null && i < products.length(); i++) covers |= product.equals(products.optString(i));
        BigDecimal amount = yuan.setScale(2, RoundingMode.HALF_UP);
        if (on && covers) {
            amount = amount.multiply(BigDecimal.valueOf(percent)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                    .max(new BigDecimal("0.01"));
        }
        return amount.toPlainString();
    }

    private static String plain(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /** Pins the stand-in's date (check-ins, usage days), so that no midnight falls inside a test; null follows the clock. */
    public void pinDay(LocalDate day) {
        pinnedDay = day;
    }

    private LocalDate today() {
        LocalDate pinned = pinnedDay;
        return pinned != null ? pinned : LocalDate.now();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }
}
