package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.logicbuilder.foundation.resources.ResourceDirector;

/**
 * Images of figures read from the program's own resources.
 */
public class ImageResourceInputter implements ResourceInputter {
    private final ResourceDirector resourceDirector;

    public ImageResourceInputter(ResourceDirector resourceDirector) {
        this.resourceDirector = resourceDirector;
    }
}
