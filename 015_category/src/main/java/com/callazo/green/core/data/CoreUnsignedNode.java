package com.callazo.green.core.data;

/**
 * A node whose value is an unsigned whole number; a value that is none (or negative) reads as 0.
 */
public class CoreUnsignedNode extends CoreNode {
    CoreUnsignedNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /** Sets the value (see setValueString). */
    public void setValue(int value) {
        setValueString(String.valueOf(value));
    }

    public int getValue() {
        try {
            return Math.max(0, Integer.parseInt(getValueString().trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
