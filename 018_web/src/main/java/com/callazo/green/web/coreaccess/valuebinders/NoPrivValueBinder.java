package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.web.coreaccess.Association;

/**
 * The binder of a node the operator may not view: no value is shown and none can be set.
 */
public class NoPrivValueBinder extends ValueBinder {

    @Override
    public void setValue(Association assoc, String value) throws CJException {
        throw new CJException("No privilege to change " + assoc);
    }

    @Override
    public String getValue(Association assoc) {
        return null;
    }
}
