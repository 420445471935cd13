/*
 * Static holder of the application context. lang gives every message text of the run: txt the
 * localized text and entxt the English text of the same key. lang already works when classes load,
 * because several of them build static strings from it, and setAppSettings renews it when the
 * application starts.
 */
package oracle.upgrade.commons.context;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

public final class AppContext {

    /**
     * The applications that can run on this context.
     */
    public enum AppType {
        AUTOUPGRADE
    }

    /**
     * Message texts of the run. Set at class load, so it can be used before setAppSettings.
     */
    public static Lang lang = new Lang();

    private AppContext() {
    }

    /**
     * Sets up the context for the given application; the message texts are loaded again for the
     * current default locale.
     *
     * @param appType the application that starts
     */
    public static void setAppSettings(AppType appType) {
        lang = new Lang();
    }

    /**
     * Message texts from the bundle resources.common.messages. Each text is a MessageFormat pattern
     * filled with the args. A key with no text (or no bundle at all) gives the key itself, formatted
     * with the args only when it holds a {n} placeholder, since some callers pass whole sentences.
     */
    public static final class Lang {
        private static final String BUNDLE = "resources.common.messages";
        private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\d+[,}]");
        private final ResourceBundle local;
        private final ResourceBundle english;

        Lang() {
            local = load(Locale.getDefault(), ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            // The base bundle holds the English texts; no fall back to the default locale.
            english = load(Locale.ROOT, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        }

        private static ResourceBundle load(Locale locale, ResourceBundle.Control control) {
            try {
                return ResourceBundle.getBundle(BUNDLE, locale, control);
            } catch (MissingResourceException e) {
                return null;
            }
        }

        /**
         * @param key  message key
         * @param args values for the {n} placeholders
         * @return the localized text
         */
        public String txt(String key, Object... args) {
            return format(local, key, args);
        }

        /**
         * @param key  message key
         * @param args values for the {n} placeholders
         * @return the English text
         */
        public String entxt(String key, Object... args) {
            return format(english, key, args);
        }

        private static String format(ResourceBundle bundle, String key, Object... args) {
            if (key == null) {
                return null;
            }
            String text;
            if (bundle != null && bundle.containsKey(key)) {
                text = bundle.getString(key);
            } else if (PLACEHOLDER.matcher(key).find()) {
                text = key;
            } else {
                return key;
            }
            try {
                return new MessageFormat(text).format(args == null ? new Object[0] : args);
            } catch (IllegalArgumentException e) {
                return text;
            }
        }
    }
}
