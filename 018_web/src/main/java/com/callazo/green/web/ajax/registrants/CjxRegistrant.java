package com.callazo.green.web.ajax.registrants;

import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.List;

/**
 * A registrant of a page's data set (cjx): a QUERY message (query parameters) asks for rows, any
 * other message carries the page's changes to them (a change set).
 */
public abstract class CjxRegistrant extends Registrant {
    /** The root element of a query message. */
    public static final String QUERY = "QUERY";

    protected CjxRegistrant(WebBrowserSession wbs) {
        super(wbs);
    }

    @Override
    public List process(MessagePayload requestPayload) {
        if (QUERY.equals(requestPayload.getContentRoot().getName()))
            return handleQuery(new XValueQueryPayload(requestPayload));
        return handleChange(new XValueChangesetPayload(requestPayload));
    }

    /** @return the reply payloads */
    public abstract List handleQuery(XValueQueryPayload queryPayload);

    /** @return the reply payloads */
    public abstract List handleChange(XValueChangesetPayload changesetPayload);
}
