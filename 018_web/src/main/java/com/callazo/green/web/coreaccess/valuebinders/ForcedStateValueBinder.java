package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * Whether a microblock's value is locked (forced): "true" or "false", as its child "locked" says
 * (see MicroblockAdapter); setting it locks or unlocks the value.
 */
public class ForcedStateValueBinder extends ValueBinder {
    private final CoreNode microblock;

    public ForcedStateValueBinder(CoreNode microblock) {
        this.microblock = microblock;
    }

    public String getValue(Association assoc) {
        return String.valueOf(new MicroblockAdapter(microblock).getLocked());
    }

    public void setValue(Association assoc, String value) throws CJException {
        microblock.createNewChild("locked").setValueString(String.valueOf("true".equalsIgnoreCase(value)));
    }

    /** A boolean, writable where the operator may change the microblock. */
    public void setupAssociation(Association assoc) {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        association.setValueType((short) 1);
        if (microblock.hasEditPriv())
            association.setWritable();
    }
}
