/*
 * Shows and edits one AI character's settings inside a group room. The room comes from
 * GroupRoomStore and the character is found in it by gc_id. From these, render rebuilds a
 * scrolling page: a header, the profile card, then either owner settings or a member's reply
 * switch, and pause/remove actions for the owner or a manager. Rebuilds are triggered by onCreate,
 * onResume, GroupRoomSync listener callbacks and the end of a card request. A key built from the
 * character JSON, room role and blocked list skips rebuilds when nothing changed. Edits go out
 * through GroupCharacterSheet helpers, and the screen finishes itself once the room or character
 * can no longer be found.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered with GroupRoomSync only between onResume and onPause, so room updates re-render the
 * page only while it is in the foreground.
 */
public class GroupCharacterSettingsActivity extends AppCompatActivity implements GroupRoomSync.Listener {
    static final String EXTRA_GID = "gid";
    static final String EXTRA_GC = "gc_id";
    /**
     * Parallel to LEVEL_LABELS, LEVEL_NOTES and LEVEL_CHATTINESS: index i in each array describes
     * the same level, so reordering one means reordering all four.
     */
    private static final String[] LEVELS = {"quiet", "normal", "active", "chatty"};
    private static final String[] LEVEL_LABELS = {
            UiText.s(R.string.group_role_level_quiet), UiText.s(R.string.stream_speed_medium),
            UiText.s(R.string.group_role_level_active), UiText.s(R.string.group_role_level_chatty)
    };
    private static final String[] LEVEL_NOTES = {
            UiText.s(R.string.group_role_level_quiet_desc), UiText.s(R.string.group_role_level_relevant_desc),
            UiText.s(R.string.group_role_level_active_desc), UiText.s(R.string.group_role_level_chatty_desc)
    };
    /**
     * Sent together with the level name: picking index 2 saves frequency "active" and chattiness
     * 70.
     */
    private static final int[] LEVEL_CHATTINESS = {20, 50, 70, 90};
    /**
     * Both ids must be positive, or onCreate finishes the activity straight away.
     */
    static Intent intentFor(Context ctx, long gid, long gc) {
        return new Intent(ctx, GroupCharacterSettingsActivity.class).putExtra(EXTRA_GID, gid).putExtra(EXTRA_GC, gc);
    }

    private long gid;
    private long gc;
    private LinearLayout body;
    /**
     * Holds the last rendered key; every real key contains '|', so it can never equal this empty
     * start value.
     */
    private String renderedKey = "";
    /**
     * null means the card is not loaded yet; an empty array means it loaded with no facts or the
     * request failed.
     */
    private JSONArray card;
    /**
     * persona_version the current card belongs to; when the character reports a different version,
     * render drops the card so it is fetched again.
     */
    private String cardVersion;
    /**
     * Keeps repeated renders from starting a second char_card request while one is in flight.
     */
    private boolean cardLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gid = getIntent().getLongExtra(EXTRA_GID, 0);
        gc = getIntent().getLongExtra(EXTRA_GC, 0);
        // Missing extras read as 0, so either id absent closes the screen before any view is
        // built.
        if (gid <= 0 || gc <= 0) {
            finish();
            return;
        }
        // body is only assigned past the id check, which is why onResume treats a null body as the
        // early-finish case and does nothing.
        body = GroupRoomViews.scrollPage(this, UiText.s(R.string.group_role_title), null);
        // The forced first render shows whatever the store already holds; refreshInfo asks for
        // fresh room info, which comes back through onRoomsChanged once the listener is added in
        // onResume.
        render(true);
        GroupRoomSync.refreshInfo(this, gid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (body == null) {
            return;
        }
        GroupRoomSync.addListener(this);
        // Not forced, so it only rebuilds if something changed while the screen was paused.
        render(false);
    }

    @Override
    protected void onPause() {
        GroupRoomSync.removeListener(this);
        super.onPause();
    }

    @Override
    public void onRoomsChanged() {
        render(false);
    }

    @Override
    public void onRoomGone(long changedGid, String reason) {
        // Other rooms are ignored; for this room, render finds it removed or missing and closes
        // the screen with a message.
        if (changedGid == gid) {
            render(false);
        }
    }

