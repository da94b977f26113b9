package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

/**
 * A node whose value is a boolean: "true" or "1" is true, "false" or "0" false (any case).
 */
public class CoreBooleanNode extends CoreNode {
    CoreBooleanNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /** Sets the value, "true" or "false" (see setValueString). */
    public void setValue(boolean value) {
        setValueString(String.valueOf(value));
    }

    /** @throws CJDataValueException when the value is no boolean */
    public boolean getValue() throws CJDataValueException {
        String value = getValueString().trim();
        if (value.equalsIgnoreCase("true") || value.equals("1"))
            return true;
        if (value.equalsIgnoreCase("false") || value.equals("0"))
            return false;
        throw new CJDataValueException("Value \"" + value + "\" of " + getPath() + " is no boolean");
    }
}
