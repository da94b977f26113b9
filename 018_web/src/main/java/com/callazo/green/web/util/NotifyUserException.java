package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;

import java.util.Locale;

/**
 * A problem the user is told of: the message is a key of the StaticText bundle with its
 * parameters, shown in the user's language (getLocalisedMessage) or the system's
 * (getLocalizedMessage). getMessage gives the key.
 */
public class NotifyUserException extends CJException {

    private final String messageKey;
    private final Object[] parameters;

    public NotifyUserException(String messageKey) {
        this(messageKey, null);
    }

    public NotifyUserException(String messageKey, Object[] parameters) {
        super(messageKey);
        this.messageKey = messageKey;
        this.parameters = parameters;
    }

    public String getLocalisedMessage(Locale locale) {
        PropertyResource text = new PropertyResource(locale, "StaticText");
        return parameters == null ? text.lookup(messageKey) : text.lookup(messageKey, parameters);
    }

    @Override
    public String getLocalizedMessage() {
        return getLocalisedMessage(LanguageManager.getSystemLocale());
    }
}
