package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The persona (人设) edits a character made through edit_setting, newest first, so the chat's
 * notice can show one and the user can revert it. Revert codes match ProfileCards': 0 done,
 * 1 conflict (the persona changed since), 2 record missing, 3 already reverted.
 */
final class SettingEditHistory {
    static final int REVERT_DONE = 0;
    static final int REVERT_CONFLICT = 1;
    static final int REVERT_MISSING = 2;
    static final int REVERT_ALREADY = 3;

    private static final String PREFS = "setting_edit_history";
    private static final int MAX_RECORDS = 20;

    private SettingEditHistory() {
    }

    static final class Record {
        final String id;
        final long time;
        final String reason;
        final JSONArray edits;
        final String before;
        final String after;
        final boolean reverted;

        Record(JSONObject json) {
            id = json.optString("id");
            time = json.optLong("time");
            reason = json.optString("reason");
            JSONArray stored = json.optJSONArray("edits");
            edits = stored == null ? new JSONArray() : stored;
            before = json.optString("before");
            after = json.optString("after");
            reverted = json.optBoolean("reverted");
        }

        int beforeChars() {
            return before.codePointCount(0, before.length());
        }

        int afterChars() {
            return after.codePointCount(0, after.length());
        }
    }

    /** What the chat's setting_edit message carries: enough to find the record again. */
    static final class Notice {
        final String characterId;
        final String id;
        final String name;
        final long time;

        Notice(String characterId, String id, String name, long time) {
            this.characterId = characterId == null ? "" : characterId;
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.time = time;
        }

        String toJson() throws Exception {
            return new JSONObject().put("character", characterId).put("record", id)
                    .put("name", name).put("time", time).toString();
        }

        /** Null for anything that is not a notice written by {@link #message}. */
        static Notice parse(String json) {
            try {
                JSONObject root = new JSONObject(json);
                String id = root.optString("record");
                if (id.isEmpty()) return null;
                return new Notice(root.optString("character"), id, root.optString("name"),
                        root.optLong("time"));
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray load(Context context, String characterId) {
        try {
            return new JSONArray(prefs(context).getString(characterId, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static synchronized Record add(Context context, String characterId, String reason,
                                   JSONArray edits, String before, String after) throws Exception {
        JSONObject json = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("time", System.currentTimeMillis())
                .put("reason", reason == null ? "" : reason)
                .put("edits", edits == null ? new JSONArray() : edits)
                .put("before", before == null ? "" : before)
                .put("after", after == null ? "" : after)
                .put("reverted", false);
        JSONArray stored = load(context, characterId);
        JSONArray kept = new JSONArray().put(json);
        for (int i = 0; i < stored.length() && kept.length() < MAX_RECORDS; i++) kept.put(stored.get(i));
        prefs(context).edit().putString(characterId, kept.toString()).apply();
        return new Record(json);
    }

    static synchronized Record find(Context context, String characterId, String id) {
        JSONArray stored = load(context, characterId);
        for (int i = 0; i < stored.length(); i++) {
            JSONObject json = stored.optJSONObject(i);
            if (json != null && json.optString("id").equals(id)) return new Record(json);
        }
        return null;
    }

    /** The setting_edit chat message that announces the record. */
    static ChatStore.Message message(Record record, String characterId, String name) throws Exception {
        return ChatStore.createSettingEdit(new Notice(characterId, record.id, name, record.time).toJson());
    }

    /**
     * Puts the persona back to what it was before the edit. Without force, a persona that changed
     * since the edit is a conflict and stays as it is.
     */
    static synchronized int revert(Context context, String characterId, String id, boolean force)
            throws Exception {
        JSONArray stored = load(context, characterId);
        for (int i = 0; i < stored.length(); i++) {
            JSONObject json = stored.optJSONObject(i);
            if (json == null || !json.optString("id").equals(id)) continue;
            if (json.optBoolean("reverted")) return REVERT_ALREADY;
            CharacterStore.CharacterSummary character = null;
            for (CharacterStore.CharacterSummary candidate : CharacterStore.getAll(context)) {
                if (candidate.id.equals(characterId)) character = candidate;
            }
            if (character == null) return REVERT_MISSING;
            if (!force && !character.setting.equals(json.optString("after"))) return REVERT_CONFLICT;
            CharacterStore.update(context, characterId, character.name, json.optString("before"), null,
                    character.modelId, character.stickerGroupIds);
            json.put("reverted", true).put("reverted_at", System.currentTimeMillis());
            prefs(context).edit().putString(characterId, stored.toString()).apply();
            return REVERT_DONE;
        }
        return REVERT_MISSING;
    }
}
