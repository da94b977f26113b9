package com.callazo.green.core.data;

/**
 * A node whose value is text of a limited length: it has a MAXLENGTH attribute.
 */
public class CoreStringNode extends CoreNode {
    static final String MAX_LENGTH_CHILD = "~" + MAXLENGTH.getKey();

    CoreStringNode(CoreDataSession session, String path) {
        super(session, path);
    }

    /** Whether the node's MAXLENGTH is a number above 0. */
    public boolean hasMaxLength() {
        return getMaxLength() > 0;
    }

    /** The longest text the value may be (MAXLENGTH); -1 when it is no number. */
    public int getMaxLength() {
        return getIntAttribute(MAXLENGTH);
    }
}
