package com.daldenia.cn;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

// v2 recall index. One SQLite FTS4 table plus a map table living in
// memory_fts.db.
final class RecallIndex {
    /** Foreground budget. A sync that runs out leaves a partial index behind. */
    static final long BUDGET_FOREGROUND_MS = 150;
    /** Budget for the background job. */
    static final long BUDGET_BACKGROUND_MS = 5_000;
    /** How long a foreground caller waits on the lock before giving up. */
    static final long FOREGROUND_WAIT_MS = 60;

    /** Messages written per transaction; the budget is checked between batches. */
    private static final int BATCH = 400;
    private static final int CACHE_CHARACTERS = 4;

    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "recall-index");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    // Every entry point takes this. Background callers wait for it; foreground
    // callers wait at most FOREGROUND_WAIT_MS and then give up.
    private static final ReentrantLock LOCK = new ReentrantLock();

    private static final class Entry {
        /** messageId -> { docid, fingerprint } */
        final Map<String, long[]> byMessage = new HashMap<>();
        /** docid -> messageId */
        final Map<Long, String> byDoc = new HashMap<>();
        /** True only after a sync covered the whole history. Until then
         *  the index must not answer. */
        boolean complete;
    }

    private static final Map<String, Entry> CACHE = new LinkedHashMap<String, Entry>(
            8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            return size() > CACHE_CHARACTERS;
        }
    };

    private static Store store;

    private static final class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context.getApplicationContext(), "memory_fts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE msg_map ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account INTEGER NOT NULL, "
                    + "character_id TEXT NOT NULL, "
                    + "message_id TEXT NOT NULL, "
                    + "ts INTEGER NOT NULL, "
                    + "hash INTEGER NOT NULL)");
            db.execSQL("CREATE UNIQUE INDEX msg_map_by_message "
                    + "ON msg_map (account, character_id, message_id)");
            db.execSQL("CREATE VIRTUAL TABLE msg_fts USING fts4"
                    + "(terms, tokenize=simple)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private RecallIndex() {
    }

    /** Prefix that scopes every indexed term to one account and character. */
    static String owner(int account, String characterId) {
        int code = (account + ":" + characterId).hashCode();
        return "o" + String.format(Locale.ROOT, "%08x", code) + "z";
    }

    /**
     * Search terms of a message: CJK letters as single chars and adjacent
     * pairs, and lowercased ASCII letter/digit runs that are at least two
     * chars long or start with a digit.
     */
    static List<String> docTerms(String input) {
        Set<String> terms = new LinkedHashSet<>();
        if (input == null || input.isEmpty()) {
            return new ArrayList<>(terms);
        }
        StringBuilder cjk = new StringBuilder();
        StringBuilder ascii = new StringBuilder();
        for (int i = 0; i <= input.length(); i++) {
            char ch = i < input.length() ? input.charAt(i) : ' ';
            boolean cjkChar = TokenEstimator.isCjk(ch) && Character.isLetter(ch);
            boolean asciiChar = ch < 0x80 && Character.isLetterOrDigit(ch);
            if (cjkChar) {
                cjk.append(ch);
            } else if (cjk.length() > 0) {
                addCjk(cjk, terms);
                cjk.setLength(0);
            }
            if (asciiChar) {
                ascii.append(Character.toLowerCase(ch));
            } else if (ascii.length() > 0) {
                String run = ascii.toString();
                if (run.length() >= 2 || Character.isDigit(run.charAt(0))) {
                    terms.add(run);
                }
                ascii.setLength(0);
            }
        }
        return new ArrayList<>(terms);
    }

    private static void addCjk(StringBuilder run, Set<String> terms) {
        for (int i = 0; i < run.length(); i++) {
            terms.add(String.valueOf(run.charAt(i)));
            if (i + 1 < run.length()) {
                terms.add(run.substring(i, i + 2));
            }
        }
    }

    /** The stored FTS text of a doc: each term prefixed with the owner,
     *  separated by spaces. */
    static String docText(String owner, List<String> terms) {
        StringBuilder out = new StringBuilder(terms.size() * (owner.length() + 3));
        for (String term : terms) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(owner).append(term);
        }
        return out.toString();
    }

    /** Content fingerprint. Deterministic so the same text always yields the
     *  same value across runs. */
    static long fingerprint(String type, String content) {
        String material = (type == null ? "" : type) + "\u0001"
                + (content == null ? "" : content);
        long hash = 1125899906842597L;
        for (int i = 0; i < material.length(); i++) {
            hash = 31L * hash + material.charAt(i);
        }
        return hash;
    }

    /** True when the term is non-empty and has no ASCII char other than
     *  letters and digits, so it can go into MATCH as is. */
    static boolean matchable(String term) {
        if (term == null || term.isEmpty()) {
            return false;
        }
        for (int i = 0; i < term.length(); i++) {
            char ch = term.charAt(i);
            if (ch < 0x80 && !Character.isLetterOrDigit(ch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexes every message not already indexed or changed since, for at most
     * budgetMs. Returns true ONLY when the whole history is covered; a false
     * means there is more to do next call and nothing already done is lost.
     *
     * Once everything is indexed it also drops docs whose message is gone.
     */
    static boolean sync(Context context, String characterId,
                        List<ChatStore.Message> messages, long budgetMs) {
        if (context == null || characterId == null || messages == null) {
            return false;
        }
        long deadline = System.currentTimeMillis() + Math.max(1, budgetMs);
        Context app = context.getApplicationContext();
        int account = AuthSession.getUserId(app);
        String key = account + ":" + characterId;
        String ownerPrefix = owner(account, characterId);

        if (!acquire(budgetMs > BUDGET_FOREGROUND_MS)) {
            return false;
        }
        try {
            SQLiteDatabase db = db(app);
            Entry state = CACHE.get(key);
            if (state == null) {
                state = load(db, account, characterId);
                CACHE.put(key, state);
            }
            List<ChatStore.Message> work = new ArrayList<>();
            Set<String> seen = new HashSet<>(messages.size() * 2);
            for (ChatStore.Message message : messages) {
                if (message == null || message.id == null || message.id.isEmpty()) {
                    continue;
                }
                seen.add(message.id);
                long[] existing = state.byMessage.get(message.id);
                String text = message.isVoice() ? message.transcript : message.content;
                long fingerprint = fingerprint(message.type, text);
                if (existing != null && existing[1] == fingerprint) {
                    continue;
                }
                work.add(message);
            }
            List<String> orphans = new ArrayList<>();
            for (String messageId : state.byMessage.keySet()) {
                if (!seen.contains(messageId)) {
                    orphans.add(messageId);
                }
            }
            if (work.isEmpty() && orphans.isEmpty()) {
                // Nothing to insert and nothing to remove.
                state.complete = true;
                return true;
            }
            SQLiteStatement insertMap = db.compileStatement(
                    "INSERT INTO msg_map (account, character_id, message_id, ts, hash)"
                            + " VALUES (?, ?, ?, ?, ?)");
            SQLiteStatement insertFts = db.compileStatement(
                    "INSERT INTO msg_fts (docid, terms) VALUES (?, ?)");
            boolean finished = true;
            int index = 0;
            try {
                while (index < work.size()) {
                    if (System.currentTimeMillis() >= deadline) {
                        finished = false;
                        break;
                    }
                    db.beginTransaction();
                    try {
                        int end = Math.min(work.size(), index + BATCH);
                        for (; index < end; index++) {
                            ChatStore.Message message = work.get(index);
                            long[] prior = state.byMessage.get(message.id);
                            if (prior != null) {
                                // Edited message: replace rather than duplicate.
                                remove(db, state, message.id, prior[0]);
                            }
                            String text = message.isVoice() ? message.transcript : message.content;
                            long fingerprint = fingerprint(message.type, text);
                            insertMap.bindLong(1, account);
                            insertMap.bindString(2, characterId);
                            insertMap.bindString(3, message.id);
                            insertMap.bindLong(4, message.timestamp);
                            insertMap.bindLong(5, fingerprint);
                            long docId = insertMap.executeInsert();
                            insertMap.clearBindings();
                            if (docId <= 0) {
                                continue;
                            }
                            insertFts.bindLong(1, docId);
                            insertFts.bindString(2, docText(ownerPrefix,
                                    docTerms(text)));
                            insertFts.executeInsert();
                            insertFts.clearBindings();
                            state.byMessage.put(message.id, new long[]{docId, fingerprint});
                            state.byDoc.put(docId, message.id);
                        }
                        db.setTransactionSuccessful();
                    } catch (RuntimeException error) {
                        CACHE.remove(key);
                        throw error;
                    } finally {
                        db.endTransaction();
                    }
                }
            } finally {
                insertMap.close();
                insertFts.close();
            }
            if (index < work.size()) {
                finished = false;
            }
            if (finished && !orphans.isEmpty()) {
                db.beginTransaction();
                try {
                    for (String messageId : orphans) {
                        long[] orphan = state.byMessage.get(messageId);
                        if (orphan != null) {
                            remove(db, state, messageId, orphan[0]);
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (RuntimeException error) {
                    CACHE.remove(key);
                    throw error;
                } finally {
                    db.endTransaction();
                }
            }
            state.complete = finished;
            return finished;
        } finally {
            LOCK.unlock();
        }
    }

    private static boolean acquire(boolean background) {
        if (background) {
            LOCK.lock();
            return true;
        }
        try {
            return LOCK.tryLock(FOREGROUND_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void remove(SQLiteDatabase db, Entry state,
                               String messageId, long docId) {
        db.execSQL("DELETE FROM msg_fts WHERE docid = ?", new Object[]{docId});
        db.execSQL("DELETE FROM msg_map WHERE id = ?", new Object[]{docId});
        state.byMessage.remove(messageId);
        state.byDoc.remove(docId);
    }

    private static Entry load(SQLiteDatabase db, int account, String characterId) {
        Entry state = new Entry();
        try (Cursor cursor = db.rawQuery(
                "SELECT id, message_id, hash FROM msg_map"
                        + " WHERE account = ? AND character_id = ?",
                new String[]{String.valueOf(account), characterId})) {
            while (cursor.moveToNext()) {
                long docId = cursor.getLong(0);
                String messageId = cursor.getString(1);
                state.byMessage.put(messageId, new long[]{docId, cursor.getLong(2)});
                state.byDoc.put(docId, messageId);
            }
        }
        return state;
    }

    /** Best-effort background completion. Never blocks the caller. */
    static void syncAsync(Context context, String characterId) {
        if (context == null || characterId == null) {
            return;
        }
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            if (!MemoryRecall.enabled(app, characterId)) {
                // Recall is off for this character.
                return;
            }
            try {
                long started = System.currentTimeMillis();
                List<ChatStore.Message> messages =
                        ChatStore.getMessages(app, characterId);
                boolean complete = sync(app, characterId, messages, BUDGET_BACKGROUND_MS);
                int builtCentroids = WeekCentroids.rebuildMissing(
                        app, characterId, MemoryStore.vectorModel(app, characterId),
                        MemoryStore.vectorDimension(app, characterId),
                        12);
                if (builtCentroids > 0) {
                    NetworkMonitor.step(characterId,
                            "召回 v2：补建每周向量质心 " + builtCentroids + " 周");
                }
                NetworkMonitor.step(characterId, "召回 v2 索引："
                        + (complete ? "已补全" : "补了一部分，下次继续") + "，"
                        + (System.currentTimeMillis() - started) + " ms");
            } catch (Exception error) {
                NetworkMonitor.error(characterId, "召回 v2 索引补建失败",
                        String.valueOf(error.getMessage()));
            }
        });
    }

    /**
     * messageId -> share of the recall terms that matched it. An empty map
     * for no terms. Returns null when a term is not matchable, when the
     * index is not complete, or when the lock is not free in time.
     */
    static Map<String, Double> scores(Context context, String characterId,
                                      List<String> rawTerms) {
        if (rawTerms == null || rawTerms.isEmpty()) {
            return new HashMap<>();
        }
        for (String term : rawTerms) {
            if (!matchable(term)) {
                return null;
            }
        }
        Context app = context.getApplicationContext();
        int account = AuthSession.getUserId(app);
        String owner = owner(account, characterId);
        Map<String, Integer> counts = new HashMap<>();
        if (!acquire(false)) {
            return null;
        }
        try {
            Entry state = CACHE.get(account + ":" + characterId);
            if (state == null || !state.complete) {
                return null;
            }
            SQLiteDatabase db = db(app);
            for (String term : rawTerms) {
                try (Cursor cursor = db.rawQuery(
                        "SELECT docid FROM msg_fts WHERE msg_fts MATCH ?",
                        new String[]{owner + term})) {
                    while (cursor.moveToNext()) {
                        String messageId = state.byDoc.get(cursor.getLong(0));
                        if (messageId != null) {
                            counts.merge(messageId, 1, Integer::sum);
                        }
                    }
                }
            }
        } finally {
            LOCK.unlock();
        }
        Map<String, Double> scores = new HashMap<>(counts.size() * 2);
        double total = rawTerms.size();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            scores.put(entry.getKey(), entry.getValue() / total);
        }
        return scores;
    }

    /** Indexed docs for a character. -1 when the lock is busy right now. */
    static int count(Context context, String characterId) {
        Context app = context.getApplicationContext();
        int account = AuthSession.getUserId(app);
        if (!acquire(false)) {
            return -1;
        }
        try {
            Entry state = CACHE.get(account + ":" + characterId);
            if (state != null) {
                return state.byMessage.size();
            }
            try (Cursor cursor = db(app).rawQuery(
                    "SELECT COUNT(*) FROM msg_map WHERE account = ? AND character_id = ?",
                    new String[]{String.valueOf(account), characterId})) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        } finally {
            LOCK.unlock();
        }
    }

    static boolean isComplete(Context context, String characterId) {
        int account = AuthSession.getUserId(context.getApplicationContext());
        if (!acquire(false)) {
            return false;
        }
        try {
            Entry state = CACHE.get(account + ":" + characterId);
            return state != null && state.complete;
        } finally {
            LOCK.unlock();
        }
    }

    /** Drops one character's whole index for the current account. */
    static void clear(Context context, String characterId) {
        Context app = context.getApplicationContext();
        int account = AuthSession.getUserId(app);
        LOCK.lock();
        try {
            SQLiteDatabase db = db(app);
            db.beginTransaction();
            try {
                db.execSQL("DELETE FROM msg_fts WHERE docid IN"
                                + " (SELECT id FROM msg_map WHERE account = ? AND character_id = ?)",
                        new Object[]{account, characterId});
                db.execSQL("DELETE FROM msg_map WHERE account = ? AND character_id = ?",
                        new Object[]{account, characterId});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            CACHE.remove(account + ":" + characterId);
        } finally {
            LOCK.unlock();
        }
    }

    private static SQLiteDatabase db(Context context) {
        if (store == null) {
            store = new Store(context);
        }
        return store.getWritableDatabase();
    }
}
