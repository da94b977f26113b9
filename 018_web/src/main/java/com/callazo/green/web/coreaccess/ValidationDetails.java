package com.callazo.green.web.coreaccess;

import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of checking a value a user entered for an association: valid, or a failure with
 * a message (a text, or a numbered error with parameters) and the script actions that show it.
 * A failure may still have been accepted (a warning): then the value is not marked invalid.
 */
public class ValidationDetails {

    public static final ValidationDetails VALID = new ValidationDetails(null, true, true);

    private final boolean valid;
    private final boolean accepted;
    private final String message;
    private final int errorNumber;
    private final String[] parameters;
    private final List<JscriptMsg> failureActions;

    private ValidationDetails(boolean valid, boolean accepted, String message, int errorNumber, String[] parameters,
                              List<JscriptMsg> failureActions) {
        this.valid = valid;
        this.accepted = accepted;
        this.message = message;
        this.errorNumber = errorNumber;
        this.parameters = parameters;
        this.failureActions = failureActions;
    }

    /**
     * @param message the text shown (may be null)
     * @param valid   whether the value is valid
     */
    public ValidationDetails(String message, boolean valid) {
        this(message, valid, valid);
    }

    /**
     * @param accepted whether a failed value was still taken (the message is a warning)
     */
    public ValidationDetails(String message, boolean valid, boolean accepted) {
        this(valid, accepted, message, -1, null, null);
    }

    /**
     * A failure of the numbered error with its parameters (see ErrorNumber).
     */
    public ValidationDetails(int errorNumber, String[] parameters) {
        this(false, false, null, errorNumber, parameters, null);
    }

    /**
     * A failure of a value of a field: the field, the value entered and why it failed.
     */
    public ValidationDetails(String field, String value, String reason) {
        this(false, false, field + " = \"" + value + "\"" + (reason == null || reason.length() == 0 ? "" : ": " + reason),
                -1, null, null);
    }

    /**
     * A failure shown by the given script actions alone.
     */
    public ValidationDetails(List<JscriptMsg> failureActions) {
        this(false, false, null, -1, null, failureActions);
    }

    public boolean isFailure() {
        return !valid;
    }

    /**
     * @return whether the value is to be marked invalid on the page
     */
    public boolean isInvalid() {
        return !valid && !accepted;
    }

    public boolean hasFailureMessage() {
        return message != null || errorNumber >= 0;
    }

    public String createFailureMessage(UserSession us) {
        if (message != null) {
            return message;
        }
        if (errorNumber >= 0) {
            return ErrorNumber.numberToText(errorNumber, us.getErrorManager().getUserLanguageResource(), false, parameters);
        }
        return "";
    }

    public List<JscriptMsg> getFailureActions(UserSession us) {
        return failureActions == null ? Collections.<JscriptMsg>emptyList() : new ArrayList<JscriptMsg>(failureActions);
    }
}
