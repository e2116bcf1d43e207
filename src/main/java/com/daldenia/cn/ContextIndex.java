/*
 * Builds per-character snapshots of how a chat's context splits into a fixed part, a memory
 * summary and history items, and keeps them in two places. record writes a snapshot as JSON to a
 * private preferences file, while putPreview holds a draft snapshot only in an in-memory
 * concurrent map; both use a key made of the user id, a colon and the character id. current
 * prefers the in-memory preview and falls back to last, which parses the stored JSON. Recording
 * drops any preview under the same key and then posts a change notice to listeners on the main
 * thread. recordRound chains build and record.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-character context usage snapshots, kept as local preferences plus an in-memory preview. */
final class ContextIndex {
    /**
     * Caps the items listed in a snapshot; build drops the oldest beyond this, so a list of 450
     * items keeps indices 50 to 449.
     */
    static final int MAX_ITEMS = 400;
    private static final String PREFS = "context_index";
    /** Observers receive only the character id of the changed snapshot. */
    interface Listener { void onContextIndexChanged(String characterId); }
    /**
     * Copy-on-write, so notifyChanged can iterate on the main thread while other threads add or
     * remove listeners without a ConcurrentModificationException.
     */
    private static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Listener callbacks are posted here, so they run on the main thread whichever thread recorded
     * the snapshot.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Draft previews under the same key as stored snapshots; they live only as long as the
     * process.
     */
    private static final Map<String, Snapshot> PREVIEWS = new ConcurrentHashMap<>();

    private ContextIndex() {}

    static void addListener(Listener l) { if (l != null) LISTENERS.add(l); }
    static void removeListener(Listener l) { LISTENERS.remove(l); }

    static final class Item {
        String id = "";
        long time;
        String who = "";
        String preview = "";
        int tokens;
        // Marks the unsent draft entry; such items are never serialized.
        boolean draft;
    }

    /**
     * fixed, summaryTokens and historyTokens add up to total(), which is measured against
     * denominator; the cover fields describe the span of the summary.
     */
    static final class Snapshot {
        long at;
        boolean auto;
        int denominator;
        int fixed;
        int summaryTokens;
        int summaryVersion;
        boolean summaryStale;
        long coverFrom;
        long coverTo;
        int coverCount;
        int historyTokens;
        int historyBudget;
        int omitted;
        // Fixed-part estimate before calibration and before subtracting the summary.
        int fixedEstimate;
        boolean over;
        // True only for the in-memory draft preview; not written to preferences.
        boolean preview;
        String draftText = "";
        final List<Item> items = new ArrayList<>();
        int total() { return fixed + summaryTokens + historyTokens; }
        /**
         * Zero when denominator is zero or negative; otherwise capped at 1.5, so 80000 of 40000
         * yields 1.5 rather than 2.0.
         */
        float ratio() { return denominator <= 0 ? 0 : Math.min(1.5f, total() / (float) denominator); }
    }

