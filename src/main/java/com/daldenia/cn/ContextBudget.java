/*
 * Resolves and stores the context budget. A Settings record is kept as JSON in one
 * SharedPreferences entry for the global value and, per assistant, inside that character's
 * settings JSON. global runs a one-time migration first, then parses the stored JSON or writes
 * fresh defaults. forCharacter starts from the global Settings and overrides them only when the
 * character's block has follow_global false. plan turns Settings and model limits into token
 * allotments, and payload condenses both into a small JSON object.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/**
 * User-facing context controls, isolated from the large chat activity.
 *
 * <p>Settings can resolve globally or per character; numeric "Custom" mode is
 * just another preset.
 */
final class ContextBudget {
    static final int DEFAULT_ROUNDS = 10;
    static final int DEFAULT_MAX_MESSAGES = 100;
    static final int LEGACY_ROUNDS = 25;
    static final String MODE_ROUNDS = "rounds";
    static final String MODE_AUTO = "auto";
    static final String PRESET_BALANCED = "balanced";
    static final String PRESET_LONG = "long";
    static final String PRESET_CUSTOM = "custom";
    static final String PRESET_SAVER = "saver";
    static final String LENGTH_SHORT = "short";
    static final String LENGTH_MEDIUM = "medium";
    static final String LENGTH_LONG = "long";
    /**
     * Lowest input budget that plan grants, even when the window or inputLimit is smaller.
     */
    static final int MIN_INPUT = 4096;
    static final int MAX_MAX_MESSAGES = 1000;
    static final int MIN_MAX_MESSAGES = 20;
    static final int MIN_REPLY = 512;
    static final int WARN_REPLY = 1024;
    /**
     * payload reports round_max as three times the input budget.
     */
    static final int ROUND_MULTIPLIER = 3;
    /**
     * Tokens that plan keeps free between the reply and the input inside the window.
     */
    static final int SAFETY = 2048;
    static final int KEEP_RAW_ROUNDS = 20;
    /**
     * Share of the input held for tools; it drops to TOOL_RESERVE_TIGHT when history would
     * otherwise be empty or negative.
     */
    static final float TOOL_RESERVE = 0.15f;
    static final float TOOL_RESERVE_TIGHT = 0.05f;
    static final float FOLD_TARGET = 0.60f;
    static final float SOFT_TRIGGER = 0.85f;
    static final String SCHEMA_KEY = "schema";
    /**
     * fromJson treats stored JSON whose schema is below this value as an older format.
     */
    static final int SCHEMA_1530 = 1530;

    /**
     * Both flags are written in the same edit as the migrated settings, so the migration runs only
     * once for this prefs file.
     */
    static final String AUTO_CONTEXT_MIGRATION = "auto_context_1530";
    static final String FIXED_CONTEXT_MIGRATION = "fixed_context_1528";

    private static final String PREFS = "context_budget";
    private static final String KEY = "context_budget";
    /**
     * Set only when the migration found an earlier stored entry; takeUpgradeNotice reads and
     * clears it.
     */
    private static final String NOTICE_KEY = "upgrade_notice_pending";

    private ContextBudget() {}

    /**
     * For example, 1 becomes 2, 9 becomes 6 and -3 becomes 0.
     */
    static int legsValue(int value) {
        // 0 means Auto; explicit values are clamped to 2..6.
        if (value <= 0) return 0;
        return clamp(value, 2, 6);
    }

    static int roundsValue(int value) {
        // Rounds always land in 1..100, so 0 becomes 1.
        return clamp(value, 1, 100);
    }

    static int maxMessagesValue(int value) {
        // Zero or a negative value means unset and maps to 100; positive values clamp to 20..1000,
        // so 5 becomes 20.
        if (value <= 0) return DEFAULT_MAX_MESSAGES;
        return clamp(value, MIN_MAX_MESSAGES, MAX_MAX_MESSAGES);
    }

    static int globalRounds(Context context) {
        // A null context yields the default without touching storage.
        if (context == null) return DEFAULT_ROUNDS;
        return global(context).rounds;
    }

    static boolean isPreset(String value) {
        return PRESET_SAVER.equals(value)
                || PRESET_BALANCED.equals(value)
                || PRESET_LONG.equals(value)
                || PRESET_CUSTOM.equals(value);
    }

