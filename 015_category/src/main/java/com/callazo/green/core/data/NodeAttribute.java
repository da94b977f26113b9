package com.callazo.green.core.data;

/**
 * One attribute of a node, known by its reference name.
 */
public class NodeAttribute {
    private final String referenceName;

    public NodeAttribute(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public String toString() {
        return referenceName;
    }
}
