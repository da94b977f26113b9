package com.callazo.logicbuilder.foundation.services.undo;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;

/**
 * Undoes and redoes the changes of a control program; the whole page is painted again after.
 */
public class UndoService {

    /**
     * Told when a change of a program was undone or redone, so what can be undone and redone
     * changed.
     */
    public interface UndoRedoObserver {
        void undoOrRedoStateChanged(UndoLord undoLord);
    }

    private static final ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * @param inEventQueue true to tell the observer on the AWT event thread
     */
    public static void addUndoRedoObserver(UndoRedoObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    /** Undoes the newest change; nothing happens when there is none. */
    public void undo(UndoLord undoLord, Modifiable modifiable, EditorInteraction editorInteraction) {
        if (undoLord.restore(true, modifiable)) {
            editorInteraction.needsRepainting(null);
            notifyUndoOrRedoStateChanged(undoLord);
        }
    }

    /** Redoes the newest undone change; nothing happens when there is none. */
    public void redo(UndoLord undoLord, Modifiable modifiable, EditorInteraction editorInteraction) {
        if (undoLord.restore(false, modifiable)) {
            editorInteraction.needsRepainting(null);
            notifyUndoOrRedoStateChanged(undoLord);
        }
    }

    private void notifyUndoOrRedoStateChanged(final UndoLord undoLord) {
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((UndoRedoObserver) observer).undoOrRedoStateChanged(undoLord);
            }
        });
    }
}
