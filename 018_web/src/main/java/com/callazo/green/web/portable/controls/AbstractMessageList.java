/*
 * Base for text controls that render a heading followed by a list of messages; subclasses fill
 * messages and both headings, and callers check hasMessages before rendering.
 */
package com.callazo.green.web.portable.controls;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMessageList extends TextControl {



    protected List messages = new ArrayList();

    protected String heading;

    protected String headingShort;


    public boolean hasMessages()
    {
        return messages.size() > 0;
    }


    public String getHeading(boolean useShort) {
        return useShort ? headingShort : heading;
    }

    public List getMessages()
    {
        return this.messages;
    }

}
