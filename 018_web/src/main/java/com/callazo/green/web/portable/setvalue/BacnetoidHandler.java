package com.callazo.green.web.portable.setvalue;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.web.coreaccess.formatters.BacnetoidFormatter;

/**
 * Handler for a value formatted as a bacnetoid datatype.
 */
class BacnetoidHandler extends SetValuePageRequestHandler {
    /**
     * Sets things up so that the application displays a pair of screens to prompt the user
     * to update the on-screen representation of the data.
     *
     * @param forwardUrl a URL string that specifies the destination
     * @throws com.callazo.green.web.portable.setvalue.InvalidSetValueRequestException
     *          the request to set the value was in some way invalid
     */
    public void processRequest(StringBuffer forwardUrl) throws InvalidSetValueRequestException {
        try {
            // getInstance creates this handler only for a BacnetoidFormatter, so the cast holds.
            BacnetoidFormatter bnoidFormatter = (BacnetoidFormatter) formatter; //Cast to BacnetoidFormatter
            // Either parser may throw CJDataValueException for a value it cannot split. That is
            // reported below as an invalid request for this combo.
            String typeNumber = bnoidFormatter.getTypeFromString(value);
            String instanceParam = bnoidFormatter.getInstanceFromString(value);
            String instanceLabel = propertyResource.lookup("Instance");

            //Check to see if this Bacnetoid requires both the SelectType and the inputType widgets.
            if (bnoidFormatter.isInstanceOnly()) {
                ValueBean singleValue = new ValueBean();
                singleValue.setLabel(instanceLabel);
                singleValue.setValue(instanceParam);
                singleValue.setComboId(comboId);
                singleValue.setParameter("instanceparam");

                session.setAttribute("valueBean", singleValue); //Make singleValue a session attribute.
                forwardUrl.append("setvalue/default.jsp"); //Set the destination URL.

            } else {
                //Instance Text Box.
                ValueBean instance = new ValueBean();
                instance.setLabel(instanceLabel);
                instance.setValue(instanceParam);
                instance.setComboId(comboId);
                instance.setParameter("instanceparam");

                session.setAttribute("valueBean", instance); //Make instance a session attribute.

                //Type List
                try {
                    // If the type list is empty, no listBean is stored and any listBean already in
                    // the session is removed. generic.jsp is still chosen.
                    ListBean newTypeList = new ListBean();
                    newTypeList.setFormatter(bnoidFormatter.getTypeFormatter());
                    newTypeList.setValue(typeNumber);
                    newTypeList.setComboId(comboId);
                    newTypeList.setParameter("typeparam");
                    newTypeList.setTextKey("Type_parameter");

                    session.setAttribute("listBean", newTypeList); //Makes newTypeList a session attribute.
                } catch (EmptyListException e) {
                    //Empty list, so don't even bother displaying.
                    session.removeAttribute("listBean");
                }

                forwardUrl.append("setvalue/generic.jsp"); //Set the destination URL.
            }
        } catch (CJDataValueException e) {
            throw new InvalidSetValueRequestException(comboId);
        }
    }
}
