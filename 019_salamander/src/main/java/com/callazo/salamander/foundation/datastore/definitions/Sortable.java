package com.callazo.salamander.foundation.datastore.definitions;

/**
 * A definition with a place in an ordered list.
 */
public interface Sortable {

    long getSortOrder();

    void setSortOrder(final long sortOrder);
}
