package com.callazo.green.web.util;

/**
 * Something the user must confirm before it is done (for example replacing a file): the message
 * is a key of the StaticText bundle with its parameters, as for NotifyUserException.
 */
public class ConfirmMessageException extends NotifyUserException {

    public ConfirmMessageException(String messageKey) {
        super(messageKey);
    }

    public ConfirmMessageException(String messageKey, Object[] parameters) {
        super(messageKey, parameters);
    }
}
