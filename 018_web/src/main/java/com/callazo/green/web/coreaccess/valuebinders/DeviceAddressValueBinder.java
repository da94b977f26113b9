/*
 * Reads, writes and validates a device address through an AddressAccess built from the
 * association's expression info. getValue creates that AddressAccess on its first call and caches
 * it. setValue and validate use the cached instance, so getValue must run on this binder before
 * either of them.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

public class DeviceAddressValueBinder extends ValueBinder
{
    /**
     * Built once, from the first association read, and reused for every later association.
     */
    AddressAccess addressAccess;

    protected AddressAccess getAddressAccess()
    {
        return addressAccess;
    }

    public String getValue(Association assoc) throws CoreExpressionException
    {
        if (addressAccess == null)
        {
            CoreNode.ExpInfo info = ((CoreAssociation)assoc).getExpInfo();
            addressAccess = AddressAccess.construct(info);
        }

        return addressAccess.getAddress();
    }

    public void setValue(Association assoc, String value)
    {
        try
        {
            // A rejected address is dropped silently here; validate is where its error message
            // reaches the user.
            addressAccess.setAddress(value);
        }
        catch (CJDataValueException e)
        {
        }
    }

    public ValidationDetails validate(Association assoc, String value)
    {
        ValidationDetails valid = ValidationDetails.VALID;
        try
        {
            addressAccess.validateAddress(value);
        }
        catch (CJDataValueException e)
        {
            // The exception's message becomes the validation message for this association's id and
            // value.
            valid = new ValidationDetails(assoc.getId(), value, e.getMessage());
        }

        return valid;
    }

}