    static Settings applyPreset(Settings settings, String value) {
        // An unknown or null name falls back to long before the switch runs.
        settings.preset = isPreset(value) ? value : PRESET_LONG;
        switch (settings.preset) {
            case PRESET_SAVER:
                settings.inputMax = 12288;
                settings.replyMax = 1024;
                settings.summaryLength = LENGTH_SHORT;
                break;
            case PRESET_BALANCED:
                settings.inputMax = 32768;
                settings.replyMax = 2048;
                settings.summaryLength = LENGTH_MEDIUM;
                break;
            case PRESET_LONG:
                settings.inputMax = 65536;
                settings.replyMax = 4096;
                settings.summaryLength = LENGTH_LONG;
                break;
            // Custom keeps whatever inputMax, replyMax and summaryLength the Settings already
            // hold.
            case PRESET_CUSTOM:
            default:
                break;
        }
        // minRawRounds is reset to 20 for every preset, custom included.
        settings.minRawRounds = KEEP_RAW_ROUNDS;
        return settings;
    }

    static Settings global(Context context) {
        SharedPreferences prefs = prefs(context);
        // Runs before the read, so the read sees the migrated entry.
        migrateAutoContext(prefs);
        String json = prefs.getString(KEY, null);
        // With no stored entry, the defaults are persisted so later reads parse the same values.
        if (json == null) {
            Settings settings = new Settings();
            prefs.edit().putString(KEY, settings.toJson().toString()).apply();
            return settings;
        }
        try {
            return Settings.fromJson(new JSONObject(json), new Settings());
        } catch (Exception ex) {
            return new Settings();
        }
    }

    static void migrateAutoContext(SharedPreferences prefs) {
        // Double-checked: the unlocked read skips the lock on the common path, and the second read
        // inside the lock stops two threads from both migrating.
        if (prefs.getBoolean(AUTO_CONTEXT_MIGRATION, false)) return;
        synchronized (ContextBudget.class) {
            if (prefs.getBoolean(AUTO_CONTEXT_MIGRATION, false)) return;
            String previous = prefs.getString(KEY, null);
            // An existing entry marks an upgrade, which later raises the notice flag.
            boolean upgraded = previous != null;
            Settings settings = new Settings();
            if (upgraded) {
                try {
                    JSONObject json = new JSONObject(previous);
                    // Missing rounds fall back to the default.
                    settings.rounds = json.has("rounds") ? roundsValue(json.optInt("rounds", DEFAULT_ROUNDS)) : DEFAULT_ROUNDS;
                    // Only rounds, legs_max and max_messages carry over from the old entry; a
                    // parse failure discards all three.
                    settings.legsMax = legsValue(json.optInt("legs_max", 0));
                    settings.maxMessages = maxMessagesValue(json.optInt("max_messages", DEFAULT_MAX_MESSAGES));
                } catch (Exception ignored) {
                    settings = new Settings();
                }
            }
            // Every migrated entry is forced to the long preset and auto mode, whatever its old
            // values were.
            applyPreset(settings, PRESET_LONG);
            settings.mode = MODE_AUTO;
            settings.recallV2Auto = true;
            settings.recallV2Rounds = true;
            settings.followGlobal = true;
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(KEY, settings.toJson().toString())
                    .putBoolean(AUTO_CONTEXT_MIGRATION, true)
                    .putBoolean(FIXED_CONTEXT_MIGRATION, true);
            if (upgraded) editor.putBoolean(NOTICE_KEY, true);
            editor.apply();
        }
    }

    static void saveGlobal(Context context, Settings settings) {
        // Works on a copy so the caller's object keeps its own followGlobal; the global entry
        // always stores true.
        Settings stored = settings.copy();
        stored.followGlobal = true;
        prefs(context).edit().putString(KEY, stored.toJson().toString()).apply();
    }

    static Settings forCharacter(Context context, String assistantId) {
        Settings fallback = global(context);
        if (assistantId == null) return fallback;
        JSONObject json = AppStorage.readCharacterSettings(context, assistantId);
        // When there is no local block, or the block follows global, the global Settings object
        // itself is returned.
        JSONObject local = json.optJSONObject("context_budget");
        if (local == null || local.optBoolean("follow_global", true)) return fallback;
        // Fields missing from the local block take their values from the global Settings.
        Settings override = Settings.fromJson(local, fallback);
        override.followGlobal = false;
        return override;
    }

