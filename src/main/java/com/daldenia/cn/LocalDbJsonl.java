package com.daldenia.cn;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** One JSON line per database row, for the local stores' backup archives. */
final class LocalDbJsonl {
    private LocalDbJsonl() {
    }

    /**
     * Writes the cursor's current row as {"t": type, column: value, …}. Only INTEGER, FLOAT and
     * TEXT columns are written; NULL and BLOB columns are left out of the line.
     */
    static void writeRow(OutputStream output, String type, Cursor cursor) throws IOException {
        JSONObject row = new JSONObject();
        try {
            row.put("t", type);
            String[] names = cursor.getColumnNames();
            for (int i = 0; i < names.length; i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.put(names[i], cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.put(names[i], cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        row.put(names[i], cursor.getString(i));
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        output.write((row.toString() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inserts one exported line into the table: every field that names a column of the table,
     * except "t" and the skipped ones; "account" is always the given account. A row that
     * conflicts with an existing one is left alone. Returns whether a row was inserted.
     */
    static boolean insert(SQLiteDatabase db, String table, JSONObject record, int account,
                          Set<String> skip) {
        Set<String> columns = new HashSet<>();
        try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            int nameIndex = info.getColumnIndex("name");
            while (info.moveToNext()) columns.add(info.getString(nameIndex));
        }
        ContentValues values = new ContentValues();
        Iterator<String> keys = record.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("t".equals(key) || "account".equals(key) || !columns.contains(key)) continue;
            if (skip != null && skip.contains(key)) continue;
            Object value = record.opt(key);
            if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1 : 0);
            } else if (value != null && value != JSONObject.NULL) {
                values.put(key, String.valueOf(value));
            }
        }
        if (columns.contains("account")) values.put("account", account);
        if (values.size() == 0) return false;
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L;
    }
}