    // Builds a snapshot; at most MAX_ITEMS newest items are kept, but all count toward history tokens.
    static Snapshot build(Context c, long model, ContextBudget.Plan plan,
                          ContextCompactor.Summary summary, int fixedTokens,
                          List<Item> items, int omitted, boolean over) {
        Snapshot s = new Snapshot();
        s.at = System.currentTimeMillis();
        s.auto = plan != null;
        // Null for an unknown model id, in which case the no-plan denominator falls back to 32768.
        ModelCatalog.Model m = ModelCatalog.find(c, model);
        // With a plan the denominator is the plan's input budget; otherwise the model window.
        s.denominator = plan != null ? plan.input : (m == null ? 32768 : m.window());
        s.summaryTokens = summary == null ? 0 : summary.tokens;
        s.summaryVersion = summary == null ? 0 : summary.version;
        s.summaryStale = summary != null && summary.stale;
        s.coverFrom = summary == null ? 0 : summary.coverFromTime;
        s.coverTo = summary == null ? 0 : summary.coverToTime;
        s.coverCount = summary == null ? 0 : summary.coverCount;
        // The summary is shown as its own segment, so it is subtracted from the calibrated fixed part.
        s.fixedEstimate = Math.max(0, fixedTokens);
        // Example: fixedTokens calibrated to 3000 with a 1200-token summary gives fixed 1800; a
        // summary larger than the calibrated value clamps fixed to 0.
        s.fixed = Math.max(0, TokenEstimator.calibrated(c, model, fixedTokens) - s.summaryTokens);
        s.historyBudget = plan == null ? 0 : plan.history;
        s.omitted = Math.max(0, omitted);
        // Index of the first kept item; 0 when the list has MAX_ITEMS or fewer entries.
        int start = Math.max(0, items.size() - MAX_ITEMS);
        for (int i = start; i < items.size(); i++) {
            s.items.add(items.get(i));
            s.historyTokens += items.get(i).tokens;
        }
        // Dropped older items still add their tokens, so historyTokens covers the full history
        // while only the newest items are listed.
        for (int i = 0; i < start; i++) {
            s.historyTokens += items.get(i).tokens;
        }
        // Without a plan, overflow is the total exceeding the denominator.
        s.over = plan == null ? s.total() > s.denominator : over;
        return s;
    }

    static void record(Context c, String characterId, Snapshot snapshot) {
        if (snapshot == null) return;
        try {
            // Clears the flag so the sheet titles this as a recorded snapshot with its time.
            snapshot.preview = false;
            // A recorded snapshot supersedes the draft preview, so current returns the stored one
            // afterwards.
            PREVIEWS.remove(previewKey(c, characterId));
            // apply writes to disk asynchronously, but the preferences object serves the new value
            // from memory at once, so a following last call already sees it.
            prefs(c).edit().putString(key(c, characterId), toJson(snapshot).toString()).apply();
            notifyChanged(characterId);
        } catch (Exception ignored) {}
    }

    static void recordRound(Context c, String characterId, long model,
                            ContextBudget.Plan plan, ContextCompactor.Summary summary,
                            int fixedTokens, List<Item> items, int omitted) {
        // Overflow is the total exceeding the denominator, which with a plan is the plan's input
        // budget. Without a plan, build recomputes it the same way.
        try {
            // The false passed for over is overwritten on the next line.
            Snapshot s = build(c, model, plan, summary, fixedTokens, items, omitted, false);
            s.over = s.total() > s.denominator;
            record(c, characterId, s);
        }
        catch (Exception ignored) {}
    }

    // Transient draft preview, held only in memory; a null snapshot removes it.
    static void putPreview(Context c, String characterId, Snapshot snapshot) {
        // A null context or id makes this a silent no-op.
        if (c == null || characterId == null) return;
        if (snapshot == null) { PREVIEWS.remove(previewKey(c, characterId)); return; }
        // Mutates the caller's object; the sheet uses this flag to show a draft title and the
        // over-budget note.
        snapshot.preview = true;
        PREVIEWS.put(previewKey(c, characterId), snapshot);
    }

    static void clearPreview(Context c, String characterId) { putPreview(c, characterId, null); }

    static Snapshot preview(Context c, String characterId) {
        return c == null || characterId == null ? null : PREVIEWS.get(previewKey(c, characterId));
    }

    // Preview if present, otherwise the last recorded snapshot.
    static Snapshot current(Context c, String characterId) {
        Snapshot previewed = preview(c, characterId);
        return previewed != null ? previewed : last(c, characterId);
    }

    private static String previewKey(Context c, String characterId) { return key(c, characterId); }

    private static void notifyChanged(String characterId) {
        if (LISTENERS.isEmpty()) return;
        // The set is iterated when the post runs, so a listener removed before then is not called.
        MAIN.post(() -> { for (Listener l : LISTENERS) l.onContextIndexChanged(characterId); });
    }

