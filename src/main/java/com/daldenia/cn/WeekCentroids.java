/*
 * Keeps a running sum of message embedding vectors for each week in a local SQLite table, keyed by
 * account, character and week file name, and uses these sums to choose which weeks a similarity
 * search reads. add and rebuildMissing write the sums: add merges freshly computed vectors, and
 * rebuildMissing reads the JSON-lines vector files of weeks that have no row yet. centroids reads
 * the sums back as unit vectors. vectorRank takes the forced weeks plus the weeks whose centroids
 * best match the query, scans their files, and keeps the message ids with the highest dot
 * products. Every database write runs under the class lock, through one lazily opened helper.
 */
package com.daldenia.cn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONObject;

final class WeekCentroids {
    /**
     * ROUTE_WEEKS caps the weeks chosen by centroid similarity and by the newest-name fallback,
     * MUST_WEEKS caps the forced weeks, and VECTOR_HITS caps the ids returned.
     */
    static final int ROUTE_WEEKS = 8;
    static final int MUST_WEEKS = 8;
    static final int VECTOR_HITS = 50;

    private static final String KIND_MESSAGE = "m";
    /**
     * Created on first use in db() under the class lock and kept for the life of the process.
     */
    private static Store store;

    private WeekCentroids() {
    }

    /**
     * Adds vector into previous in place and returns it, e.g. {1,2} plus {3,4} gives {4,6} in the
     * same array; a null or different-length previous starts a zero array, and a null vector
     * returns previous unchanged.
     */
    static float[] accumulate(float[] previous, float[] vector) {
        if (vector == null) {
            return previous;
        }
        float[] result = previous == null || previous.length != vector.length ? new float[vector.length] : previous;
        for (int i = 0; i < vector.length; i++) {
            result[i] += vector[i];
        }
        return result;
    }

    /**
     * Scales to unit length, e.g. {3,4}: sum 25, scale 0.2, giving {0.6,0.8}; null or all-zero
     * input returns null so callers can drop it.
     */
    static float[] normalize(float[] vector) {
        if (vector == null) {
            return null;
        }
        double sum = 0;
        for (float value : vector) {
            sum += value * value;
        }
        if (sum <= 0) {
            return null;
        }
        float scale = (float) (1.0 / Math.sqrt(sum));
        float[] result = new float[vector.length];
        for (int i = 0; i < vector.length; i++) {
            result[i] = vector[i] * scale;
        }
        return result;
    }

    /**
     * Null or mismatched lengths score 0 instead of failing; because centroids are unit length,
     * for one query these scores order weeks by cosine similarity.
     */
    static double dot(float[] left, float[] right) {
        if (left == null || right == null || left.length != right.length) {
            return 0;
        }
        double result = 0;
        for (int i = 0; i < left.length; i++) {
            result += left[i] * right[i];
        }
        return result;
    }

    /**
     * Scores each centroid once, then sorts by score descending, breaking ties by week name
     * descending; returns at most limit names, none when limit is zero or negative.
     */
    static List<String> nearestWeeks(Map<String, float[]> centroids, float[] query, int limit) {
        List<Map.Entry<String, float[]>> entries = new ArrayList<>(centroids.entrySet());
        Map<String, Double> scores = new HashMap<>();
        for (Map.Entry<String, float[]> entry : entries) {
            scores.put(entry.getKey(), dot(entry.getValue(), query));
        }
        entries.sort((left, right) -> {
            int score = Double.compare(scores.get(right.getKey()), scores.get(left.getKey()));
            if (score != 0) {
                return score;
            }
            return right.getKey().compareTo(left.getKey());
        });
        List<String> result = new ArrayList<>();
        for (int i = 0; i < entries.size() && i < limit; i++) {
            result.add(entries.get(i).getKey());
        }
        return result;
    }

