/*
 * Builds the quick sheet for one AI character in a group and sends the group write actions behind
 * it. Every write goes through call, which posts through GroupRoomApi and then stores the group
 * info the reply carries or asks for a refresh, then toasts and runs done. In-group behaviour and
 * form-of-address text are kept in a private preferences file keyed by account, group and
 * character. syncPersona combines that text with the local character into a snapshot on one
 * background thread and sends it as update_character. The price text, cap editor and switch rows
 * are shared with the character settings page.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群里一个 AI 角色的快捷面板与写操作（update_character / remove_character / member_settings），
 * 以及角色设置页共用的小部件。群内表现与称呼先存本机，再随人设快照同步给群。
 */
final class GroupCharacterSheet {
    private static final String PREFS = "group_character_persona";
    /**
     * One daemon thread, so snapshot builds run one at a time and the thread does not keep the
     * process alive by itself.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "group-character");
        t.setDaemon(true);
        return t;
    });

    private GroupCharacterSheet() {
    }

    // ---------------- 面板 ----------------

    /** 点角色行弹出：邀请人、活跃度、价格，进设置页；别人的角色可设不回复我，群主/管理员/邀请人可暂停。 */
    static void show(Activity activity, GroupRoomStore.Room room, JSONObject character, Runnable done) {
        long gid = room.gid;
        long gc = character.optLong("gc_id");
        String name = character.optString("name");
        // Ownership compares owner_uid with the current user's id; a missing owner_uid reads as 0.
        boolean owner = character.optLong("owner_uid") == GroupRoomSync.myUid(activity);
        long muted = character.optLong("muted_until");
        // muted_until of -1 is the indefinite pause that mute(-1) sends. A future millisecond
        // timestamp is a timed pause, and 0 or a past time means the character is active.
        boolean paused = muted == -1 || muted > System.currentTimeMillis();
        String estimate = estimateText(character);
        String subtitle = (owner ? UiText.s(R.string.group_role_owner_mine)
                : UiText.f(R.string.group_role_owner_other, character.optString("owner_name")))
                + " · " + frequencyLabel(character.optString("frequency"))
                + (paused ? UiText.s(R.string.group_role_paused_suffix) : "")
                + (estimate.isEmpty() ? "" : "\n" + estimate);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = UiKit.sheetContent(activity, name, subtitle);
        ImageView avatar = GroupAvatars.circle(activity);
        GroupAvatars.bindCharacter(activity, avatar, character, name);
        UiKit.addTitleIcon(sheet, avatar);

        LinearLayout card = UiKit.groupCard(activity);
        card.addView(Rows.action(activity, UiText.s(R.string.group_role_title), null, v -> {
            dialog.dismiss();
            activity.startActivity(GroupCharacterSettingsActivity.intentFor(activity, gid, gc));
        }), Rows.single(activity));
        // The block switch appears only for characters the user does not own; flipping it sends
        // the whole new blocked list at once.
        if (!owner) {
            card.addView(Rows.divider(activity));
            card.addView(switchRow(activity, UiText.s(R.string.group_role_block), blocked(room, gc),
                    on -> setBlocked(activity, room, gc, on, done)), Rows.single(activity));
        }
        // Pause and resume are offered to the character's owner or to room managers. The action
        // sends -1 to pause, or 0 when already paused.
        if (owner || room.manager()) {
            card.addView(Rows.divider(activity));
            card.addView(Rows.action(activity, UiText.s(paused ? R.string.group_role_resume : R.string.group_role_pause),
                    null, v -> {
                        dialog.dismiss();
                        mute(activity, gid, gc, paused ? 0 : -1, done);
                    }), Rows.single(activity));
        }
        sheet.addView(card, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(sheet);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    // ---------------- 写操作 ----------------

    /** 改角色设置：settings{frequency, chattiness | wakeup_enabled | daily_cap} 或 model_id。 */
    static void update(Activity activity, long gid, long gc, JSONObject fields, Runnable done) {
        // gid and gc_id go in first and the fields are copied after them, so a field with the same
        // key would replace them.
        JSONObject body = GroupRoomApi.obj("gid", gid, "gc_id", gc);
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                // A value that JSONObject.put rejects, such as a non-finite double, throws here
                // and that key is silently left out of the request.
                body.put(key, fields.opt(key));
            } catch (Exception ignored) {
            }
        }
        call(activity, "update_character", body, UiText.s(R.string.group_role_sheet_saved), done);
    }

