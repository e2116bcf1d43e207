/*
 * Describes a character's voice settings (voice id, name, language, speed, emotion, series and a
 * personal flag), converts them to and from JSON, and keeps them under one key in each character's
 * settings via AppStorage. The constructors normalise every value, so a built pack always has
 * non-null strings, a series of "hd" or "turbo" and a speed from 0.5 to 2. The fromJson method
 * rejects packs whose voice id is not positive or whose language is not listed, and read and parse
 * return null on any error. Separately, the last reported pack status for each character is kept
 * as JSON in its own preferences file.
 */
package com.daldenia.cn;

import android.content.Context;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

final class VoicePack {
    static final String KEY = "voice_pack";
    static final float DEFAULT_SPEED = 0.9f;
    private static final String STATUS_PREFS = "voice_pack_status";

    /** ['<code>', '<label>'] pairs of the supported languages. */
    static final String[][] LANGUAGES = {
        {"Chinese","中文（普通话）"},{"Chinese,Yue","粤语"},{"English","英语"},
        {"Japanese","日语"},{"Korean","韩语"},{"Spanish","西班牙语"},
        {"French","法语"},{"Russian","俄语"},{"German","德语"},
        {"Portuguese","葡萄牙语"},{"Arabic","阿拉伯语"},{"Italian","意大利语"},
        {"Indonesian","印尼语"},{"Vietnamese","越南语"},{"Turkish","土耳其语"},
        {"Dutch","荷兰语"},{"Ukrainian","乌克兰语"},{"Thai","泰语"},
        {"Polish","波兰语"},{"Romanian","罗马尼亚语"},{"Greek","希腊语"},
        {"Czech","捷克语"},{"Finnish","芬兰语"},{"Hindi","印地语"},
        {"Bulgarian","保加利亚语"},{"Danish","丹麦语"},{"Hebrew","希伯来语"},
        {"Malay","马来语"},{"Persian","波斯语"},{"Slovak","斯洛伐克语"},
        {"Swedish","瑞典语"},{"Croatian","克罗地亚语"},{"Filipino","菲律宾语"},
        {"Hungarian","匈牙利语"},{"Norwegian","挪威语"},{"Slovenian","斯洛文尼亚语"},
        {"Catalan","加泰罗尼亚语"},{"Nynorsk","尼诺斯克语"},{"Tamil","泰米尔语"},
        {"Afrikaans","阿非利卡语"},{"auto","自动识别"}
    };

    /** ['<tag>', '<label>'] pairs; the empty tag means automatic. */
    static final String[][] EMOTIONS = {
        {"","自动（推荐）"},{"happy","开心"},{"sad","难过"},{"angry","生气"},
        {"fearful","害怕"},{"disgusted","厌恶"},{"surprised","惊讶"},{"calm","平静"},
        {"fluent","流畅（仅 2.6 模型）"}
    };

    /**
     * Fields are final and set only by the full constructor, so a pack never changes after it is
     * built.
     */
    final boolean personal;
    final String series;
    final int voice;
    final String voiceName;
    final String language;
    final float speed;
    final String emotion;

    VoicePack(int voice, String voiceName, String language, float speed, String emotion) {
        this(voice, voiceName, language, speed, emotion, "hd");
    }

    VoicePack(int voice, String voiceName, String language, float speed, String emotion,
              String series) {
        this(voice, voiceName, language, speed, emotion, series, false);
    }

    VoicePack(int voice, String voiceName, String language, float speed, String emotion,
              String series, boolean personal) {
        this.personal = personal;
        // Any series other than "turbo", including null, becomes "hd".
        this.series = "turbo".equals(series) ? "turbo" : "hd";
        this.voice = voice;
        this.voiceName = voiceName == null ? "" : voiceName;
        this.language = language == null ? "" : language;
        // A speed of zero or below falls back to 0.9, and the result is clamped to 0.5–2; for
        // example 3 becomes 2 and 0.3 becomes 0.5.
        float value = speed <= 0f ? DEFAULT_SPEED : speed;
        this.speed = Math.max(0.5f, Math.min(2f, value));
        this.emotion = emotion == null ? "" : emotion;
    }

