package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * Something that holds a property path which an editor may change.
 */
public interface Pathable {

    Path getPath();

    void setPath(Path path);
}
