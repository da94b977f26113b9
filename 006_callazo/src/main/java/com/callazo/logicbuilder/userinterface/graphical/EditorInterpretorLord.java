package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;

/**
 * The lord of the editor interpreters: it hands the user's gestures on the logic page to the
 * editor at work (MasterEditorInterpreter is the window's).
 */
public interface EditorInterpretorLord {

    /** Hands the gestures to the interpreter from now on; null goes back to selecting. */
    void setEditorInterpreter(UIEditorInterpreter editorInterpreter);
}
