package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;

/**
 * The browser came back with a session cookie the server no longer knows (for example after the
 * server was restarted), so its user session is gone.
 */
public class ReconnectedSessionException extends CJInvalidSessionException {
    public ReconnectedSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
