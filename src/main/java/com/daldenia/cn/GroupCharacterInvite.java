/*
 * Invites local characters into a group room and keeps their profile cards there up to date. start
 * drops characters already listed in the room info and shows a multi-select sheet. pickModels then
 * opens one model sheet per chosen character in turn, and upload sends one add_character call per
 * character on a background worker before reporting back on the main thread. snapshot builds the
 * character payload for those calls, and pushCard reuses it for update_character. syncCardLater
 * debounces card pushes per character through the MAIN handler and CARD_SYNCS, and the
 * single-thread WORK executor runs invite uploads and card pushes one at a time, in order.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把自家角色拉进群作为新群成员的整套流程：选角色 → 各自配模型 → 逐个 add_character。
 */
final class GroupCharacterInvite {
    /**
     * Receives how many characters the server accepted; upload calls it on the main thread, and
     * only while the activity is neither finishing nor destroyed.
     */
    interface Done { void onDone(int added); }

    /**
     * Receives indices into the label list in ascending order; multiChoice never calls it with an
     * empty list.
     */
    interface Picked { void onPicked(List<Integer> indices); }

    /**
     * Receives one model per selected character, in the same order as the selection.
     */
    interface Models { void onPicked(List<ModelCatalog.Model> models); }

    interface ModelPick { void onPicked(ModelCatalog.Model model); }

    /**
     * A single worker thread, so network calls from invites and card pushes run one after another
     * and never overlap.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Delayed card pushes are scheduled here, and every read or write of CARD_SYNCS happens in
     * tasks run by this handler, so the plain HashMap needs no locking.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // 各角色资料卡的待推送任务：同一角色反复编辑只在停手后同步一次。
    private static final Map<String, Runnable> CARD_SYNCS = new HashMap<>();

    /**
     * Holds only static members and is never instantiated.
     */
    private GroupCharacterInvite() {
    }

    /**
     * 邀请本机还不在本房间里的角色入群。
     */
    static void start(Activity activity, long gid, JSONObject info, Done done) {
        List<CharacterStore.CharacterSummary> local = CharacterStore.getAll(activity);
        Set<String> inRoom = new HashSet<>();
        // A null info or a missing characters array leaves inRoom empty, so every local character
        // becomes a candidate.
        JSONArray active = info == null ? null : info.optJSONArray("characters");
        for (int i = 0; active != null && i < active.length(); i++) {
            JSONObject item = active.optJSONObject(i);
            // Entries with an empty character_id are skipped so they cannot match anything.
            if (item != null && !item.optString("character_id").isEmpty()) inRoom.add(item.optString("character_id"));
        }
        List<CharacterStore.CharacterSummary> candidates = new ArrayList<>();
        for (CharacterStore.CharacterSummary c : local) {
            if (!inRoom.contains(c.id)) candidates.add(c);
        }
        // Nothing to invite: the toast tells apart having no local characters from all of them
        // already being in the room, and done is never called.
        if (candidates.isEmpty()) {
            UiKit.toast(activity, activity.getString(local.isEmpty()
                    ? R.string.group_invite_role_none : R.string.group_invite_role_all_in), false);
            return;
        }
        List<String> names = new ArrayList<>();
        List<String> avatars = new ArrayList<>();
        for (CharacterStore.CharacterSummary character : candidates) {
            names.add(character.name);
            // A null avatar becomes an empty string so the avatar list stays aligned index by
            // index with names.
            avatars.add(character.avatarUri == null ? "" : character.avatarUri);
        }
        multiChoice(activity, UiText.s(R.string.group_invite_role_title),
                UiText.s(R.string.group_invite_role_multi_hint), names, avatars,
                indices -> {
                    List<CharacterStore.CharacterSummary> selected = new ArrayList<>();
                    // The indices map back to candidates because names were built from candidates
                    // in the same order.
                    for (int index : indices) selected.add(candidates.get(index));
                    // Starts the model chain at index 0 with an empty list. Upload happens only
                    // after every selected character has reported a model, so if any model sheet
                    // never calls back, nothing is sent.
                    pickModels(activity, selected, 0, new ArrayList<>(),
                            models -> upload(activity, gid, selected, models, done));
                });
    }

