package com.callazo.green.web.portable.setvalue;

import com.callazo.green.web.coreaccess.formatters.TimeFormatter;

/**
 * Handler for a value formatted as a time of day.
 */
class TimeHandler extends SetValuePageRequestHandler {

    /**
     * Sets things up so that the application displays a pair of screens to prompt the user
     * to update the on-screen representation of the data.
     *
     * @param forwardUrl Destination URL
     */
    public void processRequest(StringBuffer forwardUrl) {
        // getInstance creates this handler only for a TimeFormatter, so the cast holds.
        TimeFormatter timeFormatter = (TimeFormatter) formatter;
        // The display format string is itself a resource key. It is resolved and then substituted
        // into the heading.
        String dispFormat = propertyResource.lookup(timeFormatter.getDisplayFormatString());
        String timeLabel = propertyResource.lookup("Modify_value_parameter", dispFormat);

        ValueBean time = new ValueBean();
        time.setLabel(timeLabel); //Display the Label.
        time.setComboId(comboId);

        session.setAttribute(VALUE_BEAN, time); //make time a session attribute.

        // Only a 12-hour display that shows hours gets a time field plus an AM/PM list on
        // generic.jsp. Otherwise a single field with the display string goes to default.jsp.
        if (timeFormatter.showsAMPM() && timeFormatter.showsHours()) {
            String timeParam = timeFormatter.getTimeAsString(value);
            time.setValue(timeParam); //Setting Value with Parameter.
            time.setParameter("timeparam"); //Setting paramName.

            //Setup AmPm List
            String timeSuffix = timeFormatter.getTimeSuffixAsString(value);
            // This replaces the display string stored as currentValue by getInstance with the
            // AM/PM suffix.
            session.setAttribute("currentValue", timeSuffix);
            try {
                ListBean suffixList = new ListBean();
                suffixList.setFormatter(timeFormatter.getListFormatter());
                suffixList.setValue(timeSuffix);
                suffixList.setComboId(comboId);
                suffixList.setParameter("sufparam");
                suffixList.setTextKey("Current_value");
                session.setAttribute(LIST_BEAN, suffixList);
            } catch (EmptyListException e) {
                //Empty List, so don't even bother displaying.
                session.removeAttribute(LIST_BEAN);
            }

            // generic.jsp is chosen even when the suffix list was empty and no listBean was
            // stored.
            forwardUrl.append(GENERIC_URL); //Destination URL.
        } else {
            time.setValue(valueDisplay);
            forwardUrl.append(DEFAULT_URL); //Destination URL.
        }
    }
}
