/*
 * Edits a text figure's text and its background transparency through their displayed fields, then
 * steps those edits through UndoService. Both fields send their mementos to one UndoLord and count
 * figure changes in a shared counter. A ControlProgram wrapping the figure and an
 * EditorInteraction that ignores repaints give undo and redo what they need.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A text figure's text and background edited through its displayed fields, and undone. */
class TextFigureEditingTest {
    /**
     * Holds the mementos of both fields, so one undo list covers text and background.
     */
    private final UndoLord undoLord = new UndoLord();
    /**
     * Counts figureChanged calls, which shows whether a setValue changed the figure.
     */
    private int changes;

    /** The figure's editor as its fields see it: mementos go to the program's undo list. */
    private TextDisplayedField.TextEditor editor() {
        // Every call returns null; only addUndoMemento and figureChanged have effects.
        return (TextDisplayedField.TextEditor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{TextDisplayedField.TextEditor.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addUndoMemento"))
                        undoLord.add((Memento) args[0]);
                    else if (method.getName().equals("figureChanged"))
                        changes++;
                    return null;
                });
    }

    @Test
    void editedTextIsKeptOnOneLineAndUndone() {
        TextFigure figure = new TextFigure(null, new Point(16, 15));
        figure.setText("Air handler");
        TextDisplayedField field = new TextDisplayedField(editor(), null, figure, null);
        // The program is the Modifiable that undo and redo act on; its page holds the figure.
        Modifiable program = new com.callazo.logicbuilder.foundation.ControlProgram(
                new com.callazo.logicbuilder.foundation.LogicBlock(new com.callazo.logicbuilder.foundation.LogicListInstance(figure)), null);

        com.callazo.logicbuilder.foundation.services.EditorInteraction window = new com.callazo.logicbuilder.foundation.services.EditorInteraction() {
            public void needsRepainting(com.callazo.logicbuilder.foundation.interfaces.DirtyRegion dirtyRegion) { }
            public void editingStopped(com.callazo.logicbuilder.foundation.interfaces.DirtyRegion dirtyRegion) { }
        };

        // A null result means the value was accepted; the newline becomes a space, so the text
        // stays on one line.
        assertEquals(null, field.setValue("Air handler\nnorth"));
        assertEquals("Air handler north", figure.getText());
        assertEquals(1, changes);
        // Setting the text it already has records no change, so the count stays at 1.
        field.setValue("Air handler north");
        assertEquals(1, changes, "an unchanged text is no change");

        // Undo brings back the text from before the edit, and leaves the edit available for redo.
        new UndoService().undo(undoLord, program, window);
        assertEquals("Air handler", field.getValue());
        assertTrue(undoLord.hasRedos());
        new UndoService().redo(undoLord, program, window);
        assertEquals("Air handler north", figure.getText());

        // This field reports to the same counter and undo list as the text field.
        TransparentBackgroundDisplayedField background = new TransparentBackgroundDisplayedField(figure, new TransparentBackgroundDisplayedField.Interaction() {
            public void figureChanged() { changes++; }
            public void addUndoMemento(Memento memento) { undoLord.add(memento); }
        }, null);
        // "false" makes the background opaque; the later undo shows the figure started out
        // transparent ("true").
        background.setValue("false");
        assertFalse(figure.isBackgroundTransparent());
        new UndoService().undo(undoLord, program, window);
        assertEquals("true", background.getValue());
    }
}
