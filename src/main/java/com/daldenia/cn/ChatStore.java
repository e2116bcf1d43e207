/*
 * Persists per-character chat history and per-character settings, and builds the Message, Quote
 * and summary values the chat screens read. History is a JSON array reached through readArray,
 * which keeps up to eight parsed arrays in an in-memory LRU map. Mutating methods either edit
 * those cached objects in place or build a new array, write the whole array through AppStorage,
 * then refresh the cache and a per-user summary (latest message plus unread count) kept in
 * SharedPreferences. Settings accessors read the character's settings object, change keys, clamp
 * values to fixed ranges and write the whole object back. Message methods are static synchronized
 * on this class, while several settings methods that read, repair and write in one step lock on
 * AppStorage.class instead.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatStore {
    /**
     * Type tags stored in each message's "type" field; Message.fromJson rejects any entry whose
     * type is not one of these or one of two extra literal types, so adding a type here also means
     * extending that check.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_VOICE = "voice";
    public static final String TYPE_CALL = "voice_call";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_STICKER = "sticker";
    public static final String TYPE_NOTICE = "notice";
    public static final String TYPE_SETTING_EDIT = "setting_edit";
    public static final String TYPE_PROFILE_EDIT = "profile_edit";
    public static final String TYPE_MOMENT_NOTICE = "moment_notice";
    /**
     * Direction values; createSummary counts unread only for incoming messages, and Quote maps
     * every direction other than incoming to outgoing.
     */
    public static final String DIRECTION_OUTGOING = "outgoing";
    public static final String DIRECTION_INCOMING = "incoming";
    public static final String DIRECTION_SYSTEM = "system";
    /**
     * Counted in Unicode code points, not chars, by setGreeting: a trimmed greeting of 250 code
     * points keeps only its first 200.
     */
    public static final int GREETING_LIMIT = 200;
    /**
     * Keys inside the per-character settings JSON object; the package-private ones are visible to
     * other classes in this package, while the saved-punctuation flag is read and set only by the
     * segmentation accessors here.
     */
    static final String KEY_OUTPUT_MODE = "output_mode";
    static final String KEY_PREVIOUS_USER_EMOTION = "previous_user_emotion";
    static final String KEY_QUICK_PUNCTUATION = "quick_punctuation";
    static final String KEY_SEGMENT_COMMA_REMOVED = "segment_comma_removed";
    /**
     * One-time flag: once true, getReplySegmentation no longer merges the added default symbols
     * into stored delimiters and whitelist.
     */
    static final String KEY_SEGMENT_DEFAULTS_MIGRATED = "segment_defaults_202610";
    private static final String KEY_SEGMENT_PUNCTUATION_SAVED = "segment_punctuation_saved";
    static final String KEY_SETUP_PENDING = "setup_pending";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ChatStore() {
    }

    /**
     * Creates an outgoing text with a random id and the current time and persists it through
     * appendMessage; the returned object is the one stored, so the caller can display it without
     * reading the history again.
     */
    public static synchronized Message appendText(Context context, String characterId, String content) throws IOException {
        Message message = createOutgoingText(content);
        appendMessage(context, characterId, message);
        return message;
    }

    /**
     * Outgoing messages are created already read, so they never raise the unread count that
     * createSummary computes.
     */
    public static Message createOutgoingText(String content) {
        return new Message(
                UUID.randomUUID().toString(),
                TYPE_TEXT,
                DIRECTION_OUTGOING,
                content,
                System.currentTimeMillis(),
                true
        );
    }

    /**
     * Same as the one-argument factory but with a caller-supplied id, so a bubble shown before it
     * is stored can keep the id that appendMessageIfAbsent and insertMessageByTime compare for
     * duplicates.
     */
    public static Message createOutgoingText(String id, String content) {
        return new Message(
                id,
                TYPE_TEXT,
                DIRECTION_OUTGOING,
                content,
                System.currentTimeMillis(),
                true
        );
    }

    /** Outgoing photo; {@code content} is the stored file's URI. */
    public static Message createOutgoingImage(String id, String imageUri) {
        return new Message(id, TYPE_IMAGE, DIRECTION_OUTGOING, imageUri,
                System.currentTimeMillis(), true);
    }

    /**
     * content holds the image URI and no caption is set, so excerpt and preview fall back to the
     * bare image placeholder.
     */
    public static Message createOutgoingImage(String imageUri) {
        return new Message(UUID.randomUUID().toString(), TYPE_IMAGE, DIRECTION_OUTGOING,
                imageUri, System.currentTimeMillis(), true);
    }

    /**
     * Videos use the durationMs slot for their length and caption for the display name; a negative
     * duration is stored as 0 and a null name as "", and toJson then writes "name" only when a
     * name exists.
     */
    public static Message createOutgoingVideo(String id, String videoUri,
                                              long durationMs, String name) {
        return new Message(id, TYPE_VIDEO, DIRECTION_OUTGOING, videoUri,
                System.currentTimeMillis(), true, Math.max(0, durationMs), "", false,
                "", name == null ? "" : name);
    }

    /**
     * Files reuse the durationMs slot for the byte size, read back through fileSize(); a size of
     * -5 is stored as 0. toJson writes the size under "size" and the name under "name" even when
     * the name is empty.
     */
    public static Message createOutgoingFile(String id, String fileUri,
                                             String name, long size) {
        return new Message(id, TYPE_FILE, DIRECTION_OUTGOING, fileUri,
                System.currentTimeMillis(), true, Math.max(0, size), "", false,
                "", name == null ? "" : name);
    }

    /**
     * User voice bubbles start with an empty transcript and text display off; only the duration is
     * clamped to at least 0.
     */
    public static Message createOutgoingVoice(String id, String audioUri, long durationMs) {
        return new Message(
                id,
                TYPE_VOICE,
                DIRECTION_OUTGOING,
                audioUri,
                System.currentTimeMillis(),
                true,
                Math.max(0, durationMs),
                "",
                false
        );
    }

    /**
     * Delegates with showText false, so the bubble is created with its transcript hidden.
     */
    public static Message createIncomingVoice(String id, String audioUri, long durationMs,
                                              String transcript, boolean read) {
        return createIncomingVoice(id, audioUri, durationMs, transcript, read, false);
    }

    /**
     * showText takes effect only when a transcript exists: a null transcript becomes "" and then
     * forces showText false even when true was requested.
     */
    public static Message createIncomingVoice(String id, String audioUri, long durationMs,
                                              String transcript, boolean read,
                                              boolean showText) {
        String cleanTranscript = transcript == null ? "" : transcript;
        return new Message(
                id,
                TYPE_VOICE,
                DIRECTION_INCOMING,
                audioUri,
                System.currentTimeMillis(),
                read,
                Math.max(0, durationMs),
                cleanTranscript,
                showText && !cleanTranscript.isEmpty()
        );
    }

    /**
     * The sticker identifier lives in content; sticker bubbles have no caption and their excerpt
     * and preview are always the sticker placeholder.
     */
    public static Message createOutgoingSticker(String identifier) {
        return new Message(UUID.randomUUID().toString(), TYPE_STICKER, DIRECTION_OUTGOING, identifier,
                System.currentTimeMillis(), true);
    }

    /**
     * Defaults to read, so this message adds nothing to the unread count; the two-argument form
     * with false makes it count.
     */
    public static Message createIncomingText(String content) {
        return createIncomingText(content, true);
    }

    public static Message createIncomingText(String content, boolean read) {
        return new Message(
                UUID.randomUUID().toString(),
                TYPE_TEXT,
                DIRECTION_INCOMING,
                content,
                System.currentTimeMillis(),
                read
        );
    }

    /**
     * read decides whether the sticker counts toward the conversation's unread total in the cached
     * summary.
     */
    public static Message createIncomingSticker(String identifier, boolean read) {
        return new Message(UUID.randomUUID().toString(), TYPE_STICKER, DIRECTION_INCOMING,
                identifier, System.currentTimeMillis(), read);
    }

    /** Character-sent photo with an optional caption. */
    public static Message createIncomingImage(String id, String imageUri,
                                              String caption, boolean read) {
        // A null caption becomes "" in the Message constructor, and toJson then omits the
        // "caption" key for this image.
        return new Message(id, TYPE_IMAGE, DIRECTION_INCOMING, imageUri,
                System.currentTimeMillis(), read, 0, "", false, "", caption);
    }

    /** Setting-change pill shown in the chat. */
    public static Message createSettingEdit(String content) {
        // System pills are created read, so they never affect unread counts, and isSystemPill
        // recognises their type.
        return new Message(UUID.randomUUID().toString(), TYPE_SETTING_EDIT, DIRECTION_SYSTEM,
                content, System.currentTimeMillis(), true);
    }

    /**
     * Same shape as the setting-edit pill; preview shows a fixed label instead of this content.
     */
    public static Message createProfileEdit(String content) {
        return new Message(UUID.randomUUID().toString(), TYPE_PROFILE_EDIT, DIRECTION_SYSTEM,
                content, System.currentTimeMillis(), true);
    }

    /**
     * True for call, notice, setting-edit, profile-edit and moment-notice types; text, media,
     * stickers and the two extra literal types accepted by fromJson give false.
     */
    public static boolean isSystemPill(String type) {
        return TYPE_CALL.equals(type) || TYPE_NOTICE.equals(type)
                || TYPE_SETTING_EDIT.equals(type)
                || TYPE_PROFILE_EDIT.equals(type)
                || TYPE_MOMENT_NOTICE.equals(type);
    }

    /**
     * The caller supplies the id, so the same notice passed twice to appendMessageIfAbsent or
     * insertMessageByTime is stored only once.
     */
    public static Message createMomentNotice(String id, String content) {
        return new Message(id, TYPE_MOMENT_NOTICE, DIRECTION_SYSTEM, content,
                System.currentTimeMillis(), true);
    }

    /** Generic system pill. */
    public static Message createNotice(String content) {
        return new Message(UUID.randomUUID().toString(), TYPE_NOTICE, DIRECTION_SYSTEM,
                content, System.currentTimeMillis(), true);
    }

    // Temperature is kept within [TEMPERATURE_MIN, TEMPERATURE_MAX]; anything
    // outside falls back to TEMPERATURE_FALLBACK.
    static final double TEMPERATURE_MIN = 0.9;
    static final double TEMPERATURE_MAX = 1.1;
    /**
     * Fallback sits inside the accepted range and is already a float, so lockTemperature and
     * getTemperature can return it directly.
     */
    static final float TEMPERATURE_FALLBACK = 1.0f;

    /**
     * Range test with a tolerance of 0.000001 on each side, so a value saved as a float and read
     * back as a double still passes: 1.1f widens to about 1.1000000238, which is below 1.100001.
     * NaN fails the explicit check before any comparison.
     */
    static boolean temperatureLocked(double raw) {
        return !Double.isNaN(raw)
                && raw >= TEMPERATURE_MIN - 0.000001
                && raw <= TEMPERATURE_MAX + 0.000001;
    }

    /**
     * Out-of-range input is replaced by the fallback, not clamped: 1.5 becomes 1.0 rather than
     * 1.1. The clamp only trims values inside the tolerance, so 1.1000005 becomes 1.1.
     */
    static float lockTemperature(double raw) {
        if (!temperatureLocked(raw)) {
            return TEMPERATURE_FALLBACK;
        }
        return (float) Math.max(TEMPERATURE_MIN, Math.min(TEMPERATURE_MAX, raw));
    }

    /**
     * A missing key reads as TEMPERATURE_MAX, so a character with no stored temperature gets 1.1.
     * A stored value outside the range returns the fallback and is rewritten on disk as 1.0, but
     * only for a non-empty id whose settings already hold keys, so no settings object is created
     * for an unknown character.
     */
    public static float getTemperature(Context context, String characterId) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        double raw = settings.optDouble("temperature", TEMPERATURE_MAX);
        if (temperatureLocked(raw)) {
            return lockTemperature(raw);
        }
        if (characterId != null && !characterId.isEmpty()
                && settings.length() > 0) {
            synchronized (AppStorage.class) {
                try {
                    // Reads again inside the AppStorage lock so the repair is written on top of
                    // the latest settings rather than the copy read before locking, and is skipped
                    // when the value is already valid by then. Any failure is swallowed, so this
                    // getter never throws.
                    JSONObject fresh = AppStorage.readCharacterSettings(context, characterId);
                    if (!temperatureLocked(fresh.optDouble("temperature", TEMPERATURE_MAX))) {
                        fresh.put("temperature", 1.0);
                        AppStorage.writeCharacterSettings(context, characterId, fresh);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return TEMPERATURE_FALLBACK;
    }

    /**
     * The value goes through lockTemperature first, so 0.5 is saved as 1.0; it is stored as a
     * float and later read back as a double by getTemperature, which the tolerance accounts for.
     */
    public static void setTemperature(Context context, String characterId, float temperature) throws IOException {
        float locked = lockTemperature(temperature);
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        try {
            settings.put("temperature", locked);
        } catch (Exception exception) {
            throw new IOException("Unable to write temperature", exception);
        }
        AppStorage.writeCharacterSettings(context, characterId, settings);
    }

    /**
     * Returns "" when nothing is stored; trimming again on read drops surrounding whitespace even
     * in a value written by some other path.
     */
    public static String getGreeting(Context context, String characterId) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        return settings.optString("greeting", "").trim();
    }

    public static void setGreeting(Context context, String characterId, String rawGreeting)
            throws IOException {
        // null and blank input both become "", which removes the key below instead of storing an
        // empty greeting.
        String greeting = rawGreeting == null ? "" : rawGreeting.trim();
        // Truncates by code points so a surrogate pair such as an emoji is never split;
        // offsetByCodePoints turns the 200-code-point boundary into the char index substring
        // needs.
        if (greeting.codePointCount(0, greeting.length()) > GREETING_LIMIT) {
            int end = greeting.offsetByCodePoints(0, GREETING_LIMIT);
            greeting = greeting.substring(0, end);
        }
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        try {
            if (greeting.isEmpty()) {
                settings.remove("greeting");
            } else {
                settings.put("greeting", greeting);
            }
        } catch (Exception exception) {
            throw new IOException("Unable to write greeting", exception);
        }
        AppStorage.writeCharacterSettings(context, characterId, settings);
    }

    /**
     * Sends the configured greeting as one unread incoming bubble when the
     * conversation is empty. Returns the inserted message, or null.
     */
    public static synchronized Message sendGreetingIfEmpty(Context context, String characterId,
                                                           String rawGreeting) throws IOException {
        // getMessages returns only entries fromJson accepts, so the conversation counts as empty
        // when no stored entry parses; a blank greeting returns null without reading or writing
        // anything.
        String greeting = rawGreeting == null ? "" : rawGreeting.trim();
        if (greeting.isEmpty() || !getMessages(context, characterId).isEmpty()) {
            return null;
        }
        // Created unread, so after appendMessage the cached summary shows this greeting as the
        // latest message with an unread count of 1.
        Message message = createIncomingText(greeting, false);
        appendMessage(context, characterId, message);
        return message;
    }

    /** Merging of consecutive messages within a time window (1..60 seconds). */
    public static final class MessageMerge {
        /**
         * Whether merging is on; the getter reads false when the key is missing.
         */
        public final boolean enabled;
        /**
         * Window length in seconds; this class does not clamp it, but getMessageMerge and
         * setMessageMerge both limit it to 1..60.
         */
        public final int seconds;

        public MessageMerge(boolean enabled, int seconds) {
            this.enabled = enabled;
            this.seconds = seconds;
        }
    }

    /**
     * Default window is 3 seconds, and stored values are clamped on read, so 0 reads as 1 and 90
     * as 60.
     */
    public static MessageMerge getMessageMerge(Context context, String characterId) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        boolean enabled = settings.optBoolean("message_merge_enabled", false);
        int seconds = settings.optInt("message_merge_seconds", 3);
        return new MessageMerge(enabled, Math.max(1, Math.min(seconds, 60)));
    }

    public static void setMessageMerge(Context context, String characterId,
                                       MessageMerge config) throws IOException {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        try {
            settings.put("message_merge_enabled", config.enabled);
            // Clamped on write as well, so the stored value lies in 1..60 even when the caller's
            // config does not.
            settings.put("message_merge_seconds", Math.max(1, Math.min(config.seconds, 60)));
        } catch (Exception exception) {
            throw new IOException("Unable to write message merge", exception);
        }
        AppStorage.writeCharacterSettings(context, characterId, settings);
    }

    /** Reply-bubble splitting; defaults ON. Delimiters are the splittable
     * punctuation set; {@code removePunctuation} and the whitelist control
     * which punctuation stays on the bubble content. */
    public static final class ReplySegmentation {
        public final boolean enabled;
        public final String delimiters;
        public final boolean removePunctuation;
        public final String whitelist;

        /**
         * Normalises null strings to "" so readers never see null; the two booleans are kept
         * exactly as given.
         */
        public ReplySegmentation(boolean enabled, String delimiters,
                                 boolean removePunctuation, String whitelist) {
            this.enabled = enabled;
            this.delimiters = delimiters == null ? "" : delimiters;
            this.removePunctuation = removePunctuation;
            this.whitelist = whitelist == null ? "" : whitelist;
        }
    }

    /**
     * Migrates older settings in place on first read: under the AppStorage lock, when the object
     * has keys and either flag is missing, the default merge runs first, comma removal second, and
     * the object is written back once. Failures are swallowed, so the values returned come from
     * whatever the in-memory object holds at that point.
     */
    public static ReplySegmentation getReplySegmentation(Context context, String characterId) {
        JSONObject settings;
        synchronized (AppStorage.class) {
            settings = AppStorage.readCharacterSettings(context, characterId);
            if (settings.length() > 0
                    && (!settings.optBoolean(KEY_SEGMENT_DEFAULTS_MIGRATED, false)
                    || !settings.optBoolean(KEY_SEGMENT_COMMA_REMOVED, false))) {
                try {
                    // The order matters: when delimiters are missing, the merge starts from a
                    // literal that contains the full-width comma, and the removal step that
                    // follows strips it, so a freshly migrated character ends up without that
                    // delimiter.
                    if (!settings.optBoolean(KEY_SEGMENT_DEFAULTS_MIGRATED, false)) {
                        migrateSegmentationDefaults(settings);
                    }
                    if (!settings.optBoolean(KEY_SEGMENT_COMMA_REMOVED, false)) {
                        removeSegmentComma(settings);
                    }
                    AppStorage.writeCharacterSettings(context, characterId, settings);
                } catch (Exception ignored) {
                }
            }
        }
        // removePunctuation is forced true until setReplySegmentation has saved once, since only
        // it sets the saved flag; afterwards the stored value decides, defaulting to true.
        // Example: a stored false with no saved flag still reads as true.
        return new ReplySegmentation(
                settings.optBoolean("segmented_reply_enabled", true),
                settings.optString("segment_delimiters", ReplyText.DEFAULT_DELIMITERS),
                !settings.optBoolean(KEY_SEGMENT_PUNCTUATION_SAVED, false)
                        || settings.optBoolean("remove_segment_punctuation", true),
                settings.optString("segment_punctuation_whitelist", ReplyText.DEFAULT_WHITELIST));
    }

    /**
     * Turns splitting on unconditionally and merges ReplyText.ADDED_SYMBOLS into the existing
     * delimiters and whitelist, using literal defaults where a key is missing, then sets the flag
     * so the merge happens once.
     */
    static void migrateSegmentationDefaults(JSONObject settings) throws JSONException {
        settings.put("segmented_reply_enabled", true);
        settings.put("segment_delimiters", ReplyText.mergeSymbols(
                settings.optString("segment_delimiters", "。，！？"), ReplyText.ADDED_SYMBOLS));
        settings.put("segment_punctuation_whitelist", ReplyText.mergeSymbols(
                settings.optString("segment_punctuation_whitelist", "？！"), ReplyText.ADDED_SYMBOLS));
        settings.put(KEY_SEGMENT_DEFAULTS_MIGRATED, true);
    }

    /**
     * Strips every full-width comma from the delimiters when that key exists; the flag is set even
     * when the key is absent so the check is not repeated.
     */
    static void removeSegmentComma(JSONObject settings) throws JSONException {
        if (settings.has("segment_delimiters")) {
            settings.put("segment_delimiters",
                    settings.optString("segment_delimiters", "").replace("，", ""));
        }
        settings.put(KEY_SEGMENT_COMMA_REMOVED, true);
    }

    public static void setReplySegmentation(Context context, String characterId,
                                            ReplySegmentation config) throws IOException {
        // Writes every field plus both migration flags, so a later getReplySegmentation never
        // merges defaults into or strips commas from an explicit user choice; the saved flag makes
        // the stored removePunctuation value take effect.
        synchronized (AppStorage.class) {
            JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
            try {
                settings.put("segmented_reply_enabled", config.enabled);
                settings.put("segment_delimiters", config.delimiters);
                settings.put("remove_segment_punctuation", config.removePunctuation);
                settings.put(KEY_SEGMENT_PUNCTUATION_SAVED, true);
                settings.put("segment_punctuation_whitelist", config.whitelist);
                settings.put(KEY_SEGMENT_DEFAULTS_MIGRATED, true);
                settings.put(KEY_SEGMENT_COMMA_REMOVED, true);
            } catch (Exception exception) {
                throw new IOException("Unable to write reply segmentation", exception);
            }
            AppStorage.writeCharacterSettings(context, characterId, settings);
        }
    }

    /** Per-character context-round budget: the stored value, else the global
     * setting; clamped to 1..100. */
    public static int getContextRounds(Context context, String characterId) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        // A stored key wins even when its value is unusable: a non-numeric value falls to 10
        // through optInt. Without the key the global setting applies, and either way the result is
        // clamped, so a global value of 0 reads as 1.
        int fallback = settings.has("context_rounds")
                ? settings.optInt("context_rounds", 10)
                : ContextBudget.globalRounds(context);
        return Math.max(1, Math.min(fallback, 100));
    }

    public static void setContextRounds(Context context, String characterId, int rounds)
            throws IOException {
        // Unlike the memory limit, an out-of-range value is rejected with an exception rather than
        // clamped, and stored settings stay untouched.
        if (rounds < 1 || rounds > 100) {
            throw new IOException("Invalid context rounds");
        }
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        try {
            settings.put("context_rounds", rounds);
        } catch (Exception exception) {
            throw new IOException("Unable to write context rounds", exception);
        }
        AppStorage.writeCharacterSettings(context, characterId, settings);
    }

    /** Per-character memory recall depth; default 6, clamped to 1..20. */
    public static int getMemoryResultLimit(Context context, String characterId) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        return Math.max(1, Math.min(settings.optInt("memory_result_limit", 6), 20));
    }

    public static void setMemoryResultLimit(Context context, String characterId, int limit)
            throws IOException {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        try {
            // Clamped on write as well as read: 0 is stored as 1 and 50 as 20.
            settings.put("memory_result_limit", Math.max(1, Math.min(limit, 20)));
        } catch (Exception exception) {
            throw new IOException("Unable to write memory result limit", exception);
        }
        AppStorage.writeCharacterSettings(context, characterId, settings);
    }

    /** Per-character chat wallpaper URI ("" = theme default). */
    public static String getChatBackground(Context context, String characterId) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        return settings.optString("chat_background", "");
    }

    public static void setChatBackground(Context context, String characterId, String uri)
            throws IOException {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        try {
            // org.json removes the key when put receives null, so a null uri clears the wallpaper
            // and the getter then returns "".
            settings.put("chat_background", uri);
        } catch (Exception exception) {
            throw new IOException("Unable to write chat background", exception);
        }
        AppStorage.writeCharacterSettings(context, characterId, settings);
    }

    /** Per-character time awareness; default ON. */
    public static boolean getTimeAwareness(Context context, String characterId) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        // A missing key reads as true, so time awareness stays on until it is explicitly turned
        // off.
        return settings.optBoolean("time_awareness", true);
    }

    public static void setTimeAwareness(Context context, String characterId, boolean enabled)
            throws IOException {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        try {
            settings.put("time_awareness", enabled);
        } catch (Exception exception) {
            throw new IOException("Unable to write time awareness", exception);
        }
        AppStorage.writeCharacterSettings(context, characterId, settings);
    }

    // ---- Output mode: 0 = "normal", 1 = "inner_os". Per-character; an
    //      unset value follows the global setting. ---------------------------
    private static final String[] OUTPUT_MODE_VALUES = {"normal", "inner_os"};

    /**
     * A null or empty id goes straight to the global setting without touching storage. A missing
     * or unrecognised stored value also inherits the global mode, so a character follows later
     * global changes until a mode has been stored for it.
     */
    public static int getOutputMode(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty()) {
            return ChatDisplaySettings.outputMode(context);
        }
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        String value = settings.optString(KEY_OUTPUT_MODE, "");
        if (OUTPUT_MODE_VALUES[1].equals(value)) return 1;
        if (OUTPUT_MODE_VALUES[0].equals(value)) return 0;
        // No stored mode: inherit the global setting.
        return ChatDisplaySettings.outputMode(context);
    }

    public static boolean isInnerOs(Context context, String characterId) {
        return getOutputMode(context, characterId) == 1;
    }

    /**
     * Any mode other than 1 stores "normal", so 2 and -1 both save as mode 0; once a value is
     * stored the character no longer follows the global setting.
     */
    public static void setOutputMode(Context context, String characterId, int mode)
            throws IOException {
        synchronized (AppStorage.class) {
            JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
            try {
                settings.put(KEY_OUTPUT_MODE,
                        OUTPUT_MODE_VALUES[mode == 1 ? 1 : 0]);
            } catch (Exception exception) {
                throw new IOException("Unable to write output mode", exception);
            }
            AppStorage.writeCharacterSettings(context, characterId, settings);
        }
    }

    /** Per-character quick-punctuation list (first 20 kept); default
     * {@link QuickPunctuation#DEFAULTS} until the user customizes. */
    public static List<String> getQuickPunctuation(Context context, String characterId) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        // A missing array (never customised) gives a new list copied from the defaults, so
        // changing the returned list does not change QuickPunctuation.DEFAULTS; an empty stored
        // array gives an empty list, not the defaults.
        JSONArray stored = settings.optJSONArray(KEY_QUICK_PUNCTUATION);
        if (stored == null) {
            return new ArrayList<>(QuickPunctuation.DEFAULTS);
        }
        List<String> entries = new ArrayList<>();
        // Skips empty strings and duplicates and stops after 20 kept entries, so a stored ["?",
        // "", "?", "!"] reads as ["?", "!"].
        for (int index = 0; index < stored.length() && entries.size() < 20; index++) {
            String entry = stored.optString(index, "");
            if (!entry.isEmpty() && !entries.contains(entry)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    public static void setQuickPunctuation(Context context, String characterId,
                                           List<String> entries) throws IOException {
        synchronized (AppStorage.class) {
            JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
            try {
                JSONArray stored = new JSONArray();
                // Stores the first 20 entries in order without removing blanks or duplicates; the
                // getter filters those on read, so 20 stored slots can yield fewer usable entries.
                for (String entry : entries) {
                    if (stored.length() >= 20) break;
                    stored.put(entry);
                }
                settings.put(KEY_QUICK_PUNCTUATION, stored);
            } catch (Exception exception) {
                throw new IOException("Unable to write quick punctuation", exception);
            }
            AppStorage.writeCharacterSettings(context, characterId, settings);
        }
    }

    /** Setup-in-progress marker stored in the character settings. */
    static boolean isSetupPending(Context context, String characterId) {
        return AppStorage.readCharacterSettings(context, characterId).optBoolean(KEY_SETUP_PENDING, false);
    }

    static void setSetupPending(Context context, String characterId, boolean pending)
            throws IOException {
        synchronized (AppStorage.class) {
            // Nothing to update when the character has no settings.
            JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
            if (settings.length() == 0) return;
            try {
                // Clearing removes the key rather than storing false, and isSetupPending's default
                // of false covers the missing key.
                if (pending) {
                    settings.put(KEY_SETUP_PENDING, true);
                } else {
                    settings.remove(KEY_SETUP_PENDING);
                }
            } catch (Exception exception) {
                throw new IOException("Unable to write setup marker", exception);
            }
            AppStorage.writeCharacterSettings(context, characterId, settings);
        }
    }

    /** Generic object slot in per-character settings; null when absent. */
    static JSONObject getSettingObject(Context context, String characterId, String key) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        // Returns null when the key is absent or holds something other than a JSON object.
        return settings.optJSONObject(key);
    }

    /** Copies every key of {@code values} into the character settings in one
     * write. */
    static void setSettingObjects(Context context, String characterId,
                                  JSONObject values) throws IOException {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        try {
            // Copies each key over the existing settings: keys present in both are overwritten and
            // keys only in the settings are kept. An exception partway through skips the write, so
            // nothing is saved.
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                settings.put(key, values.get(key));
            }
        } catch (Exception exception) {
            throw new IOException("Unable to write character settings", exception);
        }
        AppStorage.writeCharacterSettings(context, characterId, settings);
    }

    /** The per-character stored user emotion (intensity 1..5). */
    public static final class EmotionState {
        public final String emotion;
        public final int intensity;

        /**
         * Package-private constructor; getPreviousEmotion creates instances only after trimming
         * the emotion and clamping the intensity.
         */
        EmotionState(String emotion, int intensity) {
            this.emotion = emotion;
            this.intensity = intensity;
        }
    }

    /**
     * Returns null when no state is stored or its emotion is blank. A missing intensity reads as
     * 3, and any stored intensity is clamped, so 9 reads as 5 and 0 as 1.
     */
    public static EmotionState getPreviousEmotion(Context context, String characterId) {
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        JSONObject state = settings.optJSONObject(KEY_PREVIOUS_USER_EMOTION);
        if (state == null) return null;
        String emotion = state.optString("emotion", "").trim();
        if (emotion.isEmpty()) return null;
        int intensity = Math.max(1, Math.min(5, state.optInt("intensity", 3)));
        return new EmotionState(emotion, intensity);
    }

    public static void setPreviousEmotion(Context context, String characterId,
                                          String emotion, int intensity) throws IOException {
        String clean = emotion == null ? "" : emotion.trim();
        // A blank or null emotion returns without writing, so the stored state is kept rather than
        // cleared.
        if (clean.isEmpty()) return;
        JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
        try {
            settings.put(KEY_PREVIOUS_USER_EMOTION, new JSONObject()
                    .put("emotion", clean)
                    .put("intensity", Math.max(1, Math.min(5, intensity))));
        } catch (Exception exception) {
            throw new IOException("Unable to write previous emotion", exception);
        }
        AppStorage.writeCharacterSettings(context, characterId, settings);
    }

    /**
     * readArray returns the cached array itself, so put changes the cache at once; when the write
     * fails the new entry is removed again so the cache matches the file. The summary is refreshed
     * only after a successful write.
     */
    public static synchronized void appendMessage(Context context, String characterId, Message message) throws IOException {
        JSONArray messages = readArray(context, characterId);
        int insertionIndex = messages.length();
        messages.put(message.toJson());
        try {
            AppStorage.writeCharacterMessages(context, characterId, messages.toString());
        } catch (IOException exception) {
            messages.remove(insertionIndex);
            throw exception;
        }
        cacheSummary(context, characterId, createSummary(messages));
    }

    /**
     * Inserts the message before the first stored message with a later
     * timestamp. Returns false when the id is already present.
     */
    public static synchronized boolean insertMessageByTime(Context context, String characterId,
                                                           Message message) throws IOException {
        // The scan continues after a position is found because a duplicate id anywhere must still
        // stop the insert. The position is the first entry with a strictly later timestamp, so
        // equal timestamps go after existing ones: stored 100, 200, 300 with a new 250 gives index
        // 2 and the order 100, 200, 250, 300.
        JSONArray messages = readArray(context, characterId);
        int insertionIndex = messages.length();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject object = messages.optJSONObject(index);
            if (object == null) continue;
            if (message.id.equals(object.optString("id"))) return false;
            if (insertionIndex == messages.length()
                    && object.optLong("timestamp") > message.timestamp) {
                insertionIndex = index;
            }
        }
        // When no stored message is later, appending gives the same order and reuses
        // appendMessage's rollback and summary refresh.
        if (insertionIndex == messages.length()) {
            appendMessage(context, characterId, message);
            return true;
        }
        // Builds a new array so the cached one is untouched if the write throws; the cache entry
        // is swapped only after the write succeeds.
        JSONArray ordered = new JSONArray();
        for (int index = 0; index < messages.length(); index++) {
            if (index == insertionIndex) ordered.put(message.toJson());
            ordered.put(messages.opt(index));
        }
        AppStorage.writeCharacterMessages(context, characterId, ordered.toString());
        MESSAGE_CACHE.put(messageCacheKey(context, characterId), ordered);
        cacheSummary(context, characterId, createSummary(ordered));
        return true;
    }

    /** Replaces one stored message's content. */
    public static synchronized boolean updateMessageContent(Context context, String characterId,
                                                            String messageId, String content)
            throws IOException {
        // Changes only the first entry with the id and accepts any type; messageId must be
        // non-null. The snapshot is taken before the in-place change so writeMessagesOrRestore can
        // roll the cache back.
        JSONArray messages = readArray(context, characterId);
        for (int index = 0; index < messages.length(); index++) {
            JSONObject object = messages.optJSONObject(index);
            if (object == null || !messageId.equals(object.optString("id"))) continue;
            String previous = messages.toString();
            try {
                object.put("content", content);
            } catch (Exception ignored) {
                return false;
            }
            writeMessagesOrRestore(context, characterId, messages, previous);
            cacheSummary(context, characterId, createSummary(messages));
            return true;
        }
        return false;
    }

    /** Appends unless a message with the same id is already stored. */
    public static synchronized boolean appendMessageIfAbsent(Context context, String characterId,
                                                             Message message) throws IOException {
        // A duplicate id returns false without writing; otherwise appendMessage runs under the
        // same reentrant class lock, so no other ChatStore writer can add the id between the check
        // and the append.
        JSONArray messages = readArray(context, characterId);
        for (int index = 0; index < messages.length(); index++) {
            JSONObject object = messages.optJSONObject(index);
            if (object != null && message.id.equals(object.optString("id"))) {
                return false;
            }
        }
        appendMessage(context, characterId, message);
        return true;
    }

    public static synchronized void deleteMessage(Context context, String characterId, String messageId) throws IOException {
        // The sync hook runs before the messages are read or removed, and runs even when the id is
        // not stored.
        DataSync.onMessagesDeleted(context, characterId, Collections.singleton(messageId));
        JSONArray messages = readArray(context, characterId);
        JSONArray remaining = new JSONArray();
        // Earliest deleted timestamp; compacted context covering it goes stale.
        long deletedAt = Long.MAX_VALUE;
        // Keeps every object with a different id; a matching object contributes its timestamp, and
        // a non-object entry matches neither branch and is dropped too. A missing timestamp counts
        // as Long.MAX_VALUE, so it never lowers the minimum.
        for (int index = 0; index < messages.length(); index++) {
            JSONObject object = messages.optJSONObject(index);
            if (object != null && !messageId.equals(object.optString("id"))) {
                remaining.put(object);
            } else if (object != null) {
                deletedAt = Math.min(deletedAt, object.optLong("timestamp", Long.MAX_VALUE));
            }
        }
        // deletedAt stays at MAX_VALUE when nothing matched, so compaction is marked stale only
        // when a message was actually removed; the file is rewritten either way.
        if (deletedAt != Long.MAX_VALUE) {
            ContextCompactor.markStaleIfCovered(context, characterId, deletedAt);
        }
        // remaining is a new array, so a failed write leaves the cache as it was; the cache and
        // summary change only after the write succeeds.
        AppStorage.writeCharacterMessages(context, characterId, remaining.toString());
        MESSAGE_CACHE.put(messageCacheKey(context, characterId), remaining);
        cacheSummary(context, characterId, createSummary(remaining));
    }

    /**
     * Edits a stored text message. Returns false when the message is missing,
     * is not text, or the text is unchanged.
     */
    public static synchronized boolean editMessageText(Context context, String characterId,
                                                       String messageId, String updatedText)
            throws IOException {
        // Blank replacement text is rejected up front, so an edit never leaves a text bubble
        // empty.
        if (characterId == null || messageId == null || updatedText == null
                || updatedText.trim().isEmpty()) {
            return false;
        }
        JSONArray messages = readArray(context, characterId);
        JSONObject target = null;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject candidate = messages.optJSONObject(index);
            if (candidate != null && messageId.equals(candidate.optString("id"))) {
                target = candidate;
                break;
            }
        }
        // Non-text messages and identical text return false without writing; the comparison is
        // exact, so changing only surrounding spaces still counts as an edit.
        if (target == null || !TYPE_TEXT.equals(target.optString("type"))
                || updatedText.equals(target.optString("content"))) {
            return false;
        }
        // Saves the old content and edited_at, which is null if the message was never edited,
        // because target belongs to the cached array; after a failed write they restore it so the
        // cache matches the file.
        String previousText = target.optString("content");
        Object previousEditedAt = target.opt("edited_at");
        try {
            target.put("content", updatedText);
            target.put("edited_at", System.currentTimeMillis());
        } catch (Exception exception) {
            throw new IOException("Unable to edit message", exception);
        }
        try {
            AppStorage.writeCharacterMessages(context, characterId, messages.toString());
        } catch (IOException exception) {
            try {
                target.put("content", previousText);
                if (previousEditedAt == null) {
                    target.remove("edited_at");
                } else {
                    target.put("edited_at", previousEditedAt);
                }
            } catch (Exception ignored) {
            }
            throw exception;
        }
        MESSAGE_CACHE.put(messageCacheKey(context, characterId), messages);
        cacheSummary(context, characterId, createSummary(messages));
        // Holds the message's own timestamp, not the edit time stored above, and that timestamp is
        // what the stale check and the memory reindex receive; they run only after the cache and
        // summary already reflect the edit.
        long editedAt = target.optLong("timestamp");
        ContextCompactor.markStaleIfCovered(context, characterId, editedAt);
        DataSync.onMessageEdited(context, characterId, messageId);
        MemoryStore.reindexMessage(context, characterId, messageId, editedAt);
        RecallIndex.syncAsync(context, characterId);
        return true;
    }

    /** Batch delete with one disk write for the whole set. */
    public static synchronized void deleteMessages(Context context, String characterId,
                                                   Set<String> messageIds) throws IOException {
        // A null or empty set returns before the sync hook, so nothing is notified, read or
        // written.
        if (messageIds == null || messageIds.isEmpty()) return;
        // Notifies for the full requested set, including ids that are not stored.
        DataSync.onMessagesDeleted(context, characterId, messageIds);
        JSONArray messages = readArray(context, characterId);
        JSONArray remaining = new JSONArray();
        long deletedAt = Long.MAX_VALUE;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject object = messages.optJSONObject(index);
            if (object != null && !messageIds.contains(object.optString("id"))) {
                remaining.put(object);
            } else if (object != null) {
                deletedAt = Math.min(deletedAt, object.optLong("timestamp", Long.MAX_VALUE));
            }
        }
        if (deletedAt != Long.MAX_VALUE) {
            ContextCompactor.markStaleIfCovered(context, characterId, deletedAt);
        }
        // One write for the whole set regardless of its size; as in deleteMessage, the cache
        // changes only after the write succeeds.
        AppStorage.writeCharacterMessages(context, characterId, remaining.toString());
        MESSAGE_CACHE.put(messageCacheKey(context, characterId), remaining);
        cacheSummary(context, characterId, createSummary(remaining));
    }

    /** Deletes every message after the anchor message and returns their ids. */
    public static synchronized LinkedHashSet<String> deleteMessagesAfter(
            Context context, String characterId, String anchorMessageId) throws IOException {
        LinkedHashSet<String> deletedIds = new LinkedHashSet<>();
        // Removal is by array position, not timestamp: everything stored after the anchor goes and
        // the anchor stays. Null ids or an empty anchor return an empty set without reading.
        if (characterId == null || anchorMessageId == null || anchorMessageId.isEmpty()) {
            return deletedIds;
        }
        JSONArray messages = readArray(context, characterId);
        int anchorIndex = -1;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message != null && anchorMessageId.equals(message.optString("id"))) {
                anchorIndex = index;
                break;
            }
        }
        if (anchorIndex < 0) return deletedIds;
        // Entries without an id are not collected, and the set keeps stored order, so the caller
        // receives the deleted ids oldest first.
        for (int index = anchorIndex + 1; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            String id = message == null ? "" : message.optString("id");
            if (!id.isEmpty()) {
                deletedIds.add(id);
            }
        }
        // Delegates to deleteMessages, which reenters the class lock and performs the single
        // write, cache swap and summary refresh.
        if (!deletedIds.isEmpty()) {
            deleteMessages(context, characterId, deletedIds);
        }
        return deletedIds;
    }

    /** Clears the content of the given image, video and file messages while
     * keeping the bubbles; empty content is the cleaned marker. Returns how
     * many messages were cleaned. */
    public static synchronized int clearMediaContent(Context context, String characterId,
                                                     Set<String> messageIds) throws IOException {
        // A null or empty set returns 0 without reading the history.
        if (messageIds == null || messageIds.isEmpty()) return 0;
        JSONArray messages = readArray(context, characterId);
        String previous = messages.toString();
        int cleaned = 0;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject object = messages.optJSONObject(index);
            if (object == null || !messageIds.contains(object.optString("id"))) continue;
            // Already-empty content is skipped so the count excludes bubbles cleaned earlier; only
            // image, video and file types are cleared, so listed voice, text or sticker ids are
            // left unchanged.
            if (object.optString("content").isEmpty()) continue;
            String type = object.optString("type");
            if (TYPE_IMAGE.equals(type) || TYPE_VIDEO.equals(type) || TYPE_FILE.equals(type)) {
                try {
                    object.put("content", "");
                    cleaned++;
                } catch (Exception ignored) {
                }
            }
        }
        // Nothing cleaned means nothing changed, so no write and no summary refresh.
        if (cleaned == 0) return 0;
        writeMessagesOrRestore(context, characterId, messages, previous);
        MESSAGE_CACHE.put(messageCacheKey(context, characterId), messages);
        cacheSummary(context, characterId, createSummary(messages));
        return cleaned;
    }

    /**
     * Writes the messages; when the write fails, the cache goes back to the previous text (or is
     * dropped when that can't be read) so cache and file agree.
     */
    private static void writeMessagesOrRestore(Context context, String characterId,
                                               JSONArray messages, String previous)
            throws IOException {
        try {
            AppStorage.writeCharacterMessages(context, characterId, messages.toString());
        } catch (IOException exception) {
            try {
                // The caller has already changed the cached array in place, so the snapshot is
                // parsed into a fresh array for the cache; if it cannot be parsed the entry is
                // removed and the next readArray reloads from the file.
                MESSAGE_CACHE.put(messageCacheKey(context, characterId), new JSONArray(previous));
            } catch (Exception ignored) {
                MESSAGE_CACHE.remove(messageCacheKey(context, characterId));
            }
            throw exception;
        }
    }

    /** Copy of the raw stored messages. */
    static synchronized JSONArray exportMessages(Context context, String characterId)
            throws IOException {
        // The toString round trip yields a deep copy, so callers can change the result without
        // touching cached messages.
        try {
            return new JSONArray(readArray(context, characterId).toString());
        } catch (Exception exception) {
            throw new IOException("Unable to export messages", exception);
        }
    }

    /** Incremental history merge: existing ids win, unknown ids are added,
     * and the result is sorted by timestamp. Returns how many messages were
     * added. */
    static synchronized int importMessages(Context context, String characterId,
                                           JSONArray incoming) throws IOException {
        // Existing entries are keyed by id in stored order; if the stored array repeats an id, the
        // later object replaces the earlier one in the map but keeps the first position.
        JSONArray existingArray = readArray(context, characterId);
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        for (int index = 0; index < existingArray.length(); index++) {
            JSONObject object = existingArray.optJSONObject(index);
            if (object != null) merged.put(object.optString("id"), object);
        }
        int added = 0;
        for (int index = 0; index < incoming.length(); index++) {
            JSONObject object = incoming.optJSONObject(index);
            // Incoming entries must parse as a Message, so unknown types are skipped; empty ids,
            // ids already stored and ids repeated earlier in the same import are skipped too.
            if (object == null || Message.fromJson(object) == null) continue;
            String id = object.optString("id");
            if (id.isEmpty() || merged.containsKey(id)) continue;
            // localizeMedia changes the incoming object in place before it joins the merged
            // history.
            merged.put(id, localizeMedia(object));
            added++;
        }
        // No additions means no write and no summary change, even if the stored array is not in
        // timestamp order.
        if (added == 0) return 0;
        List<JSONObject> ordered = new ArrayList<>(merged.values());
        // List.sort is stable, so messages with equal timestamps keep merge order, existing ones
        // before newly added ones; a missing timestamp reads as 0 and sorts first.
        ordered.sort((left, right) -> Long.compare(left.optLong("timestamp"), right.optLong("timestamp")));
        JSONArray messages = new JSONArray();
        for (JSONObject object : ordered) messages.put(object);
        AppStorage.writeCharacterMessages(context, characterId, messages.toString());
        MESSAGE_CACHE.put(messageCacheKey(context, characterId), messages);
        cacheSummary(context, characterId, createSummary(messages));
        return added;
    }

    /** Media without an existing local file becomes the cleaned marker
     * (empty content) instead of an unloadable attachment. */
    private static JSONObject localizeMedia(JSONObject object) {
        // Only image, video, voice and file entries are checked; text, stickers and pills pass
        // through unchanged.
        String type = object.optString("type");
        if (!TYPE_IMAGE.equals(type) && !TYPE_VIDEO.equals(type)
                && !TYPE_VOICE.equals(type) && !TYPE_FILE.equals(type)) return object;
        // Only a file: URI whose path exists counts as local; content: or http: URIs and
        // unparsable strings all become the cleaned marker, while a file: URI pointing at an
        // existing file is kept.
        boolean local = false;
        try {
            Uri uri = Uri.parse(object.optString("content"));
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                local = new File(uri.getPath()).exists();
            }
        } catch (Exception ignored) {
        }
        if (!local) {
            try {
                object.put("content", "");
                // A voice message that loses its audio but has a transcript switches to showing
                // its text, so the bubble still has something to display.
                if (TYPE_VOICE.equals(type) && !object.optString("transcript").isEmpty()) {
                    object.put("show_text", true);
                }
            } catch (Exception ignored) {
            }
        }
        return object;
    }

    /** Updates a voice message's transcript and/or show-text flag. */
    public static synchronized boolean updateVoice(Context context, String characterId,
                                                   String messageId, String transcript,
                                                   Boolean showText) throws IOException {
        // Only a voice message with the id changes; a null transcript or showText leaves that
        // field as it was, so either can be updated alone. Returns false when no voice message has
        // the id.
        JSONArray messages = readArray(context, characterId);
        String previous = messages.toString();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject object = messages.optJSONObject(index);
            if (object == null || !messageId.equals(object.optString("id"))
                    || !TYPE_VOICE.equals(object.optString("type"))) {
                continue;
            }
            try {
                if (transcript != null) object.put("transcript", transcript);
                if (showText != null) object.put("show_text", showText.booleanValue());
            } catch (Exception exception) {
                throw new IOException("Unable to update voice message", exception);
            }
            writeMessagesOrRestore(context, characterId, messages, previous);
            cacheSummary(context, characterId, createSummary(messages));
            return true;
        }
        return false;
    }

    /** Attaches (or clears, for an empty trace) the tool trace of a stored
     * message. */
    public static synchronized boolean setToolTrace(Context context, String characterId,
                                                    String messageId, String traceJson) throws IOException {
        // Searches newest first, so if an id occurs twice the later entry gets the trace. A null
        // or empty trace removes the "tools" key; text that is not a JSON array throws
        // IOException.
        if (messageId == null || messageId.isEmpty()) return false;
        JSONArray messages = readArray(context, characterId);
        String previous = messages.toString();
        for (int index = messages.length() - 1; index >= 0; index--) {
            JSONObject object = messages.optJSONObject(index);
            if (object == null || !messageId.equals(object.optString("id"))) continue;
            try {
                if (traceJson == null || traceJson.isEmpty()) {
                    object.remove("tools");
                } else {
                    object.put("tools", new JSONArray(traceJson));
                }
            } catch (Exception exception) {
                throw new IOException("Unable to update message tools", exception);
            }
            writeMessagesOrRestore(context, characterId, messages, previous);
            cacheSummary(context, characterId, createSummary(messages));
            return true;
        }
        return false;
    }

    /** Fills in the result of a traced tool call, matched by name and task id. */
    public static synchronized boolean updateToolResult(Context context, String characterId,
                                                        String tool, String taskId,
                                                        String result) throws IOException {
        // Scans messages newest first and, within a message, its traces in order; the first trace
        // matching both name and task id gets the result and the search stops. A null result is
        // stored as "".
        if (tool == null || taskId == null || taskId.isEmpty()) return false;
        JSONArray messages = readArray(context, characterId);
        String previous = messages.toString();
        boolean found = false;
        for (int index = messages.length() - 1; index >= 0 && !found; index--) {
            JSONObject object = messages.optJSONObject(index);
            JSONArray traces = object == null ? null : object.optJSONArray("tools");
            for (int traceIndex = 0; traces != null && traceIndex < traces.length();
                 traceIndex++) {
                JSONObject trace = traces.optJSONObject(traceIndex);
                if (trace == null || !tool.equals(trace.optString("name"))
                        || !taskId.equals(trace.optString("task_id"))) {
                    continue;
                }
                try {
                    trace.put("result", result == null ? "" : result);
                    found = true;
                } catch (Exception exception) {
                    throw new IOException("Unable to update tool result", exception);
                }
                break;
            }
        }
        // No matching trace returns false without writing.
        if (!found) return false;
        writeMessagesOrRestore(context, characterId, messages, previous);
        cacheSummary(context, characterId, createSummary(messages));
        return true;
    }

    /** Looks up a stored message by id. */
    public static synchronized Message findMessage(Context context, String characterId,
                                                   String messageId) {
        // Searches newest first and returns null when the id is absent, its type is rejected by
        // fromJson, or the messages cannot be read; messageId must be non-null.
        try {
            JSONArray messages = readArray(context, characterId);
            for (int index = messages.length() - 1; index >= 0; index--) {
                JSONObject object = messages.optJSONObject(index);
                if (object != null && messageId.equals(object.optString("id"))) {
                    return Message.fromJson(object);
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Only incoming messages with read false change; when none do, nothing is written and the
     * summary stays as it was.
     */
    public static synchronized void markIncomingMessagesRead(Context context, String characterId) throws IOException {
        JSONArray messages = readArray(context, characterId);
        String previous = messages.toString();
        boolean changed = false;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject object = messages.optJSONObject(index);
            if (object != null
                    && DIRECTION_INCOMING.equals(object.optString("direction"))
                    && !object.optBoolean("read")) {
                try {
                    object.put("read", true);
                } catch (Exception exception) {
                    throw new IOException("Unable to mark messages read", exception);
                }
                changed = true;
            }
        }
        if (!changed) {
            return;
        }
        writeMessagesOrRestore(context, characterId, messages, previous);
        cacheSummary(context, characterId, createSummary(messages));
    }

    /**
     * Read failures give an empty list instead of an exception, and entries fromJson rejects are
     * left out, so the list can be shorter than the stored array.
     */
    public static synchronized List<Message> getMessages(Context context, String characterId) {
        List<Message> result = new ArrayList<>();
        try {
            JSONArray messages = readArray(context, characterId);
            for (int index = 0; index < messages.length(); index++) {
                JSONObject object = messages.optJSONObject(index);
                if (object == null) {
                    continue;
                }
                Message message = Message.fromJson(object);
                if (message != null) {
                    result.add(message);
                }
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Reads only the SharedPreferences cache, never the message file, so it reflects the last
     * summary cached by this class; a missing entry gives a null latest message and 0 unread.
     */
    public static ConversationSummary getSummary(Context context, String characterId) {
        SharedPreferences preferences = summaryPreferences(context);
        return new ConversationSummary(
                messageFromCache(preferences.getString(summaryKey(context, characterId), "")),
                preferences.getInt(unreadKey(context, characterId), 0));
    }

    /**
     * Rebuilds each listed character's cached summary from getMessages, which reads the in-memory
     * cache when that conversation is cached and AppStorage otherwise.
     */
    public static void refreshSummariesFromDurableStorage(Context context,
                                                          List<CharacterStore.CharacterSummary> characters) {
        for (CharacterStore.CharacterSummary character : characters) {
            List<Message> messages = getMessages(context, character.id);
            cacheSummary(context, character.id, createSummary(messages));
        }
    }

    /**
     * Entries that do not parse are skipped, so the latest message is the last parseable entry
     * rather than the last array slot.
     */
    private static ConversationSummary createSummary(JSONArray messages) {
        List<Message> parsed = new ArrayList<>();
        for (int index = 0; index < messages.length(); index++) {
            Message message = Message.fromJson(messages.optJSONObject(index));
            if (message != null) parsed.add(message);
        }
        return createSummary(parsed);
    }

    private static ConversationSummary createSummary(List<Message> messages) {
        // Latest means last in stored order, not highest timestamp; unread counts incoming
        // messages whose read flag is false.
        Message latest = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        int unread = 0;
        for (Message entry : messages) {
            if (DIRECTION_INCOMING.equals(entry.direction) && !entry.read) {
                unread += 1;
            }
        }
        return new ConversationSummary(latest, unread);
    }

    /**
     * The unread count is always written; the latest-message entry is removed when there is none
     * or when it fails to serialise, so no outdated preview remains. apply() writes
     * asynchronously.
     */
    private static void cacheSummary(Context context, String characterId, ConversationSummary summary) {
        SharedPreferences.Editor editor = summaryPreferences(context)
                .edit()
                .putInt(unreadKey(context, characterId), summary.unreadCount);
        if (summary.latestMessage == null) {
            editor.remove(summaryKey(context, characterId));
        } else {
            String cache = messageToCache(summary.latestMessage);
            if (cache.isEmpty()) editor.remove(summaryKey(context, characterId));
            else editor.putString(summaryKey(context, characterId), cache);
        }
        editor.apply();
    }

    private static SharedPreferences summaryPreferences(Context context) {
        return context.getSharedPreferences("chat_summary_cache", Context.MODE_PRIVATE);
    }

    /**
     * Replaces each character other than letters, digits, dot, underscore and hyphen with an
     * underscore, so "a b@c" becomes "a_b_c"; an empty result uses the scope "local". Keys then
     * read like scope + ".latest." + character id.
     */
    private static String summaryScope(Context context) {
        String username = AuthSession.getUsername(context).replaceAll("[^A-Za-z0-9._-]", "_");
        return username.isEmpty() ? "local" : username;
    }

    private static String summaryKey(Context context, String characterId) {
        return summaryScope(context) + ".latest." + characterId;
    }

    private static String unreadKey(Context context, String characterId) {
        return summaryScope(context) + ".unread." + characterId;
    }

    /**
     * A parse failure or a type fromJson rejects gives null instead of an exception.
     */
    private static Message messageFromCache(String value) {
        try {
            if (value == null || value.isEmpty()) return null;
            return Message.fromJson(new JSONObject(value));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns "" when serialisation fails, which cacheSummary treats like having no latest
     * message.
     */
    private static String messageToCache(Message message) {
        try {
            return message.toJson().toString();
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Non-positive timestamps give "". The same calendar day shows only HH:mm; any other day,
     * however long ago, shows the weekday with its long prefix swapped for the short form, then
     * the time.
     */
    public static String formatListTime(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return timeFormat.format(new Date(timestamp));
        }
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.CHINA);
        return weekdayFormat.format(new Date(timestamp)).replace("星期", "周") + " " + timeFormat.format(new Date(timestamp));
    }

    /**
     * Always HH:mm with no date; zero or negative timestamps are still formatted.
     */
    public static String formatMessageTime(long timestamp) {
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(timestamp));
    }

    /**
     * Dividers show only the time within a week: 22:37, 昨天 22:37,
     * 前天 22:37, 周一 22:37. Older gaps add the date, and the year when it
     * differs from the current one.
     */
    public static String formatChatDivider(long timestamp) {
        if (timestamp <= 0) return "";
        Date date = new Date(timestamp);
        String time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        // Compares local midnights rather than raw times, so a message from 23:59 yesterday counts
        // as one day ago at 00:01 today.
        Calendar now = startOfDay(System.currentTimeMillis());
        Calendar then = startOfDay(timestamp);
        // Rounding absorbs days of 23 or 25 hours around daylight-saving changes, where truncating
        // division could be off by one. Future timestamps give negative days and fall into the
        // time-only case.
        long days = Math.round(
                (now.getTimeInMillis() - then.getTimeInMillis()) / (double) 86_400_000L);
        if (days <= 0) return time;
        if (days == 1) return "昨天 " + time;
        if (days == 2) return "前天 " + time;
        if (days < 7) {
            String weekday = new SimpleDateFormat("EEEE", Locale.CHINA)
                    .format(date)
                    .replace("星期", "周");
            return weekday + " " + time;
        }
        // From seven days on the date is added, with the year only when it differs from the
        // current year.
        String datePattern = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                ? "M月d日" : "yyyy年M月d日";
        String day = new SimpleDateFormat(datePattern, Locale.CHINA).format(date);
        return day + " " + time;
    }

    /**
     * Truncates to midnight in the default time zone, used on both sides of the day difference in
     * formatChatDivider.
     */
    private static Calendar startOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Month, day and short weekday with no time and no year.
     */
    public static String formatMessageDate(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("M月d日 EEEE", Locale.CHINA);
        return format.format(new Date(timestamp)).replace("星期", "周");
    }

    /**
     * Returns the cached array itself, not a copy, so callers that change it must write it back or
     * restore it. A null or blank file reads as an empty array and is cached; parse errors become
     * IOException and nothing is cached.
     */
    private static JSONArray readArray(Context context, String characterId) throws IOException {
        String cacheKey = messageCacheKey(context, characterId);
        JSONArray cached = MESSAGE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        try {
            String raw = AppStorage.readCharacterMessages(context, characterId);
            JSONArray loaded = new JSONArray(raw == null || raw.trim().isEmpty() ? "[]" : raw);
            MESSAGE_CACHE.put(cacheKey, loaded);
            return loaded;
        } catch (Exception exception) {
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            throw new IOException("Unable to read messages", exception);
        }
    }

    private static final int MESSAGE_CACHE_ENTRIES = 8;
    /**
     * Access-ordered LinkedHashMap whose removeEldestEntry drops the least recently used array
     * once a ninth is added, keeping at most eight conversations parsed. Every method that reaches
     * it is static synchronized or called only from one, so access runs under the class lock.
     */
    private static final Map<String, JSONArray> MESSAGE_CACHE =
            new LinkedHashMap<String, JSONArray>(MESSAGE_CACHE_ENTRIES, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, JSONArray> eldest) {
                    return size() > MESSAGE_CACHE_ENTRIES;
                }
            };

    /**
     * Includes the user id and storage tree URI so a different account or storage location never
     * gets another one's cached history for the same character id.
     */
    private static String messageCacheKey(Context context, String characterId) {
        return AuthSession.getUserId(context) + "|" + AppStorage.getStorageTreeUri(context) + "|" + characterId;
    }

    /** Quote of the latest outgoing message whose excerpt contains the given
     * text (ignoring whitespace, quote marks and case); null when none. */
    public static Quote quoteForExcerpt(List<Message> messages, String excerpt) {
        // A needle shorter than 2 code points after normalising gives null, so a single character
        // never matches. Only quotable outgoing messages are searched, newest first: an excerpt of
        // “Hello World” normalises to "helloworld" and matches a message containing "hello
        // world!".
        String needle = normalizeForQuote(excerpt);
        if (messages == null || needle.codePointCount(0, needle.length()) < 2) {
            return null;
        }
        for (int index = messages.size() - 1; index >= 0; index--) {
            Message message = messages.get(index);
            if (!DIRECTION_OUTGOING.equals(message.direction) || !Quote.canQuote(message)) continue;
            String haystack = normalizeForQuote(Quote.excerpt(message));
            if (!haystack.isEmpty() && haystack.contains(needle)) {
                return Quote.of(message);
            }
        }
        return null;
    }

    private static String normalizeForQuote(String text) {
        if (text == null) return "";
        // Removes runs of whitespace and the listed quote marks in one pass, then lowercases with
        // the root locale so case folding does not depend on the device language.
        return text.replaceAll("[\\s「」『』“”\"'‘’]+", "").toLowerCase(Locale.ROOT);
    }

    /** Snapshot of a quoted message, stored alongside the replying bubble. */
    public static final class Quote {
        /**
         * Counted in code points by clip, which adds an ellipsis beyond it.
         */
        public static final int TEXT_LIMIT = 120;
        public final String messageId;
        public final String direction;
        public final String type;
        public final String text;
        public final long timestamp;

        /**
         * Normalises on construction: any direction other than incoming, system included, becomes
         * outgoing; a null type becomes text; text is trimmed and then clipped.
         */
        Quote(String messageId, String direction, String type, String text, long timestamp) {
            this.messageId = messageId == null ? "" : messageId;
            this.direction = DIRECTION_INCOMING.equals(direction)
                    ? DIRECTION_INCOMING : DIRECTION_OUTGOING;
            this.type = type == null ? TYPE_TEXT : type;
            this.text = clip(text == null ? "" : text.trim());
            this.timestamp = timestamp;
        }

        /**
         * Requires a non-empty id and a text, voice, image, sticker, video or file type; pills and
         * the two extra literal types cannot be quoted.
         */
        public static boolean canQuote(Message message) {
            return message != null && message.id != null && !message.id.isEmpty()
                    && (TYPE_TEXT.equals(message.type) || TYPE_VOICE.equals(message.type)
                    || TYPE_IMAGE.equals(message.type) || TYPE_STICKER.equals(message.type)
                    || TYPE_VIDEO.equals(message.type) || TYPE_FILE.equals(message.type));
        }

        public static Quote of(Message message) {
            if (!canQuote(message)) return null;
            return new Quote(message.id, message.direction, message.type,
                    excerpt(message), message.timestamp);
        }

        /**
         * Null-safe and trimmed; unlike of(), it neither checks canQuote nor clips the text.
         */
        public static String excerptOf(Message message) {
            return message == null ? "" : excerpt(message).trim();
        }

        /** Reduces a message to quotable text. */
        static String excerpt(Message message) {
            // Voice uses its trimmed transcript when present and images and files add their
            // caption; stickers and videos get fixed placeholders. Other types return content
            // untrimmed, or "" when it is null.
            if (TYPE_VOICE.equals(message.type)) {
                return message.transcript.trim().isEmpty() ? "[语音]"
                        : message.transcript.trim();
            }
            if (TYPE_IMAGE.equals(message.type)) {
                return message.caption.trim().isEmpty() ? "[图片]"
                        : "[图片：" + message.caption.trim() + "]";
            }
            if (TYPE_STICKER.equals(message.type)) return "[表情包]";
            if (TYPE_VIDEO.equals(message.type)) return "[视频]";
            if (TYPE_FILE.equals(message.type)) {
                return message.caption.trim().isEmpty() ? "[文件]"
                        : "[文件] " + message.caption.trim();
            }
            return message.content == null ? "" : message.content;
        }

        /** Whether the quoted bubble is an incoming (character) message. */
        public boolean fromCharacter() {
            return DIRECTION_INCOMING.equals(direction);
        }

        /** Single-line version for one-line UI previews. */
        public String singleLine() {
            // Collapses every whitespace run, newlines included, into one space.
            return text.replaceAll("\\s+", " ").trim();
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", messageId)
                    .put("direction", direction)
                    .put("type", type)
                    .put("text", text)
                    .put("timestamp", timestamp);
        }

        /** Serialized form; "" when serialization fails. */
        public String toJsonString() {
            try {
                return toJson().toString();
            } catch (JSONException ignored) {
                return "";
            }
        }

        /**
         * A null object or an empty id gives null, so a message whose stored quote lacks an id
         * ends up with quote null; other fields are normalised by the constructor.
         */
        static Quote fromJson(JSONObject object) {
            if (object == null || object.optString("id").isEmpty()) return null;
            return new Quote(object.optString("id"), object.optString("direction"),
                    object.optString("type"), object.optString("text"),
                    object.optLong("timestamp"));
        }

        /**
         * Null, empty or malformed JSON gives null instead of an exception.
         */
        public static Quote parse(String json) {
            if (json == null || json.isEmpty()) return null;
            try {
                return fromJson(new JSONObject(json));
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Counts code points so emoji are never cut in half: a 130-code-point text keeps its first
         * 120 plus "…", 121 in all.
         */
        private static String clip(String text) {
            if (text.codePointCount(0, text.length()) <= TEXT_LIMIT) return text;
            int end = text.offsetByCodePoints(0, TEXT_LIMIT);
            return text.substring(0, end) + "…";
        }
    }

    /**
     * Immutable value for one bubble; the with-methods return modified copies. Some fields change
     * meaning by type: durationMs is audio or video length or a file's byte size, and caption is
     * an image caption or a video or file name.
     */
    public static final class Message {
        public final Quote quote;
        public final String id;
        public final String type;
        public final String direction;
        public final String content;
        public final long timestamp;
        public final boolean read;
        public final long durationMs;
        public final String transcript;
        public final boolean showText;
        /** Tool trace JSON array for this bubble, or "". */
        public final String toolTrace;
        /** The image caption / video and file display name. */
        public final String caption;

        /**
         * The shorter constructors chain to the full one with zero duration, an empty transcript,
         * showText false, and no trace, caption or quote.
         */
        Message(String id, String type, String direction, String content, long timestamp, boolean read) {
            this(id, type, direction, content, timestamp, read, 0, "", false);
        }

        Message(String id, String type, String direction, String content, long timestamp, boolean read,
                long durationMs, String transcript, boolean showText) {
            this(id, type, direction, content, timestamp, read, durationMs, transcript, showText, "");
        }

        Message(String id, String type, String direction, String content, long timestamp, boolean read,
                long durationMs, String transcript, boolean showText, String toolTrace) {
            this(id, type, direction, content, timestamp, read, durationMs, transcript,
                    showText, toolTrace, "");
        }

        Message(String id, String type, String direction, String content, long timestamp, boolean read,
                long durationMs, String transcript, boolean showText, String toolTrace,
                String caption) {
            this(id, type, direction, content, timestamp, read, durationMs, transcript,
                    showText, toolTrace, caption, null);
        }

        /**
         * Null caption, trace and transcript become "", so readers call isEmpty without null
         * checks; id, type, direction and content are kept as given, null included.
         */
        Message(String id, String type, String direction, String content, long timestamp, boolean read,
                long durationMs, String transcript, boolean showText, String toolTrace,
                String caption, Quote quote) {
            this.quote = quote;
            this.caption = caption == null ? "" : caption;
            this.toolTrace = toolTrace == null ? "" : toolTrace;
            this.id = id;
            this.type = type;
            this.direction = direction;
            this.content = content;
            this.timestamp = timestamp;
            this.read = read;
            this.durationMs = durationMs;
            this.transcript = transcript == null ? "" : transcript;
            this.showText = showText;
        }

        public boolean isVoice() {
            return TYPE_VOICE.equals(type);
        }

        /**
         * Returns a copy carrying the new trace, with null turned into "" by the constructor; the
         * stored message changes only through setToolTrace.
         */
        public Message withToolTrace(String traceJson) {
            return new Message(id, type, direction, content, timestamp, read, durationMs, transcript,
                    showText, traceJson, caption, quote);
        }

        /** Same bubble at another timeline position. */
        public Message withTimestamp(long newTimestamp) {
            // Keeps the id, so the copy still matches the original in id-based dedup checks.
            return new Message(id, type, direction, content, newTimestamp, read, durationMs,
                    transcript, showText, toolTrace, caption, quote);
        }

        public Message withQuote(Quote replyQuote) {
            return new Message(id, type, direction, content, timestamp, read, durationMs,
                    transcript, showText, toolTrace, caption, replyQuote);
        }

        /** File type reuses durationMs for the byte size; everything else's
         * durationMs keeps its audio meaning. */
        public long fileSize() {
            return TYPE_FILE.equals(type) ? durationMs : 0;
        }

        public String fileName() {
            // Returns the caption only for video and file types, so an image caption is never
            // reported as a file name.
            return TYPE_VIDEO.equals(type) || TYPE_FILE.equals(type) ? caption : "";
        }

        /**
         * Rounds to whole seconds with a floor of 1: 1400 ms gives 1, 1600 ms gives 2, and 0 still
         * gives 1.
         */
        public int voiceSeconds() {
            return (int) Math.max(1, Math.round(durationMs / 1000.0));
        }

        /**
         * Type-specific keys are written only for their types, so a text message never gets
         * duration_ms. The tool trace is parsed back into a JSONArray, so a trace that is not
         * valid JSON makes serialisation fail with IOException.
         */
        private JSONObject toJson() throws IOException {
            try {
                JSONObject object = new JSONObject();
                object.put("id", id);
                object.put("type", type);
                object.put("direction", direction);
                object.put("content", content);
                object.put("timestamp", timestamp);
                object.put("read", read);
                if (TYPE_VOICE.equals(type)) {
                    object.put("duration_ms", durationMs);
                    object.put("transcript", transcript);
                    object.put("show_text", showText);
                }
                if (TYPE_IMAGE.equals(type) && !caption.isEmpty()) {
                    object.put("caption", caption);
                }
                if (TYPE_VIDEO.equals(type)) {
                    object.put("duration_ms", durationMs);
                    if (!caption.isEmpty()) object.put("name", caption);
                }
                if (TYPE_FILE.equals(type)) {
                    object.put("size", durationMs);
                    object.put("name", caption);
                }
                if (!toolTrace.isEmpty()) {
                    object.put("tools", new JSONArray(toolTrace));
                }
                if (quote != null) {
                    object.put("quote", quote.toJson());
                }
                return object;
            } catch (Exception exception) {
                throw new IOException("Unable to serialize message", exception);
            }
        }

        /**
         * Accepts the eleven declared types plus two extra literal types; anything else returns
         * null and is dropped by every reader in this class.
         */
        private static Message fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            String type = object.optString("type");
            if (!TYPE_TEXT.equals(type) && !TYPE_VOICE.equals(type)
                    && !TYPE_IMAGE.equals(type) && !TYPE_VIDEO.equals(type)
                    && !TYPE_FILE.equals(type)
                    && !TYPE_STICKER.equals(type) && !TYPE_NOTICE.equals(type)
                    && !TYPE_SETTING_EDIT.equals(type)
                    && !TYPE_PROFILE_EDIT.equals(type)
                    && !TYPE_MOMENT_NOTICE.equals(type)
                    && !TYPE_CALL.equals(type)
                    && !"red_packet".equals(type)
                    && !"gift".equals(type)) {
                return null;
            }
            JSONArray toolTrace = object.optJSONArray("tools");
            // Key names depend on type: images read "caption", videos and files read "name", and
            // other types get an empty caption.
            String caption = TYPE_IMAGE.equals(type) ? object.optString("caption")
                    : TYPE_VIDEO.equals(type) || TYPE_FILE.equals(type)
                    ? object.optString("name") : "";
            // Files take their size from "size" and everything else reads "duration_ms"; negative
            // values are clamped to 0 when the Message is built.
            long durationMs = object.optLong(TYPE_FILE.equals(type)
                    ? "size" : "duration_ms");
            return new Message(
                    object.optString("id"),
                    type,
                    object.optString("direction"),
                    object.optString("content"),
                    object.optLong("timestamp"),
                    object.optBoolean("read"),
                    Math.max(0, durationMs),
                    object.optString("transcript"),
                    object.optBoolean("show_text"),
                    toolTrace == null || toolTrace.length() == 0 ? "" : toolTrace.toString(),
                    caption,
                    Quote.fromJson(object.optJSONObject("quote"))
            );
        }

        /**
         * Pills and media map to fixed labels, with file previews adding the name. The two extra
         * literal types pass their raw content to helper classes; text and notice return content
         * as stored, possibly null.
         */
        public String preview() {
            if (TYPE_CALL.equals(type)) return "语音通话已结束";
            if (TYPE_SETTING_EDIT.equals(type)) return "[修改了设定]";
            if (TYPE_PROFILE_EDIT.equals(type)) return "[更新了资料]";
            if (TYPE_MOMENT_NOTICE.equals(type)) return "[动态]";
            if (TYPE_VOICE.equals(type)) return "[语音]";
            if (TYPE_IMAGE.equals(type)) return "[图片]";
            if (TYPE_VIDEO.equals(type)) return "[视频]";
            if (TYPE_FILE.equals(type)) {
                return caption.isEmpty() ? "[文件]" : "[文件] " + caption;
            }
            if (TYPE_STICKER.equals(type)) return "[表情包]";
            if ("red_packet".equals(type)) return RedPackets.preview(content);
            if ("gift".equals(type)) return Gifts.preview(content);
            return content;
        }
    }

    /**
     * Latest message and unread count for one conversation; only this class can build one, since
     * the constructor is private.
     */
    public static final class ConversationSummary {
        public final Message latestMessage;
        public final int unreadCount;

        private ConversationSummary(Message latestMessage, int unreadCount) {
            this.latestMessage = latestMessage;
            this.unreadCount = unreadCount;
        }
    }
}
