/*
 * Checks that LorebookTavern reads a standalone lorebook JSON, exports it, and reads the export
 * back with the same entries. It also checks that three inputs that are not a book are turned
 * down, and that an order value too large for an int is clamped and recorded in the result's
 * ignored map. Each test passes text straight to LorebookTavern.parse and reads the Result it
 * returns.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorebookTavernTest {
    /**
     * Fixture with two entries under the string keys "0" and "1". The first is keyed and has
     * constant false. The second has an empty key list and constant true, so the parse should
     * import 2 entries with a constantCount of 1.
     */
    private static final String BOOK = "{\"name\":\"雾港\",\"entries\":{"
            + "\"0\":{\"uid\":0,\"key\":[\"灯塔\",\"雾\"],\"comment\":\"灯塔\",\"content\":\"港口北端的灯塔\",\"constant\":false,\"order\":10},"
            + "\"1\":{\"uid\":1,\"key\":[],\"comment\":\"常驻\",\"content\":\"城里常年有雾\",\"constant\":true,\"order\":5}}}";

    @Test
    public void importThenExportKeepsEntries() throws Exception {
        LorebookTavern.Result first = LorebookTavern.parse(BOOK, "x.json");
        assertTrue(first.error, first.ok());
        assertEquals(LorebookTavern.FORM_STANDALONE, first.form);
        assertEquals(2, first.imported());
        assertEquals(1, first.constantCount);

        // The export works from a Lorebook.Book, so the parsed name and entries are copied into a
        // new one before exporting.
        Lorebook.Book book = new Lorebook.Book();
        book.name = first.name;
        book.entries.addAll(first.entries);
        String exported = LorebookTavern.export(book);
        assertEquals("雾港.json", LorebookTavern.exportFileName(book));

        LorebookTavern.Result again = LorebookTavern.parse(exported, "雾港.json");
        assertTrue(again.ok());
        assertEquals("雾港", again.name);
        assertEquals(2, again.imported());
        assertEquals(first.entries.get(0).keys, again.entries.get(0).keys);
        assertEquals("港口北端的灯塔", again.entries.get(0).content);
        // The exported entries object keeps string index keys, so the second entry appears under
        // "1".
        assertTrue(new JSONObject(exported).getJSONObject("entries").has("1"));
    }

    @Test
    public void rejectsWhatIsNotABook() {
        // The three rejections are an object followed by extra text, a top-level array, and an
        // object that has a name but no entries.
        assertFalse(LorebookTavern.parse("{} extra", "a.json").ok());
        assertFalse(LorebookTavern.parse("[1,2]", "a.json").ok());
        assertFalse(LorebookTavern.parse("{\"name\":\"n\"}", "a.json").ok());
    }

    @Test
    public void orderBeyondTheIntRangeIsClampedAndReported() {
        LorebookTavern.Result result = LorebookTavern.parse("{\"name\":\"雾港\",\"entries\":{"
                + "\"0\":{\"uid\":0,\"key\":[\"灯塔\"],\"content\":\"港口北端的灯塔\",\"order\":4294967396}}}",
                "x.json");
        assertTrue(result.error, result.ok());
        // 4294967396 is 4294967296 + 100, so a plain cast to int would wrap it to 100. The test
        // instead expects 9999, plus an "order" key in ignored.
        assertEquals(9999, result.entries.get(0).order);
        assertTrue(result.ignored.containsKey("order"));
    }
}