    /** 暂停（-1，直到恢复）或恢复（0）角色在群里发言。 */
    static void mute(Activity activity, long gid, long gc, int minutes, Runnable done) {
        // Any non-zero minutes value picks the paused toast; only 0 picks the resumed one.
        call(activity, "update_character", GroupRoomApi.obj("gid", gid, "gc_id", gc, "mute_minutes", minutes),
                minutes == 0 ? "已恢复发言" : "已暂停发言", done);
    }

    /** 我在本群屏蔽 / 取消屏蔽这个角色（它不再回复我的消息）。 */
    static void setBlocked(Activity activity, GroupRoomStore.Room room, long gc, boolean blocked, Runnable done) {
        // The new list is built from the locally stored group info, not fetched. Every copy of gc
        // is removed, and gc is added back once only when blocking. Example: current [5,7,5], gc
        // 5, unblock gives [7].
        JSONObject me = room.info == null ? null : room.info.optJSONObject("me");
        JSONArray current = me == null ? null : me.optJSONArray("blocked_chars");
        JSONArray next = new JSONArray();
        for (int i = 0; current != null && i < current.length(); i++) {
            if (current.optLong(i) != gc) next.put(current.optLong(i));
        }
        if (blocked) next.put(gc);
        call(activity, "member_settings", GroupRoomApi.obj("gid", room.gid, "blocked_chars", next),
                UiText.s(R.string.group_role_sheet_saved), done);
    }

