/*
 * Edits a text figure's font, background colour and line pattern through a property page, saves
 * the program, reopens it, then undoes the edits. A headless renderer creates the program and its
 * text figure "text001". The figure's definition builds the editor, and a proxy page gives each
 * field a component that counts update calls. Rejected values return an error and are checked
 * against the figure. After the saved file is reopened, four undos on the program's undo list
 * bring back the starting line pattern, background and font.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.equipmentbuilder.ControlProgramDescriptorInstance;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessHost;
import com.callazo.logicbuilder.foundation.equipmentbuilder.HeadlessLogicRenderer;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A text figure's font, background and line pattern edited on its property page (the fields its
 * definition builds), saved with the program and opened again; the font change undone.
 */
class TextFigurePropertiesTest {
    /**
     * JUnit supplies a fresh directory for the compiled equipment file.
     */
    @TempDir
    File folder;

    /**
     * Counts update calls across all field components of the page.
     */
    private int updates;

    /** The property page of the window: every field gets a component that shows it again. */
    private DisplayedFieldFactory.Interaction page() {
        // Only createDisplayedFieldComponent gets an answer, a component proxy that counts update;
        // every other call returns null.
        return (DisplayedFieldFactory.Interaction) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DisplayedFieldFactory.Interaction.class},
                (proxy, method, args) -> method.getName().equals("createDisplayedFieldComponent")
                        ? Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DisplayedField.DisplayedFieldUIInteraction.class},
                                (component, call, callArgs) -> {
                                    if (call.getName().equals("update")) updates++;
                                    return null;
                                })
                        : null);
    }

    @Test
    void fontBackgroundAndLinePatternAreEditedSavedAndUndone() throws Exception {
        HeadlessLogicRenderer renderer = HeadlessHost.startRenderer();
        ControlProgramDescriptor descriptor = renderer.createNewControlProgram("ahu", "builder");
        // The appended text becomes the figure looked up below as "text001".
        descriptor.appendText("Air handler", 12, Color.BLACK, 9, Locale.ENGLISH);
        ControlProgram program = ((ControlProgramDescriptorInstance) descriptor).getControlProgram();
        TextFigure figure = (TextFigure) program.getLogicBlock().getLogicList().getFigure("text001");
        EditorInteraction window = new EditorInteraction() {
            public void needsRepainting(DirtyRegion dirtyRegion) { }
            public void editingStopped(DirtyRegion dirtyRegion) { }
        };

        // The editor uses the program's undo list, so its mementos are the ones undone at the end.
        TextFigureDefinition.TextFigureDisplayedFieldEditor editor = (TextFigureDefinition.TextFigureDisplayedFieldEditor)
                figure.getDefinition().createDisplayedFieldEditor(new DisplayedFieldEditorInfo(window, program, null, null, null),
                        program.getLogicBlock().getLogicList(), figure, program.getUndoLord(), null, program.getValueSetLord().getDefaultValueSetIdentifier());
        // Building the UI creates the fields the getters below return; it must come before them.
        editor.buildEditorUI(page());
        // The starting font and background are kept to check the final undo against.
        String font = figure.getGlyphSet().getName();
        Color background = figure.getBackground();

        assertNull(editor.getGlyphSetDisplayedField().setValue(Font.SERIF));
        assertEquals(Font.SERIF, figure.getGlyphSet().getName());
        assertEquals(12, figure.getSize(), "the size stays");
        // The colour is passed as its integer RGB as a string; choosing one also clears
        // transparency.
        assertNull(editor.getBackgroundColorDisplayedField().setValue(Integer.toString(Color.YELLOW.getRGB())));
        assertFalse(figure.isBackgroundTransparent(), "a chosen background shows");
        // A blank font name returns an error and adds no undo step.
        assertNotNull(editor.getGlyphSetDisplayedField().setValue(" "), "a font needs a name");
        // One accepted change refreshes every field on the page, so there are several updates.
        assertTrue(updates >= 8, "a change is shown again in every field of the page");

        // a line figure's editor (not in the tree) hands the field its own undo list and repaint
        LinePatternDisplayedField linePattern = new LinePatternDisplayedField(figure, new LinePatternDisplayedField.Interaction() {
            public void figureChanged() { editor.figureChanged(); }
            public void addUndoMemento(com.callazo.logicbuilder.foundation.services.undo.Memento memento) { editor.addUndoMemento(memento); }
        }, null);
        // The pattern name comes first in the value and is resolved through PatternLord.
        assertNull(linePattern.setValue("dashed;0;0"));
        assertSame(PatternLord.getInstance().getStrokePattern("dashed"), figure.getLinePattern());
        // An unknown pattern name is rejected with an error.
        assertNotNull(linePattern.setValue("wavy"), "no such line pattern");

        File equipment = new File(folder, "text.equipment");
        // The program is compiled to a file and reopened through the same renderer, so the asserts
        // read what was saved.
        descriptor.compile(equipment, false, null, false, false);
        TextFigure opened = (TextFigure) ((ControlProgramDescriptorInstance) renderer.openControlProgram(equipment))
                .getControlProgram().getLogicBlock().getLogicList().getFigure("text001");
        assertEquals(Font.SERIF, opened.getGlyphSet().getName());
        assertEquals(Color.YELLOW, opened.getBackground());
        assertFalse(opened.isBackgroundTransparent());

        // undo: the line pattern, the transparency, the background, then the font
        for (int i = 0; i < 4; i++)
            new UndoService().undo(program.getUndoLord(), program, window);
        // After the undos the figure has no line pattern.
        assertNull(figure.getLinePattern());
        assertEquals(background, figure.getBackground());
        assertEquals(font, figure.getGlyphSet().getName());
    }
}
