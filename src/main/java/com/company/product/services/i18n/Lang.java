/*
 * Looks up a message in the messages bundle, loaded once, and fills its placeholders with
 * MessageFormat.
 */
package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Lang {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.company.product.services.i18n.messages");

    public static String get(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
