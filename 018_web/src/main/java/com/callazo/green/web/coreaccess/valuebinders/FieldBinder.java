package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.web.coreaccess.CoreAssociation;

/**
 * A value binder whose values come from a field device.
 */
public interface FieldBinder {

    /**
     * Reads the value anew from the field (flags and wait as for CoreNode.makeFresh).
     */
    void refreshFieldValue(CoreAssociation coreAssoc, int flags, long timeToWait) throws CJException;

    /**
     * @return whether the value may be changed now (its equipment is not busy with a transfer)
     */
    boolean isFieldValueReadyForChange(CoreAssociation coreAssoc);
}
