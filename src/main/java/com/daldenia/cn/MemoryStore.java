/*
 * Keeps a character's long-term memory: chat messages, notes saved through the notebook tool and
 * imported text chunks, with a state file per character that records which ids have been embedded,
 * which are hidden, and the vector model and dimension. Writers change the notes or uploads file
 * under a lock keyed by user id and character, then schedule indexAsync. Its task runs on one
 * shared single-thread executor, embeds pending entries and appends rows to weekly vector files.
 * Searches score keyword hits over the live data, merge the nearest vector rows and let a reranker
 * choose the final set, falling back to keyword and similarity order when a remote call fails.
 * Edits and deletions give items new ids or hide old ones, so stale vector rows drop out of recall
 * without the vector files being rewritten.
 */
package com.daldenia.cn;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Per-character long-term memory: chat messages, notebook notes and uploaded memories, embedded into
// weekly vector files and searched by keyword hits plus vector recall, pruned by rerank.
final class MemoryStore {
    /**
     * Tool names written into the prompt text: notebookPrompt names both tools, and
     * latestNotesNote names the search tool so the model is pointed at it for older notes.
     */
    static final String TOOL_SEARCH = "search_memory";
    static final String TOOL_NOTEBOOK = "write_notebook";

    // Hybrid recall: keyword hits ∪ vector top, pruned by rerank.
    static final int RESULT_LIMIT = 6;
    /**
     * cleanKeywords stops after this many distinct terms, so a ninth keyword never reaches keyword
     * matching, the query embedding or the reranker.
     */
    private static final int MAX_KEYWORDS = 8;
    /**
     * At most this many keyword matches enter the candidate pool, taken after sorting by hit count
     * and then by recency, before vector neighbours are merged in.
     */
    private static final int KEYWORD_CANDIDATES = 60;
    /**
     * Size of the min-heap in vectorCandidates: only the rows with the highest dot product against
     * the query survive the scan of every vector file.
     */
    private static final int VECTOR_CANDIDATES = 40;
    /**
     * Rerank score floor in rank(). A result below it is kept only while fewer than two candidates
     * have been selected, and only if it also matched a keyword.
     */
    private static final double MIN_RERANK_SCORE = 0.1;

    /**
     * Messages shown around each matched message in resultPayload. With two before and two after,
     * a hit at position 10 shows positions 8 through 12, clamped to the ends of the list.
     */
    private static final int CONTEXT_BEFORE = 2;
    private static final int CONTEXT_AFTER = 2;
    // Per-message clip and overall budget of a search result.
    private static final int RESULT_TEXT_CHARS = 300;
    /**
     * Floor of the payload budget. search() raises it to resultLimit * 1000 characters, capped at
     * 16000.
     */
    private static final int RESULT_TOTAL_CHARS = 6000;

    /**
     * Holds format, model, dimension, the set of indexed ids and the persisted exclusions.
     * loadState and saveState always read and write the whole object.
     */
    private static final String STATE_FILE = "state.json";
    // uploads.json: memory entries imported by the user.
    private static final String UPLOADS_FILE = "uploads.json";
    // Per-chunk and per-import caps.
    static final int UPLOAD_CHUNK_MAX = 1000;
    /**
     * importAsync counts only non-blank texts toward this cap. With 1200 non-blank texts, the last
     * 200 are not stored.
     */
    static final int UPLOAD_MAX_CHUNKS = 1000;

    // notebook.json: notes the model records through write_notebook.
    private static final String NOTEBOOK_FILE = "notebook.json";
    // Budget of the notebook in the prompt; the most recent notes win when it runs out.
    private static final int PROMPT_NOTES_CHARS = 4000;
    /**
     * Line cap for notebookPrompt, applied even when the character budget would allow more notes.
     */
    private static final int PROMPT_NOTES = 60;
    /**
     * addNote and updateNote cut notes to this length after collapsing whitespace, and maxChars
     * gives the editor the same limit.
     */
    private static final int NOTE_MAX_CHARS = 200;

    // Entries embedded per indexPending run.
    private static final int INDEX_LIMIT_PER_RUN = 400;

    /**
     * One-letter kind codes. They are stored under "k" in vector rows, carried in Item.kind and
     * Hit.kind, and accepted by items() as its filter.
     */
    static final String KIND_MESSAGE = "m";
    static final String KIND_UPLOAD = "u";
    static final String KIND_NOTE = "n";
    /**
     * ensureFormat compares the stored format with this value. A lower stored format with indexed
     * ids wipes the vector files once, so everything is embedded again.
     */
    private static final int FORMAT_VERSION = 2;

    /**
     * One worker thread runs every index run, import, backfill, reindex and exclusion write, for
     * all characters. These tasks therefore execute one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService INDEXER = Executors.newSingleThreadExecutor();
    /**
     * One monitor object per user-and-character key, created on first use by lock(). Every
     * read-modify-write of the notes, uploads, state or vector files in this class synchronizes on
     * it.
     */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();
    /**
     * Keys that have an indexAsync task waiting on INDEXER. Further indexAsync calls for the same
     * key are dropped until that task starts and removes the key.
     */
    private static final Set<String> QUEUED = ConcurrentHashMap.newKeySet();

    /**
     * Progress callbacks for importAsync and backfillAsync, all made on the indexer thread.
     * onCounted reports the pending total before indexing starts, onProgress follows each embedded
     * batch, and onFinished is called once at the end of each task with the counts and the first
     * failure, or null.
     */
    interface BackfillListener {
        void onCounted(int total);

        void onProgress(int done, int total);

        void onFinished(int done, int total, MemoryApi.MemoryException failure);
    }

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private MemoryStore() {
    }

    // Ids excluded in memory right away, before excludeAsync's write to the state file lands; keyed by
    // user and character.
    private static final Map<String, Set<String>> TRANSIENT_EXCLUDED = new ConcurrentHashMap<>();

    // One notebook entry.
    static final class Note {
        /**
         * id is "n" plus a dashless UUID for notes made here. createdAt is epoch millis, which
         * updateNote keeps when it replaces the text.
         */
        final String id;
        final String content;
        final long createdAt;

        Note(String id, String content, long createdAt) {
            this.id = id;
            this.content = content;
            this.createdAt = createdAt;
        }
    }

    // One imported chunk, with its import batch and source.
    static final class Upload {
        /**
         * batch is the per-call id importAsync generates, and deleteUploads matches whole imports
         * on it. source holds the caller's batch argument, or "" when that was null.
         */
        final String id;
        final String batch;
        final String source;
        final String text;
        // Caller-set time of the memory.
        final long createdAt;

        Upload(String id, String batch, String source, String text, long createdAt) {
            this.id = id;
            this.batch = batch;
            this.source = source;
            this.text = text;
            this.createdAt = createdAt;
        }
    }

    /**
     * Result of userSearch: the selected hits, whether vector recall or rerank fell back, the fish
     * charged by remote calls, and the error message when ranking threw. On blank input hits stays
     * empty and error null.
     */
    static final class UserSearch {
        final List<Hit> hits = new ArrayList<>();
        boolean degraded;
        double fish;
        String error;
    }

    /**
     * payload is the JSON reply addNote builds for the tool call, and summary a one-line text of
     * the same outcome.
     */
    static final class NoteResult {
        final JSONObject payload;
        final String summary;

        NoteResult(JSONObject payload, String summary) {
            this.payload = payload;
            this.summary = summary;
        }
    }

    /**
     * payload is the JSON reply of search(), from v2 recall or from resultPayload. summary is a
     * one-line outcome text.
     */
    static final class SearchResult {
        final JSONObject payload;
        final String summary;
        // Fish charged for the embedding/rerank calls of this search.
        final double fishCharged;

        SearchResult(JSONObject payload, String summary, double fishCharged) {
            this.payload = payload;
            this.summary = summary;
            this.fishCharged = fishCharged;
        }
    }

    /**
     * Filled by stats(). Any count not reached before a load failure stays 0.
     */
    static final class Stats {
        int indexed;
        int pending;
        int uploads;
    }

    // One selected search candidate, as shown to the user.
    static final class Hit {
        final String id;
        final String kind;
        final String speaker;
        final long timestamp;
        final String text;
        final double score;

        Hit(Candidate c) {
            this.id = c.id;
            // The kind follows from which item the candidate carries: a note gives "n", an upload
            // "u", and neither gives "m".
            this.kind = c.note != null ? KIND_NOTE : c.upload != null ? KIND_UPLOAD : KIND_MESSAGE;
            this.speaker = c.speaker;
            this.timestamp = c.timestamp;
            this.text = c.text;
            this.score = c.score;
        }
    }

    /**
     * What rank() hands to its callers: the selected candidates, the message list and id positions
     * it searched, and the query vector and model. The vector stays null when embedding threw or
     * returned nothing. It also holds every rerank score by id, the fish accumulated and the
     * degraded flag.
     */
    private static final class Ranking {
        boolean degraded;
        double fish;
        List<ChatStore.Message> messages;
        Map<String, Integer> positions;
        String queryModel;
        float[] queryVector;
        final List<Candidate> selected = new ArrayList<>();
        final Map<String, Double> rerankScores = new HashMap<>();
    }

