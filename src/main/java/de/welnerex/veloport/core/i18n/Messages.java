package de.welnerex.veloport.core.i18n;

import java.util.ResourceBundle;

/**
 * Texts of the velo.port core classes, from the bundle {@code messages.properties} beside this class.
 */
public final class Messages {
    /**
     * The bundle is loaded once, for the default locale, when the class loads. A missing bundle
     * makes class initialisation fail.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.welnerex.veloport.core.i18n.messages");

    /**
     * @param key the key of the text.
     * @param args the values formatted into the text by {@link String#format}; none leaves it unchanged.
     * @return the text.
     */
    public static String get(String key, Object... args) {
        String text = BUNDLE.getString(key);
        // Without args the text is returned unformatted, so a literal % needs no escaping. With
        // args it must be written as %%.
        return args.length == 0 ? text : String.format(text, args);
    }
}
