package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;

/**
 * What an editor tells the user interface while it works.
 */
public interface EditorInteraction {

    /**
     * The region has changed and must be painted again.
     */
    void needsRepainting(DirtyRegion dirtyRegion);

    /**
     * Editing has stopped; the region must be painted again.
     */
    void editingStopped(DirtyRegion dirtyRegion);
}
