/*
 * Renders a group chat's settings page from the locally stored room and its server info JSON, and
 * rebuilds every view from scratch on each render. onCreate loads the room by gid, renders the
 * cached state and asks GroupRoomSync to refresh the info. While resumed, the activity listens for
 * room changes, re-reads the room and re-renders, and it finishes as soon as the store no longer
 * has the room. Write actions go through GroupRoomApi with the gid attached: update and
 * member_settings responses are saved into the store before re-rendering, while failures re-render
 * from the cached room. Leaving or dissolving marks the room removed, clears its notifications,
 * and then asks whether local history should also be deleted.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 聊天设置页：后端 info 展示 + 改群信息 + 邀请 + 我在本群(nickname/notify/daily_cap) + 群管理 + 退出/解散。
public class GroupRoomSettingsActivity extends AppCompatActivity implements GroupRoomSync.Listener {

    /**
     * Extra key for the group id. onCreate reads it with a default of 0, and a gid for which the
     * store has no room makes the activity finish before any view is built.
     */
    static final String EXTRA_GID = "gid";
    // 首次进入设置页时直接打开邀请二维码页。
    static final String EXTRA_SHOW_QR = "show_qr";
    /**
     * Request code that onActivityResult matches to recognise the avatar picker's result among any
     * other results.
     */
    private static final int REQUEST_AVATAR = 42;

    private GroupRoomStore store;
    private long gid;
    private long myUid;
    /**
     * Latest snapshot of the room, replaced by onRoomsChanged. render reads the name, role, info,
     * notify mode and removed flags from it.
     */
    private GroupRoomStore.Room room;

    /**
     * Scrollable container returned by scrollPage; render clears it and refills it on every call.
     */
    private LinearLayout body;
    /**
     * Set while switchRow applies a switch's initial checked state, so the change listener
     * forwards only user toggles to onChange.
     */
    private boolean updatingSwitch;

    /**
     * Builds the launch intent; showQr true makes the first creation open the invite QR page
     * straight away.
     */
    static Intent intentFor(Context context, long gid, boolean showQr) {
        return new Intent(context, GroupRoomSettingsActivity.class).putExtra(EXTRA_GID, gid)
                .putExtra(EXTRA_SHOW_QR, showQr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gid = getIntent().getLongExtra(EXTRA_GID, 0L);
        store = GroupRoomStore.get(this);
        room = store.room(gid);
        // An unknown gid leaves nothing to show, so the page closes before myUid and body are set
        // up.
        if (room == null) { finish(); return; }
        myUid = GroupRoomSync.myUid(this);
        body = GroupRoomViews.scrollPage(this, UiText.s(R.string.group_settings_title), null);
        // Draws whatever info is cached now, then asks for fresh info from the server.
        render();
        GroupRoomSync.refreshInfo(this, gid);
        // Checking savedInstanceState means the QR page opens only on the first creation, not
        // again when the activity is recreated after a configuration change.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SHOW_QR, false)) {
            showQr();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (store == null) return;
        // The listener is registered only while resumed and removed in onPause. Calling
        // onRoomsChanged right away picks up any store changes made while this page was paused.
        GroupRoomSync.addListener(this);
        onRoomsChanged();
    }

    @Override
    protected void onPause() {
        GroupRoomSync.removeListener(this);
        super.onPause();
    }

    @Override
    public void onRoomsChanged() {
        // Re-reads the room from the store instead of trusting the field. A room that is gone
        // closes the page; otherwise the page is redrawn from the new snapshot.
        GroupRoomStore.Room current = store.room(gid);
        if (current == null) { finish(); return; }
        room = current;
        render();
    }

    private void render() {
        body.removeAllViews();
        // Missing info is replaced by an empty object, so every optString, optJSONObject and
        // optJSONArray below falls back to its default and the sections still draw.
        JSONObject info = room.info != null ? room.info : new JSONObject();
        boolean manager = room.manager();
        // Only the owner role gets the dissolve button; managers who are not the owner still see
        // leave.
        boolean owner = "owner".equals(room.role);

        // 顶部：头像 + 名称 + 人数。
        LinearLayout head = UiKit.groupCard(this);
        LinearLayout top = CatViews.row(this);
        top.setPadding(dp(16), dp(16), dp(16), dp(16));
        ImageView avatar = GroupAvatars.circle(this);
        GroupAvatars.bindGroup(this, avatar, room.avatarUrl);
        top.addView(avatar, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(CatViews.text(this, room.name, 17, R.color.text_primary, true));
        String code = info.optString("code");
        // An empty code drops the group-id prefix, and the count is floored at 1. For example, a
        // room reporting 0 members shows 1.
        String sub = UiText.f(R.string.group_settings_member_count,
                code.isEmpty() ? "" : UiText.f(R.string.group_settings_group_id_prefix, code),
                Math.max(1, room.memberCount));
        labels.addView(Rows.text(this, sub, 13, R.color.text_secondary), GroupRoomViews.cardParams(this, 4));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelParams.setMarginStart(dp(14));
        top.addView(labels, labelParams);
        head.addView(top);
        body.addView(head, GroupRoomViews.cardParams(this, 8));

        // A removed room shows only the header and a warning card with a delete-from-list action,
        // then returns before any other section is built.
        if (room.removed) {
            LinearLayout warn = UiKit.groupCard(this);
            // Falls back to the generic not-a-member text when the server gave no removal reason.
            warn.addView(Rows.state(this, room.removedReason.isEmpty()
                    ? UiText.s(R.string.group_chat_not_member)
                    : room.removedReason));
            warn.addView(Rows.divider(this));
            warn.addView(Rows.action(this, UiText.s(R.string.group_settings_delete_from_list), null,
                    v -> UiKit.confirmDelete(this, UiText.s(R.string.group_settings_delete_title),
                            UiText.s(R.string.group_settings_delete_message), () -> {
                                // Deleting here removes the room from the local list via
                                // GroupRoomSync and closes the page.
                                GroupRoomSync.roomDeleted(this, gid);
                                finish();
                            })), Rows.single(this));
            body.addView(warn, GroupRoomViews.cardParams(this, 14));
            return;
        }

        JSONObject settings = info.optJSONObject("settings");
        // 邀请入群：manager 始终可见，普通成员看群设置 member_invite。
        if (manager || settings == null || settings.optBoolean("member_invite", true)) {
            LinearLayout inviteCard = UiKit.groupCard(this);
            inviteCard.addView(Rows.action(this, UiText.s(R.string.group_invite_title),
                    UiText.s(R.string.group_settings_invite_scan), v -> showQr()), Rows.single(this));
            body.addView(inviteCard, GroupRoomViews.cardParams(this, 14));
        }

        // 成员区：前 15 个头像宫格 + 查看全部。
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_members_title)), GroupRoomViews.cardParams(this, 18));
        body.addView(memberGrid(info), GroupRoomViews.cardParams(this, 8));

        // AI 角色区：每个角色一行，底部邀请角色入口。
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_chat_ai_characters)),
                GroupRoomViews.cardParams(this, 18));
        // The same rule, applied to member_add_character, decides whether the invite-character
        // entry appears at the bottom of the character card.
        body.addView(characterCard(info, manager || settings == null || settings.optBoolean("member_add_character", true)),
                GroupRoomViews.cardParams(this, 8));

        // 群信息：改名/改头像(manager) + 群公告。
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_settings_section_info)),
                GroupRoomViews.cardParams(this, 18));
        LinearLayout infoCard = UiKit.groupCard(this);
        // Only managers get a click listener; for others the listener is null, so the row just
        // displays the name. An empty new name is refused with a toast and no request is sent.
        infoCard.addView(Rows.action(this, UiText.s(R.string.group_create_name_label), room.name,
                manager ? v -> GroupRoomViews.editText(this, UiText.s(R.string.group_settings_rename),
                        room.name, UiText.s(R.string.group_settings_name_limit), 20, false,
                        value -> {
                            if (value.isEmpty()) {
                                UiKit.toast(this, getString(R.string.group_settings_name_empty), false);
                                return;
                            }
                            update(GroupRoomApi.obj("name", value));
                        }) : null),
                Rows.single(this));
        if (manager) {
            infoCard.addView(Rows.divider(this));
            infoCard.addView(Rows.action(this, UiText.s(R.string.group_settings_avatar),
                    UiText.s(R.string.group_settings_change), v -> pickAvatar()), Rows.single(this));
        }
        infoCard.addView(Rows.divider(this));
        // An empty announcement shows the unset label. A manager's edit is sent as-is, so, unlike
        // the name, an empty announcement can be submitted.
        String announcement = info.optString("announcement");
        infoCard.addView(Rows.entry(this, UiText.s(R.string.group_settings_notice),
                announcement.isEmpty() ? UiText.s(R.string.app_bg_state_unset) : announcement, null, 4,
                manager ? v -> GroupRoomViews.editText(this, UiText.s(R.string.group_settings_notice), announcement,
                        UiText.s(R.string.group_settings_notice_hint), 500, true,
                        value -> update(GroupRoomApi.obj("announcement", value))) : null));
        body.addView(infoCard, GroupRoomViews.cardParams(this, 8));

        // 我在本群：昵称 + 通知方式 + 每日消费上限 + 今日已花（写入走 member_settings）。
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_settings_section_mine),
                UiText.s(R.string.group_settings_payer_rule)), GroupRoomViews.cardParams(this, 18));
        LinearLayout mine = UiKit.groupCard(this);
        // Without a me object, the nickname defaults to empty, the daily cap to 30 and spent-today
        // to 0.
        JSONObject me = info.optJSONObject("me");
        String nickname = me == null ? "" : me.optString("nickname");
        // The nickname editor has no empty check, so saving an empty value sends an empty nickname
        // through member_settings.
        mine.addView(Rows.action(this, UiText.s(R.string.group_settings_my_nickname),
                nickname.isEmpty() ? UiText.s(R.string.app_bg_state_unset) : nickname,
                v -> GroupRoomViews.editText(this, UiText.s(R.string.group_settings_my_nickname),
                        nickname, UiText.s(R.string.group_settings_my_nickname_hint), 16, false,
                        value -> memberSettings(GroupRoomApi.obj("nickname", value)))), Rows.single(this));
        mine.addView(Rows.divider(this));
        mine.addView(Rows.action(this, UiText.s(R.string.group_settings_notify_mode),
                notifyLabel(room.notify), v -> chooseNotify()), Rows.single(this));
        mine.addView(Rows.divider(this));
        // A cap of zero or less is labelled unlimited. Example: daily_cap 0 shows the unlimited
        // text, while 30 is formatted through GroupCharacterSheet.fish.
        double cap = me == null ? 30 : me.optDouble("daily_cap", 30);
        double spentToday = me == null ? 0 : me.optDouble("spent_today", 0);
        mine.addView(Rows.action(this, UiText.s(R.string.group_role_daily_limit),
                cap <= 0 ? UiText.s(R.string.group_role_unlimited)
                        : UiText.f(R.string.group_role_fish_amount, GroupCharacterSheet.fish(cap)),
                v -> GroupCharacterSheet.editCap(this, cap, value -> memberSettings(GroupRoomApi.obj("daily_cap", value)))),
                Rows.single(this));
        mine.addView(Rows.divider(this));
        // 今日已花：点开该群消费明细（按 ref 前缀 grp:<gid>: 过滤）。
        mine.addView(Rows.action(this, getString(R.string.group_settings_spent_today),
                UiText.f(R.string.group_role_fish_amount, GroupCharacterSheet.fish(spentToday)),
                v -> openSpendLedger()), Rows.single(this));
        body.addView(mine, GroupRoomViews.cardParams(this, 8));

        // manager 专属：全员禁言 / 成员管理。
        if (manager) {
            body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_settings_section_manage)),
                    GroupRoomViews.cardParams(this, 18));
            LinearLayout manage = UiKit.groupCard(this);
            // all_muted counts as off when settings is missing. A toggle sends mute_all with the
            // new state. Success refreshes info rather than saving a response; failure re-renders
            // from the cached room, which redraws the switch in its old position.
            boolean allMuted = settings != null && settings.optBoolean("all_muted");
            manage.addView(switchRow(UiText.s(R.string.group_settings_mute_all), allMuted,
                    on -> GroupRoomApi.call(this, "mute_all", GroupRoomApi.obj("gid", gid, "on", on),
                            resultCallback(UiText.s(R.string.group_role_sheet_saved)))), Rows.single(this));
            manage.addView(Rows.divider(this));
            // Member management is opened on a separate page, and changes there reach this page
            // through the room listener on resume.
            manage.addView(Rows.action(this, UiText.s(R.string.group_settings_manage_members),
                    UiText.s(R.string.group_settings_manage_members_desc), v ->
                            startActivity(GroupMembersActivity.intentFor(this, gid))), Rows.single(this));
            body.addView(manage, GroupRoomViews.cardParams(this, 8));
        }

        // 群文件。
        LinearLayout fileCard = UiKit.groupCard(this);
        fileCard.addView(Rows.action(this, UiText.s(R.string.group_files_title),
                UiText.s(R.string.group_settings_files_desc), v -> startActivity(
                        GroupFilesActivity.intentFor(this, gid))), Rows.single(this));

        // 举报本群。
        fileCard.addView(Rows.divider(this));
        fileCard.addView(Rows.action(this, UiText.s(R.string.group_chat_report_group), null,
                v -> GroupRoomActivity.report(this, gid, 0)), Rows.single(this));

        // 清空本地聊天记录。
        fileCard.addView(Rows.divider(this));
        fileCard.addView(Rows.action(this, UiText.s(R.string.group_settings_clear_local), null,
                v -> UiKit.confirmAction(this, UiText.s(R.string.group_settings_clear_local),
                        UiText.s(R.string.group_settings_clear_local_message),
                        UiText.s(R.string.group_settings_clear), true, () -> {
                            // Clears only the locally stored messages for this gid. The room and
                            // its server membership are untouched.
                            store.clearMessages(gid);
                            UiKit.toast(this, getString(R.string.group_settings_cleared), true);
                        })), Rows.single(this));
        body.addView(fileCard, GroupRoomViews.cardParams(this, 18));

        // 底部按钮：群主解散，其他人退出。
        TextView exit = new TextView(this);
        // The owner sees dissolve and everyone else sees leave. confirmExit receives the same
        // owner flag to pick the matching texts and endpoint.
        exit.setText(getString(owner ? R.string.group_settings_dissolve : R.string.group_settings_leave));
        exit.setTextSize(16);
        exit.setGravity(Gravity.CENTER);
        exit.setTextColor(Color.WHITE);
        exit.setBackgroundResource(R.drawable.background_button_danger);
        // -1 is MATCH_PARENT, so the button spans the full width at a fixed 48dp height.
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(-1, dp(48));
        exitParams.topMargin = dp(24);
        body.addView(exit, exitParams);
        exit.setOnClickListener(v -> confirmExit(owner));
    }

    // 成员头像宫格：每行 5 个，名字「名·角色」；只展示前 15，查看全部跳成员页。
    private View memberGrid(JSONObject info) {
        LinearLayout grid = UiKit.groupCard(this);
        grid.setPadding(dp(8), dp(12), dp(8), 0);
        JSONArray members = info.optJSONArray("members");
        int total = members == null ? 0 : members.length();
        // Caps the grid at 15 cells. For example, 23 members give three full rows, and the
        // view-all row still reports 23.
        int shown = Math.min(15, total);
        LinearLayout row = null;
        for (int i = 0; i < shown; i++) {
            // Starts a new horizontal row at every fifth index. Example: 7 members give rows of 5
            // and 2.
            if (i % 5 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            JSONObject member = members.optJSONObject(i);
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(0, 0, 0, dp(12));
            String name = member == null ? "" : member.optString("name");
            ImageView av = GroupAvatars.circle(this);
            // The current user's own cell uses bindMe; everyone else is bound from the member
            // object.
            if (member != null && member.optLong("user_id") == myUid) {
                GroupAvatars.bindMe(this, av);
            } else {
                // A null entry is still drawn as a cell with user id 0 and an empty name, so the
                // cell count always equals shown.
                GroupAvatars.bindMember(this, av, member, member == null ? 0 : member.optLong("user_id"), name);
            }
            cell.addView(av, new LinearLayout.LayoutParams(dp(44), dp(44)));
            String role = member == null ? "" : GroupRoomText.roleLabel(member.optString("role"));
            // Appends ·role only when roleLabel returns a non-empty label; otherwise the caption
            // is just the name.
            String label = role.isEmpty() ? name : name + "·" + role;
            TextView caption = Rows.text(this, label, 11, R.color.text_secondary);
            caption.setSingleLine(true);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setGravity(Gravity.CENTER);
            cell.addView(caption, GroupRoomViews.cardParams(this, 4));
            // Zero width with weight 1 gives every cell in a row an equal share of the width.
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // 末行补空位，保持每格等宽。
        if (row != null) {
            // Pads the last row with empty weighted views. Example: shown 7 gives 7 % 5 = 2, so i
            // runs 2, 3, 4 and adds three spacers. When shown is a multiple of 5, i starts at 0
            // and no spacers are added.
            for (int i = shown % 5; i != 0 && i < 5; i++) {
                row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        // An empty or missing members array is shown as still loading, not as an empty group.
        if (total == 0) grid.addView(Rows.state(this, UiText.s(R.string.group_members_loading)));

        grid.addView(Rows.divider(this));
        // The count label uses total, not shown, and is omitted when there are no members.
        grid.addView(Rows.action(this, UiText.s(R.string.group_settings_view_all_members),
                total > 0 ? UiText.f(R.string.group_buy_size_count, total) : null,
                v -> startActivity(GroupMembersActivity.intentFor(this, gid))), Rows.single(this));
        return grid;
    }

    // AI 角色区：每个角色一行 + 底部邀请角色入口。
    private View characterCard(JSONObject info, boolean canAddCharacter) {
        LinearLayout card = UiKit.groupCard(this);
        JSONArray characters = info.optJSONArray("characters");
        int total = characters == null ? 0 : characters.length();
        for (int i = 0; i < total; i++) {
            JSONObject character = characters.optJSONObject(i);
            // Null entries are skipped without leaving a row or a divider.
            if (character == null) continue;
            // A divider goes only between rows, never before the first one.
            if (card.getChildCount() > 0) card.addView(Rows.divider(this));
            card.addView(characterRow(character), new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (total == 0) card.addView(Rows.state(this, UiText.s(R.string.group_settings_no_characters)));

        if (canAddCharacter) {
            card.addView(Rows.divider(this));
            card.addView(Rows.action(this, UiText.s(R.string.group_invite_role_title),
                    UiText.s(total == 0 ? R.string.group_settings_invite_multi_hint : R.string.group_settings_invite_more), v ->
                            GroupCharacterInvite.start(this, gid, room.info, result -> GroupRoomSync.refreshInfo(this, gid))),
                    Rows.single(this));
        }
        return card;
    }

    /**
     * Builds one tappable character row with the avatar, the name, an optional pricing line, and a
     * line giving who invited it, its frequency and its pause state.
     */
    private View characterRow(JSONObject character) {
        LinearLayout row = CatViews.row(this);
        row.setBackgroundResource(R.drawable.background_list_row);
        row.setPadding(dp(16), dp(12), dp(12), dp(12));
        ImageView avatar = GroupAvatars.circle(this);
        GroupAvatars.bindCharacter(this, avatar, character, character.optString("name"));
        row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView name = Rows.text(this, character.optString("name"), 15, R.color.text_primary);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(name);
        // 定价摘要。
        String pricing = GroupCharacterSheet.estimateText(character);
        // The pricing line is added only when estimateText returns non-empty text.
        if (!pricing.isEmpty()) labels.addView(Rows.text(this, pricing, 12, R.color.text_secondary));
        // 邀请人 + frequency + 暂停标记（muted_until 为 -1 或尚未到期视为暂停）。
        long mutedUntil = character.optLong("muted_until");
        // A muted_until of -1 means paused with no end, and a value above the current epoch millis
        // means paused until then. A missing key reads as 0, which counts as not paused.
        boolean paused = mutedUntil == -1L || mutedUntil > System.currentTimeMillis();
        // Characters whose owner_uid matches the current user say invited by me; others name
        // owner_name.
        String speak = character.optLong("owner_uid") == myUid
                ? UiText.s(R.string.group_members_invited_by_me)
                : UiText.f(R.string.group_members_invited_by, character.optString("owner_name"));
        labels.addView(Rows.text(this, speak + " · "
                + GroupCharacterSheet.frequencyLabel(character.optString("frequency"))
                + (paused ? UiText.s(R.string.group_role_paused_suffix) : ""), 12, R.color.text_secondary));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMarginStart(dp(12));
        row.addView(labels, params);
        row.addView(UiKit.chevron(this));
        // Tapping opens the character sheet for this room; its completion callback refreshes info.
        row.setOnClickListener(v -> GroupCharacterSheet.show(this, room, character,
                () -> GroupRoomSync.refreshInfo(this, gid)));
        return row;
    }

    // 从设置页查该群消费明细：按 ref 前缀 grp:<gid>: 过滤。
    private void openSpendLedger() {
        startActivity(new Intent(this, BillingLedgerActivity.class)
                .putExtra("ref_prefix", "grp:" + gid + ":").putExtra("title", getString(R.string.group_ledger_title)));
    }

    /**
     * Builds a row with a title and a SwitchMaterial; onChange receives the new checked state only
     * for changes made after construction.
     */
    private View switchRow(String title, boolean checked, Consumer<Boolean> onChange) {
        LinearLayout row = CatViews.row(this);
        row.setPadding(dp(16), 0, dp(10), 0);
        row.addView(Rows.text(this, title, 15, R.color.text_primary),
                new LinearLayout.LayoutParams(0, -2, 1));
        SwitchMaterial sw = new SwitchMaterial(this);
        updatingSwitch = true;
        sw.setChecked(checked);
        updatingSwitch = false;
        sw.setOnCheckedChangeListener((b, isChecked) -> { if (!updatingSwitch) onChange.accept(isChecked); });
        row.addView(sw);
        return row;
    }

    // ---- 写操作：成功后保存 info 并重渲；失败时重渲以恢复开关显示 ----

    private void update(JSONObject body) {
        try { body.put("gid", gid); } catch (JSONException ignored) {}
        GroupRoomApi.call(this, "update", body, infoCallback());
    }

    /**
     * Same as update, but sends to member_settings for this user's own per-group settings.
     */
    private void memberSettings(JSONObject body) {
        try { body.put("gid", gid); } catch (JSONException ignored) {}
        GroupRoomApi.call(this, "member_settings", body, infoCallback());
    }

    /**
     * Shared callback for update and member_settings. Success saves the returned info only when
     * its gid matches this page; saving happens before the lifecycle check, so the store is
     * updated even if the page is closing.
     */
    private GroupRoomApi.Callback infoCallback() {
        return new GroupRoomApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                if (data.optLong("gid") == gid) store.saveInfo(data);
                if (isFinishing() || isDestroyed()) return;
                UiKit.toast(GroupRoomSettingsActivity.this, UiText.s(R.string.group_role_sheet_saved), true);
                onRoomsChanged();
            }

            @Override public void onFailure(GroupRoomApi.Result result) {
                if (isFinishing() || isDestroyed()) return;
                UiKit.toast(GroupRoomSettingsActivity.this, GroupRoomApi.describe(result), false);
                // On failure the page is redrawn from the cached room, which discards any edited
                // value shown in the UI.
                render();
            }
        };
    }

    /**
     * Callback for calls whose response is not stored. Success triggers a fresh info fetch and
     * shows the given toast text.
     */
    private GroupRoomApi.Callback resultCallback(String success) {
        return new GroupRoomApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                GroupRoomSync.refreshInfo(GroupRoomSettingsActivity.this, gid);
                if (!isFinishing()) UiKit.toast(GroupRoomSettingsActivity.this, success, true);
            }

            @Override public void onFailure(GroupRoomApi.Result result) {
                if (isFinishing() || isDestroyed()) return;
                UiKit.toast(GroupRoomSettingsActivity.this, GroupRoomApi.describe(result), false);
                render();
            }
        };
    }

    // ---- 通知方式：先写本地，再写 member_settings(notify) ----

    private void chooseNotify() {
        // The array order defines the choice indices: 0 is all, 1 is mention, 2 is off.
        String[] values = {"all", "mention", "off"};
        List<UiKit.Choice> choices = new ArrayList<>();
        for (String value : values) {
            choices.add(new UiKit.Choice(notifyLabel(value), null));
        }
        // Maps the current mode to its index. Any value other than mention or off, including null,
        // preselects 0 (all).
        int checked = "mention".equals(room.notify) ? 1 : ("off".equals(room.notify) ? 2 : 0);
        UiKit.showChoiceSheet(this, UiText.s(R.string.group_settings_notify_mode), choices, checked, index -> {
            // The local notify mode is written first, so the store changes immediately, and the
            // server is updated afterwards through member_settings.
            store.setNotify(gid, values[index]);
            memberSettings(GroupRoomApi.obj("notify", values[index]));
        });
    }

    /**
     * Any mode other than mention or off, including null, gets the all label.
     */
    private static String notifyLabel(String mode) {
        if ("mention".equals(mode)) return UiText.s(R.string.group_settings_notify_mentions);
        if ("off".equals(mode)) return UiText.s(R.string.group_chat_close);
        return UiText.s(R.string.group_settings_notify_all);
    }

    // ---- 头像：manager 选图后转 webp 上传 ----

    private void pickAvatar() {
        // GET_CONTENT for any image type, restricted to openable content, shown through a chooser.
        // Any exception from launching it is reported as no image picker.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(pick, UiText.s(R.string.group_create_pick_avatar)), REQUEST_AVATAR);
        } catch (Exception ignored) {
            UiKit.toast(this, getString(R.string.group_create_no_image_picker), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks, and results without a content URI.
        if (requestCode != REQUEST_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // Decodes the picked image with a size argument of 1024, then converts it to a WebP avatar
        // string. A null from either step is reported as an unusable image.
        String avatar = GroupRoomApi.avatarWebp(GroupRoomViews.decode(this, data.getData(), 1024));
        if (avatar == null) {
            UiKit.toast(this, getString(R.string.group_create_image_unusable), false);
            return;
        }
        update(GroupRoomApi.obj("avatar", avatar));
    }

    // ---- 退出 / 解散：成功后标记已移除、清通知，再询问是否保留本地历史 ----

    private void confirmExit(boolean dissolve) {
        UiKit.confirmAction(this,
                UiText.s(dissolve ? R.string.group_settings_dissolve : R.string.group_settings_leave),
                UiText.s(dissolve ? R.string.group_settings_dissolve_message : R.string.group_settings_leave_message),
                UiText.s(dissolve ? R.string.group_settings_dissolve_action : R.string.group_settings_leave_action), true, () ->
                GroupRoomApi.call(this, dissolve ? "dissolve" : "leave", GroupRoomApi.obj("gid", gid),
                        new GroupRoomApi.Callback() {
                            @Override public void onSuccess(JSONObject data) {
                                // Marks the room removed with a local reason and clears its
                                // notifications before the lifecycle check, so the store and
                                // notifications change even if the page has already closed.
                                store.markRemoved(gid, UiText.s(
                                        dissolve ? R.string.group_settings_dissolved : R.string.group_settings_left));
                                GroupRoomNotifier.clear(GroupRoomSettingsActivity.this, gid);
                                if (isFinishing() || isDestroyed()) return;
                                askKeepHistory();
                            }

                            @Override public void onFailure(GroupRoomApi.Result result) {
                                // Failure leaves the room as it was and only shows the error
                                // unless the page is finishing.
                                if (isFinishing()) return;
                                UiKit.toast(GroupRoomSettingsActivity.this, GroupRoomApi.describe(result), false);
                            }
                        }));
    }

    /**
     * Offers deleting the local room and history or keeping them; both choices finish the page.
     */
    private void askKeepHistory() {
        UiKit.twoChoiceDialog(this,
                UiText.s(R.string.group_settings_local_history),
                getString(R.string.group_settings_history_message),
                UiText.s(R.string.group_settings_delete_history_too), () -> {
                    // Deleting also removes the room from the local list through GroupRoomSync
                    // before closing.
                    GroupRoomSync.roomDeleted(this, gid);
                    finish();
                },
                UiText.s(R.string.group_settings_keep_history), this::finish);
        // Redraws from the store right after markRemoved while the dialog is still showing, and
        // finishes if the room is already gone.
        onRoomsChanged();
    }

    /**
     * Opens the invite page for this gid; it is used by the invite row and by the show_qr extra on
     * first launch.
     */
    private void showQr() {
        startActivity(GroupInviteActivity.intentFor(this, gid));
    }

    /**
     * Converts dp to pixels through UiKit for this activity's context.
     */
    private int dp(float value) {
        return UiKit.dp(this, value);
    }
}