    /**
     * Collects week file names newest first, starting from the week holding end - 1 (end is
     * exclusive), until limit is reached or the next week ends before start; the first week is
     * always included, and the LinkedHashSet keeps order while dropping repeats.
     */
    static List<String> weeksBetween(long start, long end, int limit) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (end <= start || limit <= 0) {
            return new ArrayList<>(result);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(end - 1);
        while (result.size() < limit) {
            result.add(fileName(MemoryStore.weekFile(calendar.getTimeInMillis())));
            // Step back to the last moment of the previous week (weeks end on Sunday).
            int distance = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // distance is days since Monday: Wednesday (DAY_OF_WEEK 4) gives (4+5)%7 = 2, so
            // stepping back 3 days lands on Sunday; Monday steps back 1 day and Sunday steps back
            // 7.
            calendar.add(Calendar.DAY_OF_MONTH, -distance - 1);
            // Moving to 23:59:59.999 makes the start check compare against the very end of the
            // earlier week, so a week is kept when any part of it is at or after start.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            if (calendar.getTimeInMillis() < start) {
                break;
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Keeps only the text after the last slash, e.g. "x/y/z" gives "z"; a name without a slash,
     * and null, pass through unchanged.
     */
    static String fileName(String weekFile) {
        int slash = weekFile == null ? -1 : weekFile.lastIndexOf('/');
        return slash < 0 ? weekFile : weekFile.substring(slash + 1);
    }

    /**
     * Writes 4 little-endian bytes per float into the buffer's backing array, so a 3-float vector
     * becomes 12 bytes; unpack must use the same byte order.
     */
    static byte[] pack(float[] vector) {
        ByteBuffer buffer = ByteBuffer.allocate(vector.length * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(vector);
        return buffer.array();
    }

    /**
     * Rejects any blob whose length is not exactly dimensions * 4, which filters out rows stored
     * at another dimension and truncated data.
     */
    static float[] unpack(byte[] bytes, int dimensions) {
        if (bytes == null || bytes.length != dimensions * Float.BYTES) {
            return null;
        }
        float[] vector = new float[dimensions];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(vector);
        return vector;
    }

    /**
     * Merges a batch of vectors into one week's stored sum and count. A stored row is reused only
     * when its model and dim match; otherwise the sum restarts from zero and replaces that row.
     * With create false and no usable row, nothing is written, so only weeks that already have a
     * centroid grow. Null and wrong-length vectors are skipped and not counted.
     */
    static synchronized void add(Context context, String characterId, String weekFile, String model,
                                 int dimensions, List<float[]> messageVectors, boolean create) {
        if (messageVectors == null || messageVectors.isEmpty() || model == null || dimensions <= 0) {
            return;
        }
        Context app = context.getApplicationContext();
        int account = AuthSession.getUserId(app);
        String week = fileName(weekFile);
        SQLiteDatabase db = db(app);
        float[] sum = null;
        int count = 0;
        try (Cursor cursor = db.rawQuery(
            "SELECT model, dim, count, sum FROM centroid WHERE account = ? AND character_id = ? AND week = ?",
            new String[]{String.valueOf(account), characterId, week}
        )) {
            if (cursor.moveToFirst() && model.equals(cursor.getString(0)) && cursor.getInt(1) == dimensions) {
                sum = unpack(cursor.getBlob(3), dimensions);
                // count is taken only when the blob unpacked, so count always matches the vectors
                // in sum.
                count = sum == null ? 0 : cursor.getInt(2);
            }
        }
        if (sum == null && !create) {
            return;
        }
        for (float[] vector : messageVectors) {
            if (vector != null && vector.length == dimensions) {
                sum = accumulate(sum, vector);
                count++;
            }
        }
        // Reached when no stored row existed and no vector had the right length, so no empty row
        // is written.
        if (sum == null) {
            return;
        }
        save(db, account, characterId, week, model, dimensions, count, sum);
    }

    /**
     * CONFLICT_REPLACE on the (account, character_id, week) key overwrites any earlier row for
     * that week, even one from another model.
     */
    private static void save(SQLiteDatabase db, int account, String characterId, String week,
                             String model, int dimensions, int count, float[] sum) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("character_id", characterId);
        values.put("week", week);
        values.put("model", model);
        values.put("dim", dimensions);
        values.put("count", count);
        values.put("sum", pack(sum));
        db.insertWithOnConflict("centroid", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes every week of this character for the current account, whatever the model.
     */
    static synchronized void clear(Context context, String characterId) {
        Context app = context.getApplicationContext();
        db(app).delete("centroid", "account = ? AND character_id = ?",
            new String[]{String.valueOf(AuthSession.getUserId(app)), characterId});
    }

    /**
     * Builds sums for up to limit weeks that have a vector file but no row for this model and dim,
     * taking names in reverse string order, and returns how many it saved. The class lock is held
     * only for the query and each save, so the file reads do not block other calls.
     */
    static int rebuildMissing(Context context, String characterId, String model, int dimensions, int limit) {
        if (model == null || model.isEmpty() || dimensions <= 0) {
            return 0;
        }
        Context app = context.getApplicationContext();
        int account = AuthSession.getUserId(app);
        List<String> weeks;
        try {
            // A failure to list files reads as nothing to rebuild.
            weeks = AppStorage.listMemoryVectorFiles(app, characterId);
        } catch (Exception e) {
            return 0;
        }
        Set<String> done = new HashSet<>();
        synchronized (WeekCentroids.class) {
            try (Cursor cursor = db(app).rawQuery(
                "SELECT week FROM centroid WHERE account = ? AND character_id = ? AND model = ? AND dim = ?",
                new String[]{String.valueOf(account), characterId, model, String.valueOf(dimensions)}
            )) {
                while (cursor.moveToNext()) {
                    done.add(cursor.getString(0));
                }
            }
        }
        Collections.sort(weeks, Collections.reverseOrder());
        int rebuilt = 0;
        for (String week : weeks) {
            // A limit of zero or less rebuilds nothing.
            if (rebuilt >= limit) {
                break;
            }
            if (done.contains(week)) {
                continue;
            }
            float[] sum = null;
            int count = 0;
            try (InputStream input = AppStorage.openMemoryFile(app, characterId, "vectors/" + week)) {
                if (input == null) {
                    continue;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    JSONObject object;
                    try {
                        object = new JSONObject(line);
                    } catch (Exception e) {
                        continue;
                    }
                    // Blank and unparsable lines are skipped, and a line without "k" counts as a
                    // message.
                    if (!KIND_MESSAGE.equals(object.optString("k", "m"))) {
                        continue;
                    }
                    float[] vector = MemoryApi.decode(object.optString("v"), dimensions);
                    if (vector != null) {
                        sum = accumulate(sum, vector);
                        count++;
                    }
                }
            } catch (Exception e) {
                // Any read error drops that week without saving a partial sum and moves on to the
                // next one.
                continue;
            }
            // A week with no decodable message vector gets no row, so the next call tries it
            // again.
            if (sum == null) {
                continue;
            }
            synchronized (WeekCentroids.class) {
                save(db(app), account, characterId, week, model, dimensions, count, sum);
            }
            rebuilt++;
        }
        return rebuilt;
    }

    /**
     * Returns each week's sum scaled to unit length for this model and dim; rows whose blob fails
     * to unpack or whose sum is zero are left out, and a null model or non-positive dimensions
     * give an empty map.
     */
    static synchronized Map<String, float[]> centroids(Context context, String characterId,
                                                       String model, int dimensions) {
        Map<String, float[]> result = new HashMap<>();
        if (model == null || dimensions <= 0) {
            return result;
        }
        Context app = context.getApplicationContext();
        try (Cursor cursor = db(app).rawQuery(
            "SELECT week, sum FROM centroid WHERE account = ? AND character_id = ? AND model = ? AND dim = ?",
            new String[]{String.valueOf(AuthSession.getUserId(app)), characterId, model, String.valueOf(dimensions)}
        )) {
            while (cursor.moveToNext()) {
                float[] vector = normalize(unpack(cursor.getBlob(1), dimensions));
                if (vector != null) {
                    result.put(cursor.getString(0), vector);
                }
            }
        }
        return result;
    }

    /**
     * Chooses up to MUST_WEEKS forced weeks, then adds up to ROUTE_WEEKS nearest weeks by
     * centroid, without repeats, so at most 16 weeks are scanned. The vector length of the query
     * selects which centroids apply. Only ids that pass the deleted and allowed sets compete for
     * the VECTOR_HITS slots.
     */
    static Result vectorRank(Context context, String characterId, float[] query, String model,
                             List<String> forcedWeeks, Set<String> deleted, Set<String> allowed)
        throws Exception {
        Result result = new Result();
        if (query == null || query.length == 0) {
            return result;
        }
        Context app = context.getApplicationContext();
        List<String> allWeeks = AppStorage.listMemoryVectorFiles(app, characterId);
        result.weeksTotal = allWeeks.size();
        Map<String, float[]> centroids = centroids(app, characterId, model, query.length);
        result.centroidWeeks = centroids.size();
        LinkedHashSet<String> weeks = new LinkedHashSet<>();
        if (forcedWeeks != null) {
            for (String week : forcedWeeks) {
                // Forced weeks without a vector file are ignored and do not count against
                // MUST_WEEKS.
                if (allWeeks.contains(week) && weeks.size() < MUST_WEEKS) {
                    weeks.add(week);
                }
            }
        }
        for (String week : nearestWeeks(centroids, query, ROUTE_WEEKS)) {
            if (allWeeks.contains(week)) {
                weeks.add(week);
            }
        }
        // The newest-name fallback runs only when there are no centroids at all; if centroids
        // exist but none match a listed file and nothing is forced, no week is scanned.
        if (centroids.isEmpty() && weeks.isEmpty()) {
            List<String> fallback = new ArrayList<>(allWeeks);
            Collections.sort(fallback, Collections.reverseOrder());
            for (int i = 0; i < fallback.size() && i < ROUTE_WEEKS; i++) {
                weeks.add(fallback.get(i));
            }
        }
        // A min-heap on score whose head is the weakest kept hit; a new hit replaces it only when
        // its score is strictly higher, so ties keep the earlier hit.
        PriorityQueue<Object[]> top = new PriorityQueue<>((left, right) ->
            Double.compare((double) left[1], (double) right[1])
        );
        Set<String> seen = new HashSet<>();
        for (String week : weeks) {
            // A week is recorded as scanned even when its file cannot be opened.
            result.weeks.add(week);
            try (InputStream input = AppStorage.openMemoryFile(app, characterId, "vectors/" + week)) {
                if (input == null) {
                    continue;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    JSONObject object;
                    try {
                        object = new JSONObject(line);
                    } catch (Exception e) {
                        continue;
                    }
                    if (!KIND_MESSAGE.equals(object.optString("k", "m"))) {
                        continue;
                    }
                    String id = object.optString("id");
                    // An id is claimed on first sight, so later lines with the same id are ignored
                    // even if this line's vector fails to decode; a null allowed set admits every
                    // id.
                    if (id.isEmpty() || !seen.add(id)
                        || (deleted != null && deleted.contains(id))
                        || (allowed != null && !allowed.contains(id))) {
                        continue;
                    }
                    float[] vector = MemoryApi.decode(object.optString("v"), query.length);
                    if (vector == null) {
                        continue;
                    }
                    double score = dot(vector, query);
                    if (top.size() < VECTOR_HITS) {
                        top.add(new Object[]{id, score});
                    } else if ((double) top.peek()[1] < score) {
                        top.poll();
                        top.add(new Object[]{id, score});
                    }
                }
            }
        }
        List<Object[]> hits = new ArrayList<>(top);
        // Iterating a PriorityQueue gives no sorted order, so the copy is sorted here to put the
        // best score first.
        hits.sort((left, right) -> Double.compare((double) right[1], (double) left[1]));
        for (Object[] hit : hits) {
            result.ids.add((String) hit[0]);
        }
        return result;
    }

    /**
     * getWritableDatabase opens the file, creating the table through onCreate the first time.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (store == null) {
            store = new Store(context);
        }
        return store.getWritableDatabase();
    }

    /**
     * ids are ordered best first; weeks lists the scanned weeks in scan order; weeksTotal counts
     * the vector files and centroidWeeks the usable centroids.
     */
    static final class Result {
        final List<String> ids = new ArrayList<>();
        final List<String> weeks = new ArrayList<>();
        int weeksTotal;
        int centroidWeeks;
    }

    private static final class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context.getApplicationContext(), "memory_centroids.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key allows one row per account, character and week, so a row for a new
            // model replaces the old row rather than adding one beside it.
            db.execSQL("CREATE TABLE centroid ("
                + "account INTEGER NOT NULL, "
                + "character_id TEXT NOT NULL, "
                + "week TEXT NOT NULL, "
                + "model TEXT NOT NULL, "
                + "dim INTEGER NOT NULL, "
                + "count INTEGER NOT NULL, "
                + "sum BLOB NOT NULL, "
                + "PRIMARY KEY (account, character_id, week))");
        }

        /**
         * Schema version is 1, so this empty upgrade path is never called.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