    /**
     * Looks up the room and character, decides whether anything changed, and if so clears body and
     * rebuilds every section. force bypasses the change check; it is used on create and after a
     * card request ends, since those change state that is not part of the key.
     */
    private void render(boolean force) {
        GroupRoomStore.Room room = GroupRoomStore.get(this).room(gid);
        JSONObject character = room == null ? null : character(room, gc);
        // The screen cannot stay open without a live room and a matching character; isFinishing
        // keeps a second callback from toasting twice while it closes.
        if (room == null || room.removed || character == null) {
            if (!isFinishing()) {
                // The room's own removedReason is shown only when the room exists, is flagged
                // removed and the reason is non-empty; e.g. a null room, or a removed room with an
                // empty reason, shows the generic not-in-group text.
                String reason = room == null || !room.removed || room.removedReason.isEmpty()
                        ? getString(R.string.group_role_not_in_group)
                        : room.removedReason;
                UiKit.toast(this, reason, false);
                finish();
            }
            return;
        }
        // Covers everything the sections read from the store: character fields, this user's role
        // (owner or manager controls) and the blocked list used by the member switch.
        String key = character.toString() + "|" + room.role + "|" + blockedChars(room);
        if (!force && key.equals(renderedKey)) {
            return;
        }
        renderedKey = key;
        body.removeAllViews();
        long myUid = GroupRoomSync.myUid(this);
        boolean owner = character.optLong("owner_uid") == myUid;
        long muted = character.optLong("muted_until");
        // -1 means paused with no end (what dangerSection sends to pause); any other value is an
        // end time in milliseconds, so 0 or a past time means active.
        boolean paused = muted == -1 || muted > System.currentTimeMillis();
        body.addView(header(character, owner, paused), new LinearLayout.LayoutParams(-1, -2));
        // optString yields "" when the field is absent, so a character without a version still
        // gets a card that is loaded once and then kept.
        String version = character.optString("persona_version");
        if (!version.equals(cardVersion)) {
            cardVersion = version;
            card = null;
        }
        // Must run after the version check so a stale card is replaced by the loading state
        // instead of being drawn.
        cardSection(owner);
        if (owner) {
            ownerSections(room, character);
        } else {
            memberSection(room, character);
        }
        // A manager who does not own the character still gets pause/resume and remove.
        if (owner || room.manager()) {
            dangerSection(room, character, paused);
        }
    }

    /**
     * Draws one of three states: loading (and starts the request), an empty message worded for
     * owner or member, or the facts grouped by section.
     */
    private void cardSection(boolean owner) {
        body.addView(UiKit.sectionLabel(this, getString(R.string.profile_card_title), null),
                GroupRoomViews.cardParams(this, 18));
        LinearLayout section = UiKit.groupCard(this);
        section.setPadding(dp(16), dp(10), dp(16), dp(10));
        if (card == null) {
            section.addView(Rows.text(this, getString(R.string.group_role_loading), 14, R.color.text_secondary));
            loadCard();
        } else if (card.length() == 0) {
            section.addView(Rows.text(this, getString(owner
                    ? R.string.group_role_profile_card_empty_mine
                    : R.string.group_role_profile_card_empty), 14, R.color.text_secondary));
        } else {
            // Facts are shown hobbies first, then habits; facts whose section is neither value are
            // not shown.
            for (String type : new String[]{"hobby", "habit"}) {
                boolean first = true;
                for (int i = 0; i < card.length(); i++) {
                    JSONObject fact = card.optJSONObject(i);
                    if (fact == null || !type.equals(fact.optString("section"))) {
                        continue;
                    }
                    // The group heading is added only when the first matching fact is found, so a
                    // type with no facts gets no heading.
                    if (first) {
                        TextView group = Rows.text(this, getString("hobby".equals(type)
                                ? R.string.group_role_profile_hobbies
                                : R.string.group_role_profile_habits), 12, R.color.text_secondary);
                        group.setPadding(0, dp(6), 0, dp(2));
                        section.addView(group);
                        first = false;
                    }
                    section.addView(Rows.text(this, fact.optString("title"), 15, R.color.text_primary));
                    String detail = fact.optString("detail");
                    // Facts without detail show just the title, without an empty second line.
                    if (!detail.isEmpty()) {
                        TextView line = Rows.text(this, detail, 13, R.color.text_secondary);
                        line.setPadding(0, dp(1), 0, dp(6));
                        section.addView(line);
                    }
                }
            }
        }
        body.addView(section, GroupRoomViews.cardParams(this, 8));
    }

