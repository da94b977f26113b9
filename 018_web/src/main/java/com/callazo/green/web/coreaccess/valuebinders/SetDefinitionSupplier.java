package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * A value binder that gives the set definition (the choices) of the value it binds.
 */
public interface SetDefinitionSupplier {

    /**
     * @param location the node the page is at
     * @return the binder of the choices of the association's value
     */
    SetDefinitionValueBinder getSetDefinitionValueBinder(SingleValuedAssociation assoc, CoreNode location)
            throws CJPrimitiveRegistrationException;
}
