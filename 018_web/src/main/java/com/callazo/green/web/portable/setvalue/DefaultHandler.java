package com.callazo.green.web.portable.setvalue;

/**
 * Default handler for datatypes without requiring specific additional processing.
 */
class DefaultHandler extends SetValuePageRequestHandler {
    /**
     * Sets things up so that the application displays a pair of screens to prompt the user
     * to update the on-screen representation of the data.
     *
     * @param forwardUrl a URL string that specifies the destination
     */
    public void processRequest(StringBuffer forwardUrl) {
        // This is the fallback for formatters without a dedicated handler. The field is prefilled
        // with the display string, or "?" when formatting produced none.
        ValueBean singleInput = new ValueBean();
        singleInput.setLabel(propertyResource.lookup("Modify_value"));
        singleInput.setValue(valueDisplay);
        singleInput.setComboId(comboId);

        session.setAttribute("valueBean", singleInput); //Set singleInput as a session attribute.

        forwardUrl.append("setvalue/default.jsp"); //Set the destination URL.
    }
}
