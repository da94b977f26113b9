package com.callazo.logicbuilder.foundation.services.undo;

/**
 * The list of changes that can be undone and redone.
 */
public interface UndoList {

    /**
     * Records a change.
     */
    void add(Memento memento);
}
