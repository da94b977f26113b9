/*
 * Maps each editor object to a newly built interpreter, chosen by testing the editor's type. Only
 * the selection interpreter receives the KeyStateManager. It also hands out one shared no-op
 * interpreter.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.services.AddWireEditor;
import com.callazo.logicbuilder.foundation.services.ReroutingMoveEditor;
import com.callazo.logicbuilder.foundation.services.SelectionEditor;
import com.callazo.logicbuilder.foundation.services.WireEditor;

/**
 * The window's maker of interpreters: selecting, moving (with rerouting), drawing a wire and
 * reshaping one.
 */
public class UIEditorLordInstance implements UIEditorLord {
    private final KeyStateManager keyStateManager;
    /**
     * Built once and returned on every call, unlike the editor interpreters, which are created
     * fresh on each request.
     */
    private final UIEditorInterpreter noopUIEditorInterpreter = new NoopUIEditorInterpreter();

    public UIEditorLordInstance(KeyStateManager keyStateManager) {
        this.keyStateManager = keyStateManager;
    }

    /**
     * The type checks run in the order shown and the first match wins, so an editor that is of
     * more than one of these types gets the interpreter tested earlier.
     */
    public UIEditorInterpreter getEditorInterpretor(Object editor) {
        // Only this interpreter gets the key state manager, which it uses to read the Ctrl key for
        // adding to the selection.
        if (editor instanceof SelectionEditor)
            return new SelectionUIEditorInterpreter((SelectionEditor) editor, keyStateManager);
        if (editor instanceof ReroutingMoveEditor)
            return new MoveUIEditorInterpreter((ReroutingMoveEditor) editor);
        if (editor instanceof AddWireEditor)
            return new AddWireUIEditorInterpreter((AddWireEditor) editor);
        if (editor instanceof WireEditor)
            return new WireUIEditorInterpreter((WireEditor) editor);
        // An editor of any other type gets null rather than the no-op interpreter, so callers must
        // handle null.
        return null;
    }

    public UIEditorInterpreter getNoopUIEditorInterpreter() {
        return noopUIEditorInterpreter;
    }
}
