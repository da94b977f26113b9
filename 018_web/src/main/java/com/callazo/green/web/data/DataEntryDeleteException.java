package com.callazo.green.web.data;

import com.callazo.green.web.util.NotifyUserException;

/**
 * An entry cannot be deleted; the message is a key of the StaticText bundle with its parameters.
 */
public class DataEntryDeleteException extends NotifyUserException {

    public DataEntryDeleteException(String messageKey) {
        super(messageKey);
    }

    public DataEntryDeleteException(String messageKey, String[] parameters) {
        super(messageKey, parameters);
    }
}
