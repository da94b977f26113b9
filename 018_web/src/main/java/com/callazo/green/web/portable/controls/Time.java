/*
 * Renders a time data value. After the usual DataControl setup and a type check against
 * "PrimitiveTime", which reports error 3017 on mismatch, it builds a TimeFormatter from the
 * timeformat and wildcards attributes and the user's 12-hour preference. When the chosen format
 * shows AM/PM, it adds localized labels. The formatter is wrapped in a WapUpdater registered on
 * the association, which supplies updaterId and value.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.coreaccess.formatters.TimeFormatter;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.xml.sax.Attributes;

public class Time extends DataControl
{
    private static final CJTrace trace = new CJTrace(Time.class);
    private String timeformat;
    private String wildcards;

    public void setAttributes(Attributes attrs)
    {
        super.setAttributes(attrs);
        this.timeformat = attrs.getValue("timeformat");
        this.wildcards = attrs.getValue("wildcards");
    }

    public String getName()
    {
        return "Time";
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        super.execute(user);

        user.getAssociator().setmakeFresh(false);
        PrimitiveAssociation assoc = retrieveAssociation(user);

        if (assoc == null)
                return;

        if(dataAccessHelper.getPrimitiveType(assoc.getValueType()) != "PrimitiveTime")
        {
            String message = "The expression \"" + assoc.getNode().getFullPath() + "\" did not evaluate to the correct node type";
            if (trace.on)
            {
                trace.error(message);
            }
            reportError(3017, assoc.getNode().getFullPath(), user);
            return;
        }

        Locale locale = user.getOperator().getUserLocale();
        new LocaleSpecificInfo(locale, user.getDateFormat(), user.getTimeFormat());

        TimeFormatter formatter = new TimeFormatter();
        // The user's 12-hour setting is passed alongside the format attribute, which may be null
        // when absent.
        formatter.setDisplayFormat(timeformat, user.uses12HourTimeFormat());
        formatter.setWildcards(wildcards);

        // AM/PM labels are needed only for formats that display them; they are looked up in the
        // "ButtonText" resource for the user's locale.
        if (formatter.showsAMPM())
        {
            PropertyResource pr = new PropertyResource(locale, "ButtonText");
            // The LinkedHashMap keeps AM before PM in the ListFormatter.
            LinkedHashMap list = new LinkedHashMap(2);
            list.put("AM", pr.lookup("AM"));
            list.put("PM", pr.lookup("PM"));
            formatter.setAMPMList(new ListFormatter(list));
        }

        WapUpdater updater = new WapUpdater(formatter);
        assoc.addUpdater(updater);
        updaterId = updater.getId();

        value = retrieveValue(assoc, updater);
        // Narrowed to false when the association is read-only or needs a change reason.
        editable &= assoc.isWritable() && !requiresChangeReason(assoc);
    }
}