    /**
     * Requests the profile card for this gid and gc_id; the result is stored in card and the page
     * is rebuilt.
     */
    private void loadCard() {
        if (cardLoading) {
            return;
        }
        cardLoading = true;
        GroupRoomApi.call(this, "char_card",
                GroupRoomApi.obj("gid", gid, "gc_id", gc), new GroupRoomApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Both outcomes clear the flag and leave card non-null, so the forced
                        // render below draws the result instead of starting another request; a
                        // failure reads as an empty card.
                        cardLoading = false;
                        JSONArray next = data.optJSONArray("card");
                        card = next == null ? new JSONArray() : next;
                        // Forced because the render key holds no card data and would otherwise
                        // skip the rebuild.
                        if (!isFinishing()) {
                            render(true);
                        }
                    }

                    @Override
                    public void onFailure(GroupRoomApi.Result result) {
                        cardLoading = false;
                        card = new JSONArray();
                        if (!isFinishing()) {
                            render(true);
                        }
                    }
                });
    }

    /**
     * Builds the centred avatar, bold name and a subtitle naming the owner, with a paused suffix
     * and, when available, a cost estimate on its own line.
     */
    private View header(JSONObject character, boolean owner, boolean paused) {
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        head.setPadding(0, dp(12), 0, dp(6));
        ImageView avatar = GroupAvatars.circle(this);
        String name = character.optString("name");
        GroupAvatars.bindCharacter(this, avatar, character, name);
        head.addView(avatar, new LinearLayout.LayoutParams(dp(72), dp(72)));
        TextView nameView = Rows.text(this, name, 18, R.color.text_primary);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-2, -2);
        nameParams.topMargin = dp(10);
        head.addView(nameView, nameParams);
        String ownerText = owner ? UiText.s(R.string.group_role_owner_mine)
                : UiText.f(R.string.group_role_owner_other, character.optString("owner_name"));
        String subtitle = "AI \u00b7 " + ownerText + (paused ? UiText.s(R.string.group_role_paused_suffix) : "");
        String cost = GroupCharacterSheet.estimateText(character);
        // estimateText returning "" leaves the subtitle on one line.
        if (!cost.isEmpty()) {
            subtitle += "\n" + cost;
        }
        TextView info = Rows.text(this, subtitle, 13, R.color.text_secondary);
        info.setGravity(Gravity.CENTER);
        info.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-2, -2);
        infoParams.topMargin = dp(4);
        head.addView(info, infoParams);
        return head;
    }

    /**
     * Owner-only sections: activity level, model and behaviour texts, optional private-memory
     * switch, wake-up controls and daily cost. Each control sends only the fields it changes
     * through save or a GroupCharacterSheet helper.
     */
    private void ownerSections(GroupRoomStore.Room room, JSONObject character) {
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_role_section_activity), null),
                GroupRoomViews.cardParams(this, 18));
        // An unknown or missing frequency falls back to index 1, "normal".
        int current = levelOf(character.optString("frequency"));
        TextView note = UiKit.stateText(this, LEVEL_NOTES[current]);
        body.addView(UiKit.segmentedControl(this, LEVEL_LABELS, current, picked -> {
            // The note text is updated at once for the picked level, alongside the save request.
            note.setText(LEVEL_NOTES[picked]);
            save(GroupRoomApi.obj("settings", GroupRoomApi.obj(
                    "frequency", LEVELS[picked], "chattiness", LEVEL_CHATTINESS[picked])));
        }), segmentParams());
        body.addView(note, GroupCharacterSheet.margin(this, 6, 0));

        LinearLayout settings = UiKit.groupCard(this);
        // Captured at render time and passed to the model chooser as its current selection.
        long modelId = character.optLong("model_id");
        settings.addView(Rows.action(this, UiText.s(R.string.group_role_model),
                character.optString("model_name"),
                v -> GroupCharacterInvite.chooseModel(this, UiText.s(R.string.group_role_model_desc), modelId,
                        model -> save(GroupRoomApi.obj("model_id", model.id)))), Rows.single(this));
        settings.addView(Rows.divider(this));
        // Behaviour text is kept locally under "gp"; after an edit it is saved locally, then
        // syncPersona is called with the character from this render.
        String local = GroupCharacterSheet.localPersona(this, gid, gc, "gp");
        settings.addView(Rows.entry(this, UiText.s(R.string.group_role_section_behavior),
                local.isEmpty() ? UiText.s(R.string.group_role_behavior_hint) : local, null, 2,
                v -> GroupRoomViews.editText(this, UiText.s(R.string.group_role_section_behavior), local,
                        UiText.s(R.string.group_role_behavior_limit), 1000, true, next -> {
                            GroupCharacterSheet.saveLocalPersona(this, gid, gc, "gp", next);
                            GroupCharacterSheet.syncPersona(this, gid, character, null);
                        })));
        settings.addView(Rows.divider(this));
        // Same local pattern as the behaviour text, under the "call" key.
        String call = GroupCharacterSheet.localPersona(this, gid, gc, "call");
        settings.addView(Rows.action(this, UiText.s(R.string.group_role_call_me),
                call.isEmpty() ? UiText.s(R.string.app_bg_state_unset) : call,
                v -> GroupRoomViews.editText(this, UiText.s(R.string.group_role_call_me_title), call,
                        UiText.s(R.string.group_role_call_me_limit), 16, false, next -> {
                            GroupCharacterSheet.saveLocalPersona(this, gid, gc, "call", next);
                            GroupCharacterSheet.syncPersona(this, gid, character, null);
                        })), Rows.single(this));
        settings.addView(Rows.divider(this));
        settings.addView(Rows.action(this, UiText.s(R.string.group_role_sync_persona),
                UiText.s(R.string.group_role_sync_persona_desc),
                v -> GroupCharacterSheet.syncPersona(this, gid, character, null)), Rows.single(this));
        // The label is added to body before the card even though the card was built first, so it
        // appears above it.
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_role_section_behavior)),
                GroupRoomViews.cardParams(this, 18));
        body.addView(settings, GroupRoomViews.cardParams(this, 8));

        String cid = character.optString("character_id");
        // Private memory is keyed by character_id rather than gc_id, and the section is left out
        // when that id is empty.
        if (!cid.isEmpty()) {
            LinearLayout privacy = UiKit.groupCard(this);
            privacy.addView(GroupCharacterSheet.confirmedSwitchRow(this,
                    UiText.s(R.string.group_role_private_memory_switch),
                    GroupDmRecall.enabled(this, cid),
                    getString(R.string.group_role_private_memory_confirm_title),
                    UiText.s(R.string.group_role_private_memory_confirm),
                    enabled -> GroupDmRecall.setEnabled(this, cid, enabled)), Rows.single(this));
            body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_role_section_private_memory)),
                    GroupRoomViews.cardParams(this, 18));
            body.addView(privacy, GroupRoomViews.cardParams(this, 8));
        }

        JSONObject stored = character.optJSONObject("settings");
        // Wake-up counts as allowed when the settings object or its flag is absent.
        boolean wakeup = stored == null || stored.optBoolean("wakeup_enabled", true);
        LinearLayout proactive = UiKit.groupCard(this);
        proactive.addView(GroupCharacterSheet.switchRow(this, UiText.s(R.string.group_role_wakeup_allow),
                wakeup, enabled -> save(GroupRoomApi.obj("settings", GroupRoomApi.obj(
                        "wakeup_enabled", enabled)))), Rows.single(this));
        proactive.addView(Rows.divider(this));
        proactive.addView(Rows.action(this, UiText.s(R.string.group_role_wakeup),
                UiText.s(R.string.group_role_wakeup_desc),
                v -> GroupWakeupSheet.show(this, gid, gc, character.optString("name"), character)), Rows.single(this));
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_role_section_proactive)),
                GroupRoomViews.cardParams(this, 18));
        body.addView(proactive, GroupRoomViews.cardParams(this, 8));

        // daily_cap defaults to 20 when absent; any cap of 0 or less is labelled unlimited, e.g. 0
        // shows the unlimited text while 20 shows an amount.
        double cap = character.optDouble("daily_cap", 20);
        double spent = character.optDouble("spent_today", 0);
        LinearLayout cost = UiKit.groupCard(this);
        cost.addView(Rows.action(this, UiText.s(R.string.group_role_daily_limit),
                cap <= 0 ? UiText.s(R.string.group_role_unlimited)
                        : UiText.f(R.string.group_role_fish_amount, GroupCharacterSheet.fish(cap)),
                v -> GroupCharacterSheet.editCap(this, cap,
                        value -> save(GroupRoomApi.obj("settings", GroupRoomApi.obj("daily_cap", value))))),
                Rows.single(this));
        cost.addView(Rows.divider(this));
        cost.addView(Rows.action(this, getString(R.string.group_role_spent_today),
                UiText.f(R.string.group_role_fish_amount, GroupCharacterSheet.fish(spent)), null), Rows.single(this));
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_role_section_cost),
                getString(R.string.group_role_cost_explain)), GroupRoomViews.cardParams(this, 18));
        body.addView(cost, GroupRoomViews.cardParams(this, 8));
    }

    /**
     * For a non-owner: a switch that blocks this character's replies to the current user, plus a
     * note that changes with the switch state.
     */
    private void memberSection(GroupRoomStore.Room room, JSONObject character) {
        // Matching with the commas avoids partial hits: for blocked ids [3, 12] the text is
        // ",3,12,", so gc 2 searches ",2," and does not match inside 12.
        boolean blocked = blockedChars(room).contains("," + gc + ",");
        LinearLayout reply = UiKit.groupCard(this);
        reply.addView(GroupCharacterSheet.switchRow(this, UiText.s(R.string.group_role_block), blocked, enabled ->
                GroupCharacterSheet.setBlocked(this, room, gc, enabled, null)), Rows.single(this));
        reply.addView(Rows.divider(this));
        reply.addView(Rows.state(this, blocked
                ? UiText.s(R.string.group_role_block_desc)
                : UiText.f(R.string.group_role_reply_payer,
                        GroupCharacterSheet.estimateText(character))));
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_role_section_reply_me)),
                GroupRoomViews.cardParams(this, 18));
        body.addView(reply, GroupRoomViews.cardParams(this, 8));
    }

    /**
     * Pause sends -1 and resume sends 0, the two values render's paused test reads back.
     */
    private void dangerSection(GroupRoomStore.Room room, JSONObject character, boolean paused) {
        LinearLayout actions = UiKit.groupCard(this);
        actions.addView(Rows.action(this, UiText.s(paused ? R.string.group_role_resume : R.string.group_role_pause),
                null, v -> GroupCharacterSheet.mute(this, gid, gc, paused ? 0 : -1, null)), Rows.single(this));
        body.addView(actions, GroupRoomViews.cardParams(this, 18));
        TextView remove = Rows.text(this, getString(R.string.group_role_remove), 15, R.color.danger_red);
        remove.setGravity(Gravity.CENTER);
        remove.setPadding(0, dp(16), 0, dp(4));
        // Removal first asks for confirmation; once remove_character succeeds, the screen closes.
        remove.setOnClickListener(v -> UiKit.confirmAction(this, UiText.s(R.string.group_role_remove),
                UiText.f(R.string.group_role_remove_confirm, character.optString("name")),
                UiText.s(R.string.group_role_remove_action), true, () -> GroupCharacterSheet.call(this,
                        "remove_character", GroupRoomApi.obj("gid", gid, "gc_id", gc),
                        UiText.s(R.string.group_role_removed), () -> finish())));
        body.addView(remove, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Routes setting changes for this gid/gc pair through GroupCharacterSheet.update with no
     * callback of its own.
     */
    private void save(JSONObject requestFields) {
        GroupCharacterSheet.update(this, gid, gc, requestFields, null);
    }

    /**
     * Linear search of room.info.characters by gc_id; returns null when info, the array or a match
     * is missing. Entries without gc_id read as 0 and can never match, since gc is positive.
     */
    private static JSONObject character(GroupRoomStore.Room room, long gc) {
        org.json.JSONArray array = room.info == null ? null : room.info.optJSONArray("characters");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optLong("gc_id") == gc) {
                return item;
            }
        }
        return null;
    }

    // Comma-wrapped id list, so a single id can be matched with contains("," + id + ",").
    private static String blockedChars(GroupRoomStore.Room room) {
        // An absent me object or blocked list yields just ",", which contains no ",id," pattern.
        JSONObject me = room.info == null ? null : room.info.optJSONObject("me");
        org.json.JSONArray array = me == null ? null : me.optJSONArray("blocked_chars");
        StringBuilder text = new StringBuilder(",");
        for (int i = 0; array != null && i < array.length(); i++) {
            text.append(array.optLong(i)).append(',');
        }
        return text.toString();
    }

    /**
     * Maps a frequency name to its index in LEVELS, with 1 for anything unknown, including "".
     */
    private static int levelOf(String value) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(value)) {
                return i;
            }
        }
        return 1;
    }

    /**
     * Full width and 40dp tall, with 8dp above, for the activity selector.
     */
    private LinearLayout.LayoutParams segmentParams() {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, dp(40));
        parameters.topMargin = dp(8);
        return parameters;
    }

    /**
     * Converts dp to pixels through UiKit for this activity.
     */
    private int dp(float value) {
        return UiKit.dp(this, value);
    }
}
