/*
 * Keeps one JDBC connection open for the object's lifetime and runs every statement over it. The
 * constructor prepares the schema and the seed languages. langSearch feeds the dialog's language
 * and category lists and its matching rows, and langReadTranslations and langWriteTranslations
 * read and replace the translations of one (category, key) pair. langWriteTranslations switches
 * the shared connection out of auto-commit only for its own transaction and restores it before
 * returning, so the other methods' statements still commit one by one.
 */
package solvitix.project;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import torn.omea.framework.errors.OmeaException;

/**
 * Connection to the lang module's database over JDBC. The schema in lang.sql is created when
 * absent, and an empty languages table gets English and Polish. A null category is stored and read
 * as "". SQL failures reach the caller as OmeaException.
 */
public class Session {
    /**
     * Opened once in the constructor and never replaced; every method shares it, including the
     * auto-commit setting that langWriteTranslations changes.
     */
    private final Connection connection;

    public Session(String url) throws OmeaException {
        try {
            connection = DriverManager.getConnection(url);
            try (InputStream in = Session.class.getResourceAsStream("lang.sql");
                 Statement statement = connection.createStatement()) {
                // The whole script is read as UTF-8 and split at every semicolon; each piece that
                // is not blank runs as its own statement, in script order.
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";"))
                    if (sql.trim().length() > 0)
                        statement.execute(sql);

                ResultSet count = statement.executeQuery("SELECT COUNT(*) FROM languages");
                count.next();
                // Seeding only when the table is empty keeps a reopened database from getting the
                // two languages twice; a database holding any language of its own gets none.
                if (count.getInt(1) == 0) {
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO languages (code, name) VALUES (?, ?)")) {
                        String[][] languages = {{"en", "English"}, {"pl", "Polski"}};
                        for (String[] language : languages) {
                            insert.setString(1, language[0]);
                            insert.setString(2, language[1]);
                            insert.executeUpdate();
                        }
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new OmeaException(e);
        }
    }

    /**
     * Returns [0] the languages as a code-to-name map in code order and [1] the sorted categories in
     * use, both only when lists is true, and [2] the (category, key, translation) rows whose
     * translation in language equals text, or null when language is null.
     */
    public Object[] langSearch(boolean lists, String language, String text, boolean ignoreCase) throws OmeaException {
        // Slots that were not asked for stay null, so langSearch(false, "en", ...) returns [null,
        // null, rows] and langSearch(true, null, ...) returns [languages, categories, null].
        Object[] results = new Object[3];
        try {
            if (lists) {
                Map<String, String> languages = new LinkedHashMap<String, String>();
                Set<String> categories = new TreeSet<String>();
                try (Statement statement = connection.createStatement()) {
                    ResultSet rows = statement.executeQuery("SELECT code, name FROM languages ORDER BY code");
                    while (rows.next())
                        languages.put(rows.getString(1), rows.getString(2));
                    // DISTINCT drops repeats and the TreeSet sorts what is left, so "" comes
                    // before "menu", as in "[, menu]".
                    rows = statement.executeQuery("SELECT DISTINCT category FROM translations");
                    while (rows.next())
                        categories.add(rows.getString(1));
                }
                results[0] = languages;
                results[1] = categories;
            }

            if (language != null) {
                List<Object[]> fits = new ArrayList<Object[]>();
                // KEY is quoted so it is read as a column name rather than a keyword. With
                // ignoreCase both sides are lowered, so stored "Hello" and "HELLO" both fit a
                // search for "hello"; otherwise only the exact text fits. Concatenation chooses
                // only the comparison; language and text are bound as parameters.
                String sql = "SELECT category, \"KEY\", text FROM translations WHERE language = ? AND "
                        + (ignoreCase ? "LOWER(text) = LOWER(?)" : "text = ?") + " ORDER BY category, \"KEY\"";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, language);
                    statement.setString(2, text);
                    ResultSet rows = statement.executeQuery();
                    while (rows.next())
                        fits.add(new Object[]{rows.getString(1), rows.getString(2), rows.getString(3)});
                }
                results[2] = fits;
            }
        } catch (SQLException e) {
            throw new OmeaException(e);
        }
        return results;
    }

    /**
     * Returns the stored translations of (category, key), keyed by language code.
     */
    public Map<String, String> langReadTranslations(String category, String key) throws OmeaException {
        // TreeMap orders the result by language code; a pair with no rows gives an empty map.
        Map<String, String> translations = new TreeMap<String, String>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT language, text FROM translations WHERE category = ? AND \"KEY\" = ?")) {
            statement.setString(1, category == null ? "" : category);
            statement.setString(2, key);
            ResultSet rows = statement.executeQuery();
            while (rows.next())
                translations.put(rows.getString(1), rows.getString(2));
        } catch (SQLException e) {
            throw new OmeaException(e);
        }
        return translations;
    }

    /**
     * Replaces, in one transaction, what is stored for (category, key) with the given translations.
     * A null or "" translation stores nothing for its language.
     */
    public void langWriteTranslations(String category, String key, Map<String, String> translations) throws OmeaException {
        if (category == null)
            category = "";
        try {
            // With auto-commit off, the delete and all inserts form one unit: either the new set
            // replaces the old one, or after a failure the old rows remain.
            connection.setAutoCommit(false);
            try (PreparedStatement delete = connection.prepareStatement(
                         "DELETE FROM translations WHERE category = ? AND \"KEY\" = ?");
                 PreparedStatement insert = connection.prepareStatement(
                         "INSERT INTO translations (category, \"KEY\", language, text) VALUES (?, ?, ?, ?)")) {
                delete.setString(1, category);
                delete.setString(2, key);
                // Deleting first also removes languages missing from the new map; with an empty
                // map, or only empty values, the pair ends with no rows.
                delete.executeUpdate();
                for (Map.Entry<String, String> translation : translations.entrySet()) {
                    if (translation.getValue() == null || translation.getValue().length() == 0)
                        continue;
                    insert.setString(1, category);
                    insert.setString(2, key);
                    insert.setString(3, translation.getKey());
                    insert.setString(4, translation.getValue());
                    insert.executeUpdate();
                }
                connection.commit();
            } catch (SQLException e) {
                // Undoes the delete and any inserts made so far before the exception is wrapped
                // below.
                connection.rollback();
                throw e;
            } finally {
                // Runs after success and failure alike, because the connection is shared and the
                // other methods expect each statement to commit by itself.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new OmeaException(e);
        }
    }
}
