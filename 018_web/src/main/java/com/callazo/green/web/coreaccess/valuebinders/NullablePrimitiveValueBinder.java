package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

/**
 * Extends the PrimitiveValueBinder and allows certain string attributes to be null which
 * usually would translate to "".
 * <p/>
 * Also clears instance numbers that are set to -1.
 */

public class NullablePrimitiveValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(NullablePrimitiveValueBinder.class);

    public void setValue(Association assoc, String value) {
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        try {
            // For this node type, an instance of -1 after the last ':' clears the attribute. For
            // example, "dev:-1" is stored as null, and so is a bare "-1", since lastIndexOf then
            // gives index 0.
            if (coreAssoc.getNode().getNodeType() == 412) {
//  The instance is cleared when -1 is entered after the last ':' of the value.

                if (value != null) {
                    int instanceIndex = value.lastIndexOf(":") + 1;
                    if (instanceIndex > -1) {
                        String subValue = value.substring(instanceIndex);
                        if ("-1".equals(subValue)) {
                            value = null;
                        }
                    }
                }
            }
            // An empty string is stored as null, so the attribute is cleared rather than set to
            // "".
            if (value != null) {
                if (value.equals(""))
                    value = null;
            }

            // A rejected value is not stored; the user is told.
            coreAssoc.getNode().setAttribute(coreAssoc.getAttribute(), value);
        } catch (CJDataValueException e) {
            trace.error("Attribute named " + coreAssoc.getAttribute().getKey() + " value not set for node at " + coreAssoc.getNode().getFullPath());
            coreAssoc.getNode().getSession().getUserSession().notifyUserOfError(3000, "Value not set: " + e.getMessage());
        }
    }
}