    /**
     * Recursive step: it opens a sheet for selected[index], appends the pick to the shared list
     * and recurses with index+1. For example, with two characters it opens a sheet for 0, then one
     * for 1, and then calls done with [m0, m1].
     */
    private static void pickModels(Activity activity, List<CharacterStore.CharacterSummary> selected,
                                   int index, List<ModelCatalog.Model> models, Models done) {
        if (index >= selected.size()) {
            done.onPicked(models);
            return;
        }
        CharacterStore.CharacterSummary character = selected.get(index);
        // The character's own modelId is passed so its current model comes preselected.
        chooseModel(activity, UiText.f(R.string.group_invite_role_model_title, character.name),
                character.modelId, model -> {
                    models.add(model);
                    pickModels(activity, selected, index + 1, models, done);
                });
    }

    /**
     * 选模型的底部面板：预选当前模型；isPercall 或 isDown 的模型不进候选。
     */
    static void chooseModel(Activity activity, String title, long currentId, ModelPick picked) {
        List<ModelCatalog.Model> models = new ArrayList<>();
        for (ModelCatalog.Model model : ModelCatalog.getAll(activity)) {
            if (!model.isPercall() && !model.isDown()) models.add(model);
        }
        // With no usable models it returns without calling picked, so an invite chain ends here
        // silently after the toast.
        if (models.isEmpty()) {
            UiKit.toast(activity, activity.getString(R.string.group_invite_role_no_models), false);
            return;
        }
        List<UiKit.Choice> choices = new ArrayList<>();
        // Stays -1 if currentId matches none of the filtered models, such as when the character's
        // model is per-call or down. If several models share the id, the last one wins.
        int current = -1;
        for (int i = 0; i < models.size(); i++) {
            ModelCatalog.Model model = models.get(i);
            // Models whose tier is "plan" get a badge text appended to their display name.
            String plan = "plan".equals(model.tier)
                    ? UiText.s(R.string.group_invite_role_plan_badge) : "";
            choices.add(new UiKit.Choice(model.displayName + plan, EntityIcons.model(activity, model)));
            if (model.id == currentId) current = i;
        }
        UiKit.showChoiceSheet(activity, title, choices, current,
                index -> picked.onPicked(models.get(index)));
    }

    private static void upload(Activity activity, long gid,
                               List<CharacterStore.CharacterSummary> selected,
                               List<ModelCatalog.Model> models, Done done) {
        UiKit.toast(activity, activity.getString(R.string.group_invite_role_inviting), true);
        WORK.execute(() -> {
            int added = 0;
            String failure = null;
            // models.get(i) belongs to selected.get(i), because pickModels appended the models in
            // selection order.
            for (int i = 0; i < selected.size(); i++) {
                CharacterStore.CharacterSummary character = selected.get(i);
                // A new member has no group persona or owner call yet, so both go as empty
                // strings. The character's own model is sent as the fallback.
                GroupRoomApi.Result added1 = GroupRoomApi.callSync(activity, "add_character", GroupRoomApi.obj(
                        "gid", gid,
                        "character_id", character.id,
                        "model_id", models.get(i).id,
                        "snapshot", snapshot(activity, character, "", ""),
                        "fallback_model_id", character.modelId,
                        "thinking_level", ThinkingLevel.get(activity, character.id)));
                // A failed add is remembered and the loop moves on to the rest. Only the last
                // failure message is kept.
                if (!added1.ok) {
                    failure = character.name + "：" + GroupRoomApi.describe(added1);
                    continue;
                }
                added++;
                // When the response carries the updated room info, it is stored right away so
                // local state matches the server.
                JSONObject refreshed = added1.data == null ? null : added1.data.optJSONObject("info");
                if (refreshed != null) GroupRoomStore.get(activity).saveInfo(refreshed);
            }
            String finalFailure = failure;
            int finalAdded = added;
            MAIN.post(() -> {
                // If the activity is gone, nothing is shown, refreshed or reported, and done is
                // not called.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Any failure replaces the success toast. For example, with 3 selected and 1
                // failing, the user sees the failure, but done still gets 2.
                if (finalFailure != null) UiKit.toast(activity, finalFailure, false);
                else UiKit.toast(activity,
                        activity.getString(R.string.group_invite_role_done_count, finalAdded), true);
                GroupRoomSync.refreshInfo(activity, gid);
                done.onDone(finalAdded);
            });
        });
    }

