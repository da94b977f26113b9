package com.callazo.green.common;

/**
 * The texts of numbered errors. The text of error n is the key "e" + n of a message bundle
 * (MessageLanguageResource), with MessageFormat arguments {0}, {1}... for its parameters.
 */
public class ErrorNumber {
    static final String BUNDLE = "MessageLanguageResource";

    private ErrorNumber() {
    }

    /** The text of the error in the system language. */
    public static String numberToText(int errorNumber) {
        return numberToText(errorNumber, new PropertyResource(LanguageManager.getSystemLocale(), BUNDLE), false, null);
    }

    /**
     * The text of the error from the given bundle, filled in with the parameters.
     * @param withNumber whether the text starts with the number ("Error 3008: ...")
     */
    public static String numberToText(int errorNumber, PropertyResource resource, boolean withNumber, Object[] parameters) {
        String text = resource.lookup("e" + errorNumber, parameters);
        return withNumber ? "Error " + errorNumber + ": " + text : text;
    }
}