    /**
     * A pending item in the form indexPending embeds and writes as one vector row: id, kind code,
     * role, time and text.
     */
    private static final class Entry {
        final String id;
        final String kind;
        final String role;
        final long timestamp;
        final String text;

        private Entry(String id, String kind, String role, long timestamp, String text) {
            this.id = id;
            this.kind = kind;
            this.role = role;
            this.timestamp = timestamp;
            this.text = text;
        }

        static Entry message(ChatStore.Message message, String text) {
            // Outgoing messages get the "user" role and all others "assistant". speakerLabel
            // renders "assistant" through its default branch.
            return new Entry(message.id, KIND_MESSAGE, "outgoing".equals(message.direction) ? "user" : "assistant",
                    message.timestamp, text);
        }

        static Entry note(Note note) {
            return new Entry(note.id, KIND_NOTE, "note", note.createdAt, note.content);
        }

        static Entry upload(Upload upload) {
            return new Entry(upload.id, KIND_UPLOAD, "memory", upload.createdAt, upload.text);
        }

        // The text that gets embedded: time, speaker label and text.
        String embeddingText() {
            // An outgoing "hi" sent at 09:05 embeds as "[<date> 09:05] ", the user label, a
            // full-width colon and "hi". Changing this layout changes every vector, which is why
            // FORMAT_VERSION gates a rebuild.
            return "[" + formatTime(timestamp) + "] " + speakerLabel(role) + "：" + text;
        }
    }

    /**
     * A recall candidate. hits counts matched keywords and is 0 for vector-only rows. similarity
     * is the dot product with the query, or 0 when the vector scan did not reach this candidate.
     * score is filled on selection. note and upload are both null for messages.
     */
    private static final class Candidate {
        final String id;
        final long timestamp;
        final String text;
        final String speaker;
        final Note note;
        final Upload upload;
        final int hits;
        double similarity;
        double score;

        private Candidate(String id, long timestamp, String text, String speaker, Note note, Upload upload, int hits) {
            this.id = id;
            this.timestamp = timestamp;
            this.text = text;
            this.speaker = speaker;
            this.note = note;
            this.upload = upload;
            this.hits = hits;
        }

        static Candidate message(ChatStore.Message message, String text, int hits) {
            return new Candidate(message.id, message.timestamp, text,
                    "outgoing".equals(message.direction) ? "用户" : "你", null, null, hits);
        }

        static Candidate note(Note note, int hits) {
            return new Candidate(note.id, note.createdAt, note.content, "笔记", note, null, hits);
        }

        static Candidate upload(Upload upload, int hits) {
            return new Candidate(upload.id, upload.createdAt, upload.text, "记忆", null, upload, hits);
        }

        // The text the reranker judges: clipped to 600 chars, prefixed with time and speaker.
        String rerankText() {
            // A 1000-char upload is cut to its first 600 chars, so the reranker never sees its
            // tail. The time prefix uses the same formatting as the embedded text.
            String body = text.length() > 600 ? text.substring(0, 600) : text;
            return "[" + formatTime(timestamp) + "] " + speaker + "：" + body;
        }
    }

    private static final class Backfill {
        final BackfillListener listener;
        int total;
        int done;
        MemoryApi.MemoryException failure;

        Backfill(BackfillListener listener) {
            this.listener = listener;
        }

        /**
         * total grows to match done when more entries get embedded than were counted. For example,
         * after a model change clears the index mid-run, a count of 50 can end as 60 of 60.
         */
        void advance(int count) {
            done += count;
            if (done > total) {
                total = done;
            }
            listener.onProgress(done, total);
        }
    }

    /**
     * In-memory copy of state.json. Callers load it fresh under the lock each time and save the
     * whole object back.
     */
    private static final class State {
        final Set<String> indexed = new HashSet<>();
        // A missing state file means the current format; a stored state without "format" reads as 1.
        int format = FORMAT_VERSION;
        /**
         * An empty model and a dimension of 0 mean nothing has been embedded. indexPending treats
         * that case, with no indexed ids, as first use and deletes no files.
         */
        String model = "";
        int dimension;
        /**
         * Ids persisted by excludeAsync. excludedIds combines them with TRANSIENT_EXCLUDED before
         * any filtering.
         */
        final Set<String> excluded = new HashSet<>();
    }

