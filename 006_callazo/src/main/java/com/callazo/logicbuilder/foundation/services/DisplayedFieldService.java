package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;

/**
 * Spreads the news that a displayed field changed the thing it edits.
 */
public class DisplayedFieldService {
    private DisplayedFieldService() {
    }

    /**
     * Tells the editor whose field made the change, so that all the fields of its page show the
     * thing as it is now.
     *
     * @param editor the editor of the field that changed the thing; null when no page made the
     *               change (an undo, say), and nothing is told
     */
    public static void notifyDisplayedFieldChanged(DisplayedFieldEditor editor, Definitionable changedObject) {
        if (editor != null)
            editor.notificationOfDisplayedFieldChange(changedObject);
    }
}