    /**
     * 拼一份角色快照给群服务器：名称、头像、人设、群内人设与称呼，以及资料卡、表情、工具能力和图片引用数。
     */
    static JSONObject snapshot(Context context, CharacterStore.CharacterSummary character,
                               String groupPersona, String ownerCall) {
        String avatar = "";
        try {
            // An avatar that fails to decode or encode with a RuntimeException, or that yields
            // null, is sent as an empty string rather than failing the whole snapshot.
            String webp = GroupRoomApi.avatarWebp(MessageNotifier.decodeAvatar(context, character));
            avatar = webp == null ? "" : webp;
        } catch (RuntimeException ignored) {
        }
        // The persona is trimmed, and an empty one falls back to a one-line "you are <name>" text.
        String persona = character.setting == null ? "" : character.setting.trim();
        if (persona.isEmpty()) persona = "你是" + character.name + "。";
        // The cap counts code points, and offsetByCodePoints finds the cut, so a surrogate pair at
        // the boundary is never split.
        if (persona.codePointCount(0, persona.length()) > 8000) {
            persona = persona.substring(0, persona.offsetByCodePoints(0, 8000));
        }
        // The name is clipped to 32 and any ellipsis is removed. aliases is always an empty array.
        JSONObject snapshot = GroupRoomApi.obj(
                "name", GroupRoomLinks.clip(character.name, 32).replace("…", ""),
                "aliases", new JSONArray(),
                "avatar", avatar,
                "persona", persona,
                "group_persona", groupPersona == null ? "" : groupPersona,
                "owner_call", ownerCall == null ? "" : ownerCall);
        // 仅在资料卡功能开启时附带资料卡。
        if (PluginSettings.isEnabled(context, "tool_profile_cards")) {
            // When the feature is off, the snapshot has no card key at all, rather than an empty
            // array.
            JSONArray entries = new JSONArray();
            for (ProfileCards.Entry e : ProfileCards.load(context, "self", character.id).entries) {
                entries.put(GroupRoomApi.obj("section", e.section, "title", e.title, "detail", e.detail));
            }
            try {
                snapshot.put("card", entries);
            } catch (JSONException ignored) {
            }
        }
        // Each put sits in its own try, so a failing key is simply left out. tools and image_refs
        // share one try, so if tools throws, image_refs is skipped too.
        try {
            snapshot.put("stickers", GroupStickers.catalog(context, character));
        } catch (JSONException ignored) {
        }
        try {
            snapshot.put("tools", GroupToolRelay.capabilities(context, character));
            snapshot.put("image_refs", AppStorage.countCharacterReferences(context, character.id));
        } catch (JSONException ignored) {
        }
        return snapshot;
    }