    static VoicePack fromJson(JSONObject json) {
        // A language code is accepted only when languageLabel finds it in LANGUAGES, since unknown
        // codes map to an empty label.
        if (json == null || json.optInt("voice") <= 0
            || languageLabel(json.optString("language")).isEmpty()) {
            return null;
        }
        return new VoicePack(
            json.optInt("voice"),
            json.optString("voice_name"),
            json.optString("language"),
            (float) json.optDouble("speed", DEFAULT_SPEED),
            json.optString("emotion"),
            json.optString("series", "hd"),
            json.optBoolean("personal", false)
        );
    }

    static VoicePack parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        try {
            return fromJson(new JSONObject(raw));
        } catch (Exception error) {
            return null;
        }
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("voice", voice)
                .put("voice_name", voiceName)
                .put("language", language)
                .put("speed", speed(speed))
                .put("emotion", emotion)
                .put("series", series)
                .put("personal", personal);
        } catch (Exception ignored) {
            // Only valid primitives are supplied above.
        }
        return json;
    }

    static VoicePack read(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = AppStorage.readCharacterSettings(context, characterId);
            return fromJson(json.optJSONObject(KEY));
        } catch (Exception error) {
            return null;
        }
    }

    static void save(Context context, String characterId, VoicePack pack) throws IOException {
        // Read-modify-write of the whole settings object; a null pack removes the key and leaves
        // the other settings unchanged.
        JSONObject json = AppStorage.readCharacterSettings(context, characterId);
        try {
            if (pack == null) {
                json.remove(KEY);
            } else {
                json.put(KEY, pack.toJson());
            }
        } catch (Exception error) {
            throw new IOException("Unable to write voice pack", error);
        }
        AppStorage.writeCharacterSettings(context, characterId, json);
    }

    /** Returns null when no pack is configured for the character. */
    static JSONObject payload(Context context, String characterId) {
        VoicePack pack = read(context, characterId);
        if (pack == null) {
            return null;
        }
        JSONObject out = new JSONObject();
        try {
            out.put("voice", pack.voice)
                .put("language", pack.language)
                .put("speed", speed(pack.speed))
                .put("emotion", pack.emotion)
                .put("series", pack.series);
        } catch (Exception ignored) {
            return null;
        }
        return out;
    }

    /** Records the voice pack status reported for a character. */
    static void recordStatus(Context context, String characterId, JSONObject status) {
        if (context == null || characterId == null || characterId.isEmpty()
            || status == null) {
            return;
        }
        try {
            // The status fields are copied with defaults of false, empty text or 0, and the record
            // is stamped with the current time in milliseconds.
            JSONObject record = new JSONObject()
                .put("offered", status.optBoolean("offered"))
                .put("reason", status.optString("reason", ""))
                .put("name", status.optString("name", ""))
                .put("voice", status.optInt("voice"))
                .put("at", System.currentTimeMillis());
            context.getApplicationContext()
                .getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE)
                .edit().putString(characterId, record.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** The most recently recorded voice pack status for this character,
     *  or null when none was recorded. */
    static JSONObject lastStatus(Context context, String characterId) {
        if (context == null || characterId == null || characterId.isEmpty()) {
            return null;
        }
        String raw = context.getApplicationContext()
            .getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE)
            .getString(characterId, "");
        try {
            // An empty stored value or one that fails to parse both yield null.
            return raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception error) {
            return null;
        }
    }

    String summary(Context context) {
        // Without a voice name the summary shows the id, for example "#12".
        String name = voiceName.isEmpty() ? ("#" + voice) : voiceName;
        return context.getString(
            R.string.voice_pack_value, name, languageLabel(language), speedText(speed));
    }

    static String languageLabel(String code) {
        for (String[] pair : LANGUAGES) {
            // A null code matches nothing here, so the result is the empty label.
            if (pair[0].equals(code)) {
                return pair[1];
            }
        }
        return "";
    }

    static String emotionLabel(String tag) {
        String current = tag == null ? "" : tag;
        for (String[] pair : EMOTIONS) {
            if (pair[0].equals(current)) {
                return pair[1];
            }
        }
        // A null tag is treated as empty, and an unknown tag falls back to the first entry's
        // label, the automatic one.
        return EMOTIONS[0][1];
    }

    static double speed(float speed) {
        // The float is widened to double before rounding half up, so float noise is removed:
        // 1.2549999 becomes 1.25.
        return BigDecimal.valueOf(speed)
            .setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    static String speedText(float speed) {
        // Trailing zeros are stripped for display, so 1.0 shows as "1" and 0.90 shows as "0.9".
        return BigDecimal.valueOf(speed)
            .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
