package com.callazo.green.web.portable.setvalue;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.ValueFormatter;
import com.callazo.green.web.coreaccess.formatters.BacnetoidFormatter;
import com.callazo.green.web.coreaccess.formatters.DateFormatter;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.coreaccess.formatters.MinSecFormatter;
import com.callazo.green.web.coreaccess.formatters.TimeFormatter;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import javax.servlet.http.HttpSession;

/**
 * Handles preparation of the pages for setting a value.
 * Callers need to be aware of the possibility of throwing an
 * {@link com.callazo.green.web.portable.setvalue.InvalidSetValueRequestException}.
 */
public abstract class SetValuePageRequestHandler {
    /**
     * TimeHandler uses these constants, while the other handlers append the same literals
     * directly. A path change must be made in both places.
     */
    protected final String LIST_URL = "setvalue/list.jsp";
    protected final String GENERIC_URL = "setvalue/generic.jsp";
    protected final String DEFAULT_URL = "setvalue/default.jsp";
    protected final String VALUE_BEAN = "valueBean";
    protected final String LIST_BEAN = "listBean";

    /**
     * These fields are filled only by getInstance through private setters. Subclasses read them in
     * processRequest.
     */
    protected ValueFormatter formatter;
    protected String comboId;
    protected HttpSession session;
    protected String value;
    protected PropertyResource propertyResource;
    protected String valueDisplay;

    /**
     * Sets things up so that the application displays a pair of screens to prompt the user
     * to update the on-screen representation of the data.
     *
     * @param forwardUrl a URL string that specifies the destination
     * @throws InvalidSetValueRequestException the request to set the value was in some way invalid
     */
    public abstract void processRequest(StringBuffer forwardUrl) throws InvalidSetValueRequestException;

    /**
     * Returns a SetValuePageRequestHandler capable of handling a set value request based on
     * the type of data specified by combo.
     *
     * @param user      the WAP user for this session.
     * @param comboId   the combo id corresponding to the property to be updated
     * @param session   the user's session object
     * @return an object of a sub-type of SetValuePageRequestHandler suitable for processing a
     *         request to modify the specified type of data.
     * @throws InvalidSetValueRequestException problem handling the request
     */
    public static SetValuePageRequestHandler getInstance(SmallTextUserSession user, String comboId,
                                                         HttpSession session)
                throws InvalidSetValueRequestException {
        SetValuePageRequestHandler result = null;
        // Text lookups use the operator's locale and the "SmallText" resource.
        PropertyResource propertyResource = new PropertyResource(user.getOperator().getUserLocale(), "SmallText");
        PrimitiveAssociator associator = user.getAssociator();
        // The primitive id is derived from comboId, and the association and updater are found
        // through it. A null result is rejected by the overload below.
        String primId = PrimitiveAssociation.getIdFromUpdaterId(comboId);
        PrimitiveAssociation assoc = (PrimitiveAssociation)associator.getAssociationById(primId);
        WapUpdater updater = (assoc == null) ? null : (WapUpdater)assoc.retrieveUpdater(comboId);

        return getInstance(associator, primId, assoc, updater, comboId, session,  propertyResource);
    }

    /**
     * Returns a SetValuePageRequestHandler capable of handling a set value request based on
     * the type of data specified by combo.
     *
     * @param associator the PrimitiveAssociator associated with this user
     * @param primId the primitive id of the object whose value is to be updated
     * @param assoc the PrimitiveAssociation for this object
     * @param updater the updater for the object
     * @param comboId  the combo id corresponding to the property to be updated
     * @param session   the user's session object
     * @param propertyResource the property resource to be used
     * @return an object of a sub-type of SetValuePageRequestHandler suitable for processing a
     *         request to modify the specified type of data.
     * @throws InvalidSetValueRequestException problem handling the request
     */
    public static SetValuePageRequestHandler getInstance(PrimitiveAssociator associator, String primId,
                                                         PrimitiveAssociation assoc, WapUpdater updater,
                                                         String comboId,
                                                         HttpSession session, PropertyResource propertyResource)
                throws InvalidSetValueRequestException {
        SetValuePageRequestHandler result = null;

        // Every lookup result must be present. comboId itself may be null, and it still goes into
        // the exception message.
        if ((associator == null) || (primId == null) || (assoc == null) || (updater == null) || (comboId == null)) {
            throw new InvalidSetValueRequestException(comboId);
        }

        ValueFormatter formatter = updater.getFormatter();
        if (formatter == null) {
            throw new InvalidSetValueRequestException(comboId);
        } else {
            // The first matching type wins, so a formatter of more than one of these types gets
            // the earliest handler in this chain.
            if (formatter instanceof ListFormatter) {
                result = new ListHandler();
            } else if (formatter instanceof BacnetoidFormatter) {
                result = new BacnetoidHandler();
            } else if (formatter instanceof DateFormatter) {
                result = new DateHandler();
            } else if (formatter instanceof MinSecFormatter) {
                result = new DurationHandler();
            } else if (formatter instanceof TimeFormatter) {
                result = new TimeHandler();
            } else {
                result = new DefaultHandler();
            }
            //Display string.
            String value = assoc.getLastValue();
            String valueDisplay = value;
            if (formatter != null) {
                valueDisplay = formatter.toDisplayString(value);
            }
            if (valueDisplay == null) {
                valueDisplay = "?";
            }
            // currentValue is set for every handler. DateHandler and TimeHandler may overwrite it
            // with part of the value.
            session.setAttribute("currentValue", valueDisplay);
            // These private setters are reachable only here, so subclasses cannot change the
            // fields after construction.
            result.setFormatter(formatter);
            result.setComboId(comboId);
            result.setSession(session);
            result.setValue(value);
            result.setPropertyResource(propertyResource);
            result.setValueDisplay(valueDisplay);
        }
        return result;
    }

    //Hidden by design. Only accessible via getInstance method.
    private void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    //Hidden by design. Only accessible via getInstance method.
    private void setComboId(String comboId) {
        this.comboId = comboId;
    }

    //Hidden by design. Only accessible via getInstance method.
    private void setSession(HttpSession session) {
        this.session = session;
    }

    //Hidden by design. Only accessible via getInstance method.
    private void setValue(String value) {
        this.value = value;
    }

    //hidden by design
    private void setPropertyResource(PropertyResource propertyResource) {
        this.propertyResource = propertyResource;
    }

    //hidden by design
    private void setValueDisplay(String valueDisplay) {
        this.valueDisplay = valueDisplay;
    }

}