    /**
     * 延迟 8 秒把该角色的新资料卡推到她在的每个群里；同一角色重复调用只保留最后一次。
     */
    static void syncCardLater(Context context, String characterId) {
        // The application context is used so the 8-second delayed task keeps no reference to an
        // activity.
        Context app = context.getApplicationContext();
        if (characterId == null || characterId.isEmpty() || !FeatureFlags.groupChat(app)
                || !AuthSession.isSignedIn(app)) return;
        // Posting to MAIN keeps CARD_SYNCS on the main thread even when called from WORK, as
        // syncAllLater does.
        MAIN.post(() -> {
            // Cancelling the earlier pending push restarts the timer. Edits at 0s and 5s give a
            // single push at about 13s.
            Runnable old = CARD_SYNCS.remove(characterId);
            if (old != null) MAIN.removeCallbacks(old);
            Runnable push = () -> {
                // The push removes its own entry before running, so a later call schedules a fresh
                // push instead of cancelling one that already fired.
                CARD_SYNCS.remove(characterId);
                // The network work moves to WORK, so the main thread never waits on
                // update_character.
                WORK.execute(() -> pushCard(app, characterId));
            };
            CARD_SYNCS.put(characterId, push);
            MAIN.postDelayed(push, 8_000);
        });
    }

    /** 为本机所有角色各排一次资料卡同步。 */
    static void syncAllLater(Context context) {
        Context app = context.getApplicationContext();
        if (!FeatureFlags.groupChat(app) || !AuthSession.isSignedIn(app)) return;
        // Characters are read on the worker, and each syncCardLater then posts its scheduling back
        // to MAIN.
        WORK.execute(() -> {
            for (CharacterStore.CharacterSummary character : CharacterStore.getAll(app)) {
                syncCardLater(app, character.id);
            }
        });
    }

    private static void pushCard(Context context, String characterId) {
        CharacterStore.CharacterSummary character = null;
        // A linear scan by id; if the id appears twice, the last match is used.
        for (CharacterStore.CharacterSummary c : CharacterStore.getAll(context)) {
            if (c.id.equals(characterId)) character = c;
        }
        // A character that no longer exists locally is silently skipped.
        if (character == null) return;
        long myUid = GroupRoomSync.myUid(context);
        for (GroupRoomStore.Room room : GroupRoomStore.get(context).rooms()) {
            // Rooms marked removed or without stored info are skipped.
            JSONArray active = room.removed || room.info == null ? null
                    : room.info.optJSONArray("characters");
            for (int i = 0; active != null && i < active.length(); i++) {
                JSONObject item = active.optJSONObject(i);
                // Only entries owned by this user for this character are updated. Each matching
                // membership in a room gets its own call.
                if (item == null || item.optLong("owner_uid") != myUid
                        || !characterId.equals(item.optString("character_id"))) {
                    continue;
                }
                long gcId = item.optLong("gc_id");
                // The group persona ("gp") and owner call ("call") are kept locally per room and
                // membership (gc_id) and are sent with each update.
                JSONObject snapshot = snapshot(context, character,
                        GroupCharacterSheet.localPersona(context, room.gid, gcId, "gp"),
                        GroupCharacterSheet.localPersona(context, room.gid, gcId, "call"));
                GroupRoomApi.Result updated = GroupRoomApi.callSync(context, "update_character",
                        GroupRoomApi.obj("gid", room.gid, "gc_id", gcId, "snapshot", snapshot,
                                "fallback_model_id", character.modelId,
                                "thinking_level", ThinkingLevel.get(context, characterId)));
                // A failed update is only logged against the character, with no retry, and the
                // loop goes on to the next room.
                if (!updated.ok) NetworkMonitor.error(characterId,
                        "资料卡同步到群「" + room.name + "」失败", GroupRoomApi.describe(updated));
            }
        }
    }

    /**
     * 多选底部面板：点「下一步」且至少选了一项才关闭。
     * 传 {@code avatarUris} 时每行前置对应角色的头像。
     */
    static void multiChoice(Activity activity, CharSequence title, CharSequence description,
                            List<String> labels, Picked picked) {
        // With no avatars, plain checkbox rows are shown.
        multiChoice(activity, title, description, labels, null, picked);
    }