    static NoteResult addNote(Context context, String characterId, String rawContent) {
        // Whitespace runs collapse to single spaces before the empty check, so "  buy\n\n milk "
        // is stored as "buy milk".
        String content = rawContent == null ? "" : rawContent.trim().replaceAll("\\s+", " ");
        try {
            if (content.isEmpty()) {
                return new NoteResult(new JSONObject().put("saved", false).put("error", "内容为空"),
                        "未记录：内容为空");
            }
            if (content.length() > NOTE_MAX_CHARS) {
                content = content.substring(0, NOTE_MAX_CHARS);
            }
            Note saved;
            synchronized (lock(context, characterId)) {
                List<Note> notes = loadNotes(context, characterId);
                // The comparison uses the already clipped text, so two inputs whose first 200
                // chars agree count as the same note.
                for (Note note : notes) {
                    if (note.content.equals(content)) {
                        // An identical note is not saved again.
                        return new NoteResult(new JSONObject().put("saved", false).put("duplicate", true)
                                .put("recorded_at", formatTime(note.createdAt)),
                                "笔记本里已有相同内容：" + content);
                    }
                }
                // The note is appended at the end, so file order stays oldest first for the prompt
                // builders.
                saved = new Note("n" + UUID.randomUUID().toString().replace("-", ""), content, System.currentTimeMillis());
                notes.add(saved);
                saveNotes(context, characterId, notes);
            }
            // Scheduled after the notebook file is saved, so the indexer's pendingEntries finds
            // the new id unindexed.
            indexAsync(context, characterId);
            return new NoteResult(new JSONObject().put("saved", true).put("recorded_at", formatTime(saved.createdAt))
                    .put("content", content), "已记下：" + content);
        } catch (Exception error) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("saved", false).put("error", "本地保存失败");
            } catch (Exception ignored) {
            }
            return new NoteResult(payload, "未记录：本地保存失败");
        }
    }

    // The notebook for the system prompt: the newest notes within the budget, listed oldest first.
    static String notebookPrompt(Context context, String characterId) {
        List<Note> notes;
        try {
            // This read takes no lock, unlike the other note readers.
            notes = loadNotes(context, characterId);
        } catch (Exception error) {
            return "";
        }
        if (notes.isEmpty()) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        int used = 0;
        // Walks from newest to oldest until 60 lines are taken or the next line would overflow the
        // budget; the first line is always taken, even if it alone exceeds the budget. With
        // 150-char lines, 26 fit (3900), and the 27th would reach 4050, so the 26 newest notes are
        // listed.
        for (int index = notes.size() - 1; index >= 0 && lines.size() < PROMPT_NOTES; index--) {
            Note note = notes.get(index);
            String line = "- [" + formatTime(note.createdAt) + "] " + note.content;
            if (used + line.length() > PROMPT_NOTES_CHARS && !lines.isEmpty()) {
                break;
            }
            lines.add(line);
            used += line.length();
        }
        // Reversing restores oldest-first order after the newest-first walk.
        Collections.reverse(lines);
        StringBuilder out = new StringBuilder("以下是你的笔记本，是你之前用 " + TOOL_NOTEBOOK + " 记下的内容，方括号内是记录时间：\n");
        for (String line : lines) {
            out.append(line).append('\n');
        }
        // When older notes were cut, one line gives their count and points to the search tool.
        if (lines.size() < notes.size()) {
            out.append("（更早的 ").append(notes.size() - lines.size())
                    .append(" 条笔记没有列出，需要时可以用 " + TOOL_SEARCH + " 查询。）\n");
        }
        out.append("已经在笔记本里的内容不要重复记录。");
        return out.toString();
    }

    // The newest `limit` notes as a block of text; "" when there are none or on read failure.
    static String latestNotesNote(Context context, String characterId, int limit) {
        List<Note> notes;
        try {
            synchronized (lock(context, characterId)) {
                notes = loadNotes(context, characterId);
            }
        } catch (Exception error) {
            return "";
        }
        if (notes.isEmpty() || limit <= 0) {
            return "";
        }
        // With 5 notes and a limit of 3, start is 2 and the header reports 3 notes, listed oldest
        // first. A limit above the note count lists every note. No character budget applies here.
        int start = Math.max(0, notes.size() - limit);
        StringBuilder out = new StringBuilder("笔记本最新的 ").append(notes.size() - start)
                .append(" 条（你之前记下的，方括号内是记录时间；更早的用 ").append(TOOL_SEARCH).append(" 查，已记过的不要重复记）：\n");
        for (int index = start; index < notes.size(); index++) {
            Note note = notes.get(index);
            out.append("- [").append(formatTime(note.createdAt)).append("] ").append(note.content).append('\n');
        }
        // trim drops the final newline.
        return out.toString().trim();
    }

    // Number of notes; 0 on read failure.
    static int noteCount(Context context, String characterId) {
        try {
            synchronized (lock(context, characterId)) {
                return loadNotes(context, characterId).size();
            }
        } catch (Exception error) {
            return 0;
        }
    }

    // The whole notebook, newest first, without the prompt budget.
    static List<Note> notes(Context context, String characterId) {
        try {
            List<Note> notes;
            synchronized (lock(context, characterId)) {
                notes = loadNotes(context, characterId);
            }
            // loadNotes returns a fresh list, so sorting it newest first outside the lock does not
            // touch the stored order.
            notes.sort((left, right) -> Long.compare(right.createdAt, left.createdAt));
            return notes;
        } catch (Exception error) {
            return new ArrayList<>();
        }
    }

    // Replaces a note's text under a new id, keeping its time; the old id is excluded from recall and
    // the new one gets indexed. Empty text deletes the note.
    static boolean updateNote(Context context, String characterId, String id, String rawContent) {
        // Same normalization as addNote, so an edit that only changes spacing compares equal.
        String content = rawContent == null ? "" : rawContent.trim().replaceAll("\\s+", " ");
        if (content.isEmpty()) {
            return deleteNote(context, characterId, id);
        }
        if (content.length() > NOTE_MAX_CHARS) {
            content = content.substring(0, NOTE_MAX_CHARS);
        }
        String excluded = null;
        try {
            synchronized (lock(context, characterId)) {
                List<Note> notes = loadNotes(context, characterId);
                for (int i = 0; i < notes.size(); i++) {
                    Note note = notes.get(i);
                    if (!note.id.equals(id)) {
                        continue;
                    }
                    // Unchanged text returns true without writing anything or scheduling work.
                    if (note.content.equals(content)) {
                        return true;
                    }
                    // The note gets a new id but keeps createdAt. The new id is pending for
                    // indexing, and the old id, whose vector row stays on disk, is hidden through
                    // excludeAsync below.
                    notes.set(i, new Note("n" + UUID.randomUUID().toString().replace("-", ""),
                            content, note.createdAt));
                    saveNotes(context, characterId, notes);
                    excluded = note.id;
                    break;
                }
            }
        } catch (Exception error) {
            return false;
        }
        // excluded stays null only when no note had the id, so unknown ids return false.
        if (excluded == null) {
            return false;
        }
        excludeAsync(context, characterId, Collections.singleton(excluded));
        indexAsync(context, characterId);
        return true;
    }

    /**
     * Only the first note with a matching id is removed. Its vector row stays in the file and is
     * hidden once the removal is saved and excludeAsync runs.
     */
    static boolean deleteNote(Context context, String characterId, String id) {
        boolean removed = false;
        try {
            synchronized (lock(context, characterId)) {
                List<Note> notes = loadNotes(context, characterId);
                for (int i = 0; i < notes.size(); i++) {
                    if (notes.get(i).id.equals(id)) {
                        notes.remove(i);
                        saveNotes(context, characterId, notes);
                        removed = true;
                        break;
                    }
                }
            }
        } catch (Exception error) {
            return false;
        }
        if (removed) {
            excludeAsync(context, characterId, Collections.singleton(id));
        }
        return removed;
    }

    /**
     * Items with an empty id or blank content are skipped, content is trimmed, and a missing
     * created_at reads as 0. A missing or blank file gives an empty list, while malformed JSON
     * throws to the caller.
     */
    private static List<Note> loadNotes(Context context, String characterId) throws Exception {
        String text = AppStorage.readMemoryFile(context, characterId, NOTEBOOK_FILE);
        List<Note> notes = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return notes;
        }
        JSONArray array = new JSONObject(text).optJSONArray("notes");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null || item.optString("id").isEmpty() || item.optString("content").trim().isEmpty()) {
                continue;
            }
            notes.add(new Note(item.optString("id"), item.optString("content").trim(), item.optLong("created_at")));
        }
        return notes;
    }

    /**
     * Rewrites the whole notebook in list order inside a version 1 wrapper. Callers hold the lock
     * around load, change and save so concurrent edits are not lost.
     */
    private static void saveNotes(Context context, String characterId, List<Note> notes) throws Exception {
        JSONArray array = new JSONArray();
        for (Note note : notes) {
            array.put(new JSONObject().put("id", note.id).put("content", note.content).put("created_at", note.createdAt));
        }
        AppStorage.writeMemoryFile(context, characterId, NOTEBOOK_FILE,
                new JSONObject().put("version", 1).put("notes", array).toString());
    }

    /**
     * Same rules as loadNotes for the "items" array. A missing batch or source reads as the empty
     * string.
     */
    private static List<Upload> loadUploads(Context context, String characterId) throws Exception {
        String text = AppStorage.readMemoryFile(context, characterId, UPLOADS_FILE);
        List<Upload> uploads = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return uploads;
        }
        JSONArray array = new JSONObject(text).optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null || item.optString("id").isEmpty() || item.optString("text").trim().isEmpty()) {
                continue;
            }
            uploads.add(new Upload(item.optString("id"), item.optString("batch"), item.optString("source"),
                    item.optString("text").trim(), item.optLong("created_at")));
        }
        return uploads;
    }

    /**
     * Whole-file rewrite like saveNotes, called only under the lock.
     */
    private static void saveUploads(Context context, String characterId, List<Upload> uploads) throws Exception {
        JSONArray array = new JSONArray();
        for (Upload upload : uploads) {
            array.put(new JSONObject().put("id", upload.id).put("batch", upload.batch)
                    .put("source", upload.source).put("text", upload.text)
                    .put("created_at", upload.createdAt));
        }
        AppStorage.writeMemoryFile(context, characterId, UPLOADS_FILE,
                new JSONObject().put("version", 1).put("items", array).toString());
    }

    // The uploads alone, excluded ids dropped.
    static List<Upload> recallUploads(Context context, String characterId) {
        try {
            synchronized (lock(context, characterId)) {
                // State and uploads are read under one lock, and both persisted and transient
                // exclusions filter the list.
                Set<String> excluded = excludedIds(context, characterId, loadState(context, characterId));
                List<Upload> out = new ArrayList<>();
                for (Upload upload : loadUploads(context, characterId)) {
                    if (!excluded.contains(upload.id)) {
                        out.add(upload);
                    }
                }
                return out;
            }
        } catch (Exception error) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns every stored upload, excluded ones included; recallUploads is the filtered variant.
     */
    static List<Upload> uploads(Context context, String characterId) {
        try {
            synchronized (lock(context, characterId)) {
                return loadUploads(context, characterId);
            }
        } catch (Exception error) {
            return new ArrayList<>();
        }
    }

    // Imports texts as `u` rows: UUID ids, a shared caller-set timestamp, one batch id per call, then
    // indexes them unless indexing is paused.
    static void importAsync(Context context, String characterId, String batch,
                            List<String> texts, long createdAt, BackfillListener listener) {
        Context app = context.getApplicationContext();
        INDEXER.execute(() -> {
            // Counter state for this task only; the listener sees its done, total and failure.
            Backfill counter = new Backfill(listener);
            try {
                // Base36 timestamp as the batch id.
                String batchId = "b" + Long.toString(System.currentTimeMillis(), 36);
                // All chunks of one call share batchId, which is what deleteUploads matches when
                // removing a whole import.
                synchronized (lock(app, characterId)) {
                    List<Upload> uploads = loadUploads(app, characterId);
                    int accepted = 0;
                    for (String raw : texts) {
                        String text = raw == null ? "" : raw.trim();
                        if (text.isEmpty()) {
                            continue;
                        }
                        // Overlong chunks are cut, not split, so text past 1000 chars is lost.
                        if (text.length() > UPLOAD_CHUNK_MAX) {
                            text = text.substring(0, UPLOAD_CHUNK_MAX);
                        }
                        uploads.add(new Upload("u" + UUID.randomUUID().toString().replace("-", ""),
                                batchId, batch == null ? "" : batch, text, createdAt));
                        if (++accepted >= UPLOAD_MAX_CHUNKS) {
                            break; // the rest are dropped
                        }
                    }
                    // Keep the file in chronological order.
                    uploads.sort((left, right) -> Long.compare(left.createdAt, right.createdAt));
                    saveUploads(app, characterId, uploads);
                }
                // While indexing is paused, uploads are saved but not embedded. The backlog flag
                // is set, and the listener gets 0 of 0 plus a MemoryException describing the
                // pause.
                if (MemoryIndexGate.isPaused(app)) {
                    MemoryIndexGate.markBacklog(app);
                    listener.onCounted(0);
                    listener.onFinished(0, 0, new MemoryApi.MemoryException("向量入库暂停中，已保存，恢复后自动入库", false, true));
                    return;
                }
                // The total counts every pending entry of the character, not only this import. The
                // loop calls indexPending until it reports nothing left or a batch records a
                // failure.
                counter.total = pendingEntries(app, characterId).size();
                listener.onCounted(counter.total);
                while (counter.failure == null && indexPending(app, characterId, counter)) {
                }
            } catch (Exception error) {
                // A file error becomes a MemoryException carrying the error message, or a fixed
                // local read/write text when the message is null. A failure already set by
                // indexPending is kept.
                if (counter.failure == null) {
                    counter.failure = new MemoryApi.MemoryException(error.getMessage() == null
                            ? "本地记忆文件读写失败" : error.getMessage(), false);
                }
            }
            listener.onFinished(counter.done, counter.total, counter.failure);
        });
    }

    // Replaces an upload's text under a new id; the old id is excluded from recall and the new one gets
    // indexed. Empty text deletes the upload.
    static boolean updateUpload(Context context, String characterId, String id, String rawText) {
        // Unlike notes, inner whitespace is kept; only the ends are trimmed.
        String text = rawText == null ? "" : rawText.trim();
        if (text.isEmpty()) {
            return deleteUploads(context, characterId, id, null) > 0;
        }
        if (text.length() > UPLOAD_CHUNK_MAX) {
            text = text.substring(0, UPLOAD_CHUNK_MAX);
        }
        String excluded = null;
        try {
            synchronized (lock(context, characterId)) {
                List<Upload> uploads = loadUploads(context, characterId);
                for (int i = 0; i < uploads.size(); i++) {
                    Upload upload = uploads.get(i);
                    if (!upload.id.equals(id)) {
                        continue;
                    }
                    if (upload.text.equals(text)) {
                        return true;
                    }
                    // Same id rotation as updateNote: batch, source and createdAt are kept, and
                    // only the id and text change.
                    uploads.set(i, new Upload("u" + UUID.randomUUID().toString().replace("-", ""),
                            upload.batch, upload.source, text, upload.createdAt));
                    saveUploads(context, characterId, uploads);
                    excluded = upload.id;
                    break;
                }
            }
        } catch (Exception error) {
            return false;
        }
        if (excluded == null) {
            return false;
        }
        excludeAsync(context, characterId, Collections.singleton(excluded));
        indexAsync(context, characterId);
        return true;
    }

    // Only notes and uploads can be edited.
    static boolean editable(Item item) {
        return item != null && (KIND_NOTE.equals(item.kind) || KIND_UPLOAD.equals(item.kind));
    }

    static boolean updateItem(Context context, String characterId, Item item, String text) {
        // Message items fall through to false, since messages have no stored text here to replace.
        if (KIND_NOTE.equals(item.kind)) {
            return updateNote(context, characterId, item.id, text);
        }
        if (KIND_UPLOAD.equals(item.kind)) {
            return updateUpload(context, characterId, item.id, text);
        }
        return false;
    }

    // The editor's length limit, the same one the write path enforces.
    static int maxChars(Item item) {
        // A null item or a message gets the upload limit.
        return item != null && KIND_NOTE.equals(item.kind) ? NOTE_MAX_CHARS : UPLOAD_CHUNK_MAX;
    }

    // Deletes a whole import batch when batchId is given, otherwise the single upload; the removed ids
    // are excluded from recall. Returns how many were removed.
    static int deleteUploads(Context context, String characterId, String uploadId, String batchId) {
        Set<String> dropped = new HashSet<>();
        try {
            synchronized (lock(context, characterId)) {
                List<Upload> uploads = loadUploads(context, characterId);
                List<Upload> kept = new ArrayList<>();
                for (Upload upload : uploads) {
                    // A non-empty batchId removes every chunk of that import and ignores uploadId.
                    // A null or empty batchId removes only the chunk whose id equals uploadId.
                    boolean match = batchId == null || batchId.isEmpty()
                            ? upload.id.equals(uploadId) : batchId.equals(upload.batch);
                    if (match) {
                        dropped.add(upload.id);
                    } else {
                        kept.add(upload);
                    }
                }
                // When nothing matches, the file is not rewritten and 0 is returned.
                if (dropped.isEmpty()) {
                    return 0;
                }
                saveUploads(context, characterId, kept);
            }
        } catch (Exception error) {
            return 0;
        }
        // The removed rows stay in the vector files; exclusion keeps them out of recall and
        // indexing.
        excludeAsync(context, characterId, dropped);
        return dropped.size();
    }

    // Indexes pending entries on the indexer thread and queues itself again while indexPending reports
    // more left. While indexing is paused it only marks the backlog.
    static void indexAsync(Context context, String characterId) {
        // Null or empty ids and the onboarding guide character are never indexed.
        if (characterId == null || characterId.isEmpty() || OnboardingGuide.isGuideCharacter(context, characterId)) {
            return;
        }
        Context app = context.getApplicationContext();
        if (MemoryIndexGate.isPaused(app)) {
            MemoryIndexGate.markBacklog(app);
            NetworkMonitor.step(characterId, "长期记忆入库：向量候补中，暂不入库");
            return;
        }
        String key = key(app, characterId);
        // A false add means a task for this key is already waiting, so calls coalesce. The key is
        // removed as soon as the task starts, so a call made during a run queues one more.
        if (!QUEUED.add(key)) {
            return;
        }
        INDEXER.execute(() -> {
            QUEUED.remove(key);
            boolean more = false;
            try {
                // Errors are swallowed here. Only a true return reschedules, and that call checks
                // the pause gate and the queue again.
                more = indexPending(app, characterId, null);
            } catch (Exception ignored) {
            }
            if (more) {
                indexAsync(app, characterId);
            }
        });
    }

    // For an edited message: drops its vector row (from its week's file first, otherwise from the first
    // file that holds it), marks it unindexed and indexes it again.
    static void reindexMessage(Context context, String characterId, String messageId, long timestamp) {
        if (characterId == null || characterId.isEmpty() || messageId == null || messageId.isEmpty()) {
            return;
        }
        Context app = context.getApplicationContext();
        INDEXER.execute(() -> {
            try {
                synchronized (lock(app, characterId)) {
                    State state = loadState(app, characterId);
                    // Only a message recorded as indexed needs its row removed; otherwise the
                    // pending scan would pick it up anyway. indexAsync runs in both cases.
                    if (state.indexed.remove(messageId)) {
                        if (!dropVector(app, characterId, weekFile(timestamp), messageId)) {
                            for (String name : AppStorage.listMemoryVectorFiles(app, characterId)) {
                                // Listed file names are bare, so the "vectors/" prefix is added to
                                // match the paths weekFile builds.
                                if (dropVector(app, characterId, "vectors/" + name, messageId)) {
                                    break;
                                }
                            }
                        }
                        saveState(app, characterId, state);
                        NetworkMonitor.step(characterId, "长期记忆：编辑过的消息重新入库");
                    }
                }
            } catch (Exception ignored) {
            }
            indexAsync(app, characterId);
        });
    }

    // Strips one message's rows from a vector file; false when the file holds no such row.
    private static boolean dropVector(Context context, String characterId, String path, String messageId) throws Exception {
        String text = AppStorage.readMemoryFile(context, characterId, path);
        String cleaned = MessageEdit.dropVectorLines(text, messageId);
        // A null result from dropVectorLines means no row matched, and the file is left unwritten.
        if (cleaned == null) {
            return false;
        }
        AppStorage.writeMemoryFile(context, characterId, path, cleaned);
        return true;
    }

    // Hides ids from recall at once in memory, then persists them to the state file on the indexer
    // thread.
    static void excludeAsync(Context context, String characterId, Collection<String> ids) {
        // A null character id or an empty id collection does nothing.
        if (characterId == null || ids == null || ids.isEmpty()) {
            return;
        }
        Context app = context.getApplicationContext();
        String key = key(app, characterId);
        // The ids are copied, so the deferred write is unaffected by later changes to the caller's
        // collection.
        Set<String> batch = new HashSet<>(ids);
        // Exclusion takes effect for every reader at once through excludedIds. The per-key set is
        // concurrent because search threads read it while other threads add to it.
        TRANSIENT_EXCLUDED.computeIfAbsent(key, ignored -> ConcurrentHashMap.newKeySet()).addAll(batch);
        INDEXER.execute(() -> {
            try {
                synchronized (lock(app, characterId)) {
                    State state = loadState(app, characterId);
                    state.excluded.addAll(batch);
                    saveState(app, characterId, state);
                }
            } catch (Exception ignored) {
            }
        });
    }

    // Messages, notes and uploads not yet indexed. Excluded messages and uploads are skipped, as are
    // replies still being delivered.
    private static List<Entry> pendingEntries(Context context, String characterId) throws Exception {
        State state;
        synchronized (lock(context, characterId)) {
            // Only the state load is locked; messages, notes and uploads are read afterwards
            // without the lock.
            state = loadState(context, characterId);
        }
        Set<String> excluded = excludedIds(context, characterId, state);
        // These messages stay pending and are picked up by a later scan once they leave this set.
        Set<String> activeReplies = ConversationDeliveryService.activeReplyIds(characterId);
        List<Entry> pending = new ArrayList<>();
        for (ChatStore.Message message : ChatStore.getMessages(context, characterId)) {
            String text = indexText(message);
            if (text != null && !state.indexed.contains(message.id)
                    && !excluded.contains(message.id)
                    && !activeReplies.contains(message.id)) {
                pending.add(Entry.message(message, text));
            }
        }
        // Notes are not checked against exclusions; note ids are removed from the notebook file
        // when deleted or replaced.
        for (Note note : loadNotes(context, characterId)) {
            if (!state.indexed.contains(note.id)) {
                pending.add(Entry.note(note));
            }
        }
        for (Upload upload : loadUploads(context, characterId)) {
            if (!state.indexed.contains(upload.id) && !excluded.contains(upload.id)) {
                pending.add(Entry.upload(upload));
            }
        }
        // Order is messages, then notes, then uploads, so the per-run cap in indexPending takes
        // messages first.
        return pending;
    }

    // Embeds up to INDEX_LIMIT_PER_RUN pending entries in batches of 20 and appends them to the weekly
    // vector files. Returns true when entries remain (or the index was rebuilt), false when caught up or
    // on embedding failure.
    private static boolean indexPending(Context context, String characterId, Backfill counter) throws Exception {
        ensureFormat(context, characterId);
        List<Entry> pending = pendingEntries(context, characterId);
        if (pending.isEmpty()) {
            return false;
        }
        NetworkMonitor.step(characterId, "长期记忆入库：待处理 " + pending.size() + " 条");
        // With 450 pending, this run embeds the first 400 and returns true; the next run handles
        // the remaining 50.
        boolean remaining = pending.size() > INDEX_LIMIT_PER_RUN;
        if (remaining) {
            pending = new ArrayList<>(pending.subList(0, INDEX_LIMIT_PER_RUN));
        }
        // Each batch is embedded and written before the next starts, so a failure partway through
        // keeps the rows of earlier batches.
        for (int offset = 0; offset < pending.size(); offset += MemoryApi.EMBED_BATCH) {
            List<Entry> batch = pending.subList(offset, Math.min(pending.size(), offset + MemoryApi.EMBED_BATCH));
            List<String> texts = new ArrayList<>();
            for (Entry entry : batch) {
                texts.add(entry.embeddingText());
            }
            MemoryApi.Embeddings embedded;
            try {
                embedded = MemoryApi.embed(context, characterId, texts, false);
            } catch (MemoryApi.MemoryException error) {
                // A pause signal turns on the global gate, so later indexAsync calls only mark the
                // backlog; other failures are logged. Either way the run stops with false, and the
                // listener counter, if any, records the error.
                if (error.indexPaused) {
                    MemoryIndexGate.setPaused(context, true);
                    MemoryIndexGate.markBacklog(context);
                    NetworkMonitor.step(characterId, "长期记忆入库：向量候补中，暂不入库");
                } else {
                    NetworkMonitor.error(characterId, "长期记忆入库失败", error.getMessage());
                }
                if (counter != null) {
                    counter.failure = error;
                }
                return false;
            }
            synchronized (lock(context, characterId)) {
                State state = loadState(context, characterId);
                if (!embedded.model.equals(state.model) || embedded.dimension != state.dimension) {
                    // A different model or dimension invalidates every stored vector.
                    if (!state.model.isEmpty() || !state.indexed.isEmpty()) {
                        AppStorage.deleteMemoryVectorFiles(context, characterId);
                        WeekCentroids.clear(context, characterId);
                        state.indexed.clear();
                        remaining = true;
                    }
                    state.model = embedded.model;
                    state.dimension = embedded.dimension;
                }
                Map<String, StringBuilder> lines = new LinkedHashMap<>();
                // Message vectors per week file, for the weekly centroids.
                Map<String, List<float[]>> weekVectors = new LinkedHashMap<>();
                // Vector files that existed before this batch.
                Set<String> preexisting = new HashSet<>();
                try {
                    preexisting.addAll(AppStorage.listMemoryVectorFiles(context, characterId));
                } catch (Exception ignored) {
                }
                // The loop index is used both for the batch and for embedded.encoded and
                // embedded.vectors, so the embedding results must come back in input order.
                for (int index = 0; index < batch.size(); index++) {
                    Entry entry = batch.get(index);
                    // Entries already in the indexed set when the lock is taken are skipped, so
                    // this path writes no second row for an id.
                    if (state.indexed.contains(entry.id)) {
                        continue;
                    }
                    // Row keys: id, k (kind), r (role), t (time), x (clipped text) and v (encoded
                    // vector). vectorCandidates reads id, k and v back.
                    JSONObject row = new JSONObject()
                            .put("id", entry.id).put("k", entry.kind).put("r", entry.role)
                            .put("t", entry.timestamp).put("x", MemoryApi.clip(entry.text))
                            .put("v", embedded.encoded.get(index));
                    // Rows go to the week of each entry's own timestamp, so an import dated long
                    // ago lands in that old week's file, not the current one.
                    lines.computeIfAbsent(weekFile(entry.timestamp), ignored -> new StringBuilder())
                            .append(row.toString()).append('\n');
                    // Only message vectors feed the weekly centroids.
                    if (KIND_MESSAGE.equals(entry.kind) && index < embedded.vectors.size()) {
                        weekVectors.computeIfAbsent(weekFile(entry.timestamp), ignored -> new ArrayList<>())
                                .add(embedded.vectors.get(index));
                    }
                    state.indexed.add(entry.id);
                }
                for (Map.Entry<String, StringBuilder> group : lines.entrySet()) {
                    // Appending happens before saveState, so the indexed marks are persisted only
                    // after their rows are on disk.
                    AppStorage.appendMemoryFile(context, characterId, group.getKey(), group.getValue().toString());
                }
                saveState(context, characterId, state);
                // Centroid update failures are logged and do not affect indexing.
                for (Map.Entry<String, List<float[]>> week : weekVectors.entrySet()) {
                    try {
                        WeekCentroids.add(context, characterId, week.getKey(), state.model, state.dimension,
                                week.getValue(), !preexisting.contains(WeekCentroids.fileName(week.getKey())));
                    } catch (Exception error) {
                        NetworkMonitor.error(characterId, "每周向量质心更新失败（不影响入库）",
                                String.valueOf(error.getMessage()));
                    }
                }
            }
            if (counter != null) {
                // Advances by the whole batch size, including entries skipped as already indexed.
                counter.advance(batch.size());
            }
        }
        NetworkMonitor.step(characterId, "长期记忆入库完成：" + pending.size() + " 条" + (remaining ? "，还有剩余，继续排队" : ""));
        return remaining;
    }

    // Indexes the pending entries of every character except the guide, reporting progress to the
    // listener; stops at the first failure.
    static void backfillAsync(Context context, BackfillListener listener) {
        Context app = context.getApplicationContext();
        INDEXER.execute(() -> {
            Backfill counter = new Backfill(listener);
            try {
                List<String> characterIds = new ArrayList<>();
                for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(app)) {
                    if (summary.id == null || summary.id.isEmpty() || OnboardingGuide.isGuideCharacter(app, summary.id)) {
                        continue;
                    }
                    characterIds.add(summary.id);
                    // Every character's pending count is summed before any indexing, so onCounted
                    // receives the grand total; characters are then drained one after another.
                    counter.total += pendingEntries(app, summary.id).size();
                }
                listener.onCounted(counter.total);
                if (counter.total > 0) {
                    NetworkMonitor.step("", "补齐向量积压：共 " + counter.total + " 条");
                    for (String characterId : characterIds) {
                        while (counter.failure == null && indexPending(app, characterId, counter)) {
                            // Drain this character completely before moving on.
                        }
                        // The first failure ends the whole backfill, leaving later characters
                        // untouched.
                        if (counter.failure != null) {
                            break;
                        }
                    }
                }
            } catch (Exception error) {
                if (counter.failure == null) {
                    counter.failure = new MemoryApi.MemoryException(error.getMessage() == null
                            ? "本地记忆文件读写失败" : error.getMessage(), false);
                }
            }
            listener.onFinished(counter.done, counter.total, counter.failure);
        });
    }

    private static void ensureFormat(Context context, String characterId) throws Exception {
        synchronized (lock(context, characterId)) {
            State state = loadState(context, characterId);
            // Stored formats at or above the current one need nothing.
            if (state.format >= FORMAT_VERSION) {
                return;
            }
            // With nothing indexed there is nothing to rebuild, and only the format number is
            // raised.
            if (!state.indexed.isEmpty()) {
                // Older vectors were embedded from text without the time prefix; rebuild them all.
                AppStorage.deleteMemoryVectorFiles(context, characterId);
                state.indexed.clear();
                NetworkMonitor.step(characterId, "长期记忆：入库文本改为带时间，重建向量");
            }
            state.format = FORMAT_VERSION;
            saveState(context, characterId, state);
        }
    }

    // The indexable text of a sent or received message: the text of a text message or a voice
    // transcript; null otherwise.
    static String indexText(ChatStore.Message message) {
        // Only sent or received messages qualify. An outgoing image gives null, and a voice
        // message gives its trimmed transcript, or null when that is blank.
        if (!"outgoing".equals(message.direction) && !"incoming".equals(message.direction)) {
            return null;
        }
        String text = "text".equals(message.type) ? message.content : message.isVoice() ? message.transcript : null;
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }

    // Model and dimension of the stored vectors; empty and 0 before the first embed.
    static String vectorModel(Context context, String characterId) {
        synchronized (lock(context, characterId)) {
            // Reads state.json fresh on each call; nothing is cached.
            return loadState(context, characterId).model;
        }
    }

    static int vectorDimension(Context context, String characterId) {
        synchronized (lock(context, characterId)) {
            return loadState(context, characterId).dimension;
        }
    }

    // Vector file of the week (starting Monday) that contains the timestamp.
    static String weekFile(long timestamp) {
        // Uses the default time zone. For a Wednesday, DAY_OF_WEEK is 4, so (4+5)%7 = 2 and the
        // date moves back two days to Monday. A Sunday (1) moves back 6 days, so it belongs to the
        // week that began on the preceding Monday.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday=0 … Sunday=6
        calendar.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
        return String.format(Locale.US, "vectors/%04d-%02d-%02d.jsonl",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    // Keyword hits and vector neighbours are merged, then reranked; when reranking fails the candidates
    // are ordered by keyword hits and similarity. `extraExcluded` hides further message ids for this
    // call only.
    private static Ranking rank(Context context, String characterId, List<String> keywords, Set<String> extraExcluded, int limit) throws Exception {
        Ranking ranking = new Ranking();
        State indexState;
        synchronized (lock(context, characterId)) {
            indexState = loadState(context, characterId);
        }
        Set<String> excluded = excludedIds(context, characterId, indexState);
        // The list returned by VoiceCallStore.context is the one searched. Its positions are the
        // ones resultPayload later uses for context windows.
        List<ChatStore.Message> messages = VoiceCallStore.context(context, characterId,
                ChatStore.getMessages(context, characterId));
        Map<String, Integer> indexById = new HashMap<>();
        for (int index = 0; index < messages.size(); index++) {
            indexById.put(messages.get(index).id, index);
        }
        ranking.messages = messages;
        ranking.positions = indexById;
        Map<String, Note> notesById = new LinkedHashMap<>();
        for (Note note : loadNotes(context, characterId)) {
            notesById.put(note.id, note);
        }
        Map<String, Upload> uploads = new LinkedHashMap<>();
        for (Upload upload : loadUploads(context, characterId)) {
            if (!excluded.contains(upload.id)) {
                uploads.put(upload.id, upload);
            }
        }

        Map<String, Candidate> candidatesById = new LinkedHashMap<>();
        List<Candidate> keywordCandidates = new ArrayList<>();
        // Messages are scanned newest first, and both persisted and call-only exclusions are
        // skipped. Notes are not filtered by exclusion.
        for (int index = messages.size() - 1; index >= 0; index--) {
            ChatStore.Message message = messages.get(index);
            String text = indexText(message);
            if (text == null || excluded.contains(message.id) || extraExcluded.contains(message.id)) {
                continue;
            }
            int hits = keywordHits(text, keywords);
            if (hits > 0) {
                keywordCandidates.add(Candidate.message(message, text, hits));
            }
        }
        for (Note note : notesById.values()) {
            int hits = keywordHits(note.content, keywords);
            if (hits > 0) {
                keywordCandidates.add(Candidate.note(note, hits));
            }
        }
        for (Upload upload : uploads.values()) {
            int hits = keywordHits(upload.text, keywords);
            if (hits > 0) {
                keywordCandidates.add(Candidate.upload(upload, hits));
            }
        }
        // Most hits first, newest first on ties.
        Collections.sort(keywordCandidates, (left, right) -> {
            if (left.hits != right.hits) {
                return Integer.compare(right.hits, left.hits);
            }
            return Long.compare(right.timestamp, left.timestamp);
        });
        // candidatesById keeps insertion order: the top 60 keyword matches first, then vector-only
        // candidates.
        for (int index = 0; index < keywordCandidates.size() && index < KEYWORD_CANDIDATES; index++) {
            Candidate candidate = keywordCandidates.get(index);
            candidatesById.put(candidate.id, candidate);
        }
        NetworkMonitor.step(characterId, "查询记忆：关键词 " + keywords + " 命中 " + keywordCandidates.size() + " 条");

        try {
            // The query embedded is all keywords joined by spaces, and the reranker gets the same
            // string.
            MemoryApi.Embeddings queryEmbeddings = MemoryApi.embed(context, characterId, Collections.singletonList(String.join(" ", keywords)), true);
            ranking.fish += queryEmbeddings.fishCharged;
            ranking.queryVector = queryEmbeddings.vectors.isEmpty() ? null : queryEmbeddings.vectors.get(0);
            ranking.queryModel = queryEmbeddings.model;
            // A vector row that is also a keyword match keeps the keyword candidate and only gains
            // its similarity, so its hit count survives.
            for (Candidate candidate : vectorCandidates(context, characterId, queryEmbeddings.vectors.get(0), messages, indexById, notesById, uploads, excluded, extraExcluded)) {
                Candidate existing = candidatesById.get(candidate.id);
                if (existing == null) {
                    candidatesById.put(candidate.id, candidate);
                } else {
                    existing.similarity = candidate.similarity;
                }
            }
            NetworkMonitor.step(characterId, "查询记忆：合并向量召回后候选 " + candidatesById.size() + " 条");
        } catch (MemoryApi.MemoryException error) {
            ranking.degraded = true;
            NetworkMonitor.error(characterId, "查询记忆：向量召回失败，只用关键词", error.getMessage());
        }
        // Neither step found anything, so the ranking returns with an empty selection and whatever
        // fish was charged.
        if (candidatesById.isEmpty()) {
            return ranking;
        }

        List<Candidate> candidates = new ArrayList<>(candidatesById.values());
        // Only the first RERANK_MAX_DOCUMENTS candidates in insertion order are judged, so keyword
        // matches take precedence over vector-only ones when the pool overflows.
        List<Candidate> reranked = candidates.size() > MemoryApi.RERANK_MAX_DOCUMENTS ? candidates.subList(0, MemoryApi.RERANK_MAX_DOCUMENTS) : candidates;
        List<Candidate> selected = ranking.selected;
        try {
            List<String> rerankTexts = new ArrayList<>();
            for (Candidate candidate : reranked) {
                rerankTexts.add(candidate.rerankText());
            }
            // Requests twice the result limit. Every returned score is recorded, selected or not,
            // so the recall hints see them all.
            MemoryApi.Reranked result = MemoryApi.rerank(context, characterId, String.join(" ", keywords), rerankTexts, limit * 2);
            ranking.fish += result.fishCharged;
            for (MemoryApi.Ranked item : result.results) {
                ranking.rerankScores.put(reranked.get(item.index).id, item.score);
            }
            for (MemoryApi.Ranked item : result.results) {
                if (selected.size() >= limit) {
                    break;
                }
                Candidate candidate = reranked.get(item.index);
                // With a limit of 6 and results scored 0.4, 0.08 (3 hits), 0.05 (no hits) and 0.2:
                // 0.4 is taken, 0.08 fills the second slot through its keyword hits, 0.05 is
                // skipped, and 0.2 is taken.
                if (item.score >= MIN_RERANK_SCORE || (selected.size() < 2 && candidate.hits > 0)) {
                    candidate.score = item.score;
                    selected.add(candidate);
                }
            }
            NetworkMonitor.step(characterId, "查询记忆：重排序 " + reranked.size() + " 条，选中 " + selected.size() + " 条");
            return ranking;
        } catch (MemoryApi.MemoryException error) {
            ranking.degraded = true;
            NetworkMonitor.error(characterId, "查询记忆：重排序失败，按关键词排序", error.getMessage());
        }
        // The fallback sorts the reranked slice in place, by keyword hits and then by similarity.
        Collections.sort(reranked, (left, right) -> {
            if (left.hits != right.hits) {
                return Integer.compare(right.hits, left.hits);
            }
            return Double.compare(right.similarity, left.similarity);
        });
        for (Candidate candidate : reranked) {
            if (selected.size() >= limit) {
                break;
            }
            // A vector-only candidate at 0.42 is skipped and one at 0.55 is kept; keyword matches
            // are always eligible. Their score becomes the similarity, which is 0 for keyword-only
            // candidates.
            if (candidate.hits <= 0 && !(candidate.similarity >= 0.5)) {
                continue;
            }
            candidate.score = candidate.similarity;
            selected.add(candidate);
        }
        return ranking;
    }

    // The search_memory tool. With recall v2 enabled its payload answers; otherwise v2 runs in the
    // shadow and the selected messages are returned with their context.
    static SearchResult search(Context context, String characterId, List<String> keywords, Set<String> excluded) {
        double fish = 0;
        try {
            // When no keyword survives cleaning, the call returns an error payload without any
            // remote calls.
            List<String> terms = cleanKeywords(keywords);
            if (terms.isEmpty()) {
                return new SearchResult(new JSONObject().put("found", 0).put("error", "请至少提供一个关键词"),
                        "未检索：没有关键词", fish);
            }
            int resultLimit = ChatStore.getMemoryResultLimit(context, characterId);
            Ranking ranking = rank(context, characterId, terms, excluded, resultLimit);
            fish = ranking.fish;
            List<String> selectedIds = new ArrayList<>();
            for (Candidate candidate : ranking.selected) {
                selectedIds.add(candidate.id);
            }
            // The hints reuse rank()'s query vector, its model and the rerank scores.
            MemoryRecall.Hints hints = MemoryRecall.Hints.of(ranking.queryVector, ranking.queryModel,
                    ranking.rerankScores);
            // When v2 is enabled and returns a payload, that payload answers and the v1 selection
            // is discarded; a null result falls through to the v1 payload. hints.fish is read only
            // after searchV2 returns.
            if (MemoryRecall.enabled(context, characterId)) {
                JSONObject v2 = MemoryRecall.searchV2(context, characterId, terms, excluded,
                        selectedIds, hints);
                fish += hints.fish;
                if (v2 != null) {
                    return new SearchResult(v2, "找到 " + v2.optInt("found") + " 段相关记忆（召回 v2）", fish);
                }
            } else {
                MemoryRecall.shadowAsync(context, characterId, terms, excluded, selectedIds, hints);
            }
            if (ranking.selected.isEmpty()) {
                return new SearchResult(new JSONObject().put("found", 0).put("keywords", new JSONArray(terms)).put("message", "没有找到相关的记忆"),
                        "没有找到相关记忆", fish);
            }
            JSONObject payload = resultPayload(ranking.selected, ranking.messages, ranking.positions, excluded, terms,
                    Math.min(16000, Math.max(RESULT_TOTAL_CHARS, resultLimit * 1000)));
            if (ranking.degraded) {
                payload.put("note", "检索服务暂时不可用，本次结果只按关键词匹配，可能不完整");
            }
            // found counts result blocks; a merged chat block holding several matches counts once.
            int found = payload.optJSONArray("results") == null ? 0 : payload.optJSONArray("results").length();
            return new SearchResult(payload, found == 0 ? "没有找到相关记忆" : "找到 " + found + " 条相关记忆", fish);
        } catch (Exception error) {
            NetworkMonitor.error(characterId, "查询记忆失败", String.valueOf(error.getMessage()));
            JSONObject payload = new JSONObject();
            try {
                payload.put("found", 0).put("error", "检索失败");
            } catch (Exception ignored) {
            }
            return new SearchResult(payload, "检索失败", fish);
        }
    }

    // Search typed by a person: the query is split on whitespace, commas and semicolons, then ranked by
    // the same rank() the tool uses.
    static UserSearch userSearch(Context context, String characterId, String query) {
        UserSearch search = new UserSearch();
        String raw = query == null ? "" : query.trim();
        if (raw.isEmpty()) {
            return search;
        }
        List<String> tokens = new ArrayList<>();
        // Splits on whitespace, ASCII and full-width commas, the ideographic comma, and ASCII and
        // full-width semicolons, so "cat, 咖啡；旅行" gives three keywords.
        for (String token : raw.split("[\\s,，、;；]+")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        // Input made only of separators, such as ",,", yields no tokens, and the raw string
        // becomes the single keyword.
        if (tokens.isEmpty()) {
            tokens.add(raw);
        }
        try {
            // Only the persisted and transient exclusions apply here, and no context messages are
            // attached to hits.
            Ranking ranking = rank(context, characterId, cleanKeywords(tokens), Collections.emptySet(), ChatStore.getMemoryResultLimit(context, characterId));
            search.degraded = ranking.degraded;
            search.fish = ranking.fish;
            for (Candidate candidate : ranking.selected) {
                search.hits.add(new Hit(candidate));
            }
        } catch (Exception error) {
            search.error = error.getMessage() == null ? "检索失败" : error.getMessage();
        }
        return search;
    }

    // Counts of indexed items, non-excluded uploads and pending entries; best effort.
    static Stats stats(Context context, String characterId) {
        Stats stats = new Stats();
        try {
            State state;
            synchronized (lock(context, characterId)) {
                state = loadState(context, characterId);
            }
            Set<String> excluded = excludedIds(context, characterId, state);
            // indexed counts through items(), so excluded messages and uploads are left out while
            // notes always count.
            for (Item item : items(context, characterId, null)) {
                if (item.indexed) {
                    stats.indexed++;
                }
            }
            for (Upload upload : loadUploads(context, characterId)) {
                if (!excluded.contains(upload.id)) {
                    stats.uploads++;
                }
            }
            // pending is counted last, so an earlier failure leaves it 0.
            stats.pending = pendingEntries(context, characterId).size();
        } catch (Exception ignored) {
        }
        return stats;
    }

    // One browsable memory entry.
    static final class Item {
        final String id;
        final String kind;
        final String speaker;
        final long timestamp;
        final String text;
        final boolean indexed;
        // Upload batch and source; empty for messages and notes.
        final String batch;
        /**
         * Empty strings, not null, for messages and notes, so callers can display them directly.
         */
        final String source;

        Item(String id, String kind, String speaker, long timestamp, String text, boolean indexed,
             String batch, String source) {
            this.id = id;
            this.kind = kind;
            this.speaker = speaker;
            this.timestamp = timestamp;
            this.text = text;
            this.indexed = indexed;
            this.batch = batch;
            this.source = source;
        }
    }

    // Entries of one kind ("m" messages, "n" notes, "u" uploads; null for all), newest first; excluded
    // messages and uploads are left out.
    static List<Item> items(Context context, String characterId, String kind) {
        List<Item> items = new ArrayList<>();
        try {
            State state;
            synchronized (lock(context, characterId)) {
                state = loadState(context, characterId);
            }
            Set<String> excluded = excludedIds(context, characterId, state);
            if (kind == null || KIND_MESSAGE.equals(kind)) {
                for (ChatStore.Message message : ChatStore.getMessages(context, characterId)) {
                    String text = indexText(message);
                    // Speaker labels match those used for rerank and result payloads for the same
                    // direction.
                    if (text != null && !excluded.contains(message.id)) {
                        items.add(new Item(message.id, KIND_MESSAGE, "outgoing".equals(message.direction) ? "用户" : "你",
                                message.timestamp, text, state.indexed.contains(message.id), "", ""));
                    }
                }
            }
            if (kind == null || KIND_NOTE.equals(kind)) {
                for (Note note : loadNotes(context, characterId)) {
                    items.add(new Item(note.id, KIND_NOTE, "笔记", note.createdAt, note.content, state.indexed.contains(note.id), "", ""));
                }
            }
            if (kind == null || KIND_UPLOAD.equals(kind)) {
                for (Upload upload : loadUploads(context, characterId)) {
                    if (!excluded.contains(upload.id)) {
                        items.add(new Item(upload.id, KIND_UPLOAD, "记忆", upload.createdAt, upload.text, state.indexed.contains(upload.id), upload.batch, upload.source));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Runs even after a failure, so a partial list is still returned newest first.
        Collections.sort(items, (first, second) -> Long.compare(second.timestamp, first.timestamp));
        return items;
    }

    // Notes and uploads are deleted; messages are only excluded from recall.
    static boolean forget(Context context, String characterId, Item item) {
        if (KIND_NOTE.equals(item.kind)) {
            return deleteNote(context, characterId, item.id);
        }
        if (KIND_UPLOAD.equals(item.kind)) {
            return deleteUploads(context, characterId, item.id, null) > 0;
        }
        // Messages stay in the chat store; they are only hidden, and true is returned without
        // checking that the id exists.
        excludeAsync(context, characterId, Collections.singleton(item.id));
        return true;
    }

    private static List<String> cleanKeywords(List<String> keywords) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        if (keywords != null) {
            for (String keyword : keywords) {
                String value = keyword == null ? "" : keyword.trim();
                if (value.isEmpty()) {
                    continue;
                }
                // Example: ["  Coffee ", "coffee", "", null, a 40-char word] gives "Coffee",
                // "coffee" and the word's first 30 chars. Deduplication is exact, so terms
                // differing only in case both stay.
                if (value.length() > 30) {
                    value = value.substring(0, 30);
                }
                unique.add(value);
                if (unique.size() >= MAX_KEYWORDS) {
                    break;
                }
            }
        }
        return new ArrayList<>(unique);
    }

    private static int keywordHits(String text, List<String> keywords) {
        // Counts distinct keywords contained in the text, not occurrences, case-insensitively in
        // the root locale. "Coffee at noon" with ["coffee", "tea"] scores 1.
        String lower = text.toLowerCase(Locale.ROOT);
        int hits = 0;
        for (String keyword : keywords) {
            if (lower.contains(keyword.toLowerCase(Locale.ROOT))) {
                hits++;
            }
        }
        return hits;
    }

    // The VECTOR_CANDIDATES rows most similar to the query. Files are scanned from the last one back,
    // and only the first row seen for an id counts.
    private static List<Candidate> vectorCandidates(Context context, String characterId, float[] query,
                                                    List<ChatStore.Message> messages, Map<String, Integer> indexById,
                                                    Map<String, Note> notesById, Map<String, Upload> uploads,
                                                    Set<String> excluded, Set<String> extraExcluded) throws Exception {
        // A min-heap on similarity: the weakest retained row sits at the head and is evicted
        // first.
        PriorityQueue<Candidate> top = new PriorityQueue<>((left, right) -> Double.compare(left.similarity, right.similarity));
        Set<String> seen = new HashSet<>();
        List<String> files = AppStorage.listMemoryVectorFiles(context, characterId);
        for (int fileIndex = files.size() - 1; fileIndex >= 0; fileIndex--) {
            InputStream stream = AppStorage.openMemoryFile(context, characterId, "vectors/" + files.get(fileIndex));
            if (stream == null) {
                continue;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    JSONObject row;
                    try {
                        row = new JSONObject(line);
                    } catch (Exception ignored) {
                        continue;
                    }
                    String id = row.optString("id");
                    // An id is marked seen before any other check, so if its first row is excluded
                    // or unusable, later rows for that id are ignored too.
                    if (id.isEmpty() || !seen.add(id) || excluded.contains(id) || extraExcluded.contains(id)) {
                        continue;
                    }
                    Candidate candidate;
                    if (KIND_NOTE.equals(row.optString("k"))) {
                        Note note = notesById.get(id);
                        if (note == null) {
                            continue;
                        }
                        candidate = Candidate.note(note, 0);
                    } else if (KIND_UPLOAD.equals(row.optString("k"))) {
                        Upload upload = uploads.get(id);
                        if (upload == null) {
                            continue;
                        }
                        candidate = Candidate.upload(upload, 0);
                    } else {
                        Integer messageIndex = indexById.get(id);
                        if (messageIndex == null) {
                            continue;
                        }
                        ChatStore.Message message = messages.get(messageIndex);
                        String text = indexText(message);
                        if (text == null) {
                            continue;
                        }
                        candidate = Candidate.message(message, text, 0);
                    }
                    // The row is decoded at the query's length, and rows that fail to decode are
                    // skipped.
                    float[] vector = MemoryApi.decode(row.optString("v"), query.length);
                    if (vector == null) {
                        continue;
                    }
                    // A plain dot product; no normalization is applied here.
                    double similarity = 0;
                    for (int index = 0; index < vector.length; index++) {
                        similarity += vector[index] * query[index];
                    }
                    candidate.similarity = similarity;
                    if (top.size() < VECTOR_CANDIDATES) {
                        top.add(candidate);
                    } else if (top.peek() != null && top.peek().similarity < similarity) {
                        top.poll();
                        top.add(candidate);
                    }
                }
            }
        }
        List<Candidate> candidates = new ArrayList<>(top);
        Collections.sort(candidates, (left, right) -> Double.compare(right.similarity, left.similarity));
        return candidates;
    }

    private static JSONObject resultPayload(List<Candidate> selected, List<ChatStore.Message> messages,
                                            Map<String, Integer> indexById, Set<String> excluded,
                                            List<String> keywords, int budget) throws Exception {
        List<int[]> ranges = new ArrayList<>();
        Set<String> messageHitIds = new HashSet<>();
        List<Candidate> itemHits = new ArrayList<>();
        for (Candidate candidate : selected) {
            if (candidate.note != null || candidate.upload != null) {
                itemHits.add(candidate);
                continue;
            }
            // Message hits missing from the searched list are dropped from the payload.
            Integer index = indexById.get(candidate.id);
            if (index == null) {
                continue;
            }
            messageHitIds.add(candidate.id);
            ranges.add(new int[]{Math.max(0, index - CONTEXT_BEFORE), Math.min(messages.size() - 1, index + CONTEXT_AFTER)});
        }
        Collections.sort(ranges, (left, right) -> Integer.compare(left[0], right[0]));
        List<int[]> merged = new ArrayList<>();
        for (int[] range : ranges) {
            int[] current = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Ranges that overlap or touch are merged. Hits at 10 and 15 give [8,12] and [13,17],
            // which merge into [8,17]; hits at 10 and 16 give [8,12] and [14,18], which stay
            // separate.
            if (current != null && range[0] <= current[1] + 1) {
                current[1] = Math.max(current[1], range[1]);
            } else {
                merged.add(new int[]{range[0], range[1]});
            }
        }
        // Chat blocks and note/memory blocks are collected, then ordered by time.
        List<JSONObject> blocks = new ArrayList<>();
        List<Long> blockStamps = new ArrayList<>();
        int totalChars = 0;
        for (int[] range : merged) {
            JSONArray messageRows = new JSONArray();
            long blockStart = 0;
            for (int index = range[0]; index <= range[1]; index++) {
                ChatStore.Message message = messages.get(index);
                // Only the caller's exclusion set is applied here. A matched message is shown even
                // if it is in that set.
                if (excluded.contains(message.id) && !messageHitIds.contains(message.id)) {
                    continue; // excluded context messages are not shown
                }
                String text = displayText(message);
                if (text == null) {
                    continue;
                }
                if (text.length() > RESULT_TEXT_CHARS) {
                    // A clipped message gets an ellipsis, and the budget counts the clipped
                    // length.
                    text = text.substring(0, RESULT_TEXT_CHARS) + "…";
                }
                JSONObject row = new JSONObject()
                        .put("time", formatTime(message.timestamp))
                        .put("speaker", "outgoing".equals(message.direction) ? "用户" : "你")
                        .put("text", text);
                if (messageHitIds.contains(message.id)) {
                    row.put("matched", true);
                }
                messageRows.put(row);
                totalChars += text.length();
                // 0 serves as "not yet set", so the block's time is that of its first shown
                // message.
                if (blockStart == 0) {
                    blockStart = message.timestamp;
                }
            }
            if (messageRows.length() == 0) {
                continue;
            }
            blocks.add(new JSONObject().put("type", "chat").put("messages", messageRows));
            blockStamps.add(blockStart);
            // The budget is checked after a block is added, so the last chat block can overshoot
            // it.
            if (totalChars > budget) {
                break;
            }
        }
        // Note and upload blocks follow the chat blocks, carry their full text, and are skipped
        // once the budget is exceeded.
        for (Candidate candidate : itemHits) {
            if (totalChars > budget) {
                break;
            }
            blocks.add(new JSONObject()
                    .put("type", candidate.upload != null ? "memory" : "note")
                    .put("recorded_at", formatTime(candidate.timestamp))
                    .put("content", candidate.text));
            blockStamps.add(candidate.timestamp);
            totalChars += candidate.text.length();
        }
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < blocks.size(); index++) {
            order.add(index);
        }
        // The sort is stable, so blocks with equal times keep their collection order.
        Collections.sort(order, (left, right) -> Long.compare(blockStamps.get(left), blockStamps.get(right)));
        JSONArray results = new JSONArray();
        for (int index : order) {
            results.put(blocks.get(index));
        }
        return new JSONObject().put("found", results.length()).put("keywords", new JSONArray(keywords)).put("results", results)
                .put("hint", "speaker 为“你”的是你当时说的话；matched 为命中的消息，其余是前后文。时间是消息的原始发送时间；type 为 memory 的是用户上传给你的记忆，recorded_at 是这段记忆的时间。");
    }

    // How a message reads in search results; null for notices and edit records, and for types with no
    // text or placeholder.
    private static String displayText(ChatStore.Message message) {
        // Notices and edit records are never shown, even inside a context window.
        if ("notice".equals(message.type)
                || "setting_edit".equals(message.type)
                || "profile_edit".equals(message.type)
                || "moment_notice".equals(message.type)) {
            return null;
        }
        String text = indexText(message);
        if (text != null) {
            return text;
        }
        if ("image".equals(message.type)) {
            return "[图片]";
        }
        if ("video".equals(message.type) || "file".equals(message.type)) {
            return message.preview();
        }
        if ("sticker".equals(message.type)) {
            return "[表情包]";
        }
        return message.isVoice() ? "[语音]" : null;
    }

    private static State loadState(Context context, String characterId) {
        State state = new State();
        try {
            String text = AppStorage.readMemoryFile(context, characterId, STATE_FILE);
            if (text != null && !text.trim().isEmpty()) {
                JSONObject object = new JSONObject(text);
                // A file without "format" reads as 1, which makes ensureFormat rebuild.
                state.format = object.optInt("format", 1);
                state.model = object.optString("model");
                state.dimension = object.optInt("dimension");
                JSONArray array = object.optJSONArray("indexed");
                for (int index = 0; array != null && index < array.length(); index++) {
                    state.indexed.add(array.optString(index));
                }
                JSONArray bust = object.optJSONArray("excluded");
                for (int index = 0; bust != null && index < bust.length(); index++) {
                    state.excluded.add(bust.optString(index));
                }
            }
        } catch (Exception ignored) {
        }
        return state;
    }

    private static void saveState(Context context, String characterId, State state) throws Exception {
        // HashSet iteration makes the array order in the file arbitrary.
        AppStorage.writeMemoryFile(context, characterId, STATE_FILE,
                new JSONObject().put("version", 1).put("format", state.format)
                        .put("model", state.model).put("dimension", state.dimension)
                        .put("indexed", new JSONArray(state.indexed)).put("excluded", new JSONArray(state.excluded)).toString());
    }

    private static Set<String> excludedIds(Context context, String characterId, State state) {
        // A new set on every call, so callers cannot change the state or the transient set through
        // it.
        Set<String> excluded = new HashSet<>(state.excluded);
        Set<String> transientIds = TRANSIENT_EXCLUDED.get(key(context, characterId));
        if (transientIds != null) {
            excluded.addAll(transientIds);
        }
        return excluded;
    }

    private static String key(Context context, String characterId) {
        // The user id is part of the key, so each signed-in user has separate locks, queue entries
        // and transient exclusions for the same character.
        return AuthSession.getUserId(context) + "|" + characterId;
    }

    private static Object lock(Context context, String characterId) {
        return LOCKS.computeIfAbsent(key(context, characterId), ignored -> new Object());
    }

    static String formatTime(long millis) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the default
        // time zone and minute precision.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    static String speakerLabel(String role) {
        // Any role other than memory, note and user, such as "assistant", gets the default label.
        switch (role) {
            case "memory": {
                return "记忆";
            }
            case "note": {
                return "笔记";
            }
            case "user": {
                return "用户";
            }
            default: {
                return "你";
            }
        }
    }
}
