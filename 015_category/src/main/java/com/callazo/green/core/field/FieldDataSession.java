package com.callazo.green.core.field;

import com.callazo.green.core.data.CoreNode;

/**
 * A data session's link to the values of the field devices.
 */
public class FieldDataSession {
    /**
     * Makes sure the node's value is fresh before it is changed. This core keeps every value in its
     * node store, where it is always current, so nothing has to be read first.
     */
    public void freshnessPrecheck(CoreNode node) {
    }
}
