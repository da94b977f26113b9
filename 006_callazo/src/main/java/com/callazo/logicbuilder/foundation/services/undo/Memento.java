package com.callazo.logicbuilder.foundation.services.undo;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

/**
 * One change that can be undone: it knows how to put things back as they were.
 */
public interface Memento {

    /**
     * Puts things back as they were before the change. The restore is itself a change: it adds
     * the memento that undoes it to the undo list.
     */
    void restore(UndoList undoList, Modifiable modifiable);

    /**
     * @return what the change was, for the undo and redo menu items.
     */
    String getDescription(LanguageInfo languageInfo);
}
