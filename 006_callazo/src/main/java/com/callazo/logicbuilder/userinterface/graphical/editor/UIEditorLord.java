package com.callazo.logicbuilder.userinterface.graphical.editor;

/**
 * Makes the interpreters of the user's gestures for each kind of editor of the logic page.
 */
public interface UIEditorLord {

    /**
     * @return the interpreter of the editor's gestures, or null for an editor of a kind the
     *         window has no interpreter for
     */
    UIEditorInterpreter getEditorInterpretor(Object editor);

    /** @return the interpreter that does nothing, for while no program is shown */
    UIEditorInterpreter getNoopUIEditorInterpreter();
}
