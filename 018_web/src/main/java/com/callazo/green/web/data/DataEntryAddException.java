package com.callazo.green.web.data;

import com.callazo.green.web.util.NotifyUserException;

/**
 * An entry cannot be added; the message is a key of the StaticText bundle with its parameters.
 */
public class DataEntryAddException extends NotifyUserException {

    public DataEntryAddException(String messageKey) {
        super(messageKey);
    }

    public DataEntryAddException(String messageKey, String[] parameters) {
        super(messageKey, parameters);
    }
}
