package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.SelectionLord;

/**
 * Told when the selection of a logic list changes.
 */
public interface SelectionObserver {
    /**
     * @param changedBy   who changed it (so that one need not answer its own change), or null
     * @param dirtyRegion the region to paint again, or null for all
     */
    void selectionChanged(LogicList logicList, SelectionLord selectionLord, Object changedBy, DirtyRegion dirtyRegion);
}