    /**
     * 发一个群动作；应答里带群资料（data 本身或 data.info）时存下并通知界面，否则刷新资料。
     * 成功提示 okToast（可为 null），再执行 done（可为 null）。
     */
    static void call(Activity activity, String action, JSONObject body, String okToast, Runnable done) {
        // The group id is read back from the body so the reply can be matched and listeners for
        // this group notified.
        long gid = body.optLong("gid");
        GroupRoomApi.call(activity, action, body, new GroupRoomApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                // Group info is taken from data.info, or from data itself when it has the same gid
                // and a members field; otherwise the group info is refreshed.
                JSONObject info = data.optJSONObject("info");
                if (info == null && data.optLong("gid") == gid && data.has("members")) info = data;
                if (info != null) {
                    GroupRoomStore.get(activity).saveInfo(info);
                    GroupRoomSync.notifyLocal(gid);
                } else {
                    GroupRoomSync.refreshInfo(activity, gid);
                }
                // The toast is skipped for a finishing activity, but done still runs.
                if (okToast != null && !activity.isFinishing()) UiKit.toast(activity, okToast, true);
                if (done != null) done.run();
            }

            @Override public void onFailure(GroupRoomApi.Result result) {
                if (!activity.isFinishing()) UiKit.toast(activity, GroupRoomApi.describe(result), false);
                // Listeners for this group are notified even on failure, though nothing new was
                // stored.
                GroupRoomSync.notifyLocal(gid);
            }
        });
    }

    /** 用本机的角色资料和本群的群内表现 / 称呼重新生成人设快照，推给群。 */
    static void syncPersona(Activity activity, long gid, JSONObject character, Runnable done) {
        String characterId = character.optString("character_id");
        long gc = character.optLong("gc_id");
        CharacterStore.CharacterSummary local = null;
        // Scans every local character; if ids repeat, the last match wins.
        for (CharacterStore.CharacterSummary item : CharacterStore.getAll(activity)) {
            if (item.id.equals(characterId)) local = item;
        }
        // Without a local copy there is nothing to snapshot: the method toasts and returns without
        // running done.
        if (local == null) {
            UiKit.toast(activity, "本机没有这个角色，无法同步人设", false);
            return;
        }
        CharacterStore.CharacterSummary summary = local;
        // The application context is used for the snapshot and preference reads inside the worker,
        // while call still receives the activity for its toasts.
        Context app = activity.getApplicationContext();
        // 快照要读表情包、可能上传，放到后台做。
        WORK.execute(() -> {
            JSONObject snapshot = GroupCharacterInvite.snapshot(app, summary,
                    localPersona(app, gid, gc, "gp"), localPersona(app, gid, gc, "call"));
            JSONObject body = GroupRoomApi.obj("gid", gid, "gc_id", gc, "snapshot", snapshot,
                    "fallback_model_id", summary.modelId,
                    "thinking_level", ThinkingLevel.get(app, characterId));
            call(activity, "update_character", body, "人设已同步", done);
        });
    }

    /** 本机保存的群内设定：key 为 gp（群内表现）或 call（称呼）。 */
    static String localPersona(Context context, long gid, long gc, String key) {
        // Returns an empty string when nothing is saved for this account, group, character and
        // key.
        return prefs(context).getString(personaKey(context, gid, gc, key), "");
    }

    static void saveLocalPersona(Context context, long gid, long gc, String key, String value) {
        // Text is trimmed; null or blank input removes the key, so localPersona then returns an
        // empty string.
        String text = value == null ? "" : value.trim();
        SharedPreferences.Editor editor = prefs(context).edit();
        if (text.isEmpty()) editor.remove(personaKey(context, gid, gc, key));
        else editor.putString(personaKey(context, gid, gc, key), text);
        editor.apply();
    }

    private static String personaKey(Context context, long gid, long gc, String key) {
        // Example: account "a", gid 12, gc 3, key "gp" gives "a:12:3:gp", so each account keeps
        // its own values.
        return AppStorage.voiceCallAccount(context) + ":" + gid + ":" + gc + ":" + key;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------------- 文案 ----------------

    /** 每次回复的预估花费（服务器按模型给的 reply_price）；没有时为空串。 */
    static String estimateText(JSONObject character) {
        // A null character or a missing reply_price counts as 0.
        double price = character == null ? 0 : character.optDouble("reply_price", 0);
        // Written as !(price > 0) so that NaN is rejected along with 0 and negative prices.
        if (!(price > 0)) return "";
        return "每次回复约 " + UiText.f(R.string.group_role_fish_amount, fish(price));
    }

    /** 猫粮数：整数不带小数，其余最多两位、去掉末尾的 0。 */
    static String fish(double amount) {
        // NaN and infinities display as "0".
        if (Double.isNaN(amount) || Double.isInfinite(amount)) return "0";
        // Whole amounts drop the decimal point, for example 3.0 gives "3".
        if (amount == Math.rint(amount)) return String.valueOf((long) amount);
        // new BigDecimal(double) keeps the exact binary value before rounding. 2.5 gives "2.5",
        // 0.125 gives "0.13", but 1.005 is stored slightly below 1.005, so it rounds to 1.00 and
        // shows as "1".
        return new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Any unknown, empty or missing frequency falls back to the medium label.
     */
    static String frequencyLabel(String frequency) {
        if ("quiet".equals(frequency)) return UiText.s(R.string.group_role_level_quiet);
        if ("active".equals(frequency)) return UiText.s(R.string.group_role_level_active);
        if ("chatty".equals(frequency)) return UiText.s(R.string.group_role_level_chatty);
        return UiText.s(R.string.stream_speed_medium);
    }

    // ---------------- 小部件 ----------------

    /** 改每日上限：填数字，0 或留空为不限。 */
    static void editCap(Activity activity, double cap, Consumer<Double> save) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = UiKit.sheetContent(activity, UiText.s(R.string.group_role_daily_limit),
                "单位：猫粮。填 0 或留空表示" + UiText.s(R.string.group_role_unlimited));
        EditText editor = new EditText(activity);
        // A number with a decimal point but no sign flag, so the keyboard does not offer a minus
        // sign.
        editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editor.setSingleLine(true);
        // A positive cap is pre-filled in fish format; 0 leaves the field empty so the unlimited
        // hint shows.
        editor.setText(cap > 0 ? fish(cap) : "");
        editor.setHint(UiText.s(R.string.group_role_unlimited));
        editor.setTextSize(15);
        editor.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        editor.setHintTextColor(ContextCompat.getColor(activity, R.color.text_hint));
        editor.setBackgroundResource(R.drawable.background_input_field);
        int pad = UiKit.dp(activity, 12);
        editor.setPadding(pad, UiKit.dp(activity, 10), pad, UiKit.dp(activity, 10));
        editor.setSelection(editor.getText().length());
        LinearLayout.LayoutParams editorParams = new LinearLayout.LayoutParams(-1, -2);
        editorParams.bottomMargin = UiKit.dp(activity, 14);
        root.addView(editor, editorParams);
        TextView cancel = new TextView(activity);
        cancel.setText(activity.getString(R.string.group_role_sheet_cancel));
        TextView confirm = new TextView(activity);
        confirm.setText(activity.getString(R.string.group_role_sheet_save));
        root.addView(UiKit.actionRow(activity, cancel, confirm), new LinearLayout.LayoutParams(-1, -2));
        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            String raw = editor.getText().toString().trim();
            double value;
            try {
                // An empty field means 0 (unlimited); text that does not parse becomes -1 so the
                // check below rejects it.
                value = raw.isEmpty() ? 0 : Double.parseDouble(raw);
            } catch (NumberFormatException error) {
                value = -1;
            }
            // Rejects negative values, NaN, and input so large it parses to infinity; the dialog
            // stays open.
            if (!(value >= 0) || Double.isInfinite(value)) {
                UiKit.toast(activity, "请输入有效的数字", false);
                return;
            }
            dialog.dismiss();
            // The dialog closes before the callback, which receives 0 for unlimited or the typed
            // amount.
            save.accept(value);
        });
        dialog.setContentView(root);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
        editor.requestFocus();
    }

    static View switchRow(Context context, String title, boolean checked, Consumer<Boolean> changed) {
        LinearLayout row = CatViews.row(context);
        row.setPadding(UiKit.dp(context, 16), 0, UiKit.dp(context, 10), 0);
        row.addView(Rows.text(context, title, 15, R.color.text_primary), new LinearLayout.LayoutParams(0, -2, 1));
        SwitchMaterial toggle = new SwitchMaterial(context);
        toggle.setChecked(checked);
        toggle.setContentDescription(title);
        // Fires for the user's taps and also for any later setChecked call on this toggle.
        toggle.setOnCheckedChangeListener((button, on) -> changed.accept(on));
        row.addView(toggle);
        return row;
    }

    /** 打开前先确认（关掉不用确认）；取消确认时开关保持关闭。 */
    static View confirmedSwitchRow(Activity activity, String title, boolean checked, String confirmTitle,
                                   String confirmMessage, Consumer<Boolean> changed) {
        LinearLayout row = CatViews.row(activity);
        row.setPadding(UiKit.dp(activity, 16), 0, UiKit.dp(activity, 10), 0);
        row.addView(Rows.text(activity, title, 15, R.color.text_primary), new LinearLayout.LayoutParams(0, -2, 1));
        SwitchMaterial toggle = new SwitchMaterial(activity);
        toggle.setChecked(checked);
        toggle.setContentDescription(title);
        // One-element array so the lambdas can flip it. While it is true the listener ignores
        // changes, which keeps programmatic setChecked calls from re-entering.
        boolean[] quiet = {false};
        toggle.setOnCheckedChangeListener((button, on) -> {
            if (quiet[0]) return;
            // Turning the switch off is reported immediately, with no dialog.
            if (!on) {
                changed.accept(false);
                return;
            }
            quiet[0] = true;
            // The switch is put back to off until the user confirms, so cancelling the dialog
            // leaves it off and changed is never called.
            toggle.setChecked(false);
            quiet[0] = false;
            // Only after confirmation is the switch set on, silently, and true reported.
            UiKit.confirmAction(activity, confirmTitle, confirmMessage, "开启", false, () -> {
                quiet[0] = true;
                toggle.setChecked(true);
                quiet[0] = false;
                changed.accept(true);
            });
        });
        row.addView(toggle);
        return row;
    }

    /** 整宽、上下外边距（dp）。 */
    static LinearLayout.LayoutParams margin(Context context, int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiKit.dp(context, topDp);
        params.bottomMargin = UiKit.dp(context, bottomDp);
        return params;
    }

    /**
     * True when gc is in me.blocked_chars; missing group info or a missing list counts as not
     * blocked.
     */
    private static boolean blocked(GroupRoomStore.Room room, long gc) {
        JSONObject me = room.info == null ? null : room.info.optJSONObject("me");
        JSONArray list = me == null ? null : me.optJSONArray("blocked_chars");
        for (int i = 0; list != null && i < list.length(); i++) if (list.optLong(i) == gc) return true;
        return false;
    }
}
