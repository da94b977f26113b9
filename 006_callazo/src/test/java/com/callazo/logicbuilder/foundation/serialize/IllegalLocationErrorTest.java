/*
 * Checks two read errors that the user may correct: IllegalLocationError for a misplaced m$pid
 * block, and CouldNotReadPropertyError for properties that failed to read. The recording
 * ErrorCorrectionInteraction stores whatever each error hands it in corrections. A test can
 * therefore see which path the correction took: the editor for a location error, or the logic
 * block and error entries for a property error.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Errors found while reading a program that the user may correct.
 */
class IllegalLocationErrorTest {

    private final LanguageInfo languageInfo = new LanguageInfo(Locale.ENGLISH);
    /**
     * An empty top-level logic block, the base of every heritage stack built here.
     */
    private final LogicBlock top = new LogicBlock(new LogicListInstance());
    private final List<Object> corrections = new ArrayList<>();

    /**
     * startEditing records the editor; editMicroblockProperty records the logic block followed by
     * every entry, in the order given.
     */
    private final ErrorCorrectionInteraction interaction = new ErrorCorrectionInteraction() {
        public void startEditing(DefinitionableEditor editor) {
            corrections.add(editor);
        }

        public void editMicroblockProperty(Microblock microblock, LogicBlock logicBlock, List<CouldNotReadPropertyError.ErrorInformation> errorInformation) {
            corrections.add(logicBlock);
            corrections.addAll(errorInformation);
        }
    };

    @Test
    void aMisplacedItemIsMarkedAndCorrectedOnceThroughItsEditor() {
        // An editor that does nothing; the test only checks that this same object reaches the
        // interaction.
        DefinitionableEditor editor = editorInteraction -> { };
        IllegalLocationError error = new IllegalLocationError(new MultiblockHeritageStack(top),
                proxy(Definition.class, "m$pid"), new Point(40, 16), "pid1", editor, languageInfo, proxy(Foundation.ApplicationContext.class, "Builder"));

        // The misplaced source is given a 30 by 30 box at the point passed in.
        assertEquals(new Rectangle(40, 16, 30, 30), error.getFirstSource().getBounds());
        // With no interaction nothing is corrected, and the error stays correctable.
        error.correctError(null);
        assertTrue(error.isCorrectable(), "no interaction, nothing corrected");

        // With an interaction the editor is handed over once; afterwards the error is no longer
        // correctable, and its message says it has been corrected.
        error.correctError(interaction);
        assertEquals(List.of(editor), corrections);
        assertFalse(error.isCorrectable());
        assertEquals("The error has been corrected", error.getMessage(languageInfo));
    }

    @Test
    void onlyUserEditablePropertiesMakeAReadErrorCorrectable() {
        Microblock pid = proxy(Microblock.class, "pid1");
        CouldNotReadPropertyError.ErrorInformation hidden = new CouldNotReadPropertyError.ErrorInformation("gain", new PathInstance("DIR[@reference-name='gain']", "value"), "x", "not a number", false, null);
        // An error whose only entry is the hidden one, marked false, is not correctable.
        CouldNotReadPropertyError notEditable = new CouldNotReadPropertyError(pid, List.of(hidden), new MultiblockHeritageStack(top), languageInfo);
        assertFalse(notEditable.isCorrectable());
        // Correcting an error that is not correctable does not reach the interaction.
        notEditable.correctError(interaction);
        assertTrue(corrections.isEmpty());

        CouldNotReadPropertyError.ErrorInformation editable = new CouldNotReadPropertyError.ErrorInformation("sp", new PathInstance("DIR[@reference-name='zone']", "setpoint"), "y", "out of range", true, null);
        CouldNotReadPropertyError error = new CouldNotReadPropertyError(pid, List.of(hidden, editable), new MultiblockHeritageStack(top), languageInfo);
        assertTrue(error.isCorrectable());
        // Once one entry is editable, the top logic block and then every entry, the hidden one
        // included, are passed on.
        error.correctError(interaction);
        assertEquals(List.of(top, hidden, editable), corrections);
    }

    /** Answers every call that returns text with the given text (test input). */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, String text) {
        // Every method that returns String answers with the text and every other method returns
        // null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> method.getReturnType() == String.class ? text : null);
    }
}
