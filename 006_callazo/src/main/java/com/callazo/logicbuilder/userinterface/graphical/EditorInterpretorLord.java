package com.callazo.logicbuilder.userinterface.graphical;

/**
 * The lord of the editor interpreters: it hands the user's gestures on the logic page to the
 * editor at work (MasterEditorInterpreter is the window's).
 */
public interface EditorInterpretorLord {
}
