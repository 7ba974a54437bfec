package solvitix.util;

import java.util.ResourceBundle;

/**
 * Texts of the editor's user interface, read from the texts bundle beside this class.
 */
public class Language {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("solvitix.util.texts");

    public static String getText(String key) {
        return BUNDLE.getString(key);
    }
}
