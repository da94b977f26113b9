package com.callazo.green.web.portable.setvalue;

import com.callazo.green.web.coreaccess.formatters.ListFormatter;

/**
 * Handler for a value formatted as a list.
 */
class ListHandler extends SetValuePageRequestHandler {
    /**
     * Sets things up so that the application displays a pair of screens to prompt the user
     * to update the on-screen representation of the data.
     *
     * @param forwardUrl a URL string that specifies the destination
     */
    public void processRequest(StringBuffer forwardUrl) {
        // On an empty list nothing is stored in the session and nothing is appended to forwardUrl.
        try {
            ListBean list = new ListBean();
            list.setFormatter((ListFormatter) formatter);
            list.setComboId(comboId);
            session.setAttribute("listBean", list);
            forwardUrl.append("setvalue/list.jsp");
        } catch (EmptyListException e) {
            //Empty list, nothing to display.
        }
    }
}
