package com.callazo.logicbuilder.foundation.services.undo;

import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;

/**
 * Undoes and redoes the changes of a control program; the whole page is painted again after.
 */
public class UndoService {

    /** Undoes the newest change; nothing happens when there is none. */
    public void undo(UndoLord undoLord, Modifiable modifiable, EditorInteraction editorInteraction) {
        if (undoLord.restore(true, modifiable))
            editorInteraction.needsRepainting(null);
    }

    /** Redoes the newest undone change; nothing happens when there is none. */
    public void redo(UndoLord undoLord, Modifiable modifiable, EditorInteraction editorInteraction) {
        if (undoLord.restore(false, modifiable))
            editorInteraction.needsRepainting(null);
    }
}