    static Snapshot last(Context c, String characterId) {
        if (c == null || characterId == null) return null;
        // A missing key yields the empty default and returns null; unparsable JSON also returns
        // null.
        String raw = prefs(c).getString(key(c, characterId), "");
        if (raw.isEmpty()) return null;
        try { return fromJson(new JSONObject(raw)); } catch (Exception ignored) { return null; }
    }

    // One-line preview, cut to the first 24 characters.
    static String preview(ChatStore.Message m) {
        // Text messages use their content; voice uses its transcript, or a bracketed placeholder
        // when there is none; image gets a bracketed placeholder; any other type shows its type
        // name in brackets.
        String text = "text".equals(m.type) ? m.content : "voice".equals(m.type)
                ? (m.transcript == null || m.transcript.isEmpty() ? "[语音]" : m.transcript)
                : "image".equals(m.type) ? "[图片]" : "[" + m.type + "]";
        String clean = text == null ? "" : text.replace('\n', ' ').trim();
        // Example: a 30-character message becomes its first 24 characters plus an ellipsis;
        // newlines were already turned into spaces.
        return clean.length() > 24 ? clean.substring(0, 24) + "…" : clean;
    }

    private static String key(Context c, String characterId) {
        // Prefixing with the id from AuthSession.getUserId keeps separate snapshots per user for
        // the same character id.
        return AuthSession.getUserId(c) + ":" + characterId;
    }
    private static SharedPreferences prefs(Context c) {
        // The application context is used, so no activity is held by the preferences lookup.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Uses short keys; fromJson reads exactly the same keys, so renaming one needs both methods
     * changed.
     */
    private static JSONObject toJson(Snapshot s) throws Exception {
        JSONArray items = new JSONArray();
        for (Item it : s.items) {
            // Draft items stay in memory only.
            if (it.draft) continue;
            items.put(new JSONObject().put("id", it.id).put("t", it.time).put("w", it.who)
                    .put("p", it.preview).put("k", it.tokens));
        }
        // preview and draftText are not written, so a reloaded snapshot has preview false and an
        // empty draftText.
        return new JSONObject().put("at", s.at).put("auto", s.auto).put("den", s.denominator)
                .put("fixed", s.fixed).put("sum", s.summaryTokens).put("sv", s.summaryVersion)
                .put("ss", s.summaryStale).put("cf", s.coverFrom).put("ct", s.coverTo)
                .put("cc", s.coverCount).put("hist", s.historyTokens).put("h", s.historyBudget)
                .put("omit", s.omitted).put("fe", s.fixedEstimate).put("over", s.over).put("items", items);
    }

    private static Snapshot fromJson(JSONObject o) {
        Snapshot s = new Snapshot();
        // opt getters default missing keys to 0 or false, so JSON lacking a field still loads.
        s.at = o.optLong("at"); s.auto = o.optBoolean("auto"); s.denominator = o.optInt("den");
        s.fixed = o.optInt("fixed"); s.summaryTokens = o.optInt("sum");
        s.summaryVersion = o.optInt("sv"); s.summaryStale = o.optBoolean("ss");
        s.coverFrom = o.optLong("cf"); s.coverTo = o.optLong("ct");
        s.coverCount = o.optInt("cc"); s.historyTokens = o.optInt("hist");
        s.historyBudget = o.optInt("h"); s.omitted = o.optInt("omit");
        s.fixedEstimate = o.optInt("fe"); s.over = o.optBoolean("over");
        JSONArray a = o.optJSONArray("items");
        for (int i = 0; a != null && i < a.length(); i++) {
            // Entries that are not JSON objects are skipped rather than failing the whole load.
            JSONObject it = a.optJSONObject(i); if (it == null) continue;
            Item item = new Item(); item.id = it.optString("id"); item.time = it.optLong("t");
            item.who = it.optString("w"); item.preview = it.optString("p"); item.tokens = it.optInt("k");
            s.items.add(item);
        }
        return s;
    }
}
