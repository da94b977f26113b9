package com.callazo.logicbuilder.userinterface.graphical.editor;

/**
 * Makes the interpreters of the user's gestures for each kind of editor of the logic page.
 */
public interface UIEditorLord {
}
