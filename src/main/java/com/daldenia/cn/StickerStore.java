/*
 * Stores sticker groups, grouped stickers and standalone user stickers as typed records in one
 * JSON array, which AppStorage reads and writes as a whole. Reads go through readIndex, which
 * keeps the array in memory and reloads it only when the user or storage location changes. Every
 * public method is synchronized on the class, so cache access and each read-modify-write happen
 * one at a time. Writers append to or rebuild the cached array and persist it in full; when a
 * write fails, the cache is dropped so the next read reloads what was stored. Sticker images are
 * saved and deleted by sticker id alongside the index records.
 */
package com.daldenia.cn;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StickerStore {
   /**
    * Values of each record's "kind" field. Group records hold id and name, sticker records also
    * hold group_id and emotion, and user sticker records have no group or emotion.
    */
   private static final String KIND_GROUP = "group";
   private static final String KIND_STICKER = "sticker";
   private static final String KIND_USER_STICKER = "user_sticker";
   public static final int MAX_CHAT_STICKERS = 80;
   /**
    * The live array returned by readIndex; writers mutate it in place, so it must only be touched
    * inside synchronized methods.
    */
   private static JSONArray cachedIndex = null;
   /**
    * Identifies the user and storage location that cachedIndex was loaded for.
    */
   private static String cachedScope = "";

   private StickerStore() {
   }

   public static final class Group {
      public final String id;
      public final String name;

      Group(String id, String name) {
         this.id = id;
         this.name = name;
      }
   }

   /**
    * For user stickers, groupId and emotion are empty strings.
    */
   public static final class Sticker {
      public final String id;
      public final String groupId;
      public final String emotion;
      public final String imageUri;

      Sticker(String id, String groupId, String emotion, String imageUri) {
         this.id = id;
         this.groupId = groupId;
         this.emotion = emotion;
         this.imageUri = imageUri;
      }
   }

   /**
    * Forces the next readIndex to reload from storage.
    */
   public static synchronized void invalidateCache() {
      cachedIndex = null;
      cachedScope = "";
   }

   /**
    * Keeps only group records whose id and name are both non-empty, in index order.
    */
   public static synchronized List<StickerStore.Group> getGroups(Context context) {
      List<StickerStore.Group> result = new ArrayList<>();
      JSONArray index = readIndex(context);

      for(int i = 0; i < index.length(); ++i) {
         JSONObject object = index.optJSONObject(i);
         if (object != null && KIND_GROUP.equals(object.optString("kind"))) {
            String id = object.optString("id");
            String name = object.optString("name");
            if (!id.isEmpty() && !name.isEmpty()) {
               result.add(new StickerStore.Group(id, name));
            }
         }
      }

      return result;
   }

   /**
    * Returns grouped sticker records only, never user stickers; a null collection matches nothing.
    */
   public static synchronized List<StickerStore.Sticker> getStickers(Context context, Collection<String> groupIds) {
      // Copied into a set so each record's group lookup is constant time.
      Set<String> ids = new HashSet<>(groupIds == null ? Collections.emptyList() : groupIds);
      List<StickerStore.Sticker> result = new ArrayList<>();
      JSONArray index = readIndex(context);

      for(int i = 0; i < index.length(); ++i) {
         JSONObject object = index.optJSONObject(i);
         if (object != null && KIND_STICKER.equals(object.optString("kind"))) {
            String groupId = object.optString("group_id");
            String id = object.optString("id");
            if (ids.contains(groupId) && !id.isEmpty()) {
               result.add(
                  new StickerStore.Sticker(
                     id, groupId, object.optString("emotion"), object.optString("image_uri")
                  )
               );
            }
         }
      }

      return result;
   }

   public static synchronized List<StickerStore.Sticker> getStickersForGroup(Context context, String groupId) {
      return getStickers(context, Collections.singletonList(groupId));
   }

   /**
    * Covers both sticker kinds. optString returns empty strings for absent fields, so user
    * stickers get an empty groupId and emotion.
    */
   public static synchronized List<StickerStore.Sticker> getAllStickers(Context context) {
      List<StickerStore.Sticker> result = new ArrayList<>();
      JSONArray index = readIndex(context);

      for(int i = 0; i < index.length(); ++i) {
         JSONObject object = index.optJSONObject(i);
         if (object != null && isSticker(object)) {
            String id = object.optString("id");
            if (!id.isEmpty()) {
               result.add(
                    new StickerStore.Sticker(
                          id,
                          object.optString("group_id"),
                          object.optString("emotion"),
                          object.optString("image_uri")
                    )
                 );
            }
         }
      }

      return result;
   }

   /**
    * Returns the first sticker of either kind with that id, or null for a null, empty or unknown
    * id.
    */
   public static synchronized StickerStore.Sticker findSticker(Context context, String stickerId) {
      if (stickerId == null || stickerId.isEmpty()) {
         return null;
      } else {
         JSONArray index = readIndex(context);

         for(int i = 0; i < index.length(); ++i) {
            JSONObject object = index.optJSONObject(i);
            if (object != null && isSticker(object) && stickerId.equals(object.optString("id"))) {
               return new StickerStore.Sticker(
                  stickerId,
                  object.optString("group_id"),
                  object.optString("emotion"),
                  object.optString("image_uri")
               );
            }
         }

         return null;
      }
   }

   /**
    * The trimmed name must be 1 to 36 characters, e.g. "  Cats  " is stored as "Cats". Blank or
    * longer names throw before anything is written.
    */
   public static synchronized StickerStore.Group createGroup(Context context, String name) throws IOException {
      String normalized = name == null ? "" : name.trim();
      if (normalized.isEmpty() || normalized.length() > 36) {
         throw new IOException("Invalid sticker group name");
      } else {
         String id = UUID.randomUUID().toString();
         JSONArray index = readIndex(context);

         try {
            // This put mutates the cached array, which is why a failed write must drop the cache.
            index.put(
               new JSONObject()
                  .put("kind", KIND_GROUP)
                  .put("id", id)
                  .put("name", normalized)
                  .put("created_at", System.currentTimeMillis())
            );
            AppStorage.writeStickerIndex(context, index);
            return new StickerStore.Group(id, normalized);
         } catch (Exception e) {
            invalidateCache();
            throw new IOException("Unable to save sticker group", e);
         }
      }
   }

   /**
    * Checks run in order: the group must exist, then the trimmed emotion must be 1 to 32
    * characters and sourceUri non-null. The image is copied into storage before the record is
    * added.
    */
   public static synchronized StickerStore.Sticker createSticker(Context context, String groupId, String emotion, Uri sourceUri) throws IOException {
      if (!containsGroup(context, groupId)) {
         throw new IOException("Sticker group not found");
      } else {
         String normalizedEmotion = emotion == null ? "" : emotion.trim();
         if (!normalizedEmotion.isEmpty() && normalizedEmotion.length() <= 32 && sourceUri != null) {
            String stickerId = UUID.randomUUID().toString();
            // Stored under the new sticker id; if this throws, the index has not been touched yet.
            Uri buriedUri = AppStorage.saveStickerImage(context, stickerId, sourceUri);
            JSONArray index = readIndex(context);

            try {
               index.put(
                  new JSONObject()
                     .put("kind", KIND_STICKER)
                     .put("id", stickerId)
                     .put("group_id", groupId)
                     .put("emotion", normalizedEmotion)
                     .put("image_uri", buriedUri.toString())
                     .put("created_at", System.currentTimeMillis())
               );
               AppStorage.writeStickerIndex(context, index);
               // The returned sticker carries the stored image URI, not sourceUri.
               return new StickerStore.Sticker(stickerId, groupId, normalizedEmotion, buriedUri.toString());
            } catch (Exception e) {
               invalidateCache();
               throw new IOException("Unable to save sticker", e);
            }
         } else {
            throw new IOException("Invalid sticker data");
         }
      }
   }

   /**
    * Lists user sticker records only, with empty groupId and emotion.
    */
   public static synchronized List<StickerStore.Sticker> getUserStickers(Context context) {
      List<StickerStore.Sticker> result = new ArrayList<>();
      JSONArray index = readIndex(context);

      for(int i = 0; i < index.length(); ++i) {
         JSONObject object = index.optJSONObject(i);
         if (object != null && KIND_USER_STICKER.equals(object.optString("kind"))) {
            result.add(
               new StickerStore.Sticker(
                  object.optString("id"), "", "", object.optString("image_uri")
               )
            );
         }
      }

      return result;
   }

   /**
    * The image is copied first, then a record holding only id, image URI and creation time is
    * appended; a failed write drops the cache.
    */
   public static synchronized StickerStore.Sticker createUserSticker(Context context, Uri imageUri) throws IOException {
      String id = UUID.randomUUID().toString();
      Uri stored = AppStorage.saveStickerImage(context, id, imageUri);
      JSONArray index = readIndex(context);

      try {
         index.put(
            new JSONObject()
               .put("kind", KIND_USER_STICKER)
               .put("id", id)
               .put("image_uri", stored.toString())
               .put("created_at", System.currentTimeMillis())
         );
         AppStorage.writeStickerIndex(context, index);
         return new StickerStore.Sticker(id, "", "", stored.toString());
      } catch (Exception e) {
         invalidateCache();
         throw new IOException("Unable to save sticker", e);
      }
   }

   /**
    * Uses the same 1 to 32 character rule as createSticker. Every record with a matching id gets
    * the new emotion, and the index is written even when none matched.
    */
   public static synchronized void updateEmotion(Context context, String stickerId, String emotion) throws IOException {
      String normalized = emotion == null ? "" : emotion.trim();
      if (normalized.isEmpty() || normalized.length() > 32) {
         throw new IOException("Invalid sticker emotion");
      } else {
         JSONArray index = readIndex(context);

         try {
            for(int i = 0; i < index.length(); ++i) {
               JSONObject object = index.optJSONObject(i);
               if (object != null && stickerId.equals(object.optString("id"))) {
                  object.put("emotion", normalized);
               }
            }

            AppStorage.writeStickerIndex(context, index);
         } catch (JSONException e) {
            throw new IOException("Unable to update sticker", e);
         } catch (IOException e) {
            invalidateCache();
            throw e;
         }
      }
   }

   public static synchronized void deleteSticker(Context context, String stickerId) throws IOException {
      // Removes every record with that id, whatever its kind, and its image if it was a sticker.
      removeWhere(context, object -> stickerId.equals(object.optString("id")));
   }

   public static synchronized void deleteGroup(Context context, String groupId) throws IOException {
      // Removes the group record itself plus every record whose group_id matches, so the group's
      // stickers and their images go with it.
      removeWhere(
         context,
         object -> KIND_GROUP.equals(object.optString("kind"))
            ? groupId.equals(object.optString("id"))
            : groupId.equals(object.optString("group_id"))
      );
   }

   /**
    * Builds a fresh array of the records the test rejects. Matching records of either sticker kind
    * have their ids collected for image removal, and entries that are not JSON objects are left
    * out of the new array.
    */
   private static void removeWhere(Context context, java.util.function.Predicate<JSONObject> test) throws IOException {
      JSONArray current = readIndex(context);
      JSONArray kept = new JSONArray();
      List<String> deletedImages = new ArrayList<>();

      for(int i = 0; i < current.length(); ++i) {
         JSONObject object = current.optJSONObject(i);
         if (object != null) {
            if (!test.test(object)) {
               kept.put(object);
            } else if (isSticker(object)) {
               deletedImages.add(object.optString("id"));
            }
         }
      }

      // 先写入新索引，再删除被移除表情的图片文件。
      AppStorage.writeStickerIndex(context, kept);
      // The cache is replaced only after the write succeeds; if writing throws, the old cache
      // stays and no image is deleted.
      cachedIndex = kept;

      for(String stickerId : deletedImages) {
         AppStorage.deleteStickerImage(context, stickerId);
      }
   }

   private static boolean isSticker(JSONObject object) {
      String kind = object.optString("kind");
      return KIND_STICKER.equals(kind) || KIND_USER_STICKER.equals(kind);
   }

   /**
    * Scans the current group list; it runs from createSticker while the class lock is held.
    */
   private static boolean containsGroup(Context context, String groupId) {
      for(StickerStore.Group group : getGroups(context)) {
         if (group.id.equals(groupId)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The scope joins the user id and the storage tree URI, so switching account or storage
    * location loads a different index. Returns the cached array itself, not a copy.
    */
   private static JSONArray readIndex(Context context) {
      String scope = AuthSession.getUserId(context) + "|" + AppStorage.getStorageTreeUri(context);
      if (cachedIndex == null || !scope.equals(cachedScope)) {
         cachedIndex = AppStorage.readStickerIndex(context);
         cachedScope = scope;
      }
      return cachedIndex;
   }
}