    static void saveCharacter(Context context, String assistantId, Settings settings, boolean follow)
            throws IOException {
        // The whole character JSON is read and written back with only the context_budget key
        // replaced, so the other character settings are kept.
        JSONObject json = AppStorage.readCharacterSettings(context, assistantId);
        Settings stored = settings.copy();
        stored.followGlobal = follow;
        try {
            json.put("context_budget", stored.toJson());
        } catch (Exception ex) {
            throw new IOException("Unable to write context budget", ex);
        }
        AppStorage.writeCharacterSettings(context, assistantId, json);
    }

    static boolean takeUpgradeNotice(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean pending = prefs.getBoolean(NOTICE_KEY, false);
        // Cleared on read, so the notice is reported once.
        if (pending) prefs.edit().putBoolean(NOTICE_KEY, false).apply();
        return pending;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static Plan plan(Settings settings, int window, int effectiveReply, int inputLimit,
                     int fixedTokens, int summaryTokens) {
        Plan plan = new Plan();
        // A missing window defaults to 32768.
        plan.window = Math.max(1, window > 0 ? window : 32768);
        int replyCeiling = effectiveReply > 0 ? effectiveReply : 8192;
        // The reply ceiling never falls below 512, which keeps clamp's min and max in order.
        replyCeiling = Math.max(MIN_REPLY, replyCeiling);
        plan.reply = clamp(settings.replyMax, MIN_REPLY, replyCeiling);
        plan.replyWarn = plan.reply < WARN_REPLY;
        // Example with the long defaults: window 32768 and effectiveReply 0 give a reply of 4096,
        // then a ceiling of max(4096, 32768 − 4096 − 2048) = 26624, so the input becomes 26624.
        int ceiling = Math.max(MIN_INPUT, plan.window - plan.reply - SAFETY);
        if (inputLimit > 0) {
            ceiling = Math.min(ceiling, inputLimit);
        }
        // Because clamp applies the minimum last, the input is at least 4096 even when inputLimit
        // is lower.
        plan.input = clamp(settings.inputMax, MIN_INPUT, ceiling);
        plan.fixed = Math.max(0, fixedTokens);
        plan.summary = Math.max(0, summaryTokens);
        // Continuing the example, 15% of 26624 rounds to 3994.
        plan.toolReserve = Math.round(plan.input * TOOL_RESERVE);
        // With fixed 2000 and summary 1000: 26624 − 2000 − 3994 − 1000 = 19630.
        int history = plan.input - plan.fixed - plan.toolReserve - plan.summary;
        if (history <= 0) {
            // Fixed and summary load keep priority; shrink only the tool reserve.
            plan.tight = true;
            // A 5% reserve; if history is still not positive, it is floored at zero below.
            plan.toolReserve = Math.round(plan.input * TOOL_RESERVE_TIGHT);
            history = plan.input - plan.fixed - plan.toolReserve - plan.summary;
        }
        plan.history = Math.max(0, history);
        return plan;
    }

    static JSONObject payload(Settings settings, Plan plan) {
        JSONObject json = new JSONObject();
        try {
            // Mode is reported as rounds only when Settings is not in auto mode.
            json.put("mode", settings.auto() ? MODE_AUTO : MODE_ROUNDS)
                    .put("input_max", plan.input)
                    .put("reply_max", plan.reply)
                    .put("round_max", plan.input * ROUND_MULTIPLIER);
            // legs_max is omitted for Auto (0), since explicit values lie in 2..6.
            if (settings.legsMax >= 2) json.put("legs_max", settings.legsMax);
        } catch (Exception ignored) {
        }
        return json;
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Mutable budget record whose defaults match the long preset in auto mode, with 10 rounds and
     * 100 messages.
     */
    static final class Settings {
        String mode = MODE_AUTO;
        String preset = PRESET_LONG;
        int inputMax = 65536;
        int replyMax = 4096;
        String summaryLength = LENGTH_LONG;
        int minRawRounds = KEEP_RAW_ROUNDS;
        boolean followGlobal = true;
        int legsMax;
        int rounds = DEFAULT_ROUNDS;
        boolean recallV2Auto = true;
        boolean recallV2Rounds = true;
        // Always enabled.
        boolean recallV2() { return true; }
        int maxMessages = DEFAULT_MAX_MESSAGES;

        boolean auto() {
            return MODE_AUTO.equals(mode);
        }

        Settings copy() {
            Settings settings = new Settings();
            settings.mode = mode;
            settings.preset = preset;
            settings.inputMax = inputMax;
            settings.replyMax = replyMax;
            settings.summaryLength = summaryLength;
            // minRawRounds is reset to the constant rather than copied.
            settings.minRawRounds = KEEP_RAW_ROUNDS;
            settings.followGlobal = followGlobal;
            settings.legsMax = legsMax;
            settings.rounds = rounds;
            settings.recallV2Auto = recallV2Auto;
            settings.recallV2Rounds = recallV2Rounds;
            settings.maxMessages = maxMessages;
            return settings;
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(SCHEMA_KEY, SCHEMA_1530)
                        .put("mode", mode)
                        .put("preset", preset)
                        .put("input_max", inputMax)
                        .put("reply_max", replyMax)
                        .put("summary_length", summaryLength)
                        .put("min_raw_rounds", minRawRounds)
                        .put("follow_global", followGlobal)
                        .put("legs_max", legsMax)
                        .put("rounds", rounds)
                        .put("recall_v2_auto", recallV2Auto)
                        .put("recall_v2_rounds", recallV2Rounds)
                        .put("max_messages", maxMessages);
            } catch (Exception ignored) {
            }
            return json;
        }

        static Settings fromJson(JSONObject json, Settings defaults) {
            Settings settings = defaults.copy();
            if (json == null) return settings;
            // Entries below schema 1530 count as older formats: the mode becomes auto, the preset
            // long, and the sizes are reset below.
            boolean schema1530 = json.optInt(SCHEMA_KEY, 0) >= SCHEMA_1530;
            String parsedMode = json.optString("mode", settings.mode);
            // Only a 1530 entry whose mode is rounds keeps that mode; any other value becomes
            // auto.
            if (!schema1530 || !MODE_ROUNDS.equals(parsedMode)) parsedMode = MODE_AUTO;
            settings.mode = parsedMode;
            String parsedPreset = schema1530 ? json.optString("preset", settings.preset) : PRESET_LONG;
            settings.preset = isPreset(parsedPreset) ? parsedPreset : PRESET_LONG;
            // Stored sizes are floored at 4096 and 512 but not capped; plan applies the upper
            // bounds.
            settings.inputMax = Math.max(MIN_INPUT, json.optInt("input_max", settings.inputMax));
            settings.replyMax = Math.max(MIN_REPLY, json.optInt("reply_max", settings.replyMax));
            String parsedSummary = json.optString("summary_length", settings.summaryLength);
            // An unknown summary length maps to medium, unlike the field default of long.
            settings.summaryLength = LENGTH_SHORT.equals(parsedSummary)
                    || LENGTH_LONG.equals(parsedSummary)
                    ? parsedSummary : LENGTH_MEDIUM;
            settings.minRawRounds = KEEP_RAW_ROUNDS;
            settings.followGlobal = json.optBoolean("follow_global", true);
            settings.legsMax = legsValue(json.optInt("legs_max", settings.legsMax));
            // Missing rounds fall back to the defaults passed in.
            settings.rounds = json.has("rounds")
                    ? roundsValue(json.optInt("rounds", settings.rounds)) : settings.rounds;
            settings.recallV2Auto = true;
            settings.recallV2Rounds = true;
            settings.maxMessages = maxMessagesValue(json.optInt("max_messages", settings.maxMessages));
            if (!schema1530) {
                settings.inputMax = 65536;
                settings.replyMax = 4096;
                settings.summaryLength = LENGTH_LONG;
            }
            // Named presets overwrite the inputMax, replyMax and summaryLength read above, so
            // stored sizes survive only for custom.
            if (!PRESET_CUSTOM.equals(settings.preset)) applyPreset(settings, settings.preset);
            return settings;
        }
    }

    /**
     * Token allotments produced by plan; history is what remains of the input after fixed, tool
     * reserve and summary, never negative.
     */
    static final class Plan {
        int window;
        int input;
        int reply;
        int history;
        int fixed;
        int summary;
        int toolReserve;
        boolean replyWarn;
        boolean tight;
    }
}
