package com.callazo.salamander.foundation.datastore.definitions;

/**
 * A definition whose display name is a translatable resource.
 */
public interface Resourced {

    long getResourceID();
}
