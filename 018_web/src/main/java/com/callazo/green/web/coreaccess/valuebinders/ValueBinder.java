package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ValidationDetails;

/**
 *  This is the base class for all value binders
 *
 */
public abstract class ValueBinder {

    /**
     * Matches this class's own package name.
     */
    public static final String DEFAULT_PACKAGE = "com.callazo.green.web.coreaccess.valuebinders";


    public abstract void setValue(Association assoc, String value) throws CJException;


    public abstract String getValue(Association assoc) throws CoreExpressionException;

    /**
     *  Validates that an attempt to set a value may succeed.  The default
     *  implementation always succeeds.  If you want to do value based
     *  validation and not just type based validation (implemented by
     *  Association), then override this method.
     *
     * @param  assoc          the association for validation
     * @param  valueAttempted value to be validated
     * @return the validation details
     */
    public ValidationDetails validate(Association assoc, String valueAttempted){
        // Accepts every value; subclasses override this for value-based checks beyond the type
        // checks done by Association.
        return ValidationDetails.VALID;
    }

    /**
     *  Closes the value binder.  This should remove any listeners and do
     *  any other needed cleanup.  After this method is called, no other
     *  method in the class will be called.
     */
    public void close(){}

}
