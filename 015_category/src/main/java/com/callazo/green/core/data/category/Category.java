package com.callazo.green.core.data.category;

/**
 * A set of node types.
 */
public interface Category {
    /** The node types of the category, in ascending order. */
    short[] getNodeTypes();

    boolean contains(short type);
}
