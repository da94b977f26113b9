package com.callazo.green.web.ajax.foundation;

import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.List;

/**
 * Answers the messages of one type that the pages of a browser session send: each request
 * payload gives the list of reply payloads. It is set up (init) after it is made and closed when
 * its realm ends.
 */
public abstract class Registrant {

    protected WebBrowserSession wbs;

    protected Registrant(WebBrowserSession wbs) {
        this.wbs = wbs;
    }

    public WebBrowserSession getWbs() {
        return wbs;
    }

    /**
     * @return the reply payloads (empty for none)
     */
    public abstract List process(MessagePayload requestPayload);

    public void init() {
    }

    /**
     * @return whether its messages are sent on a user's action (not polled)
     */
    public boolean isUserInitiated() {
        return false;
    }

    public void close() {
    }
}
