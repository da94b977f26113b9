package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * The value a microblock's value is locked (forced) at, as its child "locked_value" says (null
 * while it is not locked, see MicroblockAdapter); of the microblock's own value type.
 */
public class ForcedValueValueBinder extends ValueBinder {
    private final CoreNode microblock;

    public ForcedValueValueBinder(CoreNode microblock) {
        this.microblock = microblock;
    }

    public String getValue(Association assoc) {
        return new MicroblockAdapter(microblock).getLockedValue();
    }

    public void setValue(Association assoc, String value) throws CJException {
        microblock.createNewChild("locked_value").setValueString(value);
    }

    /** The microblock's value type, writable where the operator may change the microblock. */
    public void setupAssociation(Association assoc) {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        association.setValueType(DataType.getDataType(microblock));
        if (microblock.hasEditPriv())
            association.setWritable();
    }
}
