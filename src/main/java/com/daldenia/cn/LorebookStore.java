/*
 * Keeps the lorebook shelf, the character-to-book bindings and the lorebook settings in static
 * caches that are read from storage files on first use. The caches belong to one account and
 * storage location: ensure() compares that pair on each load and drops all three caches when it
 * changes or after invalidate(), so the next read goes back to the files. Each binding change
 * builds a complete new list and rewrites bindings.json through persistBindings(), which updates
 * the cache only after the write succeeds. Per-character state files and a capped activity log are
 * read and written straight through, without caching.
 */
package com.daldenia.cn;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LorebookStore {
    static final String LOG_FILE = "log.json";
    static final String BINDINGS_FILE = "bindings.json";
    static final String SETTINGS_FILE = "settings.json";
    static final String BOOK_PREFIX = "book_";
    static final String STATE_PREFIX = "state_";
    static final int LOG_MAX = 500;
    /**
     * Set by invalidate(), which is not synchronized, so volatile makes the flag visible to the
     * synchronized readers that clear it in ensure().
     */
    private static volatile boolean stale;
    private static String cachedAccount = null;
    private static LinkedHashMap<String, Lorebook.Book> books = null;
    private static List<Lorebook.Binding> bindings = null;
    private static Lorebook.Settings settings = null;

    private LorebookStore() {
    }

    /**
     * Builds its key from both the voice-call account and the storage tree URI, so changing either
     * one forces a reread. Every cache loader calls this before it checks its own field.
     */
    private static void ensure(Context app) {
        String account = AppStorage.voiceCallAccount(app) + "|" + AppStorage.getStorageTreeUri(app);
        if (stale || !account.equals(cachedAccount)) {
            stale = false;
            cachedAccount = account;
            books = null;
            bindings = null;
            settings = null;
        }
    }

    static void invalidate() {
        stale = true;
    }

    private static Context app(Context context) {
        return context.getApplicationContext();
    }

    /**
     * File names map to ids by removing the prefix and the ".json" suffix, so "book_b12.json"
     * gives "b12". Names without the prefix or with an invalid id are skipped. A listing failure
     * counts as an empty shelf, and that result is cached like any other until the next
     * invalidation.
     */
    private static LinkedHashMap<String, Lorebook.Book> loadBooks(Context app) {
        ensure(app);
        if (books != null) {
            return books;
        }
        LinkedHashMap<String, Lorebook.Book> map = new LinkedHashMap<String, Lorebook.Book>();
        List<String> names;
        try {
            names = AppStorage.listLorebookFiles(app);
        } catch (IOException e) {
            names = Collections.emptyList();
        }
        for (String name : names) {
            if (!name.startsWith(BOOK_PREFIX)) {
                continue;
            }
            String id = name.substring(BOOK_PREFIX.length(), name.length() - ".json".length());
            if (!Lorebook.validId(id)) {
                continue;
            }
            Lorebook.Book book;
            try {
                String text = AppStorage.readLorebookFile(app, name);
                // A null read becomes "", which org.json rejects, so a missing body goes down the
                // broken-book path as well.
                book = Lorebook.Book.fromJson(new JSONObject(text == null ? "" : text));
                // The id always comes from the file name, not from the JSON, so the cache key and
                // the file stay in step.
                book.id = id;
            } catch (Exception broken) {
                book = brokenBook(app, id, name);
            }
            map.put(id, book);
        }
        books = map;
        return map;
    }

    /**
     * Builds a disabled placeholder for a file that failed to parse. saveBook() refuses to write
     * it and activeBooks() skips it. The method rereads the file only to recover a display name,
     * and falls back to a fixed label when that name is missing or blank.
     */
    private static Lorebook.Book brokenBook(Context app, String id, String name) {
        Lorebook.Book book = new Lorebook.Book();
        book.id = id;
        book.broken = true;
        book.enabled = false;
        try {
            String text = AppStorage.readLorebookFile(app, name);
            book.name = new JSONObject(text == null ? "" : text).optString("name", "");
        } catch (Exception e) {
            book.name = "";
        }
        if (book.name.trim().isEmpty()) {
            book.name = "数据异常的世界书";
        }
        return book;
    }

    /**
     * Returns copies so callers cannot change the cache, ordered by updatedAt with the newest
     * first.
     */
    synchronized static List<Lorebook.Book> books(Context context) {
        List<Lorebook.Book> list = new ArrayList<Lorebook.Book>();
        for (Lorebook.Book book : loadBooks(app(context)).values()) {
            list.add(book.copy());
        }
        Collections.sort(list, (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        return list;
    }

    synchronized static Lorebook.Book book(Context context, String id) {
        Lorebook.Book book = id == null ? null : loadBooks(app(context)).get(id);
        return book == null ? null : book.copy();
    }

    /**
     * Returns a fresh copy from the cache, not the local object, so the caller sees the normalized
     * fields and the save timestamp.
     */
    synchronized static Lorebook.Book createBook(Context context, String name) throws IOException {
        Lorebook.Book book = new Lorebook.Book();
        book.id = Lorebook.newId("b");
        book.name = name;
        book.enabled = true;
        saveBook(context, book);
        return book(context, book.id);
    }

    /**
     * Normalizes and timestamps a copy, writes it, and only then puts it in the cache, so a failed
     * write leaves the cache as it was. The caller's object gets back only updatedAt, not the
     * normalized fields.
     */
    synchronized static void saveBook(Context context, Lorebook.Book book) throws IOException {
        if (book == null || book.broken) {
            throw new IOException("Broken lorebook cannot be saved");
        }
        Context app = app(context);
        Lorebook.Book normalized = book.copy().normalize();
        normalized.updatedAt = System.currentTimeMillis();
        try {
            AppStorage.writeLorebookFile(app, bookFile(normalized.id), normalized.toJson().toString());
        } catch (JSONException e) {
            throw new IOException("Unable to encode lorebook", e);
        }
        // If the cache had been dropped, this reloads it from disk, which already includes the
        // file just written, and the put then replaces that entry.
        loadBooks(app).put(normalized.id, normalized);
        book.updatedAt = normalized.updatedAt;
    }

    /**
     * Deletes the file before touching any cache, so a failed delete throws and leaves both the
     * shelf and the bindings unchanged. It then removes every binding to the book.
     */
    synchronized static void deleteBook(Context context, String id) throws IOException {
        if (!Lorebook.validId(id)) {
            return;
        }
        Context app = app(context);
        AppStorage.deleteLorebookFile(app, bookFile(id));
        loadBooks(app).remove(id);
        List<Lorebook.Binding> kept = new ArrayList<Lorebook.Binding>();
        for (Lorebook.Binding binding : loadBindings(app)) {
            if (!id.equals(binding.bookId)) {
                kept.add(binding);
            }
        }
        // kept is a filtered copy, so a smaller size means at least one binding was removed and
        // the file needs rewriting.
        if (kept.size() != loadBindings(app).size()) {
            persistBindings(app, kept);
        }
    }

    /**
     * Imported entries get new ids, so importing the same source twice cannot produce clashing
     * entry ids. The new book starts disabled.
     */
    synchronized static Lorebook.Book importBook(Context context, LorebookTavern.Result result) throws IOException {
        if (result == null || !result.ok()) {
            throw new IOException("Invalid import");
        }
        Lorebook.Book book = new Lorebook.Book();
        book.id = Lorebook.newId("b");
        book.name = result.name;
        book.enabled = false;
        for (Lorebook.Entry entry : result.entries) {
            Lorebook.Entry copy = entry.copy();
            copy.id = Lorebook.newId("e");
            book.entries.add(copy);
        }
        saveBook(context, book);
        return book(context, book.id);
    }

    /**
     * Works on a copy from book(), adds each entry with a new id, and saves the whole book again.
     * A missing or broken id throws before anything is written.
     */
    synchronized static Lorebook.Book appendEntries(Context context, String id,
            List<Lorebook.Entry> entries) throws IOException {
        Lorebook.Book book = book(context, id);
        if (book == null || book.broken) {
            throw new IOException("Lorebook not found");
        }
        for (Lorebook.Entry entry : entries) {
            Lorebook.Entry copy = entry.copy();
            copy.id = Lorebook.newId("e");
            book.entries.add(copy);
        }
        saveBook(context, book);
        return book(context, id);
    }

    static String bookFile(String id) {
        return BOOK_PREFIX + id + ".json";
    }

    /**
     * Loads and caches the binding list. Repeated (characterId, bookId) pairs keep only the first
     * occurrence. A missing file gives an empty cached list. A parse failure also caches an empty
     * list, which lets a later change rewrite the file from that empty list.
     */
    private static List<Lorebook.Binding> loadBindings(Context app) {
        ensure(app);
        if (bindings != null) {
            return bindings;
        }
        List<Lorebook.Binding> list = new ArrayList<Lorebook.Binding>();
        try {
            String text = AppStorage.readLorebookFile(app, BINDINGS_FILE);
            JSONArray array = text == null ? new JSONArray()
                    : new JSONObject(text).optJSONArray("bindings");
            Set<String> seen = new HashSet<String>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Items that fromJson turns into null are dropped without a message.
                    Lorebook.Binding binding = Lorebook.Binding.fromJson(array.optJSONObject(i));
                    if (binding != null && seen.add(binding.characterId + "\n" + binding.bookId)) {
                        list.add(binding);
                    }
                }
            }
        } catch (IOException e) {
            // Not cached, and persistBindings() refuses to write until a read succeeds.
            return new ArrayList<Lorebook.Binding>();
        } catch (Exception e) {
            list = new ArrayList<Lorebook.Binding>();
        }
        bindings = list;
        return bindings;
    }

    /**
     * The null-cache guard is what stops a rewrite after loadBindings() hit a read error. The file
     * is written with format 1.
     */
    private static void persistBindings(Context app, List<Lorebook.Binding> value)
            throws IOException {
        if (bindings == null) {
            throw new IOException("Unable to read bindings");
        }
        JSONArray array = new JSONArray();
        try {
            for (Lorebook.Binding binding : value) {
                array.put(binding.toJson());
            }
            AppStorage.writeLorebookFile(app, BINDINGS_FILE, new JSONObject()
                    .put("format", 1)
                    .put("bindings", array)
                    .toString());
        } catch (JSONException e) {
            throw new IOException("Unable to encode bindings", e);
        }
        // Stores a separate list, so later changes to the caller's list do not reach the cache.
        bindings = new ArrayList<Lorebook.Binding>(value);
    }

    /**
     * Copies field by field, so callers can edit the result without touching the cached binding.
     */
    private static Lorebook.Binding copyOf(Lorebook.Binding b) {
        Lorebook.Binding copy = new Lorebook.Binding();
        copy.characterId = b.characterId;
        copy.bookId = b.bookId;
        copy.enabled = b.enabled;
        copy.boundAt = b.boundAt;
        return copy;
    }

    /**
     * Sorted oldest-bound first. activeBooks() uses this order for the books it returns.
     */
    synchronized static List<Lorebook.Binding> bindingsForCharacter(Context context, String characterId) {
        List<Lorebook.Binding> list = new ArrayList<Lorebook.Binding>();
        for (Lorebook.Binding binding : loadBindings(app(context))) {
            if (binding.characterId.equals(characterId)) {
                list.add(copyOf(binding));
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(a.boundAt, b.boundAt));
        return list;
    }

    synchronized static List<Lorebook.Binding> bindingsForBook(Context context, String bookId) {
        List<Lorebook.Binding> list = new ArrayList<Lorebook.Binding>();
        for (Lorebook.Binding binding : loadBindings(app(context))) {
            if (binding.bookId.equals(bookId)) {
                list.add(copyOf(binding));
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(a.boundAt, b.boundAt));
        return list;
    }

    /**
     * Counts enabled and disabled bindings alike.
     */
    synchronized static int boundCount(Context context, String bookId) {
        int n = 0;
        for (Lorebook.Binding binding : loadBindings(app(context))) {
            if (binding.bookId.equals(bookId)) {
                n++;
            }
        }
        return n;
    }

    synchronized static Lorebook.Binding binding(Context context, String characterId, String bookId) {
        for (Lorebook.Binding binding : loadBindings(app(context))) {
            if (binding.characterId.equals(characterId) && binding.bookId.equals(bookId)) {
                return copyOf(binding);
            }
        }
        return null;
    }

    /**
     * Binding an existing pair turns it back on and keeps its boundAt. Binding a new pair appends
     * it. Unbinding removes the pair, and unbinding an unknown pair writes nothing. Binding a pair
     * that is already enabled still rewrites the file.
     */
    synchronized static void setBound(Context context, String characterId, String bookId,
            boolean bound) throws IOException {
        if (characterId == null || characterId.isEmpty() || !Lorebook.validId(bookId)) {
            return;
        }
        Context app = app(context);
        List<Lorebook.Binding> next = new ArrayList<Lorebook.Binding>();
        boolean found = false;
        for (Lorebook.Binding binding : loadBindings(app)) {
            if (binding.characterId.equals(characterId) && binding.bookId.equals(bookId)) {
                found = true;
                if (bound) {
                    Lorebook.Binding copy = copyOf(binding);
                    copy.enabled = true;
                    next.add(copy);
                }
            } else {
                next.add(binding);
            }
        }
        if (bound && !found) {
            next.add(newBinding(characterId, bookId));
        }
        if (!bound && !found) {
            return;
        }
        persistBindings(app, next);
    }

    /**
     * Changes only pairs that already exist. It never creates a binding, and it skips the write
     * when the flag is already at the requested value.
     */
    synchronized static void setBindingEnabled(Context context, String characterId, String bookId,
            boolean enabled) throws IOException {
        Context app = app(context);
        List<Lorebook.Binding> next = new ArrayList<Lorebook.Binding>();
        boolean changed = false;
        for (Lorebook.Binding binding : loadBindings(app)) {
            if (binding.characterId.equals(characterId) && binding.bookId.equals(bookId)
                    && binding.enabled != enabled) {
                Lorebook.Binding copy = copyOf(binding);
                copy.enabled = enabled;
                next.add(copy);
                changed = true;
            } else {
                next.add(binding);
            }
        }
        if (!changed) {
            return;
        }
        persistBindings(app, next);
    }

    /**
     * The resulting order is: other books' bindings, then this book's existing bindings, then new
     * ones. Example: the book has A (disabled) and B, and the ids are [A, C]. A is re-enabled, B
     * stays as it was, and C is added. Bindings to this book whose character is not in the ids are
     * kept, not removed.
     */
    synchronized static void bindAll(Context context, String bookId,
            Collection<String> characterIds) throws IOException {
        if (!Lorebook.validId(bookId) || characterIds == null) {
            return;
        }
        Context app = app(context);
        Map<String, Lorebook.Binding> existing = new LinkedHashMap<String, Lorebook.Binding>();
        List<Lorebook.Binding> next = new ArrayList<Lorebook.Binding>();
        for (Lorebook.Binding binding : loadBindings(app)) {
            if (binding.bookId.equals(bookId)) {
                existing.put(binding.characterId, binding);
            } else {
                next.add(binding);
            }
        }
        Set<String> targets = new HashSet<String>(characterIds);
        for (Lorebook.Binding binding : existing.values()) {
            Lorebook.Binding copy = copyOf(binding);
            if (targets.contains(copy.characterId)) {
                copy.enabled = true;
            }
            next.add(copy);
        }
        for (String characterId : characterIds) {
            if (characterId != null && !characterId.isEmpty() && !existing.containsKey(characterId)) {
                // Marking the id as seen stops a repeated id in characterIds from adding a second
                // binding.
                existing.put(characterId, null);
                next.add(newBinding(characterId, bookId));
            }
        }
        persistBindings(app, next);
    }

    /**
     * Rewrites the file only when at least one binding to the book was removed.
     */
    synchronized static void unbindAll(Context context, String bookId) throws IOException {
        Context app = app(context);
        List<Lorebook.Binding> next = new ArrayList<Lorebook.Binding>();
        for (Lorebook.Binding binding : loadBindings(app)) {
            if (!binding.bookId.equals(bookId)) {
                next.add(binding);
            }
        }
        if (next.size() != loadBindings(app).size()) {
            persistBindings(app, next);
        }
    }

    /**
     * Best-effort cleanup: a binding failure is swallowed and does not stop the state file from
     * being deleted.
     */
    synchronized static void onCharacterDeleted(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty()) {
            return;
        }
        Context app = app(context);
        try {
            List<Lorebook.Binding> next = new ArrayList<Lorebook.Binding>();
            for (Lorebook.Binding binding : loadBindings(app)) {
                if (!binding.characterId.equals(characterId)) {
                    next.add(binding);
                }
            }
            if (next.size() != loadBindings(app).size()) {
                persistBindings(app, next);
            }
        } catch (IOException ignored) {
        }
        try {
            AppStorage.deleteLorebookFile(app, stateFile(characterId));
        } catch (IOException ignored) {
        }
    }

    private static Lorebook.Binding newBinding(String characterId, String bookId) {
        Lorebook.Binding binding = new Lorebook.Binding();
        binding.characterId = characterId;
        binding.bookId = bookId;
        binding.enabled = true;
        binding.boundAt = System.currentTimeMillis();
        return binding;
    }

    /**
     * A book is included only if its binding is enabled and the book exists, is not broken and is
     * itself enabled. The order follows bindingsForCharacter(). Its own synchronized lock can be
     * taken again, since this thread already holds it.
     */
    synchronized static List<Lorebook.Book> activeBooks(Context context, String characterId) {
        Context app = app(context);
        Map<String, Lorebook.Book> shelf = loadBooks(app);
        List<Lorebook.Book> active = new ArrayList<Lorebook.Book>();
        for (Lorebook.Binding binding : bindingsForCharacter(app, characterId)) {
            if (!binding.enabled) {
                continue;
            }
            Lorebook.Book book = shelf.get(binding.bookId);
            if (book != null && !book.broken && book.enabled) {
                active.add(book.copy());
            }
        }
        return active;
    }

    /**
     * Loaded once per cache lifetime. An unreadable or unparsable file gives default settings.
     * Callers always get a copy.
     */
    synchronized static Lorebook.Settings settings(Context context) {
        Context app = app(context);
        ensure(app);
        if (settings == null) {
            try {
                String text = AppStorage.readLorebookFile(app, SETTINGS_FILE);
                settings = Lorebook.Settings.fromJson(text == null ? null : new JSONObject(text));
            } catch (Exception e) {
                settings = new Lorebook.Settings();
            }
        }
        return settings.copy();
    }

    /**
     * Calls ensure() first, so the cache being replaced belongs to the current account. The cache
     * changes only after the write succeeds.
     */
    synchronized static void saveSettings(Context context, Lorebook.Settings value)
            throws IOException {
        Context app = app(context);
        ensure(app);
        Lorebook.Settings normalized = value.copy().normalize();
        try {
            AppStorage.writeLorebookFile(app, SETTINGS_FILE, normalized.toJson().toString());
        } catch (JSONException e) {
            throw new IOException("Unable to encode lorebook settings", e);
        }
        settings = normalized;
    }

    /**
     * Any read or parse failure gives an empty object, so callers never see an error here.
     */
    synchronized static JSONObject readState(Context context, String characterId) {
        try {
            String text = AppStorage.readLorebookFile(app(context), stateFile(characterId));
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    synchronized static void writeState(Context context, String characterId, JSONObject value)
            throws IOException {
        AppStorage.writeLorebookFile(app(context), stateFile(characterId), value.toString());
    }

    /**
     * Ids of 1 to 60 letters, digits, '_' or '-' are used as they are. Any other id, including
     * null or empty, is hashed: "abc_1" gives "state_abc_1.json", while "a b" gives "state_h"
     * followed by 40 hex digits.
     */
    static String stateFile(String characterId) {
        String id = characterId == null ? "" : characterId;
        if (id.matches("[A-Za-z0-9_-]{1,60}")) {
            return STATE_PREFIX + id + ".json";
        }
        return STATE_PREFIX + "h" + sha1(id) + ".json";
    }

    /**
     * Writes two lowercase hex digits per digest byte. If the digest fails, it falls back to the
     * hex of String.hashCode().
     */
    private static String sha1(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-1").digest(
                    value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) {
                out.append(String.format(Locale.ROOT, "%02x", b));
            }
            return out.toString();
        } catch (Exception e) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Any failure, or a file with no "records" array, gives an empty array.
     */
    synchronized static JSONArray readLog(Context context) {
        try {
            String text = AppStorage.readLorebookFile(app(context), LOG_FILE);
            JSONArray array = text == null ? null
                    : new JSONObject(text).optJSONArray("records");
            return array == null ? new JSONArray() : array;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Puts the new records first, then the old ones, cut off at LOG_MAX. With 3 new and 499 old
     * records, 497 old ones are kept and the oldest 2 are dropped. Write errors are ignored.
     */
    synchronized static void appendLog(Context context, JSONArray records) {
        if (records == null || records.length() == 0) {
            return;
        }
        Context app = app(context);
        JSONArray old = readLog(app);
        JSONArray merged = new JSONArray();
        for (int i = 0; i < records.length() && merged.length() < LOG_MAX; i++) {
            merged.put(records.opt(i));
        }
        for (int i = 0; i < old.length() && merged.length() < LOG_MAX; i++) {
            merged.put(old.opt(i));
        }
        try {
            AppStorage.writeLorebookFile(app, LOG_FILE,
                    new JSONObject().put("format", 1).put("records", merged).toString());
        } catch (Exception ignored) {
        }
    }

    synchronized static void clearLog(Context context) throws IOException {
        AppStorage.deleteLorebookFile(app(context), LOG_FILE);
    }

    /**
     * Returns {count of enabled, non-broken books, total entries across all books}. The total
     * includes disabled and broken books.
     */
    static int[] shelfSummary(List<Lorebook.Book> books) {
        int bound = 0;
        int entries = 0;
        for (Lorebook.Book book : books) {
            if (book.enabled && !book.broken) {
                bound++;
            }
            entries += book.entries.size();
        }
        return new int[] {bound, entries};
    }

    /**
     * Collects the keys before removing them, so the state object is not changed while its key
     * iterator is still in use.
     */
    static void pruneState(JSONObject state, Set<String> keepBookIds) {
        JSONObject books = state == null ? null : state.optJSONObject("books");
        if (books == null) {
            return;
        }
        List<String> remove = new ArrayList<String>();
        Iterator<String> keys = books.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!keepBookIds.contains(key)) {
                remove.add(key);
            }
        }
        for (String key : remove) {
            books.remove(key);
        }
    }
}
