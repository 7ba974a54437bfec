// Stand-in for the application's CommonsLanguage, which no package registry serves: texts shared
// by all features, read from the small bundle beside this file.
package palio.application.util;

import java.util.ResourceBundle;

public class CommonsLanguage {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("palio.application.util.commons");

    public static String getText(String key) {
        return BUNDLE.getString(key);
    }
}
