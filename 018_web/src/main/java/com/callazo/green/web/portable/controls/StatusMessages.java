/*
 * Shows which of four status flags are set on a data block. An optional subblock prefix is added
 * to each "status_flags/..." expression, and every flag equal to "true" adds its localized message
 * in fixed order. When there are any messages, the (possibly shortened) heading is written first,
 * followed by each message indented with two empty characters.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.Iterator;

import org.xml.sax.Attributes;

public class StatusMessages extends AbstractMessageList
{
    /**
     * Index i here must match index i of the flag expressions in execute; reordering one without
     * the other mislabels flags.
     */
    private static final String[] messageKeys =
        {
            "In_alarm",
            "Fault",
            "Overridden",
            "Out_of_service"
        };
    private static final String headingKey = "Status_flags";
    private static final String headingShortKey = "Status";
    private String subblock = "";

    public StatusMessages()
    {
    }

    public String getName()
    {
        return "StatusMessages";
    }

    public void setAttributes(Attributes attrs)
    {
        String subblockAttr = attrs.getValue("subblock");
        if (subblockAttr != null)
        {
            // A slash is appended so the prefix joins cleanly, e.g. "pump" becomes "pump/" and
            // gives "pump/status_flags/fault"; an empty attribute stays empty.
            if (subblockAttr.length() > 0 && subblockAttr.endsWith("/") == false)
                subblockAttr = subblockAttr + "/";
            subblock = subblockAttr;
        }
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        PrimitiveAssociator assoc = user.getAssociator();
        boolean messageStates[] =
            {
                assoc.expressionEquals(new StringBuffer(subblock).append("status_flags/in_alarm").toString(), "true"),
                assoc.expressionEquals(new StringBuffer(subblock).append("status_flags/fault").toString(), "true"),
                assoc.expressionEquals(new StringBuffer(subblock).append("status_flags/overridden").toString(), "true"),
                assoc.expressionEquals(new StringBuffer(subblock).append("status_flags/out_of_service").toString(), "true")
            };

        for (int i = 0; i < messageStates.length; i++)
            if (messageStates[i])
                messages.add(getValueFromKey(messageKeys[i], resource, user));

        heading = getValueFromKey(headingKey, resource, user);
        headingShort = getValueFromKey(headingShortKey, resource, user);

        // With no flags set nothing is written, not even the heading.
        if (hasMessages())
        {
            markupFormatter.writeLine(markupFormatter.escapeText(this.getHeading(markupFormatter.useShortenedDisplayText())));

            Iterator iterator = getMessages().iterator();
            while (iterator.hasNext())
            {
                String message1 = (String) iterator.next();
                // Each message line starts with two empty characters from the formatter, followed
                // by the escaped text.
                StringBuffer line = new StringBuffer(markupFormatter.processEmptyCharacter()).append(markupFormatter.processEmptyCharacter()).append(markupFormatter.escapeText(message1));
                markupFormatter.writeLine(line.toString());
            }
        }
    }

}
