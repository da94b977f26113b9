package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The numbered errors and notices of one user session. Errors are written to the fault log;
 * those meant for the user are also kept until the user's pages take them (getUserErrors).
 * Texts come from the MessageLanguageResource bundle in the user's language ("e" + number).
 */
public class ErrorManager {
    /** A message waiting to be shown to the user. */
    public static class ErrorMessage {
        public final String message;
        public final String detailText;
        /** A notice rather than an error. */
        public final boolean infoOnly;

        public ErrorMessage(String message, String detailText, boolean infoOnly) {
            this.message = message;
            this.detailText = detailText;
            this.infoOnly = infoOnly;
        }
    }

    private final Locale locale;
    private final List<ErrorMessage> userErrors = new ArrayList<ErrorMessage>();

    public ErrorManager(Locale locale) {
        this.locale = locale == null ? LanguageManager.getSystemLocale() : locale;
    }

    /** Writes a critical error that belongs to no user session to the fault log. */
    public static void logCriticalError(int errorNumber, String detailText) {
        CJProduct.logFault("Critical error " + errorNumber + ": " + ErrorNumber.numberToText(errorNumber)
                + (detailText == null ? "" : " - " + detailText));
    }

    /** The error texts in the user's language. */
    public PropertyResource getUserLanguageResource() {
        return new PropertyResource(locale, "MessageLanguageResource");
    }

    /** The user-facing message of an error number, filled in with its arguments. */
    public ErrorMessage createMessage(int errorNumber, String detailText, Object[] arguments, boolean infoOnly) {
        return new ErrorMessage(ErrorNumber.numberToText(errorNumber, getUserLanguageResource(), false, arguments), detailText, infoOnly);
    }

    public synchronized void addUserError(ErrorMessage message) {
        userErrors.add(message);
    }

    public synchronized boolean hasUserErrors() {
        return !userErrors.isEmpty();
    }

    /** The messages waiting for the user, which are then taken (not given again). */
    public synchronized List<ErrorMessage> getUserErrors() {
        List<ErrorMessage> result = new ArrayList<ErrorMessage>(userErrors);
        userErrors.clear();
        return result;
    }
}
