/*
 * Keeps the list of character profiles for the signed-in user. Each change is written to durable
 * app storage through AppStorage, and the same JSON array is mirrored in SharedPreferences as a
 * fast cache. Create, restore and update build a profile object and hand it to AppStorage with the
 * avatar, then rewrite the index entry for that id and persist the whole array; delete removes the
 * durable data first and then filters the index. Reads use the cached array, and
 * refreshFromDurableStorage reloads that cache from AppStorage first. The cache key is scoped per
 * username, and sticker group ids are filtered and de-duplicated on the way in and out.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CharacterStore {
	/**
	 * Prefix of the per-user preferences key; scopedKey appends the sanitized username after a
	 * dot.
	 */
	private static final String KEY_CHARACTERS = "characters";
	private static final String PREFERENCES_NAME = "character_index";

	/**
	 * Immutable snapshot of one index entry as handed to callers; it does not change when the
	 * index is written again later.
	 */
	public static final class CharacterSummary {
		public final String id;
		public final String name;
		public final String setting;
		public final String avatarUri;
		public final long modelId;
		public final List<String> stickerGroupIds;

		private CharacterSummary(String id, String name, String setting, String avatarUri,
														 long modelId, List<String> stickerGroupIds) {
			this.id = id;
			this.name = name;
			this.setting = setting;
			this.avatarUri = avatarUri;
			this.modelId = modelId;
			// The sticker list is copied into an unmodifiable list, so later changes to the
			// caller's list do not show through, and null becomes an empty list.
			this.stickerGroupIds =
					stickerGroupIds == null
							? Collections.emptyList()
							: Collections.unmodifiableList(new ArrayList<>(stickerGroupIds));
		}
	}

	private CharacterStore() {}

	/**
	 * Creates a character under a fresh random UUID. The setup-pending flag is set only after the
	 * profile and index are persisted, and a failure to set it is swallowed, so the new character
	 * is still synced and returned.
	 */
	public static CharacterSummary create(Context context, String name, String setting, Uri avatarUri,
																				long modelId, List<String> stickerGroupIds) throws IOException {
		CharacterSummary character =
				createWithId(context, UUID.randomUUID().toString(), name, setting, avatarUri, modelId,
						stickerGroupIds);
		try {
			ChatStore.setSetupPending(context, character.id, true);
		} catch (IOException ignored) {
		}
		DataSync.onCharacterChanged(context, character.id);
		return character;
	}

	/**
	 * Writes a character under an existing id, without the setup flag or sync call that create
	 * adds; an index entry with the same id is replaced rather than duplicated.
	 */
	static CharacterSummary restore(Context context, String id, String name, String setting,
																	Uri avatarUri, long modelId, List<String> stickerGroupIds) throws IOException {
		return createWithId(context, id, name, setting, avatarUri, modelId, stickerGroupIds);
	}

	private static CharacterSummary createWithId(Context context, String id, String name, String setting,
																							 Uri avatarUri, long modelId,
																							 List<String> stickerGroupIds) throws IOException {
		try {
			// A null name or setting throws here and leaves as an IOException through the catch
			// below, like every other non-IO failure in this block.
			String trimmedName = name.trim();
			String trimmedSetting = setting.trim();
			JSONObject profile = new JSONObject();
			profile.put("id", id);
			profile.put("name", trimmedName);
			profile.put("setting", trimmedSetting);
			profile.put("model_id", modelId);
			profile.put("sticker_group_ids", toJsonArray(stickerGroupIds));
			// AppStorage stores the profile and avatar; a null result means no avatar and is
			// recorded as an empty string.
			Uri storedAvatar = AppStorage.createCharacter(context, id, profile, avatarUri);
			CharacterSummary summary =
					new CharacterSummary(
							id,
							trimmedName,
							trimmedSetting,
							storedAvatar == null ? "" : storedAvatar.toString(),
							modelId,
							readGroupIds(profile));
			JSONArray characters = readCharactersForWrite(context);
			JSONObject item = new JSONObject();
			item.put("id", summary.id);
			item.put("name", summary.name);
			item.put("setting", summary.setting);
			item.put("avatar", summary.avatarUri);
			item.put("model_id", summary.modelId);
			item.put("sticker_group_ids", toJsonArray(summary.stickerGroupIds));
			// Replacing in place keeps the entry's position; only when no entry has this id is it
			// appended at the end.
			boolean replaced = false;
			for (int index = 0; index < characters.length(); index++) {
				JSONObject candidate = characters.optJSONObject(index);
				if (candidate != null && summary.id.equals(candidate.optString("id"))) {
					characters.put(index, item);
					replaced = true;
					break;
				}
			}
			if (!replaced) characters.put(item);
			persistCharacters(context, characters);
			return summary;
		} catch (Exception exception) {
			if (exception instanceof IOException) throw (IOException) exception;
			throw new IOException("Unable to save character", exception);
		}
	}

	/**
	 * Reads only the cached array; entries that are not JSON objects are skipped, and missing
	 * fields come back as empty strings or 0.
	 */
	public static List<CharacterSummary> getAll(Context context) {
		List<CharacterSummary> characters = new ArrayList<>();
		JSONArray stored = readCharacters(context);
		for (int index = 0; index < stored.length(); index++) {
			JSONObject item = stored.optJSONObject(index);
			if (item == null) continue;
			characters.add(
					new CharacterSummary(
							item.optString("id"),
							item.optString("name"),
							item.optString("setting"),
							item.optString("avatar"),
							item.optLong("model_id"),
							readGroupIds(item)));
		}
		return characters;
	}

	/**
	 * Any failure reading the durable index is ignored, and the existing cache is returned
	 * unchanged.
	 */
	public static List<CharacterSummary> refreshFromDurableStorage(Context context) {
		try {
			cacheCharacters(context, AppStorage.readCharacterIndex(context));
		} catch (Exception ignored) {
		}
		return getAll(context);
	}

	/**
	 * Finds the entry by id, stores the new profile through AppStorage, and edits the entry in
	 * place, so its other keys survive. When AppStorage returns no avatar URI, the previous avatar
	 * value is kept. If no entry matches, the loop ends and "Character not found" is thrown.
	 */
	public static CharacterSummary update(Context context, String id, String name, String setting,
																				Uri avatarUri, long modelId, List<String> stickerGroupIds)
			throws IOException {
		try {
			JSONArray characters = readCharactersForWrite(context);
			for (int index = 0; index < characters.length(); index++) {
				JSONObject item = characters.optJSONObject(index);
				if (item == null || !id.equals(item.optString("id"))) continue;
				JSONObject profile = new JSONObject();
				profile.put("id", id);
				profile.put("name", name.trim());
				profile.put("setting", setting.trim());
				profile.put("model_id", modelId);
				profile.put("sticker_group_ids", toJsonArray(stickerGroupIds));
				Uri storedAvatar = AppStorage.updateCharacter(context, id, profile, avatarUri);
				String avatar = storedAvatar == null ? item.optString("avatar") : storedAvatar.toString();
				item.put("name", name.trim());
				item.put("setting", setting.trim());
				item.put("avatar", avatar);
				item.put("model_id", modelId);
				item.put("sticker_group_ids", toJsonArray(stickerGroupIds));
				// If persisting throws, neither the sync nor the invite-card call runs.
				persistCharacters(context, characters);
				DataSync.onCharacterChanged(context, id);
				GroupCharacterInvite.syncCardLater(context, id);
				return new CharacterSummary(id, name.trim(), setting.trim(), avatar, modelId, readGroupIds(item));
			}
		} catch (Exception exception) {
			if (exception instanceof IOException) throw (IOException) exception;
			throw new IOException("Unable to update character", exception);
		}
		throw new IOException("Character not found");
	}

	/**
	 * Deletes the durable data and tells the sync, float-settings, moments and lorebook code
	 * before the index changes. If rewriting the index then fails, those steps have already run
	 * and only an IOException reports it.
	 */
	public static void delete(Context context, String id) throws IOException {
		AppStorage.deleteCharacter(context, id);
		DataSync.onCharacterDeleted(context, id);
		CharacterFloatSettings.setEnabled(context, id, false);
		MomentsApi.forgetCharacter(context, id);
		LorebookStore.onCharacterDeleted(context, id);
		try {
			JSONArray stored = readCharactersForWrite(context);
			JSONArray filtered = new JSONArray();
			for (int index = 0; index < stored.length(); index++) {
				JSONObject item = stored.optJSONObject(index);
				// Entries that are not JSON objects are dropped along with the matching id.
				if (item != null && !id.equals(item.optString("id"))) filtered.put(item);
			}
			persistCharacters(context, filtered);
		} catch (Exception exception) {
			throw new IOException("Unable to update character index", exception);
		}
	}

	/**
	 * Lenient read for display: a corrupt cached string yields an empty list.
	 */
	private static JSONArray readCharacters(Context context) {
		try {
			return new JSONArray(preferences(context).getString(scopedKey(context), "[]"));
		} catch (Exception exception) {
			return new JSONArray();
		}
	}

	/**
	 * Read used before a write: if the cached string cannot be parsed, the durable index is loaded
	 * instead, so the write does not replace the stored list with an empty one.
	 */
	private static JSONArray readCharactersForWrite(Context context) throws Exception {
		try {
			return new JSONArray(preferences(context).getString(scopedKey(context), "[]"));
		} catch (Exception exception) {
			return AppStorage.readCharacterIndex(context);
		}
	}

	/**
	 * The durable write comes first; if it throws, the cache is left as it was.
	 */
	private static void persistCharacters(Context context, JSONArray characters) throws IOException {
		AppStorage.writeCharacterIndex(context, characters);
		cacheCharacters(context, characters);
	}

	private static void cacheCharacters(Context context, JSONArray characters) {
		preferences(context).edit().putString(scopedKey(context), characters.toString()).apply();
	}

	/**
	 * Characters other than letters, digits, dot, underscore and hyphen become underscores. For
	 * example, user "a b@c" gives key "characters.a_b_c", and an empty username gives
	 * "characters.local".
	 */
	private static String scopedKey(Context context) {
		String username = AuthSession.getUsername(context).replaceAll("[^A-Za-z0-9._-]", "_");
		return KEY_CHARACTERS + "." + (username.isEmpty() ? "local" : username);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps non-null ids of 1 to 96 letters, digits, underscores or hyphens and drops repeats,
	 * keeping first-seen order; ["x", "x", "bad id", null] becomes ["x"]. Null input gives an
	 * empty array.
	 */
	private static JSONArray toJsonArray(List<String> values) {
		JSONArray array = new JSONArray();
		if (values == null) return array;
		HashSet<String> seen = new HashSet<>();
		for (String value : values) {
			if (value == null || !value.matches("[A-Za-z0-9_-]{1,96}") || !seen.add(value)) continue;
			array.put(value);
		}
		return array;
	}

	/**
	 * Applies the same id pattern to stored data. A missing array gives an empty list, and missing
	 * items read as "" and fail the pattern.
	 */
	private static List<String> readGroupIds(JSONObject item) {
		List<String> result = new ArrayList<>();
		JSONArray raw = item.optJSONArray("sticker_group_ids");
		if (raw == null) return result;
		for (int index = 0; index < raw.length(); index++) {
			String value = raw.optString(index);
			if (value.matches("[A-Za-z0-9_-]{1,96}") && !result.contains(value)) result.add(value);
		}
		return result;
	}

}
