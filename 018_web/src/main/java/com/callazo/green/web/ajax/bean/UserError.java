package com.callazo.green.web.ajax.bean;

/**
 * An error (or a note, when info only) for the user, with its details.
 */
public class UserError {

    private final String message;
    private final String detailText;
    private final Boolean infoOnly;

    public UserError(String message, String detailText, Boolean infoOnly) {
        this.message = message;
        this.detailText = detailText;
        this.infoOnly = infoOnly;
    }

    String getMessage() {
        return message;
    }

    String getDetailText() {
        return detailText;
    }

    Boolean getInfoOnly() {
        return infoOnly;
    }
}
