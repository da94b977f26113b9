package com.callazo.green.core.data;

/**
 * A microblock (a point of a control program) seen through its children: "locked" (whether its
 * value is locked) and "locked_value" (the value it is locked at).
 */
public class MicroblockAdapter {
    private final CoreNode node;

    public MicroblockAdapter(CoreNode node) {
        this.node = node;
    }

    public CoreNode getNode() {
        return node;
    }

    /** Whether the microblock's value is locked: its child "locked" is true. */
    public boolean getLocked() {
        return node.hasChild("locked") && "true".equalsIgnoreCase(node.getExpectedChild("locked").getValueString().trim());
    }

    /** The value the microblock is locked at; null when it is not locked. */
    public String getLockedValue() {
        if (!getLocked())
            return null;
        return node.hasChild("locked_value") ? node.getExpectedChild("locked_value").getValueString() : null;
    }
}
