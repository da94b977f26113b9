package com.callazo.green.web.portable.setvalue;

import com.callazo.green.web.coreaccess.formatters.MinSecFormatter;

/**
 * Handler for a value formatted as a duration datatype.
 */
class DurationHandler extends SetValuePageRequestHandler {
    /**
     * Sets things up so that the application displays a pair of screens to prompt the user
     * to update the on-screen representation of the data.
     *
     * @param forwardUrl a URL string that specifies the destination
     */
    public void processRequest(StringBuffer forwardUrl) {
        MinSecFormatter minsecFormatter = (MinSecFormatter) formatter; //Cast to MinSec.
        // The key is assembled from the fields shown. Days, hours and seconds give "dd_hh_mm_ss_",
        // while minutes alone give "mm_". Hours are inserted first so that days end up in front.
        StringBuffer dispFormat = new StringBuffer("mm");

        //Build the display format key from the fields the formatter shows.
        if (minsecFormatter.hasHours()) {
            dispFormat.insert(0, "hh_");
        }
        if (minsecFormatter.hasDays()) {
            dispFormat.insert(0, "dd_");
        }
        if (minsecFormatter.hasSeconds()) {
            dispFormat.append("_ss");
        }
        dispFormat.append("_");

        // The resolved format label is substituted into the heading.
        String displayType = propertyResource.lookup(dispFormat.toString());

        ValueBean minsecBean = new ValueBean();
        minsecBean.setLabel(propertyResource.lookup("Modify_value_parameter", displayType)); //Display heading.
        minsecBean.setValue(valueDisplay);
        minsecBean.setComboId(comboId);

        session.setAttribute("valueBean", minsecBean); //Set minsecBean as a session attribute.
        forwardUrl.append("setvalue/default.jsp"); //Set the destination URL.
    }
}
