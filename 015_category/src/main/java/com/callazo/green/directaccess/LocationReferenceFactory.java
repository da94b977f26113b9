package com.callazo.green.directaccess;

import com.callazo.green.core.data.CoreNode;

/**
 * Makes the references add-ons get for nodes of the core.
 */
public class LocationReferenceFactory {
    private LocationReferenceFactory() {
    }

    public static LocationReference fromNode(CoreNode node) {
        return new LocationReference(node.getPath());
    }
}