    static void multiChoice(Activity activity, CharSequence title, CharSequence description,
                            List<String> labels, List<String> avatarUris, Picked picked) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = UiKit.sheetContent(activity, title);

        if (description != null) {
            TextView hint = Rows.text(activity, description, 13, R.color.text_secondary);
            hint.setLineSpacing(0, 1.15f);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
            hintParams.bottomMargin = UiKit.dp(activity, 10);
            sheet.addView(hint, hintParams);
        }

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        List<CheckBox> boxes = new ArrayList<>();
        // Rows are 54dp plain or 64dp with avatars. The same value also sets the list height
        // below.
        int rowHeight = UiKit.dp(activity, avatarUris == null ? 54 : 64);
        for (int i = 0; i < labels.size(); i++) {
            CheckBox box = new CheckBox(activity);
            box.setText(labels.get(i));
            box.setTextSize(15);
            box.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
            box.setButtonTintList(ColorStateList
                    .valueOf(ContextCompat.getColor(activity, R.color.brand_green)));
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setMinHeight(UiKit.dp(activity, 54));
            boxes.add(box);
            if (avatarUris == null) {
                list.addView(box, new LinearLayout.LayoutParams(-1, -2));
            } else {
                // 一整行都是点击区，但复选框仍是状态的唯一显示——行点击只是 toggle 它。
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackgroundResource(R.drawable.background_sheet_option);
                row.setPadding(UiKit.dp(activity, 4), 0, 0, 0);
                ImageView avatar = GroupAvatars.circle(activity);
                GroupAvatars.bindLocal(activity, avatar,
                        i < avatarUris.size() ? avatarUris.get(i) : "");
                row.addView(avatar, new LinearLayout.LayoutParams(
                        UiKit.dp(activity, 40), UiKit.dp(activity, 40)));
                LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                        0, -2, 1f);
                boxParams.setMarginStart(UiKit.dp(activity, 10));
                // 复选框拉满一行，改为从右向左布局，让勾选框排在文字之后。
                box.setLayoutDirection(android.util.LayoutDirection.RTL);
                box.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                row.addView(box, boxParams);
                // The whole row toggles the checkbox, so the checkbox state is the only selection
                // state that is read.
                row.setOnClickListener(v -> box.toggle());
                list.addView(row, new LinearLayout.LayoutParams(-1, rowHeight));
            }
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        // The list is as tall as its rows but no more than 45% of the screen. For example, 10 rows
        // of 192px against a 2400px screen give 1080px, and the rest scrolls.
        int maxListHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.45f);
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1,
                Math.min(maxListHeight, rowHeight * labels.size())));

        TextView cancel = new TextView(activity);
        cancel.setText(cancel.getContext().getString(R.string.group_role_sheet_cancel));
        TextView ok = new TextView(activity);
        ok.setText(ok.getContext().getString(R.string.group_invite_role_next));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = UiKit.dp(activity, 12);
        sheet.addView(UiKit.actionRow(activity, cancel, ok), actionParams);
        // Cancel dismisses without calling picked, so the caller's flow simply ends.
        cancel.setOnClickListener(view -> dialog.dismiss());
        ok.setOnClickListener(view -> {
            // Indices are collected in ascending order from the boxes list, which matches the
            // label order.
            List<Integer> checked = new ArrayList<>();
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i).isChecked()) checked.add(i);
            }
            // With nothing checked, the dialog stays open and shows a hint instead of closing.
            if (checked.isEmpty()) {
                UiKit.toast(activity, activity.getString(R.string.group_invite_role_pick_one), false);
                return;
            }
            // The dialog is closed before the callback, so any sheet opened next in the flow
            // appears on its own.
            dialog.dismiss();
            picked.onPicked(checked);
        });

        dialog.setContentView(sheet);
        UiKit.prepareSheet(dialog);
        dialog.show();
        // layoutSheet runs after show, once the dialog window is on screen.
        UiKit.layoutSheet(dialog);
    }
}
