/*
 * Keeps one crop per tier and cover key in private preferences, stored as an "l,t,r,b" string
 * under "tier:key". coverKey turns a pool signature into a key: the URL-decoded value of an f=
 * query parameter if one is present, otherwise the part before '?'. load returns null for anything
 * that does not parse into a valid crop, and save wipes the store once it holds twelve or more
 * entries before writing.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;

/** Private SharedPreferences crop persistence for Moments album covers. */
final class MomentsCoverStore {
    private static final String PREFERENCES = "moments_cover";
    private static final int MAX_ENTRIES = 12;

    private MomentsCoverStore() {}

    /**
     * For example, "a/b?x=1&f=c%20d" gives "c d", "a/b?x=1" gives "a/b", and null or empty gives
     * "", which load and save both reject.
     */
    static String coverKey(String poolSignature) {
        if (poolSignature == null || poolSignature.isEmpty()) return "";
        int query = poolSignature.indexOf('?');
        if (query >= 0) {
            for (String part : poolSignature.substring(query + 1).split("&")) {
                // An empty "f=" is skipped, so the key falls back to the path.
                if (part.startsWith("f=") && part.length() > 2) return decode(part.substring(2));
            }
        }
        return query >= 0 ? poolSignature.substring(0, query) : poolSignature;
    }

    private static String decode(String value) {
        // Malformed percent escapes make decoding throw; the raw value is then used as the key.
        try { return URLDecoder.decode(value, "UTF-8"); }
        catch (Exception failure) { return value; }
    }

    static float[] load(Context context, int tier, String familyKey) {
        if (familyKey == null || familyKey.isEmpty()) return null;
        SharedPreferences prefs = prefs(context);
        String raw = prefs.getString(entryKey(tier, familyKey), null);
        if (raw == null) return null;
        // save joins Float.toString values, which contain no commas, so exactly four parts are
        // expected.
        String[] parts = raw.split(",");
        if (parts.length != 4) return null;
        try {
            float[] crop = new float[4];
            for (int i = 0; i < 4; i++) crop[i] = Float.parseFloat(parts[i]);
            return MomentsCoverGeometry.validCrop(crop) ? crop : null;
        } catch (NumberFormatException malformed) {
            return null;
        }
    }

    static void save(Context context, int tier, String familyKey, float[] crop) {
        if (familyKey == null || familyKey.isEmpty()
                || !MomentsCoverGeometry.validCrop(crop)) return;
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Keeps the store bounded by clearing it once it is full.
        if (prefs.getAll().size() >= MAX_ENTRIES) edit.clear();
        edit.putString(entryKey(tier, familyKey),
                crop[0] + "," + crop[1] + "," + crop[2] + "," + crop[3]).apply();
    }

    private static String entryKey(int tier, String familyKey) {
        return tier + ":" + familyKey;
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context so no activity is held by the preferences lookup.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
