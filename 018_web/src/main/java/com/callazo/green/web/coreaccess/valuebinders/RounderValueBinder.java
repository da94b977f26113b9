package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;

/**
 *  A value binder that takes in a floating point number and returns
 *  the integer (no decimal) portion of that number.
 *
 */
public class RounderValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(RounderValueBinder.class);

    public RounderValueBinder(){
    }


    /**
     *  Gets called when displaying a value to the user.  This removes
     *  any decimal portion of the value.
     *
     * @param assoc  The association to use
     * @return    The result of evaluating the binder expression
     * @exception CoreExpressionException  Thrown if the binder expression
     *      cannot be evaluated
     */
    public String getValue(Association assoc) throws CoreExpressionException {
        // A null value is passed through as null.
        String realValue = super.getValue(assoc);
        if (realValue == null)
            return null;
        try {
            // The int cast truncates toward zero, so "3.7" gives "3" and "-3.7" gives "-3". Values
            // outside the int range clamp to its limits. Non-numeric text is returned unchanged.
            String integerValue = ((int) Double.parseDouble(realValue)) + "";
	    if(trace.detail)
		trace.info("Given a value of " + realValue + " returning " + integerValue);
            return integerValue;
        } catch (NumberFormatException nfe) {
	    if(trace.detail)
		trace.info("Not modifying value of: " + realValue);
        }
        return realValue;
    }
}
