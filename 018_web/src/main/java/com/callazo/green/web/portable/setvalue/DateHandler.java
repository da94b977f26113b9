package com.callazo.green.web.portable.setvalue;

import com.callazo.green.web.coreaccess.formatters.DateFormatter;

/**
 * Handler for a value formatted as a date datatype.
 */
class DateHandler extends SetValuePageRequestHandler {
    /**
     * Sets things up so that the application displays a pair of screens to prompt the user
     * to update the on-screen representation of the data.
     *
     * @param forwardUrl a URL string that specifies the destination
     */
    public void processRequest(StringBuffer forwardUrl) {
        // getInstance creates this handler only for a DateFormatter, so the cast holds.
        DateFormatter dateFormatter = (DateFormatter) formatter; //Cast to DateFormatter
        // Both parts are derived before branching, although only the day-of-week branch uses them.
        String dowNumber = dateFormatter.getDOWFromString(value);
        String dateParam = dateFormatter.getDateFromString(value);

        // With a day of week, a date field and a day-of-week list go to generic.jsp. Otherwise a
        // single field shows the display string.
        if (dateFormatter.getHasDayOfWeek()) {
            //Date Field
            ValueBean dmyInput = new ValueBean();
            dmyInput.setLabel(propertyResource.lookup("M/D/YYYY"));
            dmyInput.setValue(dateParam);
            dmyInput.setComboId(comboId);
            dmyInput.setParameter("dateparam");

            session.setAttribute("valueBean", dmyInput); //Make dmyInput a session attribute.

            //Day of Week List
            session.setAttribute("currentValue", dowNumber.trim());

            // The currentValue set just above replaces the display string that getInstance stored
            // with the trimmed day-of-week value.
            try {
                ListBean dowList = new ListBean();
                dowList.setFormatter(dateFormatter.getDOWFormatter());
                dowList.setValue(dowNumber);
                dowList.setComboId(comboId);
                dowList.setParameter("dowparam");
                dowList.setSeparator('/');
                dowList.setTextKey("Day_of_week");

                session.setAttribute("listBean", dowList); //Makes dowList a session attribute.
            } catch (EmptyListException e) {
                //Empty list, so don't even bother displaying.
                session.removeAttribute("listBean");
            }

            forwardUrl.append("setvalue/generic.jsp");
        } else {
            ValueBean singleInput = new ValueBean();
            singleInput.setLabel(propertyResource.lookup("Modify_Value"));
            singleInput.setValue(valueDisplay);
            singleInput.setComboId(comboId);

            session.setAttribute("valueBean", singleInput); //Make singleInput a session attribute.
            forwardUrl.append("setvalue/default.jsp"); //Set the destination URL.
        }
    }
}
