/*
 * Tests Session directly over a private in-memory H2 database, new for each test because the URL
 * gives it no name. map builds the expected translation maps from key and value pairs. The tests
 * cover which slots langSearch fills, and how langWriteTranslations replaces rows, treats null and
 * "" categories alike and drops empty values.
 */
package solvitix.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

public class SessionTest {
    private Session session;

    /**
     * Takes keys and values in turn, and values may be null; an odd count reads past the end of
     * the array and throws.
     */
    public static Map<String, String> map(String... pairs) {
        Map<String, String> map = new TreeMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Before
    public void setUp() throws Exception {
        session = new Session("jdbc:h2:mem:");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchGivesListsOnlyWhenAskedAndRowsOnlyForALanguage() throws Exception {
        session.langWriteTranslations("menu", "b", map("en", "Hi"));
        session.langWriteTranslations(null, "a", map("en", "Hi"));

        Object[] lists = session.langSearch(true, null, "Hi", false);
        assertEquals("{en=English, pl=Polski}", lists[0].toString());
        // The null category was stored as "", which sorts before menu.
        assertEquals("[, menu]", lists[1].toString());
        assertNull(lists[2]);

        Object[] rows = session.langSearch(false, "en", "Hi", false);
        assertNull(rows[0]);
        assertNull(rows[1]);
        List<Object[]> fits = (List<Object[]>) rows[2];
        assertEquals(2, fits.size());
        // Rows are ordered by category and then by key, so the "" row with key a comes first.
        assertArrayEquals(new Object[]{"", "a", "Hi"}, fits.get(0));
    }

    @Test
    public void writeReplacesWhatWasStoredAndSkipsEmptyTranslations() throws Exception {
        session.langWriteTranslations(null, "title", map("en", "Hello", "pl", "Witaj"));
        assertEquals(map("en", "Hello", "pl", "Witaj"), session.langReadTranslations("", "title"));

        // The empty pl value is skipped and the delete removes the old pl row, which leaves only
        // en.
        session.langWriteTranslations("", "title", map("en", "Hi", "pl", ""));
        assertEquals(map("en", "Hi"), session.langReadTranslations(null, "title"));

        // A map whose only value is null leaves the pair with no rows.
        session.langWriteTranslations(null, "title", map("en", null));
        assertEquals(map(), session.langReadTranslations(null, "title"));
    }
}
